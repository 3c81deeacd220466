/*
 * Pairs an integer id with its MD5 text; both start unset.
 */
package cn.elvetro.manga.logic;

public class PackageHash {
	public int id;
	public String md5;
}
