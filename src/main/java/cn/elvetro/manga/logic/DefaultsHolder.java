/*
 * Eagerly created single holder for a shared, volatile default value that starts at 1000.
 */
package cn.elvetro.manga.logic;

public class DefaultsHolder
{
	private static DefaultsHolder instance =new DefaultsHolder();
	public volatile int defaultValue = 1000;
	
	public static DefaultsHolder getInstance()
	{
		return instance;
	}
}
