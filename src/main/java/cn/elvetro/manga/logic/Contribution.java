/*
 * Holds one contributed chapter and its contributor; strings start empty and numbers at 0.
 */
package cn.elvetro.manga.logic;

/**
 * One contributed chapter of ContributionList.
 */
public class Contribution {
	public int chapterId;
	public String chapterName = "";
	public int userId;
	public String userName = "";
	public String version = "";
	public String head = "";
	public int gender;
	public String pubTime = "";
	public String text = "";
}
