/*
 * Mutable string key and value held in public fields, with no checks.
 */
package cn.elvetro.manga.md.model.misc;

public class StringPair {

	public String key;
	public String value;
	
}
