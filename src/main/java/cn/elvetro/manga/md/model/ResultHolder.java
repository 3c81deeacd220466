/*
 * Generic holder for a data value with a code, a more flag and a count, the code starting at -1.
 */
package cn.elvetro.manga.md.model;

public class ResultHolder<T> {
	public int code;
	public boolean hasMore;
	public int count;
	public T data;
	
	{
		this.code = -1;
		this.hasMore = false;
		this.count = 0;
	}
}
