/*
 * Sets up process-wide state when the app starts. attachBaseContext loads the channel first and
 * runs Helper.install for one channel. onCreate publishes the static instance and returns early in
 * the LeakCanary analyzer process. Otherwise it installs leak watching and initializes the local
 * stores and databases, device and version info, network state, crash handling, the user session,
 * statistics, the Fresco image pipeline and push, in that order.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import cn.elvetro.common.bup.BupManager;
import cn.elvetro.common.util.PasswordStore;
import cn.elvetro.manga.logic.AdapterConfig;
import cn.elvetro.manga.logic.AlphaBuildCheck;
import cn.elvetro.manga.logic.AppEnvironment;
import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.DownloadInfoDbHelper;
import cn.elvetro.manga.logic.HistoryDatabase;
import cn.elvetro.manga.logic.VideoCacheHolder;
import cn.elvetro.manga.logic.PackageNameHolder;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.ShakeManager;
import cn.elvetro.manga.logic.StatCacheHelper;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.UserSettings;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.db.buka.BukaDatabaseHelper;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseHelper;
import cn.elvetro.manga.md.db.sys_msg.SysMsgDatabaseHelper;
import cn.elvetro.manga.md.db.vip_task.VipTaskDataBaseHelper;
import cn.elvetro.manga.md.push.PushManager;
import cn.elvetro.manga.md.prefs.ReadProgressStore;
import cn.elvetro.manga.md.store.CommentLikeStore;
import cn.elvetro.manga.md.store.PurchaseRecordStore;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.util.CrashHandler;
import cn.elvetro.manga.util.DeviceId;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.NightModeManager;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.secneo.mmb.Helper;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;

public class BukaApp extends MultiDexApplication {

    private RefWatcher refWatcher;

    /**
     * Written once in onCreate; being public and static, any read before that sees null.
     */
    public static BukaApp instance;

    public static BukaApp getInstance() {
        return instance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the channel is already loaded for the check just below.
        ChannelInfo.loadChannel(base);

        if (ChannelInfo.isMmQilin()) {
            Helper.install(this);
        }
    }

    public RefWatcher getRefWatcher() {
        return refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the analyzer-process check, so getInstance returns this object in every
        // process, the analyzer one included.
        instance = this;

        Context context = getApplicationContext();
        // When this is true, onCreate stops early. refWatcher stays null, and none of the stores,
        // sessions or the image pipeline are initialized in that process.
        if (LeakCanary.isInAnalyzerProcess(context)) {
            return;
        }

        // install returns the watcher that getRefWatcher later hands out.
        this.refWatcher = LeakCanary.install(this);

        // init store
        PurchaseRecordStore.getInstance().init(context);
        CommentLikeStore.init(context);
        ReadProgressStore.init(context);
        HistoryDatabase.init(context);
        StatCacheHelper.init(context);
        DownloadInfoDbHelper.init(context);
        ArticleDataBaseHelper.init(context);
        BukaDatabaseHelper.init(context);
        VipTaskDataBaseHelper.init(context);
        SysMsgDatabaseHelper.init(context);

        // init passwordStore
        PasswordStore.initialize(this);

        DeviceId.initDeviceId(context);
        AppVersion.init(context);
        AppEnvironment.init(context);
        VersionType.initVerType(context);
        PackageNameHolder.initPackageName(context);
        BupManager.init(context);
        AlphaBuildCheck.checkVersion(context);

        // The cache root is the path of the app's internal cache directory.
        AppPaths.setCacheRoot(getCacheDir().getPath());

        NetworkState.getInstance().init(this);
        // init runs before start on the same NetworkState instance.
        NetworkState.getInstance().start();

        // The crash handler receives the text of R.string.crashContent along with the context.
        CrashHandler.getInstance().init(context, getString(R.string.crashContent));

        UserSettings.getInstance().setContext(context);

        UserSession.getInstance().init(context);

        ReadSyncManager.getInstance().init(context);

        ShakeManager.getInstance().load(context);

        StatReporter.getInstance().init(context);
        // flush follows init on the same instance, so it runs with the context already set.
        StatReporter.getInstance().flush();

        AdapterConfig.getInstance().init(this);

        NightModeManager.getInstance().loadPreferences(this);

        DisplayUtil.initDisplay(this);


        // Image loader
        VideoCacheHolder.init(context);

        // Disk cache config to save images to the .image directory under the app directory
        DiskCacheConfig cacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(new File(AppPaths.getElvetroDir()))
                .setBaseDirectoryName(".image")
                .setMaxCacheSize(100 * 1024 * 1024)
                .build();

        // The disk cache holds up to 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB) in
        // AppPaths.getElvetroDir()/.image. Downsampling decodes large images at reduced size.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setDownsampleEnabled(true)
                .setMainDiskCacheConfig(cacheConfig)
                .build();
        // Fresco must be initialized before any of its drawee views is inflated, so this runs
        // during Application.onCreate ahead of every activity.
        Fresco.initialize(this, config);

        // UnreadCount is set up after the image pipeline, near the end of startup.
        UnreadCount.init(context);

        Logger.addLogAdapter(new AndroidLogAdapter());

        // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT), so older devices skip
        // the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Enable remote WebView debugging via chrome devtools for debuggable builds only
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // init must come before register.
        PushManager.getInstance().init(this);
        PushManager.getInstance().register();
    }
}
