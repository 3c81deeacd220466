package cn.elvetro.manga.logic;

public class SimpleEntry {
	public int index;
	public String text;
}
