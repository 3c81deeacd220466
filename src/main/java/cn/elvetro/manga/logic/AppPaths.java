/*
 * Builds the app's local storage paths and server URLs, all as static helpers over shared static
 * state. Storage paths sit under the primary external storage, or under a download root from
 * SettingsPrefs or the caller. Most return "" when that storage is not mounted; a few fall back to
 * cacheRoot and a few never check. Three server addresses (csHost, indexUrl, mmUrl) can be
 * switched by their setters; their getters switch them back to the first entry of their list after
 * ten minutes, under the AppPaths.class lock. Most URLs pass through onLocal, so one system
 * property can redirect them all.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import cn.elvetro.manga.util.DeviceInfo;
import cn.elvetro.manga.util.DeviceId;
import cn.elvetro.manga.util.FileUtils;

import java.net.URLEncoder;
import java.util.TimeZone;

/**
 *普通缓存目录 <sdcard>/elvetro/cache/
 *隐藏缓存目录 <sdcard>/elvetro/.cache/
 *漫画下载路径 <下载根目录>/elvetro/down/
 *漫画logo  <sdcard>/elvetro/logo/
 *隐藏漫画logo <sdcard>/elvetro/.logo/
 *文章缩略图目录 <sdcard>/elvetro/.thum/
 *文章视频下载目录 <sdcard>/elvetro/.video
 *文章图片目录 <sdcard>/elvetro/articlepic/
 *用户头像目录 <sdcard>/elvetro/.userhead/
 */

public class AppPaths {
    /**
     * Index 0 is the primary that getCsHost returns to. isAppPage turns each entry into a domain
     * suffix.
     */
    public	static final String[] csHosts = {"cs.mangahost.example:8000","csbk.mirrorhost.example"};
    /**
     * Current cs host. setCsHost changes it and getCsHost reads or resets it, both while holding
     * the AppPaths.class lock.
     */
    public 	static String csHost = csHosts[0];
    
    /**
     * Chosen once, when the class loads. A later change to DeviceInfo's legacy mode does not affect
     * these URLs. Must stay declared before indexUrl, which reads element 0 during static
     * initialisation.
     */
    public	static final String[] indexUrls = getIndexUrls();
    /**
     * Starts at the primary. setIndexHost switches it and getServerHost switches it back.
     */
    public	static String indexUrl = indexUrls[0];
    
    /**
     * Has a single entry, so any value set through setMmHost that differs from it counts as a
     * fallback.
     */
    public	static final String[] mmUrls = getMmUrls();
    public	static String mmUrl = mmUrls[0];
    
    /**
     * Times in SystemClock.elapsedRealtime milliseconds, one per switchable host. Each holds the
     * last time its getter saw the primary, or the last reset, not the time of the switch. For
     * example, getCsHost runs at 1,000,000 on the primary and csHost is then switched; a call at
     * 1,700,000 finds a diff of 700,000, which is over 600,000, and restores csHosts[0].
     */
    public	static long csHostTime = 0;
    public	static long indexUrlTime = 0;
    public	static long mmUrlTime = 0;
	/**
	 * Stays empty until setCacheRoot is called. Without an sdcard, getDotCacheDir, getElvetroDir and
	 * getBugReportDir return this value.
	 */
	private static String cacheRoot = "";

	/**
	 * The one setting that points every host built here at this machine (the local server
	 * stand-in, stubs/localserver): the system property "elvetro.server", as host:port. When it is
	 * set, the host of a URL or a bare host (with or without a path) becomes that one, e.g.
	 * "http://cs.mangahost.example:8000/request.php" gives "http://127.0.0.1:8123/request.php".
	 */
	public static String onLocal(String url) {
		// The property is read on every call, so setting or clearing it at runtime takes effect at
		// once.
		String local = System.getProperty("elvetro.server");
		if (local == null || local.length() == 0) return url;
		// Without "://" the whole string counts as host plus path and no scheme is added:
		// "resbk.mirrorhost.example/pics" becomes "<local>/pics". Any scheme, https included,
		// comes back as http.
		int from = url.indexOf("://");
		String rest = from < 0 ? url : url.substring(from + 3);
		int slash = rest.indexOf('/');
		return (from < 0 ? "" : "http://") + local + (slash < 0 ? "" : rest.substring(slash));
	}

	/**
	 * Whether url is a page of the app's own: a host under the domains of csHosts, or the host:port
	 * of the setting above, e.g. "http://m.mangahost.example/a" is one, "http://other.example/" not.
	 */
	public static boolean isAppPage(String url) {
		// A null url is parsed as "", which has no host, so the result is false instead of an
		// exception.
		Uri uri = Uri.parse(url == null ? "" : url);
		String host = uri.getHost();
		if (host == null) return false;
		// With the property unset, equals(null) is false and only the domain test below applies.
		if (uri.getAuthority().equals(System.getProperty("elvetro.server"))) return true;
		for (String own : csHosts) {
			// "cs.mangahost.example:8000" loses its port, then its first label, leaving
			// ".mangahost.example". The leading dot makes "xmangahost.example" fail to match.
			if (host.endsWith(own.replaceFirst(":.*", "").replaceFirst("^[^.]*", ""))) return true;
		}
		return false;
	}

    /**
     * Empty when there is no sdcard. Otherwise the chapter folder under the manga folder, e.g.
     * mangaId 12, chapterId 3 gives "<download root>/elvetro/down/12/3/".
     */
    public 	static String getDownloadPicDir(int mangaId, int chapterId)
    {
        // Passes on the "" that means no sdcard.
        String dir = getDownloadDirById(mangaId);
        if (dir.equals(""))
            return "";
        // dir already ends in '/', so the chapter id is appended straight after it.
        return String.format("%s%d/", dir, chapterId);
    }
    /**
     * Same result as getDownloadFilePath, e.g. mangaId 12, chapterId 3 gives
     * ".../elvetro/down/12/3.buka".
     */
    public 	static String getDownloadFile(int mangaId, int chapterId)
    {
    	String sDir = getDownloadDirById(mangaId);
    	if (sDir.equals(""))
    	    return "";
    	return String.format("%s%d.buka", sDir, chapterId);
    }
	
    /**
     * The root comes from SettingsPrefs, but it is the primary storage's mount state that decides
     * between "" and a path.
     */
    public 	static String getDownloadDir(){
        String path = "";
        if (!isSdcardMounted())
        {
            path = "";
        } else  {
	        SettingsPrefs settings = SettingsPrefs.getInstance();
	        String downloadAppPath = settings.getDownloadAppPath();
	        path= String.format("%s/%s/%s/", downloadAppPath, "elvetro", "down");
        }
        return path;
    }
    public	static String getDownloadDirById(int mangaId)
    {
        String path = "";
        if (!isSdcardMounted())
        {
            path = "";
        } else  {
	        SettingsPrefs settings = SettingsPrefs.getInstance();
	
	        String downloadAppPath = settings.getDownloadAppPath();
	        // For example, a root of "/storage/x" and mangaId 12 give
	        // "/storage/x/elvetro/down/12/".
	        path= String.format("%s/%s/%s/%d/", downloadAppPath, "elvetro", "down", mangaId);
        }
        return path;
    }
    public 	static boolean isStorageLow(){
    	boolean isLow = false;
    	// The limit is 4 MiB, 4,194,304 bytes. No sdcard gives a size of 0, so that case also
    	// counts as low.
    	if (getAvailableSize() < 4 * 1024 * 1024) {
    		isLow = true;
        }
    	return isLow;
    }
    /**
     *获取sdcard可用空间,返回Byte
     * */
    public 	static long getAvailableSize(){
    	long size = 0;
    	if(isSdcardMounted()){
    		String path = Environment.getExternalStorageDirectory().getPath();
    	    StatFs stat = new StatFs(path);
    	    long blockSize = stat.getBlockSize();
    	    long availableBlocks = stat.getAvailableBlocks();
    	    // Four blocks are held back as margin. With 1000 free blocks of 4096 bytes the result
    	    // is 996 * 4096 = 4,079,616, under 4 MiB. Fewer than four free blocks give a negative
    	    // size, which still counts as low.
    	    availableBlocks -= 4;
    	    size = availableBlocks * blockSize;
    	}
    	return size;
    }
    
    public	static String getDownloadFilePath(int mangaId, int chapterId)
    {
        String sDir = getDownloadDirById(mangaId);
        if (sDir.equals(""))
            return "";
        return String.format("%s%d.buka", sDir, chapterId);
    }
    /**
	0 => 'res.mirrorhost.example',
	1 => 'down%d.mangahost.example:8000',
	2 => 'online%d.mangahost.example:8000',
	3 => 'resbk.mirrorhost.example',
	4 => 'spd%d.mangahost.example:8000',
	*/
    public 	static String getHostByType(int resType,int mid,int cid){
    	
    	String host = "res.mirrorhost.example";
    	// The last decimal digit of the manga id picks the numbered server. For example, mid 1234
    	// with resType 1 gives "down4.mangahost.example:8000". Any resType other than 1 to 4,
    	// including 0, keeps the res host.
    	String id = String.valueOf(mid % 10);
    	if(resType == 1){
    		host = String.format("down%s.mangahost.example:8000", id);
    	}else if(resType == 2){
    		host = String.format("online%s.mangahost.example:8000", id);
    	}else if(resType == 3){
    		host = "resbk.mirrorhost.example";
    	}else if(resType == 4){
    		host = String.format("spd%s.mangahost.example:8000", id);
    	}
    	
    	return onLocal(host);
    }
    public 	static String getViewFilePath(int userId,int mangaId,String hash,int upgradeVer)
    {
        // Lives under the hidden cache, which is cacheRoot when there is no sdcard. For example,
        // user 5, manga 12, version 2 and hash "ab" give ".../elvetro/.cache/5/12/2/ab.view".
        return String.format("%s%d/%d/%d/%s.view", getDotCacheDir(), userId,mangaId, upgradeVer, hash);
    }
    public 	static String getClientId(Context context){
        return AdapterConfig.getInstance().getDefaultPath();
    }
    
    public 	static String getSavedPicPath(String mangaName,int page){
    	String path = "";
    	if (!isSdcardMounted())
        {
            path = "";
        } else
        {
        	String sSdcardPath = getSdcardPath();
	    	path =  String.format("%s/布卡保存图片/%s_第%d张.png", sSdcardPath, mangaName, page);
	    	// Unlike the other getters, this one also creates the parent folder as a side effect.
	    	FileUtils.ensureParentDirExists(path);
        }
    	return path;
    }

    /**
     * strManga is the download root here, not a title. The result is
     * "<root>/elvetro/down/<mangaId>/<upgradeVer>/".
     */
    public 	static String getPicDirPath(String strManga,int mangaId,int upgradeVer){
    	String sDir = getDownloadDirFor(strManga,mangaId);
        if (sDir.equals(""))
            return "";

        return String.format("%s%d/", sDir, upgradeVer);
    }

    public 	static String getPicUrl(String hosts,int userId,int mangaId,String picIdPx){
    	String url = "";
    	if(hosts.equals("")){
    		url = "";
    	}else{
    		char ch = hosts.charAt(hosts.length()-1);
    		if(ch != '/'){
    			hosts += "/";
    		}
    		if(hosts.toLowerCase().indexOf("http://") != 0)
    			hosts = "http://"+hosts;
    			
    		url = String.format("%s%d/%d/%s", hosts,userId,mangaId,picIdPx);
    	}
    	
    	return url;
    }

    public 	static final String getPageImagePath(String manga,String chapter, int page)
    {
        final String folder;
        if (!isSdcardMounted())
        {
            folder = "";
        } else
        {
	        final String sSdcardPath = getSdcardPath();
	        // Does not create any folder, unlike getSavedPicPath, and puts the chapter into the
	        // name.
	        folder = sSdcardPath + '/' + String.format("布卡保存图片/%s_%s_第%d页.png",
	        	manga,chapter, page);
        }
        return folder;
    }
    
    public 	static final String getVersionCheckUrl(boolean isOfficial)
    {
        // The single-argument URLEncoder.encode uses the platform default charset. manu is 0 for
        // official builds and 1 otherwise. onLocal keeps the path and query because a '/' follows
        // the host.
        return onLocal(String.format("http://up.mirrorhost.example/android/ver.php?chn=%s&model=%s&manu=%d&ver=%d&hd=%d",
        		URLEncoder.encode(cn.elvetro.manga.logic.ChannelInfo.getChannel()), URLEncoder.encode(Build.MODEL),
            isOfficial ? 0 : 1, AppVersion.getVersionCode(), VersionType.getVerType()));
    }
    
    public 	static void setIndexHost(String strIndex){
    	// Takes the same lock as getServerHost, so a switch cannot interleave with its ten-minute
    	// check.
    	synchronized (AppPaths.class)
        {
    		indexUrl = strIndex;
        }
    }
    public static String[] getIndexUrls(){
    	String[] urls  = {
	                "http://index.mangahost.example:8000/req2.php",
	                "http://indexbk.mirrorhost.example/req2.php"
                };
    	// Legacy mode keeps the req2 endpoints; otherwise the req3 endpoints are used.
    	if(!DeviceInfo.isLegacyMode()){
    		urls  = new String[] {
	                "http://index.mangahost.example:8000/req3.php",
	                "http://indexbk.mirrorhost.example/req3.php"
                };
    	}
    	return urls;
    }
    
    public 	static String getCacheDirById(int mangaId)
    {
        return String.format("%s%d/", getDotCacheDir(), mangaId);
    }
	    public 	static String getDownloadDirFor(String strManga,int mangaId)
	    {
	    	String path = "";
	        if (!isSdcardMounted())
	        {
	            path = "";
	        } else {
		        // The caller's root takes the place of the SettingsPrefs download path; the mount
		        // check still uses primary storage.
		        String downloadAppPath = strManga;
		        path= String.format("%s/%s/%s/%d/", downloadAppPath, "elvetro", "down", mangaId);
	        }
	        return path;
	    }
    public 	static String getPicUrlByHost(int mangaId,int chapterId,int types){
    	String url = String.format("http://%s/pics/%d/%d/", getHostByType(types, mangaId, chapterId),mangaId,chapterId);
    	return url;
    }
        public 	static String getDownloadFilePathFor(String strManga,int mangaId, int chapterId)
	    {
	        String sDir = getDownloadDirFor(strManga,mangaId);
	        if (sDir.equals(""))
	            return "";
	        return String.format("%s%d.buka", sDir, chapterId);
	    }
        public	static void setMmHost(String strMm){
        	synchronized (AppPaths.class)
            {
        		mmUrl = strMm;
            }
        }
		/**
		 * Used in place of the index fallback whenever TestMode is enabled.
		 */
		public  static String[] getTestIndexUrls(){
	    	// Not passed through onLocal here; getServerHost applies it to whatever it picks.
	    	String[] urls = new String[] {
	                "http://index-test.mangahost.example:8806/req3.php"
	            };
	    	return urls;
	    }
    public 	static String getUserDir(int userId)
    {
        final String dir;
        if (!isSdcardMounted())
        {
            dir = "";
        }else 
        {
        	dir = String.format("%s/%s/%s/%d/", getSdcardPath(), "elvetro", "user", userId);
        }
        return dir ;
    }

    public 	static String getCacheDirByIds(int userId,int mangaId,int chapterId)
    {
        return String.format("%s%d/%d/%d/", getDotCacheDir(), userId,mangaId, chapterId);
    }
    public	static void setCsHost(String strCsHost){
    	synchronized (AppPaths.class)
        {
    		csHost = strCsHost;
        }
    }
    public	static String[] getMmUrls(){
	    String [] urls = new String[]
	    {
	        "http://index.mangahost.example:8000/reqmm.php",
	    };
	    return urls;
    }
    public	static String getMmH5Url(){
    	String url = "http://index.mangahost.example:8000/reqmmh5.php";
    	return onLocal(url);
    }
    public 	static String getExtUrl(String strExt){
    	// getCsHost has already applied onLocal, so the host is not rewritten twice.
    	String url = String.format("http://%s/ext/%s.ext", getCsHost(),strExt);
    	return url;
    }

    public 	static String getH5UrlFormat(){
    	// Raw offset in whole hours, truncated toward zero and ignoring daylight saving. For
    	// example, 28,800,000 ms gives 8 and 19,800,000 ms (+5:30) gives 5.
    	int tz = TimeZone.getDefault().getRawOffset()/3600/1000;
    	// The caller must String.format the result with mid, cid, c, s and cv, in that order. tzro
    	// is already filled in.
    	return getMmH5Url() + "?mid=%d&cid=%d&c=%s&s=%s&v=1&t=-1&cv=%d"+"&tzro="+tz;
    }
    
    public 	static String getExtFilePath(String strExt){
    	String structure = "";
    	if (isSdcardMounted()) {
    		structure = String.format("%s/%s/%s/%s.ext",
                getSdcardPath(), "elvetro", "ext", strExt);
        }
    	return structure;
    }
    public 	static String getPicDir()
    {
        return !isSdcardMounted() ? "" :
            AppPaths.getSdcardPath() + "/布卡保存图片";
    }
    public 	static void setCacheRoot(String cacheRootDir)
    {
        // An empty argument is ignored and the earlier value stays. Otherwise a slash is added if
        // missing, so "/data/x/cache" becomes "/data/x/cache/".
        if (!cacheRootDir.equals(""))
        {
            final int n = cacheRootDir.length();
            if (cacheRootDir.charAt(n - 1) != '/')
                cacheRoot = cacheRootDir + "/";
            else
                cacheRoot = cacheRootDir;
        }
    }
    
    /** 隐藏缓存目录, 无sdcard时使用cacheRoot **/
    public 	static String getDotCacheDir()
    {
        // Both branches end in '/', so callers can append names directly.
        return !isSdcardMounted() ? cacheRoot : String.format("%s/%s/%s/",
                getSdcardPath(), "elvetro", ".cache");
    }
    public 	static String getArticlePicDir(){
    	// Builds the path even when no sdcard is mounted.
    	return String.format("%s/%s/%s/",getSdcardPath(), "elvetro", "articlepic");
    }
    public static String getLogFilePath()
    {
        final String dir = getElvetroDir();
        // Gives "" only when there is no sdcard and setCacheRoot has never set a value.
        return dir.equals("") ? "" : String.format("%s/%s", dir, "log.log");
    }
    /** 备份文件存储目录 **/
    public 	static String getBackupDir(){
    	final String dir = getElvetroDir();
    	return dir.equals("") ? "": String.format("%s/%s/", dir, "backup");
    }
    public 	static String getWandoujiaDir()
    {
        return !isSdcardMounted() ? "" : String.format("%s/%s", AppPaths.getSdcardPath(), "wandoujia");
    }
    public	static String getReadingRecPath(){
    	final String dir = getElvetroDir();
    	return dir.equals("") ? "" : String.format("%s/%s", dir, "reading.rec");
    }

    public	static String getResBackupPicsHost(){
    	// A bare host plus path with no scheme; onLocal keeps the "/pics" part.
    	return onLocal("resbk.mirrorhost.example/pics");
    }
    
    public 	static String getTempDir()
    {
        final String folder;
        if (!isSdcardMounted())
        {
            folder = "";
        } else
        {
        	folder = String.format("%s/%s/%s/",
        		getSdcardPath(), "elvetro", ".temp");
        }
        return folder;
    }
    public	static String getServerHost(){
    	String host;
	    // Test mode skips the rotation and leaves indexUrl and indexUrlTime untouched.
	    if(TestMode.getInstance().isEnabled()){
	    	host = getTestIndexUrls()[0];
	    }else{
		    synchronized(AppPaths.class){
		    	// Same ten-minute reset as getCsHost, applied to the index URL.
		    	if(!indexUrl.equals(indexUrls[0])){
			    	long currentTime = SystemClock.elapsedRealtime();
			    	long diff = Math.abs(currentTime - indexUrlTime);
			    	if(diff > 10*60*1000){
			    		indexUrlTime = currentTime;
	    	    		indexUrl = indexUrls[0];
	    	    		}
			    	}else{
			    		indexUrlTime = SystemClock.elapsedRealtime();
			    	}
			    host = indexUrl;
		    }
	    }
	    // The redirect is applied after the lock is released, to the value that was picked under
	    // it.
	    return onLocal(host);
    }

    public 	static String getServerUrlFormat(){
    	int tz = TimeZone.getDefault().getRawOffset()/3600/1000;
    	// Placeholders left for the caller: mid, cid, c, s, t, restype and cv. A logged-in user's
    	// nickname, 32 characters per isLoggedIn, is appended as userkey.
    	String strUrl = getServerHost() + "?mid=%d&cid=%d&c=%s&s=%s&v=5&t=%d&restype=%d&cv=%d"+"&tzro="+tz;
    	if (UserSession.getInstance().isLoggedIn())
    	{
    		strUrl += "&userkey=" + UserSession.getInstance().getUserInfo().getNickname();
    	}
        return strUrl;
    }
    
    public 	static String getMmUrl(){
    	// Does not run the ten-minute reset; only getMmUrlFormat does.
    	return onLocal(mmUrl);
    }
    public	static String getMmUrlFormat()
    {
	    synchronized(AppPaths.class){
	    	// Same reset rule as getCsHost, applied to mmUrl.
	    	if(!mmUrl.equals(mmUrls[0])){
		    	long currentTime = SystemClock.elapsedRealtime();
		    	long diff = Math.abs(currentTime - mmUrlTime);
		    	if(diff > 10*60*1000){
		    		mmUrlTime = currentTime;
				    mmUrl = mmUrls[0];
				    }
		    	}else{
		    		mmUrlTime = SystemClock.elapsedRealtime();
		    	}
	    }
    	int tz = TimeZone.getDefault().getRawOffset()/3600/1000;
        String strUrl =  onLocal(mmUrl) + "?mid=%d&cid=%d&c=%s&s=%s&v=1&t=-1&cv=%d"+"&tzro="+tz;
        return strUrl;
    }
    public 	static String getSdcardPath(){
    	return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    public 	static boolean isSdcardMounted(){
        // Only MEDIA_MOUNTED counts, so read-only storage makes every checked path "" (or
        // cacheRoot).
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public 	static String getElvetroDir(){
        // No trailing slash when mounted, unlike cacheRoot, which ends in '/'.
        return !isSdcardMounted() ? cacheRoot :
            String.format("%s/%s", getSdcardPath(), "elvetro");
    }

    /**
     * The secondary (removable) storage root, as ExternalStorageUtils finds it.
     */
    public 	static String getExtSdcardPath(Context context){
        return cn.elvetro.manga.util.ExternalStorageUtils.getSecondaryStoragePath(context);
    }

	public 	static String getCsHost() {
		synchronized(AppPaths.class){
			// While a fallback is in use, it is kept until ten minutes have passed since the last
			// call that saw the primary.
			if(!csHost.equals(csHosts[0])){
		    	long currentTime = SystemClock.elapsedRealtime();
		    	long diff = Math.abs(currentTime - csHostTime);
		    	if(diff > 10*60*1000){
		    		csHostTime = currentTime;
        			csHost = csHosts[0];
        			}
		    	}else{
		    		csHostTime = SystemClock.elapsedRealtime();
		    	}
			// The read, the reset and the redirect all happen while holding the class lock.
			return onLocal(csHost);
		}
	}
	
    public 	static String getStatUrl(){
    	final String url = "http://s2.mirrorhost.example/s4.php";
        return onLocal(url);
    }
	
	public  static String getRequestUrl(){
		String host = getCsHost();
    	// t is the current time in milliseconds, so every call yields a different URL. The host
    	// has already been through onLocal.
    	return String.format("http://%s/request.php?t=%s&u=%s", host,
    			String.valueOf(System.currentTimeMillis()), DeviceId.getDeviceId());
    }
	public  static String getLocalRequestUrl(){
    	// A fixed LAN address, replaced by the elvetro.server host when that property is set.
    	return onLocal(String.format("http://192.168.1.35/cs/request.php?t=%s&u=%s",
    			String.valueOf(System.currentTimeMillis()), DeviceId.getDeviceId()));
    }

	public 	static String getApiUrl(){
    	String api_url = "http://zq.mirrorhost.example:8000/api?t=%s&u=%s";
    	return onLocal(String.format(api_url, String.valueOf(System.currentTimeMillis()), DeviceId.getDeviceId()));
    }
	
	/**
	 * 推荐接口
	 */
	public 	static String getRecomUrl(){
    	String recom_url = "http://api-recom.mirrorhost.example/entry.php";
    	return onLocal(recom_url);
    }
    public  static String getBugReportDir()
    {
        return !isSdcardMounted() ? cacheRoot :
        	String.format("%s/%s/%s/", getSdcardPath(), "elvetro", "bugreport");
    }
    public 	static String getBugReportUrl(){
    	final String bugReport = "bugreport.php";
        return String.format("http://%s/%s", getCsHost(), bugReport);
    }

    public  static String getHiddenLogoDir()
    {
        return !isSdcardMounted() ? "" :
            String.format("%s/%s/%s/", getSdcardPath(), 
            		"elvetro", ".logo");
    }
    public  static String getThumbDir()
    {
    	return !isSdcardMounted() ? "" : String.format("%s/%s/%s/", getSdcardPath(), 
        		"elvetro", ".thum");
    }
    public 	static String getVideoDir(){
    	// Unlike the sibling folders, this path has no trailing slash.
    	return !isSdcardMounted() ? "" : String.format("%s/%s/%s", getSdcardPath(), 
    			"elvetro", ".video");
    }
    public  static String getUserHeadDir()
    {
        return !isSdcardMounted() ? "" : String.format("%s/%s/%s/", getSdcardPath(), 
        		"elvetro", ".userhead");
    }
    public 	static String getLogoDir(){
    	return String.format("%s/%s/%s/", getSdcardPath(), "elvetro", "logo");
    }
    public 	static String getAppsDir(){
    	return String.format("%s/%s/%s/", getSdcardPath(), "elvetro", "apps");
    }
    public 	static String getUpliveDir(){
    	// Without an sdcard it falls back to the system download cache directory, not to "".
    	return !isSdcardMounted() ? Environment.getDownloadCacheDirectory().getPath() : 
    		String.format("%s/%s/%s/", getSdcardPath(), "elvetro", "uplive");
    }
    public 	static String getCacheDir(){
		// Built with no mount check.
		return String.format("%s/%s/%s/", getSdcardPath(), 
    			"elvetro", "cache");
    }
	
	public static String getMyDir(){
		return String.format("%s/%s/%s/", getSdcardPath(), 
				"elvetro", "my");
	}

    
}
