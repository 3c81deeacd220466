package cn.elvetro.manga.logic;

public class PackageHash {
	public int index;
	public String text;
}
