package cn.elvetro.manga.logic;

/**
 * An account handed back by a sign-in: the third-party helpers fill the open id, token, expiry
 * (epoch ms) and profile; the own account login fills username and password.
 */
public class UserAccount {
	public String openId = "";
	public String accessToken = "";
	public long expireTime;
	public String nickname = "";
	public String avatarUrl = "";
	public int gender;
	public String username = "";
	public String password = "";
	public String platformToken = "";
	public String platformExtra = "";
}
