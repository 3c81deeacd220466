/*
 * Lists source codes as int constants numbered 1 to 40, without gaps, in the character order of
 * their names.
 */
package cn.elvetro.manga.logic;

/**
 * Where a screen was opened from, passed on as "refer"/"ref" extras and reported with stats.
 * Each source has its own value.
 */
public class ReferConstants {
	/**
	 * With values numbered in sorted order, a name inserted mid-list shifts every later value, and
	 * a value already reported with stats would then read as a different source.
	 */
	public static final int ARTICLE_DETAIL = 1;
	public static final int BOOKMARK = 2;
	public static final int CATEGORY = 3;
	public static final int COMIC_SHOW = 4;
	public static final int DOWNLOAD_MANAGER = 5;
	public static final int FAVORITE = 6;
	public static final int FAVORITE_DELETE = 7;
	public static final int FAVORITE_MENU = 8;
	public static final int H = 9;
	public static final int HISTORY = 10;
	public static final int MANGA_HISTORY = 11;
	public static final int OTHER_USER_COMMENT = 12;
	public static final int READER_LOADING = 13;
	public static final int REFER_BANNER_LINK = 14;
	/**
	 * A separate code from COMIC_SHOW (4); the two compare unequal.
	 */
	public static final int REFER_COMIC_SHOW = 15;
	public static final int REFER_DEFAULT = 16;
	public static final int REFER_LINK = 17;
	public static final int REFER_NOTICE_LINK = 18;
	public static final int REFER_PUSH_LINK = 19;
	public static final int REFER_RECOM_AFTER_READ = 20;
	public static final int REFER_SHARE_LIST = 21;
	public static final int REFER_SHARE_PAGE = 22;
	public static final int REFER_SHARE_PAGE_TITLED = 23;
	public static final int REFER_TICKET_DETAIL = 24;
	/**
	 * A separate code from USER_CENTER (37).
	 */
	public static final int REFER_USER_CENTER = 25;
	public static final int REF_APP_CATEGORY = 26;
	public static final int REF_APP_DETAIL = 27;
	/**
	 * A separate code from DOWNLOAD_MANAGER (5).
	 */
	public static final int REF_DOWNLOAD_MANAGER = 28;
	public static final int REF_EXCHANGE = 29;
	public static final int REF_GOODS_LIST = 30;
	public static final int REF_HOT_APP = 31;
	public static final int REF_SHAKE = 32;
	public static final int SEARCH = 33;
	public static final int SEARCH_AUTHOR = 34;
	public static final int T = 35;
	public static final int TOPIC_DETAIL = 36;
	public static final int USER_CENTER = 37;
	public static final int USER_ORDER = 38;
	public static final int USER_PROFILE = 39;
	public static final int ref = 40;
}
