/*
 * A mutable pair of two strings, set by the constructor.
 */
package cn.elvetro.manga.logic;

// 通用字符串Pair
public class StringPair {
	// 头部
	public String first;
	// 末尾
	public String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
