/*
 * Keeps splash screen settings in the private "splash_data" preferences. save writes each field,
 * and load reads them back, then blanks all but id when the current time in seconds lies outside
 * the start–end window. Both methods are synchronized on the class, so within one process a load
 * and a save never run at once.
 */
package cn.elvetro.manga.md.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SplashInfo {
	public int id;
	public long startTime;
	public long endTime;
	public int duration; //duration 闪屏显示时间
	public String picUrl;
	public int ctrlType;
	public String ctrlParam;
	public boolean canBeSkipped;
	public boolean hideAppLogo; //是否隐藏闪屏页Logo
	public int redisplayInterval; //spalsh_redisplayinterval 重复显示闪屏页间隔
	
	public static synchronized SplashInfo load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("splash_data", Context.MODE_PRIVATE);
		SplashInfo splash = new SplashInfo();
		
		splash.id = sp.getInt("splash_id", 0);
		splash.startTime = sp.getLong("splash_starttime", 0L);
		splash.endTime = sp.getLong("splash_endtime", 0L);
		splash.duration = sp.getInt("splash_duration", 1);
		splash.picUrl = sp.getString("splash_picurl", "");
		splash.ctrlType = sp.getInt("splash_ctrltype", 0);
		splash.ctrlParam = sp.getString("splash_ctrlparam", "");
		splash.canBeSkipped = sp.getBoolean("splash_canbeskipped", false);
		splash.hideAppLogo = sp.getBoolean("spalsh_hileapplogo", false);
		splash.redisplayInterval = sp.getInt("spalsh_redisplayinterval", 0);
		
		//如果过期了，恢复成初始化状态
		long now = System.currentTimeMillis() / 1000;
		// Times are compared in seconds; e.g. start 100 and end 200 keep the data at now 150 and
		// clear it at 201. With nothing saved both are 0, so every load counts as expired.
		if (now < splash.startTime || now > splash.endTime) {
			// id is not reset, so an expired splash still reports its last id.
			splash.startTime = 0;
			splash.endTime = 0;
			splash.picUrl = "";
			splash.ctrlType = 0;
			splash.ctrlParam = "";
			splash.duration = 1;
			splash.canBeSkipped = false;
			splash.hideAppLogo = false;
			splash.redisplayInterval = 0;
		}
		return splash;
	}
	
	public static synchronized void save(Context context, SplashInfo splash) {
		SharedPreferences sp = context.getSharedPreferences("splash_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("splash_id", splash.id);
		editor.putLong("splash_starttime", splash.startTime);
		editor.putLong("splash_endtime", splash.endTime);
		editor.putInt("splash_duration", splash.duration);
		editor.putString("splash_picurl", splash.picUrl);
		editor.putInt("splash_ctrltype", splash.ctrlType);
		editor.putString("splash_ctrlparam", splash.ctrlParam);
		editor.putBoolean("splash_canbeskipped", splash.canBeSkipped);
		editor.putBoolean("spalsh_hileapplogo", splash.hideAppLogo);
		editor.putInt("spalsh_redisplayinterval", splash.redisplayInterval);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later load sees the new values.
		editor.apply();
	}
}
