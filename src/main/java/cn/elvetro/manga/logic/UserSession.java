/*
 * Keeps the signed-in user in one SessionUser that init loads from UserPrefs. loadUser and the
 * save methods copy fields between that object and UserPrefs. isLoggedIn decides login by checking
 * that the fields look valid. logout clears preferences and memory, notifies listeners, then wipes
 * user stores, push alias and WebView cookies. init must run first, because setUserInfo, clearUser
 * and logout dereference userInfo.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.elvetro.manga.md.db.buka.ArticleLikeService;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.md.push.PushManager;
import cn.elvetro.manga.md.store.CommentLikeStore;
import cn.elvetro.manga.md.store.PurchaseRecordStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding one SessionUser that is overwritten in place, so a reference taken from
 * getUserInfo sees later updates and clears.
 */
public class UserSession {

	public interface LogoutListener
	{
		void onLogout();
	}
		
	private static UserSession instance;
	private SessionUser userInfo;
	
	private List<LogoutListener> listeners = new ArrayList<LogoutListener>();
	
	public static UserSession getInstance()
	{
		if (instance == null)
			instance = new UserSession();
		return instance;
	}
	
	private UserSession()
	{

	}
	
	public void init(Context context)
	{	
		// Only the first call creates and loads the user; the application context is used. If
		// loading fails, the object keeps its defaults and isLoggedIn returns false.
		if (userInfo == null)
		{
			userInfo = new SessionUser();
			loadUser(context.getApplicationContext());
		}
	}
	
	/**
	 * The synced flag is stored keyed by the uid.
	 */
	public synchronized void saveUserLogin(Context
			context, boolean isLogin){
		// Does nothing before init.
		if(userInfo != null){
			userInfo.setLoggedIn(isLogin);
			UserPrefs.getInstance().setHasBeenSynced(context, isLogin, userInfo.getUserId());
		}
	}
	
	public void addListener(LogoutListener listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public synchronized void setUserInfo(SessionUser source)
	{
		// Copies into the existing object so references already handed out stay current. The
		// logged-in flag is not copied. Each setter takes the getter shown here, even where the
		// names differ.
		userInfo.setUserId(source.getUserId());
		userInfo.setNickname(source.getNickname());
		userInfo.setLevel(source.getLevel());
		userInfo.setEmail(source.getEmail());
		userInfo.setBio(source.getBio());
		userInfo.setExpiresIn(source.getExpiresIn());
		userInfo.setAvatarUrl(source.getAvatarUrl());
		userInfo.setCity(source.getCity());
		userInfo.setAge(source.getAge());
		userInfo.setProvince(source.getProvince());
		userInfo.setSchool(source.getSchool());
		userInfo.setBirthday(source.getBirthday());
		userInfo.setScore(source.getScore());
		userInfo.setSessionKey(source.getProfileBgUrl());
		userInfo.setRegType(source.getRegType());
		userInfo.setTicket(source.getTicket());
		userInfo.setStatus(source.getMaxCommentPicCount());
		userInfo.setFlags(source.getMaxReplyPicCount());
		userInfo.setSignInTime(source.getLastSignInTime());
		userInfo.setUpdateTime(source.getUpdateTime());
	}
	
	public synchronized void notifyLogout()
	{
		if (listeners != null)
		{
			for (LogoutListener listener : listeners)
			{
				if (listener != null)
					listener.onLogout();
			}
		}
		// Runs after all listeners have been called.
		PushManager.getInstance().syncAlias();
	}
	
	public void removeListener(LogoutListener listener)
	{
		synchronized(listeners)
		{
			// Compares by identity and removes every copy of a listener added more than once.
			Iterator<LogoutListener> iter = listeners.iterator();
			while(iter.hasNext())
			{
				LogoutListener entry = iter.next();
				if (entry == listener)
					iter.remove();
			}
		}
	}
	
	public synchronized boolean loadUser(Context context)
	{
		int gender = 0;
		
		// The getBukaId, getPrimaryKey, getOauthType and getUsername values are required. If any
		// is missing, the method returns false and userInfo stays unchanged.
		gender = UserPrefs.getInstance().getBukaId(context);
		if (gender == 0)
		{
			return false;
		}
		
		String nickname = UserPrefs.getInstance().getPrimaryKey(context);
		if (nickname == null || nickname.length() != 32)
			return false;

		int level = UserPrefs.getInstance().getOauthType(context);
		if (level == 0)
			return false;
		
		String avatarUrl = UserPrefs.getInstance().getUsername(context);
		if (avatarUrl == null || avatarUrl.equals(""))
			return false;
		
		String email = UserPrefs.getInstance().getOpenId(context);
		String bio = UserPrefs.getInstance().getSecondaryKey(context);
		long userId = UserPrefs.getInstance().getExpiresIn(context);
		String city = UserPrefs.getInstance().getUserProImageUrl(context);
		// The synced flag is looked up under the id read above.
		boolean isLoggedIn = UserPrefs.getInstance().isSynced(context, gender);
		String sessionKey = UserPrefs.getInstance().getUserBgImageUrl(context);
		int age = UserPrefs.getInstance().getGender(context);
		String province = UserPrefs.getInstance().getFrom(context);
		String school = UserPrefs.getInstance().getBirthday(context);
		String birthday = UserPrefs.getInstance().getSignature(context);
		int score = UserPrefs.getInstance().getMask(context);
		int regType = UserPrefs.getInstance().getVipStatus(context);
		String ticket = UserPrefs.getInstance().getVipTitle(context);
		int status = UserPrefs.getInstance().getCommentPostImageNum(context);
		int flags = UserPrefs.getInstance().getReplyPostImageNum(context);
		long createTime = UserPrefs.getInstance().getLastSignedInTime(context);
		long updateTime = UserPrefs.getInstance().getLastOpenSignTime(context);
		
		// Each value goes into the field shown, so the save methods below must write to the same
		// preference keys for a round trip to work.
		userInfo.setUserId(gender);
		userInfo.setNickname(nickname);
		userInfo.setExpiresIn(userId);
		userInfo.setLevel(level);
		userInfo.setEmail(email);
		userInfo.setBio(bio);
		userInfo.setAvatarUrl(avatarUrl);
		userInfo.setCity(city);
		userInfo.setLoggedIn(isLoggedIn);
		userInfo.setSessionKey(sessionKey);
		userInfo.setAge(age);
		userInfo.setProvince(province);
		userInfo.setSchool(school);
		userInfo.setBirthday(birthday);
		userInfo.setScore(score);
		userInfo.setRegType(regType);
		userInfo.setTicket(ticket);
		userInfo.setStatus(status);
		userInfo.setFlags(flags);
		userInfo.setSignInTime(createTime);
		userInfo.setUpdateTime(updateTime);
		
		return true;
	}
	
	//用于判断是否登录
	public synchronized boolean isLoggedIn()
	{
		if (userInfo == null)
			return false;
		
		// Four checks: a nonzero id, a 32-character nickname, a level from 1 to 10, and a
		// non-empty avatar URL. loadUser accepts any nonzero level, so level 11 loads but is not
		// logged in.
		if (userInfo.getUserId() == 0)
			return false;
		
		if (userInfo.getNickname() == null || userInfo.getNickname().length() != 32)
			return false;

		if (userInfo.getLevel() <= 0 || userInfo.getLevel() > 10)
			return false;
		
		if (userInfo.getAvatarUrl() == null || userInfo.getAvatarUrl().equals(""))
			return false;
		
		return true;
	}
	
	public synchronized boolean saveUser(Context context)
	{
		// Writes every field at once, but only when isLoggedIn passes; otherwise nothing is stored
		// and the result is false.
		if (isLoggedIn())
			return UserPrefs.getInstance().saveUser(context, userInfo.getUserId(), userInfo.getNickname(), userInfo.getLevel(),
				userInfo.getEmail(), userInfo.getBio(), userInfo.getExpiresIn(), userInfo.getAvatarUrl(), userInfo.getCity(),
				userInfo.getAge(), userInfo.getProvince(), userInfo.getSchool(), userInfo.getBirthday(), userInfo.getScore(), 
				userInfo.getProfileBgUrl(), userInfo.getRegType(), userInfo.getTicket(), userInfo.getMaxCommentPicCount(), 
				userInfo.getMaxReplyPicCount(), userInfo.getLastSignInTime());
		else
			return false;
	}
	
	public synchronized void saveNickName(Context context)
	{
		// Each save method from here on writes one field to the preference that loadUser reads
		// back into that same field. Here getAvatarUrl goes to setUsername, the key behind
		// avatarUrl.
		if (userInfo != null)
			UserPrefs.getInstance().setUsername(context, userInfo.getAvatarUrl());
	}
	
	public synchronized boolean isMember()
	{
		if (userInfo != null) {
			// Returns only the stored logged-in flag, without the checks that isLoggedIn makes.
			return userInfo.isLoggedIn();
		}	
		return false;
	}

	/**
	 * A sync is due on every load while a user is logged in, so the server's favourites come down.
	 */
	public synchronized boolean shouldSync()
	{
		return isLoggedIn();
	}
	
	public synchronized SessionUser getUserInfo()
	{
		// Returns the live object, which later loads, updates and clears change in place.
		return userInfo;
	}
	
	public synchronized void saveUserName(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setUserProImageUrl(context, userInfo.getCity());
	}

	public synchronized void saveUserEmail(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setUserBgImageUrl(context, userInfo.getProfileBgUrl());
	}

	public synchronized void saveUserNick(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setGender(context, userInfo.getAge());
	}

	public synchronized void saveArea(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setFrom(context, userInfo.getProvince());
	}

	public synchronized void saveUserBirthday(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setBirthday(context, userInfo.getSchool());
	}
	
	public synchronized void saveIntroduction(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setSignature(context, userInfo.getBirthday());
	}

	public synchronized void saveUserLevel(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setVipStatus(context, userInfo.getRegType());
	}
	
	public synchronized void saveVipTitle(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setVipTitle(context, userInfo.getTicket());
	}
	
	public synchronized void saveUserToken(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setLastSignedInTime(context, userInfo.getLastSignInTime());
	}
	
	public synchronized void saveUserCoin(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setLastOpenSignTime(context, userInfo.getUpdateTime());
	}
	
	public synchronized void saveUserPoint(Context context)
	{
		if (userInfo != null)
			UserPrefs.getInstance().setMask(context, userInfo.getScore());
	}
	
	/**
	 * Preferences are cleared before the memory copy. With the uid set to 0, isLoggedIn returns
	 * false afterwards.
	 */
	public synchronized void clearUser(Context context)
	{
		UserPrefs.getInstance().clear(context);
		// Requires init to have run.
		userInfo.setUserId(0);
		userInfo.setNickname("");
		userInfo.setLevel(0);
		userInfo.setEmail("");
		userInfo.setBio("");
		userInfo.setExpiresIn(0);
		userInfo.setAvatarUrl("");
		userInfo.setCity("");
		userInfo.setLoggedIn(false);
		userInfo.setAge(0);
		userInfo.setProvince("");
		userInfo.setSchool("");
		userInfo.setBirthday("");
		userInfo.setScore(0);
		userInfo.setSessionKey("");
		userInfo.setRegType(0);
		userInfo.setTicket("");
		userInfo.setStatus(0);
		userInfo.setFlags(0);
		userInfo.setSignInTime(0);
		userInfo.setUpdateTime(0);
	}

	@SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
		// Before Lollipop, CookieSyncManager must exist before CookieManager is used. Later
		// versions clear cookies asynchronously with no callback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance().removeAllCookie();
		} else  {
			CookieManager.getInstance().removeAllCookies(null);
		}
	}

	/**
	 * The level must be read before clearUser zeroes it. The uid is kept for deleting
	 * messages and unbinding the push alias. Listeners are notified after the clear, so they see
	 * the logged-out state.
	 */
	public synchronized void logout(Context context) { 	
		int level = getUserInfo().getLevel();
		// The handler is chosen by the stored level; only its onCreate is called here.
		ThirdPartyLogin thirdPartyLogin = OauthHelper.createOauthHandler(level);
		if (thirdPartyLogin != null)
			thirdPartyLogin.onCreate(context);
		//保存一下会员号
		int bukaGender = userInfo.getUserId();
		//清空用户信息
		clearUser(context);
		
		//通知观察类
		UserSession.getInstance().notifyLogout();
		//清除上次同步时间信息
		UserPrefs.getInstance().setLastSyncTime(context, "");
		//清空用户绑定的第三方数据
		SocialSharePrefs.getInstance().clearAll(context);
		
		PurchaseRecordStore.getInstance().deleteFile();
		
		CommentLikeStore.getInstance().clearAll();
		
		//清除文章相关消息，点赞，签到数据库
		ArticleMessageService articleMessageDao = new ArticleMessageService();
		// Messages are deleted only for the saved user id, while likes and register tasks are all
		// deleted.
		articleMessageDao.deleteByUser(bukaGender);
		ArticleLikeService articleLikeDao = new ArticleLikeService();
		articleLikeDao.deleteAll();
		RegisterTaskService registerTaskDao = new RegisterTaskService();
		registerTaskDao.deleteAll();
		
		// Uses the id saved before clearUser set it to 0.
		PushManager.getInstance().unbindAlias(bukaGender);
		
		//清除Cookie
		clearCookies(context);
	}		
}
