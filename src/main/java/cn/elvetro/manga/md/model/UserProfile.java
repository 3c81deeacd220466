package cn.elvetro.manga.md.model;

/**
 * Another user's public profile, as UserInfoResult.parse reads it from "info".
 */
public class UserProfile {
	public int userId;
	public String banner;
	public String head;
	public String name;
	public String intro;
	public int following;
	public int followers;
	public int gender;
	public String birthday;
	public String area;
	public int vipStatus;
	public String vipActor;
	public boolean verified;
	public String verifyText;
}
