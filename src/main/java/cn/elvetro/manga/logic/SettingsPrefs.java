/*
 * Stores and reads the app's settings and bookkeeping values, most through the default
 * SharedPreferences and a few through the config.perperties properties file under
 * AppPaths.getElvetroDir(). Most getters read one key with a fixed default, and most setters write
 * one key, through commit, which writes synchronously and returns success, or through apply, which
 * writes in the background. A few getters fill in a missing value and write it back, so the first
 * read can change stored state. The download path, the mobile network mode and the local directory
 * set are loaded lazily into fields of the shared instance, and their setters keep those fields in
 * step, so later reads skip storage.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.elvetro.common.bup.BitmapSettings;
import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Holds the app's stored settings. Most values live in the default SharedPreferences. Download and
 * local-directory settings live in config.perperties under AppPaths.getElvetroDir(). The mobile
 * network mode, download path, read quality and directory set are also cached in fields of this
 * object.
 */
public class SettingsPrefs {
    /**
     * Empty means not yet loaded: getDownloadAppPath reads the properties file only while this is
     * empty, and setDownloadAppPath replaces it after a successful write.
     */
    private String downloadAppPath;
    /**
     * Created once when the class loads and returned by getInstance; the constructor is public
     * too, so any other instance would hold its own separate cached fields.
     */
    private static SettingsPrefs instance = new SettingsPrefs();

    /**
     * Null until first needed; getLocalMangaDirs builds it from the properties file, and
     * addLocalMangaDir, removeLocalMangaDir and setLocalMangaDirs load it first when it is null.
     */
    private Set<String> localMangaDirs;
    /**
     * Sets the sentinels that the lazy getters test: an empty path and -1 for the network mode
     * both mean nothing has been loaded yet.
     */
    public SettingsPrefs () {
        downloadAppPath = "";
        cachedReadQuality = 0;
        cachedMobNetworkMode = -1;
    }

    public static SettingsPrefs getInstance() {return instance;}

    /**
     * This and getAppPrefs resolve to the same default preferences file of the app; getAppPrefs
     * passes the application context instead of the caller's context.
     */
    public SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new editor on each call; nothing it holds is stored until the caller runs commit
     * or apply, so edits made through two getEditor calls are separate transactions.
     */
    public SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
    private SharedPreferences getAppPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Returns 0 when the page was never stored.
     */
    public int getMainUserRecommendPage(Context context){
        return this.getAppPrefs(context).getInt("main_user_recommend_page",0);
    }
    /**
     * Written with apply, so readers see the value at once, but it reaches disk in the background
     * and no success flag comes back.
     */
    public void setMainUserRecommendPage(Context context,int mainUserRecommendPage){
        this.getEditor(context).putInt("main_user_recommend_page",mainUserRecommendPage).apply();
    }

    /**
     * Returns 0 when no position was stored; the setter below also uses apply.
     */
    public int getMainRecommendLastPosition(Context context){
        return this.getAppPrefs(context).getInt("main_recommend_last_position",0);
    }
    public void setMainRecommendLastPosition(Context context,int mainRecommendLastPosition){
        this.getEditor(context).putInt("main_recommend_last_position", mainRecommendLastPosition).apply();
    }
    
    /**
     * Defaults to true when the key has never been written, so comments come out reversed until
     * the user turns it off.
     */
    public boolean isCommentReverse(Context context){
        return this.getPrefs(context).getBoolean("comment_reverse",true);
    }
    /**
     * Uses commit, unlike the recommend-page setters above, so the call blocks until the value is
     * written.
     */
    public void setCommentReverse(Context context,boolean isCommentReverse){
        this.getEditor(context).putBoolean("comment_reverse", isCommentReverse).commit();
    }
    
    /**
     * Off by default until setShowGameTab stores true.
     */
    public boolean isShowGameTab(Context context){
        return this.getPrefs(context).getBoolean("show_game_tab",false);
    }
    public void setShowGameTab(Context context,boolean isShowGameTab){
        this.getEditor(context).putBoolean("show_game_tab", isShowGameTab).commit();
    }
    
    /**
     * Generic int access for keys chosen by the caller; a missing key reads as 0, the same as a
     * stored 0, so callers cannot tell the two apart.
     */
    public int getIntPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt(key, 0);
    }

    /**
     * Commits synchronously but returns nothing, so callers get no success flag.
     */
    public void setIntPref(Context context, String key, int value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putInt(key, value);
        e.commit();
    }

    /**
     * Defaults to true, so the download manager tips show until setDownloadManagerTips stores
     * false.
     */
    public boolean isDownloadManagerTips(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("downloadManagerTips", true);
    }

    public void setDownloadManagerTips(Context context, boolean downloadManagerTips) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putBoolean("downloadManagerTips", downloadManagerTips);
        e.commit();
    }

    /**
     * Returns 0 when unset, so the first updateLastSubCommentReplyTime with a nonzero time always
     * writes.
     */
    public int getLastSubCommentReplyTipsTimeInt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("lastsubcommentreplytipstimeint", 0);
    }

    /**
     * Returns the commit result, which updateLastSubCommentReplyTime passes on to its caller.
     */
    public boolean setLastSubCommentReplyTipsTimeInt(Context context, int lastSubCommentReplyTipsTimeInt) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putInt("lastsubcommentreplytipstimeint", lastSubCommentReplyTipsTimeInt);
        return e.commit();
    }

    /**
     * Writes only when the value differs: with 100 stored, time 100 returns false without touching
     * storage, while time 120 commits and returns the commit result, true on success. A false
     * return therefore means either the value was unchanged or the write failed.
     */
    public boolean updateLastSubCommentReplyTime(Context context, int time) {
        int lastTime = getLastSubCommentReplyTipsTimeInt(context);
        if (lastTime == time)
            return false;

        return setLastSubCommentReplyTipsTimeInt(context, time);
    }

    public int getLastReplyTipsTimeInt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("lastreplytipstimeint", 0);
    }

    public boolean setLastReplyTipsTimeInt(Context context, int lastReplyTipsTimeInt) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putInt("lastreplytipstimeint", lastReplyTipsTimeInt);
        return e.commit();
    }

    /**
     * Same compare-then-write rule as updateLastSubCommentReplyTime, applied to the
     * lastreplytipstimeint key.
     */
    public boolean updateLastReplyTipsTime(Context context, int time) {
        int lastTime = getLastReplyTipsTimeInt(context);
        if (lastTime == time)
            return false;

        return setLastReplyTipsTimeInt(context, time);
    }

    public int getLastLikeTipsTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("lastLikeTipsTime", 0);
    }

    public boolean setLastLikeTipsTime(Context context, int lastLikeTipsTime) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putInt("lastLikeTipsTime", lastLikeTipsTime);
        return e.commit();
    }

    /**
     * Same compare-then-write rule again, on the lastLikeTipsTime key; with 0 stored, time 0
     * returns false without a write.
     */
    public boolean updateLastLikeTipsTime(Context context, int time) {
        int lastTime = getLastLikeTipsTime(context);
        if (lastTime == time)
            return false;

        return setLastLikeTipsTime(context, time);
    }

    /**
     * Stored as a long under lastcommenttime; returns 0 when no comment time was ever recorded.
     */
    public long getLastCommentTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("lastcommenttime", 0);
    }

    public void setLastCommentTime(Context context, long lastCommentTime) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putLong("lastcommenttime", lastCommentTime);
        e.commit();
    }

    /**
     * Returns an empty string when no comment content was stored.
     */
    public String getLastCommentContent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastcommentcontent", "");
    }

    public void setLastCommentContent(Context context, String lastCommentContent) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putString("lastcommentcontent", lastCommentContent);
        e.commit();
    }

    /**
     * Returns 0 when no count was stored.
     */
    public int getCommentCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("commentcount", 0);
    }

    public void setCommentCount(Context context, int commentCount) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putInt("commentcount", commentCount);
        e.commit();
    }

    /**
     * standbySiteBigImgMode must not be null: putBoolean takes a primitive, so a null Boolean
     * throws NullPointerException on unboxing before anything is written.
     */
    public void setStandbySiteBigImgMode(Context context, Boolean standbySiteBigImgMode) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putBoolean("standbySiteBigImgMode", standbySiteBigImgMode);
        e.commit();
    }

    /**
     * Stored as a string, not an int, and returns "1" when unset.
     */
    public String getStartPage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("startPage", "1");
    }

    /**
     * Returns the raw stored string, or an empty string when unset; this class does not parse its
     * contents.
     */
    public String getSearchHotKeywords(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("search_hot_keywords", "");
    }

    public void setSearchHotKeywords(Context context, String keywords) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("search_hot_keywords", keywords);
        editor.commit();
    }

    public String getSearchHotTags(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("search_hot_tags", "");
    }

    /**
     * Overwrites the whole stored string in one commit, the same as setSearchHotKeywords does for
     * its key.
     */
    public void setSearchHotTags(Context context, String tags) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("search_hot_tags", tags);
        editor.commit();
    }

    /**
     * The stored value "0" marks an unset mode. On that value the usePortMode flag picks "2" when
     * true or "1" otherwise, and the choice is written back, so the next call finds "1" or "2" and
     * skips this branch. Any other stored string is returned as it is.
     */
    public String getDefReadMode(Context context) {
        String defReadMode = PreferenceManager.getDefaultSharedPreferences(context).getString("defReadMode", "0");
        if (defReadMode.equals("0")) {
            boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usePortMode", false);
            if (b) {
                defReadMode = "2";
            } else {
                defReadMode = "1";
            }
            // Persisting here fixes the result, so a later change to usePortMode no longer affects
            // the read mode.
            setDefReadMode(context, defReadMode);
        }
        return defReadMode;
    }

    /**
     * Any string is accepted; storing "0" makes the next getDefReadMode derive the mode from
     * usePortMode again.
     */
    public void setDefReadMode(Context context, String defReadMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("defReadMode", defReadMode);
        editor.commit();
    }

    /**
     * The land and port tip flags are separate keys, and each stays true until its own setter
     * stores false.
     */
    public boolean isShowOperatingTipsLand(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("showOperatingTipsLand", true);
    }

    public void setShowOperatingTipsLand(Context context, boolean showOperatingTipsLand) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("showOperatingTipsLand", showOperatingTipsLand);
        editor.commit();
    }

    public boolean isShowOperatingTipsPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("showOperatingTipsPort", true);
    }

    public void setShowOperatingTipsPort(Context context, boolean showOperatingTipsPort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("showOperatingTipsPort", showOperatingTipsPort);
        editor.commit();
    }

    /**
     * Defaults to true when the key is missing.
     */
    public boolean isRegionPotr(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("regionpotr", true);
    }

    public void setRegionPotr(Context context, boolean isRegionPotr) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("regionpotr", isRegionPotr);
        editor.commit();
    }

    public boolean isRegionLand(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("regionland", true);
    }


    /**
     * Only setCachedReadQuality and getCachedReadQuality use it; getReadQuality and setReadQuality
     * never touch it, so it can differ from the stored quality.
     */
    private int cachedReadQuality;

    public void setCachedReadQuality(int quality) {
        cachedReadQuality = quality;
    }

    public int getCachedReadQuality() {
        return cachedReadQuality;
    }

    /**
     * Reads the quality as a string under a key taken from resources. An empty string means never
     * set: the screen tier from ImageSampler is used and written back, so later calls return that
     * value even if the screen tier changes. A stored non-numeric string makes Integer.valueOf
     * throw NumberFormatException.
     */
    public int getReadQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String q = prefs.getString(context.getString(R.string.preferenceKeyReadQuality), "");
        int quality;
        if (q.equals(""))
        {
            // Stored before returning, so the computed default becomes the saved setting.
            quality = ImageSampler.getScreenTier(context);
            setReadQuality(context, quality);
        }
        else
            quality = Integer.valueOf(q);

        return quality;
    }

    /**
     * Writes a string because getReadQuality reads this key with getString; storing an int under
     * the same key would make that read throw ClassCastException.
     */
    public void setReadQuality(Context context, int quality) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.preferenceKeyReadQuality), Integer.toString(quality));
        editor.commit();
    }

    /**
     * Same fill-and-persist rule as getReadQuality, but on the fixed downloadquality key, so the
     * read and download qualities are stored and defaulted independently.
     */
    public int getDownloadQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String q = prefs.getString("downloadquality", "");
        int quality;
        if (q.equals(""))
        {
            quality = ImageSampler.getScreenTier(context);
            setDownloadQuality(context, quality);
        }
        else
            quality = Integer.valueOf(q);

        return quality;
    }


    /**
     * Stored as a string so that getDownloadQuality can read it with getString.
     */
    public void setDownloadQuality(Context context, int quality) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("downloadquality", Integer.toString(quality));
        editor.commit();
    }

    /**
     * -1 means not loaded; otherwise it holds the last mode computed from mobNetworkDownload or
     * set through setCachedMobNetworkMode.
     */
    private int cachedMobNetworkMode;

    /**
     * Returns the cached mode when present; otherwise it maps the mobNetworkDownload flag, true to
     * NETWORK_MOBILE and false or missing to NETWORK_OTHER, and caches the result so later calls
     * skip the preferences lookup.
     */
    public int getCachedMobNetworkMode(Context context) {
        int mode;
        if (cachedMobNetworkMode != -1) {
            mode = cachedMobNetworkMode;
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean b = prefs.getBoolean("mobNetworkDownload", false);
            cachedMobNetworkMode = b ? NetworkState.NETWORK_MOBILE : NetworkState.NETWORK_OTHER;
            mode = cachedMobNetworkMode;
        }

        return mode;
    }

    /**
     * Changes only the in-memory value and leaves the stored flag as it was; passing -1 has the
     * same effect as resetCachedMobNetworkMode.
     */
    public void setCachedMobNetworkMode(int mode) {
        cachedMobNetworkMode = mode;
    }

    /**
     * Forces the next getCachedMobNetworkMode call to read the stored flag again.
     */
    public void resetCachedMobNetworkMode() {
        cachedMobNetworkMode = -1;
    }

    /**
     * Clears the cache before the write, so the next getCachedMobNetworkMode reads the new flag.
     * Any value below NetworkState.NETWORK_OTHER stores true, and NETWORK_OTHER or above stores
     * false; only that boolean is kept, so every value below NETWORK_OTHER reads back as
     * NETWORK_MOBILE.
     */
    public void setMobNetworkDownload(Context context, int downloadPermission) {
        cachedMobNetworkMode = -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("mobNetworkDownload", downloadPermission < NetworkState.NETWORK_OTHER ? true : false);
        editor.commit();
    }

    /**
     * Same test against NetworkState.NETWORK_OTHER as setMobNetworkDownload, but on its own key
     * and with no cached field involved.
     */
    public void setMobNetworkOnLine(Context context, int onLienPermission) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("mobNetworkOnLine", onLienPermission < NetworkState.NETWORK_OTHER ? true : false);
        editor.commit();
    }

    /**
     * Read from storage on every call: true maps to NETWORK_MOBILE, and false or a missing key
     * maps to NETWORK_OTHER.
     */
    public int getMobNetworkOnLine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean b = prefs.getBoolean("mobNetworkOnLine", false);
        int permission = b ? NetworkState.NETWORK_MOBILE : NetworkState.NETWORK_OTHER;
        return permission;
    }

    /**
     * False until setReadModeHasBeenReset stores true.
     */
    public boolean isReadModeHasBeenReset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("readModeHasBeenReset", false);
    }

    public void setReadModeHasBeenReset(Context context, boolean isReset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("readModeHasBeenReset", isReset);
        editor.commit();
    }

    /**
     * Deletes the per-manga mode keys that getReadMode reads, each built as readmode followed by
     * the id, so id 42 removes readmode42. All removals go into one editor and one commit; an
     * empty array commits with nothing changed, and a null array throws NullPointerException.
     */
    public void removeReadModes(Context context, int[] mangaIdArray) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        for (int i = 0; i < mangaIdArray.length; ++i)
            editor.remove(String.format("%s%d", "readmode", mangaIdArray[i]));
        editor.commit();
    }

    /**
     * Removes four keys per id, the id followed by _1, _2, _3 and _4, so id 42 clears 42_1 through
     * 42_4. Removing a key that does not exist changes nothing, and the order of the removals does
     * not matter because they all go out in one commit.
     */
    public void removeReadModeExtras(Context context, int[] mangaIdArray) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        for (int i = 0; i < mangaIdArray.length; ++i) {
            editor.remove(String.format("%d%s", mangaIdArray[i], "_1"));
            editor.remove(String.format("%d%s", mangaIdArray[i], "_3"));
            editor.remove(String.format("%d%s", mangaIdArray[i], "_2"));
            editor.remove(String.format("%d%s", mangaIdArray[i], "_4"));
        }
        editor.commit();
    }

    /**
     * Uses the same readmode-plus-id key that removeReadModes deletes, and returns 0 when no mode
     * was stored for this manga or after it was removed.
     */
    public int getReadMode(Context context, int mangaId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int readMode = prefs.getInt(String.format("%s%d", "readmode", mangaId), 0);
        return readMode;
    }

    /**
     * The fallback comes from AppPaths.getWandoujiaDir on each call and is not written back, so it
     * follows that method until a value is stored.
     */
    public String getWandoujiaDir(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("wandoujiadir", AppPaths.getWandoujiaDir());
    }

    public void setWandoujiaDir(Context context, String dir) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        e.putString("wandoujiadir", dir);
        e.commit();
    }

    /**
     * Returns 0 when unset; this and the other reporting and update times below are committed as
     * longs, one key each.
     */
    public long getLastFavorListReportingTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("lastFavorListReportingTime", 0);
    }

    public void setLastFavorListReportingTime(Context context, long lastFavorListReportingTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("lastFavorListReportingTime", lastFavorListReportingTime).commit();
    }

    public long getLastCPListReportingTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("lastCPListReportingTime", 0);
    }

    public void setLastCPListReportingTime(Context context, long lastCPListReportingTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("lastCPListReportingTime", lastCPListReportingTime).commit();
    }

    /**
     * Returns an empty string when no list was stored; the contents are kept as one string.
     */
    public String getLastCPList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastCPList", "");
    }

    public void setLastCPList(Context context, String lastCPList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("lastCPList", lastCPList).commit();
    }

    public long getGoodsLastUpdateTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("goods_last_update_time", 0);
    }

    public void setGoodsLastUpdateTime(Context context, long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("goods_last_update_time", currentTimeMillis).commit();
    }

    public long getGameLastUpdateTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("game_last_update_time", 0);
    }

    public void setGameLastUpdateTime(Context context, long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("game_last_update_time", currentTimeMillis).commit();
    }

    public long getGameLastOpenTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("game_last_open_time", 0);
    }

    public void setGameLastOpenTime(Context context, long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("game_last_open_time", currentTimeMillis).commit();
    }

    public long getGoodsLastOpenTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("goods_last_open_time", 0);
    }

    public void setGoodsLastOpenTime(Context context, long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("goods_last_open_time", currentTimeMillis).commit();
    }

    /**
     * Off by default; isGameUpdateTips reads false until this stores true.
     */
    public void setGameUpdateTips(Context context, boolean isShow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("game_update_tips", isShow).commit();
    }

    public boolean isGameUpdateTips(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("game_update_tips", false);
    }

    public void setGoodsUpdateTips(Context context, boolean isShow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("goods_update_tips", isShow).commit();
    }

    public boolean isGoodsUpdateTips(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("goods_update_tips", false);
    }

    public long getLastCheckUserAccountTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("lastCheckUserAccountTime", 0);
    }

    public void setLastCheckUserAccountTime(Context context, long currentTimeMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("lastCheckUserAccountTime", currentTimeMillis).commit();
    }

    /**
     * Splits the stored string on #, so "a#b" gives [a, b], and an empty or missing value gives an
     * empty list instead of one empty entry. Because # is the separator, a key that contains #
     * comes back as two entries, and String.split drops trailing empty pieces. A new list is built
     * on each call, so changes to it are stored only when passed to setSearchHistoryKeys.
     */
    public List<String> getSearchHistoryKeys(Context context) {
        LinkedList<String> searchKeys = new LinkedList<>();
        String keys = getAppPrefs(context).getString("search_history_keys", "");
        if (!TextUtils.isEmpty(keys)) {
            String[] array = keys.split("#");
            Collections.addAll(searchKeys, array);
        }
        return searchKeys;
    }

    /**
     * Joins the keys with #, the inverse of getSearchHistoryKeys: [a, b] becomes "a#b". A null or
     * empty list stores the empty string, which reads back as an empty list.
     */
    public void setSearchHistoryKeys(Context context, List<String> keys) {
        String value = "";
        if (keys != null && !keys.isEmpty()) {
            // Starting the builder with the first key and putting # before each later one places
            // separators only between entries.
            StringBuilder sb = new StringBuilder(keys.get(0));
            for (int i = 1, size = keys.size(); i < size; i++)
                sb.append("#").append(keys.get(i));
            value = sb.toString();
        }

        Editor editor = getEditor(context);
        editor.putString("search_history_keys", value).commit();
    }

    /**
     * Returns -1 when never set, unlike most int keys here, which default to 0.
     */
    public int getVideoBrightness(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("video_brightness", -1);
    }

    public void setVideoBrightness(Context context, int videoBrightness) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("video_brightness", videoBrightness).commit();
    }

    public String getSelectImageBucket(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("select_image_bucket", "");
    }

    public void setSelectImageBucket(Context context, String selectImageBucket) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("select_image_bucket", selectImageBucket).commit();
    }

    public String getArticleClassList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("article_class_list", "");
    }

    public void setArticleClassList(Context context, String articleClassList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("article_class_list", articleClassList).commit();
    }

    /** Marks the user's order list as changed since it was last shown. */
    public void setOrderUpdated(Context context, int userId, boolean updated) {
        // The user id is part of the key, so each user has a separate flag; user 5 writes
        // order_updated_5.
        getEditor(context).putBoolean("order_updated_" + userId, updated).apply();
    }

    public void setUserGuideAge(Context context, String age) {
        getEditor(context).putString("userGuideAge", age).apply();
    }

    public String getUserGuideAge(Context context) {
        return getAppPrefs(context).getString("userGuideAge", "");
    }

    /**
     * Returns 0 from the getter below when no gender was stored.
     */
    public void setUserGuideGender(Context context, int gender) {
        getEditor(context).putInt("userGuideGender", gender).apply();
    }

    public int getUserGuideGender(Context context) {
        return getAppPrefs(context).getInt("userGuideGender", 0);
    }

    /**
     * Written with apply, so hasShownNewUserGuide sees true at once even before the write reaches
     * disk.
     */
    public void setHasShownNewUserGuide(Context context, boolean hasShownGuide){
        getEditor(context).putBoolean("hasShownNewUserGuide", hasShownGuide).apply();
    }

    public boolean hasShownNewUserGuide(Context context) {
        return getAppPrefs(context).getBoolean("hasShownNewUserGuide", false);
    }

    public void setLastSystemMessageTime(Context context, long mills) {
        getEditor(context).putLong("lastSystemMessageTime", mills).apply();
    }

    public long getLastSystemMessageTime(Context context) {
        return getAppPrefs(context).getLong("lastSystemMessageTime", 0);
    }

    public long getLastExpireVipNotificationTime(Context ctx) {
        return getPrefs(ctx).getLong("last_expire_vip_notification_time", 0);
    }

    public long getLastExpireTicketNotificationTime(Context ctx) {
        return getPrefs(ctx).getLong("last_expire_ticket_notification_time", 0);
    }

    /**
     * Both expiry notification times use commit, so the call blocks until the value is written.
     */
    public void setLastExpireVipNotificationTime(Context ctx, long expireTime) {
        getEditor(ctx).putLong("last_expire_vip_notification_time", expireTime).commit();
    }

    public void setLastExpireTicketNotificationTime(Context ctx, long expireTime) {
        getEditor(ctx).putLong("last_expire_ticket_notification_time", expireTime).commit();
    }

    public void setPhoneNumber(Context ctx, String number) {
        getEditor(ctx).putString("phone_number", number).apply();
    }

    public String getPhoneNumber(Context ctx) {
        return getAppPrefs(ctx).getString("phone_number", "");
    }

    public void setInTestMode(Context ctx, boolean isTestMode){
        getEditor(ctx).putBoolean("is_in_test_mode", isTestMode).apply();
    }

    public boolean isInTestMode(Context ctx) {
        return getAppPrefs(ctx).getBoolean("is_in_test_mode", false);
    }

    /**
     * Writes the setting and then raises chapterAutoPayChanged in a second, separate commit, so
     * the changed flag turns true on every call, even when the value written equals the stored
     * one.
     */
    public void setChapterAutoPay(Context ctx, boolean autoPay) {
        getEditor(ctx).putBoolean("chapterAutoPay", autoPay).commit();
        setChapterAutoPayChanged(ctx,true);
    }

    public boolean isChapterAutoPayChanged(Context context){
        return getAppPrefs(context).getBoolean("chapterAutoPayChanged",false);
    }

    /**
     * setChapterAutoPay only ever writes true here, so this setter is the one way to put the flag
     * back to false.
     */
    public void setChapterAutoPayChanged(Context context,boolean autoPayChanged){
        getEditor(context).putBoolean("chapterAutoPayChanged", autoPayChanged).commit();
    }

    public boolean isChapterAutoPay(Context context) {
        return getAppPrefs(context).getBoolean("chapterAutoPay", false);
    }

    /**
     * False when unset; setAutoPicQuality writes the same key.
     */
    public boolean isAutoPicQuality(Context ctx) {
        return getPrefs(ctx).getBoolean("autoPicQuality", false);
    }

    public void setAutoPicQuality(Context context, boolean autoPictureQuality) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("autoPicQuality", autoPictureQuality);
        editor.commit();
    }

    /**
     * Defaults to true, so continuous playback is on until the setter stores false.
     */
    public boolean isContinuousPlayback(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("continuousPlayback", true);
    }

    public void setContinuousPlayback(Context context, boolean isContinuousPlayback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefs.edit().putBoolean("continuousPlayback", isContinuousPlayback).commit();
    }

    /**
     * Defaults to true when the key is missing.
     */
    public boolean isCheckDownloaded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("checkdownloaded", true);
    }

    public void setCheckDownloaded(Context context, boolean isCheckDownloaded) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("checkdownloaded", isCheckDownloaded);
        editor.commit();
    }

    /**
     * Returns a fixed fallback date string when nothing has been stored; the other last-date
     * getters below use the same fallback.
     */
    public String getLastMangaUpdateNotifyData(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getString("LastMangaUpdateNotifyData", "2011-06-01");
    }

    public void setLastMangaUpdateNotifyData(Context context, String lastMangaUpdateNotifyData) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putString("LastMangaUpdateNotifyData", lastMangaUpdateNotifyData);
        editor.commit();
    }

    public boolean isShortcut(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("shortcut", false);
    }

    public void setShortcut(Context context, boolean isShortcut) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("shortcut", isShortcut);
        editor.commit();
    }

    public boolean isDealAndroid44Sdcard(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("dealandroid44sdcard", false);
    }

    public void setDealAndroid44Sdcard(Context context, boolean isDealAndroid44Sdcard) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("dealandroid44sdcard", isDealAndroid44Sdcard);
        editor.commit();
    }

    /**
     * Defaults to true, so toggleDtToEnlarge on a fresh install stores false.
     */
    public boolean isDtToEnlarge(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("dtToEnlarge", true);
    }

    public void setDtToEnlarge(Context context, boolean isDtToEnlarge) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("dtToEnlarge", isDtToEnlarge);
        editor.commit();
    }

    /**
     * Reads had_read_edit_hint, the key that setHadReadEditHint writes.
     */
    public boolean hasReadEditHint(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("had_read_edit_hint", false);
    }

    public void setHadReadEditHint(Context context, boolean res) {
        SharedPreferences prefs = getAppPrefs(context);
        prefs.edit().putBoolean("had_read_edit_hint", res).commit();
    }

    public boolean isAutoPicQualityFlay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("autopicqualityflay", false);
    }

    public void setAutoPicQualityFlay(Context context, boolean isAutoPicQualityFlay) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("autopicqualityflay", isAutoPicQualityFlay);
        editor.commit();
    }

    /**
     * One flag per ticket id, stored as tickettips_ followed by the id, so ticket 7 uses
     * tickettips_7; isTicketTips reads false for ids never set.
     */
    public void setTicketTips(Context context, int ticketId, boolean flay) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("tickettips_" + ticketId, flay);
        editor.commit();
    }

    public boolean isTicketTips(Context context, int ticketId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("tickettips_" + ticketId, false);
    }

    /**
     * Same per-id key scheme as setTicketTips, with the physical_goods_tips_ prefix.
     */
    public void setPhysicalGoodsTips(Context context, int goodsId, boolean flay) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("physical_goods_tips_" + goodsId, flay);
        editor.commit();
    }

    /**
     * Per-ticket date string keyed by lastticketcheckdate_ and the id, with the same fixed
     * fallback as the other date getters.
     */
    public String getLastTicketCheckDate(Context context, int ticketId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastticketcheckdate_" + ticketId, "2011-06-01");
    }

    public void setLastTicketCheckDate(Context context, int ticketId, String checkDate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("lastticketcheckdate_" + ticketId, checkDate);
        editor.commit();
    }

    public boolean isReverseLandscape(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("ReverseLandscape", true);
    }

    public void setReverseLandscape(Context context, boolean isReverseLandscape) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("ReverseLandscape", isReverseLandscape);
        editor.commit();
    }

    /**
     * Reads and then writes the flag; since the read defaults to true, the first toggle on a fresh
     * install stores false.
     */
    public void toggleReverseLandscape(Context context) {
        setReverseLandscape(context, !isReverseLandscape(context));
    }

    public String getLastCleanCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("lastcleancache", "2011-06-01");
    }

    public void setLastCleanCache(Context context, String lastCleanCache) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("lastcleancache", lastCleanCache);
        editor.commit();
    }

    public String getLastCleanUserHead(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("lastcleanuserhead", "2011-06-01");
    }

    public void setLastCleanUserHead(Context context, String lastCleanUserHead) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("lastcleanuserhead", lastCleanUserHead);
        editor.commit();
    }

    public String getLastAutoBackup(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getString("lastautobackup", "2011-06-01");
    }

    public void setLastAutoBackup(Context context, String lastAutoBackup) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putString("lastautobackup", lastAutoBackup);
        editor.commit();
    }

    public String getLastUpdateTips(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("lastupdatetips", "2011-06-01");
    }

    public void setLastUpdateTips(Context context, String lastUpdateTips) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString("lastupdatetips", lastUpdateTips);
        editor.commit();
    }

    /**
     * False when the key is missing.
     */
    public boolean isUserSysBrightness(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("usersysbrightness", false);
    }

    public void setUserSysBrightness(Context context, boolean isUserSysBrightness) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean("usersysbrightness", isUserSysBrightness);
        editor.commit();
    }

    /**
     * Returns -1 when unset; this key is separate from video_brightness, which has the same
     * default.
     */
    public int getBrightness(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("brightness", -1);
    }

    public void setBrightness(Context context, int brightness) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putInt("brightness", brightness);
        editor.commit();
    }

    public boolean isClipInfo(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("clipinfo", true);
    }

    public void setClipInfo(Context context, boolean clipInfo) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("clipinfo", clipInfo);
        editor.commit();
    }

    /**
     * The default is true, so the first toggle on a fresh install stores false.
     */
    public void toggleClipInfo(Context context) {
        setClipInfo(context, !isClipInfo(context));
    }

    /**
     * Returns 0 when the count was never stored.
     */
    public int getFlipInfoCount(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getInt("flip_info_count", 0);
    }

    public void setFlipInfoCount(Context context, int flipCount) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putInt("flip_info_count", flipCount);
        editor.commit();
    }

    public boolean isVertReadingRtl(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("vert_reading_rtl", false);
    }

    public void setVertReadingRtl(Context context, boolean isVertReadingRtl) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("vert_reading_rtl", isVertReadingRtl);
        editor.commit();
    }

    // The local setting overrides the global one unless it still follows the global value.
    public boolean isVertReadingRtlEffective(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        boolean isVertReadingRtl;

        final int VERT_READING_RTL_FOLLOWING_GLOBAL = 0;
        final int VERT_READING_RTL_WITH_IMAGE = 1;
        // 0 follows the global flag from isVertReadingRtl, 1 forces true, and 2 or any other value
        // forces false. A missing key reads as 0, so the global flag decides until
        // setVertReadingRtlLocal runs.
        int vrrl = prefs.getInt("vert_reading_rtl_local", VERT_READING_RTL_FOLLOWING_GLOBAL);
        if (vrrl == VERT_READING_RTL_FOLLOWING_GLOBAL)
            isVertReadingRtl = isVertReadingRtl(context);
        else if (vrrl == VERT_READING_RTL_WITH_IMAGE)
            isVertReadingRtl = true;
        else
            isVertReadingRtl = false;

        return isVertReadingRtl;
    }

    /**
     * Changes only the global flag, which affects isVertReadingRtlEffective only while the local
     * value is 0.
     */
    public void toggleVertReadingRtl(Context context) {
        setVertReadingRtl(context, !isVertReadingRtl(context));
    }

    /**
     * Never writes 0, so after one call the local value keeps overriding the global flag: true
     * stores 1 and false stores 2. Nothing in this class writes 0 back to make the global flag
     * decide again.
     */
    public void setVertReadingRtlLocal(Context context, boolean isVertReadingRtl) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        final int VERT_READING_RTL_WITH_IMAGE = 1;
        final int VERT_READING_RTL_WITHOUT_IMAGE = 2;

        int vrrl;
        if (!isVertReadingRtl)
            vrrl = VERT_READING_RTL_WITHOUT_IMAGE;
        else
            vrrl = VERT_READING_RTL_WITH_IMAGE;
        editor.putInt("vert_reading_rtl_local", vrrl);
        editor.commit();
    }

    public boolean isVolumeKey(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("VolumeKey", false);
    }

    public void setVolumeKey(Context context, boolean volumeKey) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("VolumeKey", volumeKey);
        editor.commit();
    }

    /**
     * The default is false, so the first toggle on a fresh install turns volume key use on.
     */
    public void toggleVolumeKey(Context context) {
        setVolumeKey(context, !isVolumeKey(context));
    }

    /**
     * Returns 0 when the count was never stored.
     */
    public int getOpenLocalMangaDirTimes(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("openlocalmangadirtimes", 0);
    }

    public void setOpenLocalMangaDirTimes(Context context, int times){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor editor = prefs.edit();
        editor.putInt("openlocalmangadirtimes", times);
        editor.commit();
    }

    /**
     * Loads once while the cached path is empty: it takes the downloadapppath entry from
     * config.perperties, falls back to the SD card path, and passes the result through
     * FileUtils.trimTrailingSlash. If the result is still empty, the file is read again on the
     * next call.
     */
    public String getDownloadAppPath() {
        if (downloadAppPath.equals("")) {
            String defPath = AppPaths.getSdcardPath();
            downloadAppPath = PropertiesFile.readProperty(String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties"), "downloadapppath", defPath);
            downloadAppPath = FileUtils.trimTrailingSlash(downloadAppPath);
        }

        return downloadAppPath;
    }

    /**
     * Writes the file first and updates the cached path only when PropertiesFile.writeProperty
     * reports success, so a failed write leaves the old value in effect. The value is cached as
     * given, without the trimming the getter applies on load.
     */
    public boolean setDownloadAppPath(String downloadAppPath) {
        String fullPath = String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties");
        boolean ret = PropertiesFile.writeProperty(fullPath, "downloadapppath", downloadAppPath);
        if (ret)
            this.downloadAppPath = downloadAppPath;
        return ret;
    }

    /**
     * Builds the set once from the localmangadirs entry, a JSON array of strings, and
     * LinkedHashSet keeps the file order and drops duplicates. A missing or empty entry gives an
     * empty set, and malformed JSON keeps whatever entries were added before the exception,
     * possibly none. The field itself is returned, so a caller's changes alter the cache but reach
     * the file only through a later save.
     */
    public Set<String> getLocalMangaDirs() {
        if (localMangaDirs == null) {
            localMangaDirs = new LinkedHashSet<String>();
            String json = PropertiesFile.readProperty(String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties"), "localmangadirs", "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String imagePath = jsonArray.getString(i);
                        localMangaDirs.add(imagePath);
                    }
                }
                catch (JSONException e) {
                }
            }
        }

        return localMangaDirs;
    }

    /**
     * Loads the cache first, serializes the given set to a JSON array and writes it. The cache is
     * cleared and refilled from the argument only after a successful write, so on failure the
     * cache keeps its earlier contents.
     */
    public boolean setLocalMangaDirs(Set<String> localMangaDirs) {
        if (this.localMangaDirs == null)
            getLocalMangaDirs();

        JSONStringer out = new JSONStringer();
        try {
            out.array();
            for (String dir : localMangaDirs)
                out.value(dir);
            out.endArray();
        }
        catch (JSONException e) {
        }
        String json = out.toString();

        String propFile = String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties");
        boolean ret = false;
        if (PropertiesFile.writeProperty(propFile, "localmangadirs", json)) {
            if (this.localMangaDirs == null)
                this.localMangaDirs = new LinkedHashSet<String>();
            else
                this.localMangaDirs.clear();
            this.localMangaDirs.addAll(localMangaDirs);
            ret = true;
        }

        return ret;
    }

    /**
     * Adding a directory that is already present leaves the set unchanged but still rewrites the
     * whole list; the return value is that write's result.
     */
    public boolean addLocalMangaDir(String dir) {
        if (localMangaDirs == null)
            getLocalMangaDirs();

        localMangaDirs.add(dir);

        return saveLocalMangaDirs();
    }

    /**
     * Returns false at once for null or empty input without loading. The iterator's own remove is
     * used because removing through the set during iteration would throw
     * ConcurrentModificationException. The file is rewritten only when a match was removed, so an
     * unknown directory returns false with no write.
     */
    public boolean removeLocalMangaDir(String dir) {
        if (TextUtils.isEmpty(dir))
            return false;

        if (localMangaDirs == null)
            getLocalMangaDirs();

        boolean isDelete = false;
        Iterator<String> iterator = localMangaDirs.iterator();
        while (iterator.hasNext()) {
            String d = iterator.next();
            if (dir.equals(d)) {
                iterator.remove();
                isDelete = true;
            }
        }

        return isDelete ? saveLocalMangaDirs() : false;
    }

    /**
     * Returns false when the set was never loaded, so the file is not overwritten before its
     * entries are read. Otherwise it writes the whole set as one JSON array, two directories
     * giving a two-element array, and returns the result of the write.
     */
    private boolean saveLocalMangaDirs() {
        if (localMangaDirs == null)
            return false;

        JSONStringer out = new JSONStringer();
        try {
            out.array();
            for (String dir : localMangaDirs)
                out.value(dir);
            out.endArray();
        }
        catch (JSONException e) {
        }

        String json = out.toString();
        String propFile = String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties");
        return PropertiesFile.writeProperty(propFile, "localmangadirs", json);
    }

    /**
     * Reads any key from config.perperties. Writing downloadapppath or localmangadirs through
     * setConfigValue does not update the cached fields, so getDownloadAppPath and
     * getLocalMangaDirs keep returning their values once loaded.
     */
    public String getConfigValue(String key, String defaultValue) {
        return PropertiesFile.readProperty(String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties"), key, defaultValue);
    }

    public boolean setConfigValue(String key, String value) {
        String propFile = String.format("%s/%s", AppPaths.getElvetroDir(), "config.perperties");
        return PropertiesFile.writeProperty(propFile, key, value);
    }

    // Modes not available in the current version type fall back to 0.
    public int getHorzReadMode(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        int horzReadingMode = prefs.getInt("horz_read_mode", 0);
        // Worked cases: in an official version a stored 2 reads as 0 while 3 stays 3; otherwise a
        // stored 3 or 4 reads as 0 while 2 stays 2.
        return (VersionType.isOfficialVersion() ? horzReadingMode == 2 : horzReadingMode == 3 || horzReadingMode == 4) ? 0 : horzReadingMode;
    }

    /**
     * Stores any value without the version filter; the filter applies only when getHorzReadMode
     * reads it back.
     */
    public void setHorzReadMode(Context context, int horzReadingMode) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putInt("horz_read_mode", horzReadingMode);
        editor.commit();
    }

    public int getLastImageReadMode(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getInt("last_image_read_mode", 0);
    }

    public void setLastImageReadMode(Context context, int mode) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putInt("last_image_read_mode", mode);
        editor.commit();
    }

    /**
     * Unlike getHorzReadMode, no version filter is applied, and 0 is returned when unset.
     */
    public int getVertReadMode(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getInt("vert_read_mode", 0);
    }

    public boolean isUseImmersiveMode(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        return prefs.getBoolean("use_immersive_mode", false);
    }

    public void setUseImmersiveMode(Context context, boolean immersiveMode) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putBoolean("use_immersive_mode", immersiveMode);
        editor.commit();
    }

    /**
     * The default is false, so the first toggle on a fresh install turns immersive mode on.
     */
    public void toggleImmersiveMode(Context context) {
        setUseImmersiveMode(context, !isUseImmersiveMode(context));
    }

    public void setVertReadMode(Context context, int vertReadingMode) {
        SharedPreferences prefs = getAppPrefs(context);
        Editor editor = prefs.edit();
        editor.putInt("vert_read_mode", vertReadingMode);
        editor.commit();
    }

    /**
     * The default is true, so the first toggle on a fresh install stores false.
     */
    public void toggleDtToEnlarge(Context context) {
        setDtToEnlarge(context, !isDtToEnlarge(context));
    }

    public boolean isOptimizeDisplay(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        // When unset, the default is true on LOLLIPOP and later and false on older releases, so
        // the answer depends on the device until a value is stored.
        return prefs.getBoolean("optimize_display", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * BitmapSettings is updated before the flag is written. Reading the flag through
     * isOptimizeDisplay does not touch BitmapSettings; only this setter does.
     */
    public void setOptimizeDisplay(Context context, boolean optimizeDisplay) {
        BitmapSettings.setHighQuality(optimizeDisplay);
        SharedPreferences prefs = getAppPrefs(context);
        prefs.edit().putBoolean("optimize_display", optimizeDisplay).commit();
    }

    /**
     * Goes through setOptimizeDisplay, so BitmapSettings is updated along with the flag; when
     * unset, the read uses the SDK-based default before it is flipped.
     */
    public void toggleOptimizeDisplay(Context context) {
        setOptimizeDisplay(context, !isOptimizeDisplay(context));
    }
}
