package cn.elvetro.manga.logic;

import cn.elvetro.wbk.ui.R;

/**
 * The fields hold other values than their names say, as UserSession.loadUser fills them: gender
 * the uid, nickname the user key, level the login type, avatarUrl the user name, email the open
 * id, bio the secondary key, userId the token expiry, city the head URL, sessionKey the profile
 * background URL, age the gender, province the area, school the birthday, birthday the
 * signature, score the privacy mask, regType the VIP status, ticket the VIP title, status and
 * flags the comment and reply picture limits, createTime the last sign-in time. The accessors
 * below the fields read them by what they hold.
 */
public class SessionUser {
	private int regType, status, flags;
	private long createTime, updateTime;

	private int gender = 0;

	public static int getGenderRes(int gender) {
		int ret;
		switch (gender) {
		case 2:
			ret = R.string.userGenderFemale;
			break;
		case 1:
			ret = R.string.userGenderMale;
			break;
		default:
			ret = R.string.userGenderUnknown;
			break;
		}
		return ret;
	}

	public synchronized void setExpiresIn(long expiresIn) {
		this.userId = expiresIn;
	}

	public synchronized void setUserId(int uid) {
		this.gender = uid;
	}

	public synchronized void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public synchronized void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public int getGender() {
		return gender;
	}

	public synchronized void setGender(int gender) {
		this.gender = gender;
	}

	public synchronized void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public synchronized void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	private String nickname = "";
	private int level = 0;
	private String email = "";
	private String bio = "";
	private long userId = 0;
	private String avatarUrl = "";
	private String city = "";
	private int age = 0;
	private boolean loggedIn = false;
	private String province = "";
	private String school = "";
	private String birthday = "";
	private int score = 0;
	private String sessionKey = "";
	private String ticket;

	public String getNickname() {
		return nickname;
	}

	public synchronized void setLevel(int level) {
		this.level = level;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public synchronized void setBio(String bio) {
		this.bio = bio;
	}

	public int getLevel() {
		return level;
	}

	public synchronized void setAge(int age) {
		this.age = age;
	}

	public synchronized void setEmail(String email) {
		this.email = email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public synchronized void setScore(int score) {
		this.score = score;
	}

	public synchronized void setCity(String city) {
		this.city = city;
	}

	public String getBio() {
		return bio;
	}

	public synchronized void setRegType(int regType) {
		this.regType = regType;
	}

	public synchronized void setProvince(String province) {
		this.province = province;
	}

	public String getEmail() {
		return email;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized void setSchool(String school) {
		this.school = school;
	}

	public long getExpiresIn() {
		return userId;
	}

	/**
	 * The uid, kept in the gender field (the field names are shifted; see UserSession.loadUser).
	 */
	public int getUserId() {
		return gender;
	}

	public synchronized void setFlags(int flags) {
		this.flags = flags;
	}

	public synchronized void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCity() {
		return city;
	}

	public synchronized void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public int getAge() {
		return age;
	}

	public synchronized void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getProvince() {
		return province;
	}

	public String getSchool() {
		return school;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getScore() {
		return score;
	}

	/**
	 * The user key, as its callers use it; the profile background URL kept in the sessionKey
	 * field is read with getProfileBgUrl.
	 */
	public synchronized String getSessionKey() {
		return nickname;
	}

	public synchronized int getRegType() {
		return regType;
	}

	public synchronized String getTicket() {
		return ticket;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized int getFlags() {
		return flags;
	}

	public synchronized long getCreateTime() {
		return createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public synchronized String getToken() {
		return nickname;
	}

	public synchronized void setUserKey(String userKey) {
		this.nickname = userKey;
	}

	public synchronized void setLoginType(int loginType) {
		this.level = loginType;
	}

	public synchronized void setAccount(String account) {
		this.email = account;
	}

	public synchronized void setPassword(String password) {
		this.bio = password;
	}

	public synchronized String getUserName() {
		return avatarUrl;
	}

	public synchronized void setUserName(String userName) {
		this.avatarUrl = userName;
	}

	public synchronized String getHeadUrl() {
		return city;
	}

	public synchronized void setHeadUrl(String headUrl) {
		this.city = headUrl;
	}

	public synchronized String getProfileBgUrl() {
		return sessionKey;
	}

	public synchronized String getArea() {
		return province;
	}

	public synchronized void setArea(String area) {
		this.province = area;
	}

	public synchronized String getIntroduction() {
		return birthday;
	}

	public synchronized void setIntroduction(String introduction) {
		this.birthday = introduction;
	}

	public synchronized int getPrivacyMask() {
		return score;
	}

	public synchronized void setPrivacyMask(int mask) {
		this.score = mask;
	}

	public synchronized int getVipType() {
		return regType;
	}

	public synchronized void setVipStatus(int vipStatus) {
		this.regType = vipStatus;
	}

	public synchronized String getVipTitle() {
		return ticket;
	}

	public synchronized void setVipTitle(String vipTitle) {
		this.ticket = vipTitle;
	}

	public synchronized int getMaxCommentPicCount() {
		return status;
	}

	public synchronized int getMaxReplyPicCount() {
		return flags;
	}

	public synchronized long getLastSignInTime() {
		return createTime;
	}

	public synchronized void setSignInTime(long signInTime) {
		this.createTime = signInTime;
	}

	public static final int[] platformIcons = { R.drawable.transparent, R.drawable.transparent, R.drawable.sina_32,
			R.drawable.qq_32, R.drawable.transparent, R.drawable.facebook_32, R.drawable.transparent,
			R.drawable.transparent, R.drawable.transparent, R.drawable.meizu_32 };

	public static final int[] platformNames = { 0, 0, R.string.oauthSina, R.string.oauthQQ, 0, R.string.oauthFacebook, 0, 0, 0, R.string.oauthMeizu };
}
