/*
 * Logs error messages to logcat and, only when AlphaBuildCheck.isAlpha() is true, also appends
 * each one as a timestamped line to the file at AppPaths.getLogFilePath(); error always goes
 * through appendToLog.
 */
package cn.elvetro.manga.util;

import android.util.Log;

import cn.elvetro.manga.logic.AlphaBuildCheck;
import cn.elvetro.manga.logic.AppPaths;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void appendToLog(String logstring) {
		if(AlphaBuildCheck.isAlpha()) {
			String stamp;
			// SimpleDateFormat keeps mutable state, so the shared instance is locked while
			// formatting.
			synchronized (DATE_FORMAT) {
				stamp = DATE_FORMAT.format(new Date());
			}
			String log = stamp + "," + logstring + "\n";
			FileUtils.appendTextFile(AppPaths.getLogFilePath(), log);
		}			
	}
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
		String logstring = String.format("level:%s,tag:%s,msg:%s\n", "e", tag, msg);
		appendToLog(logstring);
	}
}
