/*
 * Holds the signed-in user's account data, written through setters as login or profile loading
 * proceeds and read across the app. Most accessors lock the instance. Several fields can be
 * reached under two or more names, so a write under one name changes what the other names return.
 * platformIcons and platformNames are parallel tables that use the same index.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.wbk.ui.R;

/**
 * The signed-in user, as UserSession.loadUser fills it. The older accessors read a field under
 * another name: getGender/setGender and getUserId the uid, getNickname/setNickname and
 * getSessionKey the user key, getLevel the login type, getAvatarUrl the user name, getEmail the
 * account, getBio the password, getCity the head URL, setSessionKey the profile background URL,
 * getAge the gender, getProvince the area, getSchool the birthday, getBirthday the introduction,
 * getScore the privacy mask, getRegType the VIP status, getTicket the VIP title, getStatus and
 * getFlags the comment and reply picture limits, getCreateTime the last sign-in time and
 * getUpdateTime the last open-sign time (setters alike).
 */
public class SessionUser {
	/**
	 * All three start at 0 until a setter runs; both setVipStatus and setRegType write vipStatus.
	 */
	private int vipStatus, maxCommentPicCount, maxReplyPicCount;
	/**
	 * Stored exactly as passed in; nothing here checks or converts them.
	 */
	private long lastSignInTime, lastOpenSignTime;

	/**
	 * Stays 0 until setUserId or setGender stores a value.
	 */
	private int uid = 0;

	/**
	 * Maps 1 to the male label and 2 to the female label; 0, negative numbers and any other value
	 * give the unknown label. It is static and uses only its argument, not this user's fields.
	 */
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
		this.expiresIn = expiresIn;
	}

	public synchronized void setUserId(int uid) {
		this.uid = uid;
	}

	/**
	 * Writes the same field as setUserKey, so whichever of the two runs last wins.
	 */
	public synchronized void setNickname(String nickname) {
		this.userKey = nickname;
	}

	public synchronized void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public int getGender() {
		return uid;
	}

	/**
	 * Replaces the id set by setUserId. For example, setUserId(42) followed by setGender(1) makes
	 * getUserId return 1.
	 */
	public synchronized void setGender(int gender) {
		this.uid = gender;
	}

	/**
	 * Writes the same field as setSignInTime; getCreateTime and getLastSignInTime both read it
	 * back.
	 */
	public synchronized void setCreateTime(long createTime) {
		this.lastSignInTime = createTime;
	}

	/**
	 * Replaces the name stored by setUserName, which getUserName then returns.
	 */
	public synchronized void setAvatarUrl(String avatarUrl) {
		this.userName = avatarUrl;
	}

	/**
	 * Starts empty; getToken returns it too, along with the other readers named above.
	 */
	private String userKey = "";
	private int loginType = 0;
	private String account = "";
	private String password = "";
	/**
	 * Only setExpiresIn and getExpiresIn touch this field; it starts at 0.
	 */
	private long expiresIn = 0;
	private String userName = "";
	private String headUrl = "";
	private int gender = 0;
	/**
	 * Stays false until setLoggedIn(true); no other method changes it, so it changes back only
	 * through setLoggedIn(false).
	 */
	private boolean loggedIn = false;
	private String area = "";
	private String birthday = "";
	private String introduction = "";
	private int privacyMask = 0;
	private String profileBgUrl = "";
	/**
	 * The only string field that starts null, so getVipTitle and getTicket return null until a
	 * title is set.
	 */
	private String vipTitle;

	public String getNickname() {
		return userKey;
	}

	public synchronized void setLevel(int level) {
		this.loginType = level;
	}

	public void setUpdateTime(long updateTime) {
		this.lastOpenSignTime = updateTime;
	}

	public synchronized void setBio(String bio) {
		this.password = bio;
	}

	public int getLevel() {
		return loginType;
	}

	/**
	 * Writes gender, which getAge returns; getGender does not read it.
	 */
	public synchronized void setAge(int age) {
		this.gender = age;
	}

	public synchronized void setEmail(String email) {
		this.account = email;
	}

	public String getAvatarUrl() {
		return userName;
	}

	public synchronized void setScore(int score) {
		this.privacyMask = score;
	}

	public synchronized void setCity(String city) {
		this.headUrl = city;
	}

	public String getBio() {
		return password;
	}

	/**
	 * Writes the same field as setVipStatus; getRegType and getVipType both read it.
	 */
	public synchronized void setRegType(int regType) {
		this.vipStatus = regType;
	}

	public synchronized void setProvince(String province) {
		this.area = province;
	}

	public String getEmail() {
		return account;
	}

	public synchronized void setStatus(int status) {
		this.maxCommentPicCount = status;
	}

	public synchronized void setSchool(String school) {
		this.birthday = school;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	/**
	 * The uid, as getGender also returns.
	 */
	public int getUserId() {
		return uid;
	}

	public synchronized void setFlags(int flags) {
		this.maxReplyPicCount = flags;
	}

	public synchronized void setBirthday(String birthday) {
		this.introduction = birthday;
	}

	public String getCity() {
		return headUrl;
	}

	public synchronized void setSessionKey(String sessionKey) {
		this.profileBgUrl = sessionKey;
	}

	public int getAge() {
		return gender;
	}

	public synchronized void setTicket(String ticket) {
		this.vipTitle = ticket;
	}

	public String getProvince() {
		return area;
	}

	public String getSchool() {
		return birthday;
	}

	public String getBirthday() {
		return introduction;
	}

	public int getScore() {
		return privacyMask;
	}

	/**
	 * The user key, as its callers use it; the profile background URL set with setSessionKey is
	 * read with getProfileBgUrl.
	 */
	public synchronized String getSessionKey() {
		return userKey;
	}

	public synchronized int getRegType() {
		return vipStatus;
	}

	public synchronized String getTicket() {
		return vipTitle;
	}

	public synchronized int getStatus() {
		return maxCommentPicCount;
	}

	public synchronized int getFlags() {
		return maxReplyPicCount;
	}

	public synchronized long getCreateTime() {
		return lastSignInTime;
	}

	public long getUpdateTime() {
		return lastOpenSignTime;
	}

	/**
	 * Returns the same user key as getNickname and getSessionKey.
	 */
	public synchronized String getToken() {
		return userKey;
	}

	public synchronized void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public synchronized void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public synchronized void setAccount(String account) {
		this.account = account;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getHeadUrl() {
		return headUrl;
	}

	public synchronized void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public synchronized String getProfileBgUrl() {
		return profileBgUrl;
	}

	public synchronized String getArea() {
		return area;
	}

	public synchronized void setArea(String area) {
		this.area = area;
	}

	public synchronized String getIntroduction() {
		return introduction;
	}

	public synchronized void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public synchronized int getPrivacyMask() {
		return privacyMask;
	}

	public synchronized void setPrivacyMask(int mask) {
		this.privacyMask = mask;
	}

	public synchronized int getVipType() {
		return vipStatus;
	}

	public synchronized void setVipStatus(int vipStatus) {
		this.vipStatus = vipStatus;
	}

	public synchronized String getVipTitle() {
		return vipTitle;
	}

	public synchronized void setVipTitle(String vipTitle) {
		this.vipTitle = vipTitle;
	}

	public synchronized int getMaxCommentPicCount() {
		return maxCommentPicCount;
	}

	public synchronized int getMaxReplyPicCount() {
		return maxReplyPicCount;
	}

	public synchronized long getLastSignInTime() {
		return lastSignInTime;
	}

	public synchronized void setSignInTime(long signInTime) {
		this.lastSignInTime = signInTime;
	}

	/**
	 * Ten entries, of which only indexes 2, 3, 5 and 9 hold a platform icon; the rest hold a
	 * transparent image. Look it up with the same index as platformNames.
	 */
	public static final int[] platformIcons = { R.drawable.transparent, R.drawable.transparent, R.drawable.sina_32,
			R.drawable.qq_32, R.drawable.transparent, R.drawable.facebook_32, R.drawable.transparent,
			R.drawable.transparent, R.drawable.transparent, R.drawable.meizu_32 };

	/**
	 * Holds 0 wherever platformIcons holds the transparent image, so a caller can test for 0
	 * before resolving a name; any index of 10 or more throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] platformNames = { 0, 0, R.string.oauthSina, R.string.oauthQQ, 0, R.string.oauthFacebook, 0, 0, 0, R.string.oauthMeizu };
}
