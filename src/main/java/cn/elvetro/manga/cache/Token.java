/*
 * One tokenizer run: class, text, and value, or Integer.MIN_VALUE if none.
 */
package cn.elvetro.manga.cache;

class Token {
	public int type = -1;
	public String text = null;
	public int value = Integer.MIN_VALUE;
};
