/*
 * Shows the launch splash screen and decides when to hand over to the main screen. Three flags
 * gate the handoff in checkAndFinish. configReady is set when onPermissionDenied starts the config
 * request. cleanupDone is set when CleanupTask's background housekeeping finishes. adTimeUp is set
 * by skipSplash, which runs from the timer, the skip button, an image failure or an ad click.
 * ConfigTask sends device statistics; if a splash ad comes back, showAd sizes and loads its image
 * and moves the timer to the ad's minimum duration, removing the pending callback before posting a
 * new one.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.doij.vpf.dfd;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DeepLinkRouter;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.md.route.RouteFactory;
import cn.elvetro.manga.md.model.DataResult;
import cn.elvetro.manga.md.model.ad.SplashAd;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.CrashHandler;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.IntPair;
import cn.elvetro.manga.util.StatusBarUtils;
import cn.elvetro.manga.util.UserAgentUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ActivityStartup extends BukaBaseActivity {
    @Override
    public void onPermissionDenied() {
        configReady = true;
        requestConfig();
    }

    /**
     * The URI is routed by openIntentUri after the main screen has been started; a null or empty
     * URI is ignored there.
     */
    public static void start(Context from, String intent_uri) {
        Intent intent = new Intent(from, ActivityStartup.class);
        intent.putExtra("uri", intent_uri);
        from.startActivity(intent);
    }

    private SimpleDraweeView startBg;
    private ImageView brandView;
    private Button skipButton;
    private TextView adTagView;

    /**
     * configReady, cleanupDone and adTimeUp are the gates checked together in checkAndFinish, and
     * all three must be true before the main screen opens.
     */
    private Boolean configReady = false;
    private Boolean launchHd = false;
    private Boolean cleanupDone = false;
    private Boolean adTimeUp = false;

    /**
     * Target of a clicked ad, copied in bindAdClick; a type of 0 or an empty value means no ad
     * route is started.
     */
    private int adJumpType = 0;
    private String adJumpValue = "";

    /**
     * Set in onDestroy so that a config result arriving afterwards does not try to show an ad.
     */
    private boolean destroyed = false;

    /**
     * Created while the activity is being built, so skipRunnable runs on the UI thread, where it
     * may touch views.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dfd.coeq(this);

        // When the launcher starts this activity while the app already has a task, the activity
        // closes at once, so the splash is not replayed on top of that task.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        initViews();

        // If the background service cannot be started, the activity closes without creating the
        // shortcut or running cleanup; the launch is still reported below.
        if (startServiceSafely()) {
            addShortcutIfNeeded();
            startCleanupTask();
        } else {
            finish();
        }

        StatReporter.reportLaunch(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending skip callback stops skipSplash from touching views and starting
        // activities after the activity is gone.
        handler.removeCallbacks(skipRunnable);
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        dfd.c(this, 6);
        return true;
    }

    /**
     * Housekeeping that runs before the splash is left. Its completion step sets cleanupDone and
     * retries checkAndFinish, so a slow cleanup holds back the handoff.
     */
    private class CleanupTask extends BaseAsyncTask {
        private void skipHdSetup() {
        }

        private void deleteOldApks() {
            // 删除5天前的新版本文件
            File appsFile = new File(AppPaths.getAppsDir());
            if (appsFile.isDirectory() && appsFile.exists()) {
                final long kNewApkDeleteDays = 5;

                File[] files = appsFile.listFiles();
                // listFiles returns null on an I/O error, and in that case nothing is deleted.
                if (files != null) {
                    final long curTime = System.currentTimeMillis();

                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".apk")) {
                            // Whole days since the last change, truncated. A file changed 6.9 days
                            // ago gives 6 and is deleted; one changed 4.9 days ago gives 4 and is
                            // kept. Because of the absolute value, a timestamp 5 or more days in
                            // the future is deleted as well.
                            long dayDiff = Math.abs((curTime - file.lastModified()) / (86400 * 1000L));
                            if (dayDiff >= kNewApkDeleteDays) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }

        private void createNoMediaFile() {
            // ibuka目录下创建.nomedia
            String elvetroPath = AppPaths.getElvetroDir();
            if (!TextUtils.isEmpty(elvetroPath)) {
                File noMediaFile = new File(elvetroPath + "/.nomedia");
                // A .nomedia file tells the media scanner not to index images under this
                // directory; a failure to create it is ignored.
                if (!noMediaFile.exists()) {
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void ensureDownloadDir() {
            File thumbDir = new File(AppPaths.getThumbDir());
            if (!thumbDir.exists()) {
                thumbDir.mkdirs();
            }
        }

        /**
         * Runs as the task's background step, so it must not touch views. cleanupDone is reset
         * first so that checkAndFinish cannot pass while this run is in progress.
         */
        protected Void runCleanup(Void... arg0) {
            cleanupDone = false;

            BookLibrary.getInstance().init(ActivityStartup.this);

            deleteOldApks();

            CrashHandler.getInstance().reportLastCrash();

            createNoMediaFile();

            // Only the official version makes sure the thumbnail directory exists; mkdirs also
            // creates any missing parent directories.
            if (VersionType.isOfficialVersion()) {
                ensureDownloadDir();
            } else {
                skipHdSetup();
            }
            return null;
        }

        protected void onCleanupDone(Void result) {
            cleanupDone = true;
            checkAndFinish();
        }

        /**
         * Bridges the untyped task callbacks to the typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runCleanup((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCleanupDone((Void) result);
        }
    }

    /**
     * Sends the launcher install-shortcut broadcast once; the preference flag set afterwards stops
     * later launches from sending it again. duplicate=false asks the launcher not to add a second
     * icon, and the shortcut reopens this splash through the MAIN/LAUNCHER action.
     */
    private void createShortcut() {
        SettingsPrefs o = SettingsPrefs.getInstance();
        if (!o.isShortcut(this)) {
            Intent shortcut = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this,
                            R.drawable.icon));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(VersionType.isOfficialVersion() ? R.string.app_hd_name : R.string.app_name));
            shortcut.putExtra("duplicate", false);
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClass(this, ActivityStartup.class);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            sendBroadcast(shortcut);
            o.setShortcut(this, true);
        }
    }

    private void addShortcutIfNeeded() {
        // Devices whose model string contains this marker never get the shortcut broadcast.
        if (!Build.MODEL.contains("MI-ONE")) {
            createShortcut();
        }
    }

    /**
     * Returns false if startService throws, which makes onCreate close the activity.
     */
    private Boolean startServiceSafely() {
        Boolean ok = true;

        try {
            Intent service = new Intent(this, ServiceMain.class);
            startService(service);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    private void initViews() {
        setSwipeEnabled(true);

        // Picks the strongest fullscreen mode the platform offers: sticky immersive from KitKat,
        // layout-fullscreen flags without immersion from Jelly Bean, and the window fullscreen
        // flag before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else{
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.startup_normal);

        startBg = (SimpleDraweeView)findViewById(R.id.startBg);
        brandView = (ImageView)findViewById(R.id.startBrand);

        skipButton = (Button) findViewById(R.id.bt_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                skipSplash();
            }
        });
        adTagView = (TextView) findViewById(R.id.tag_ad);
    }

    /**
     * Shared by the fallback timer and the ad timer, so removeCallbacks with this same instance
     * cancels whichever one is pending.
     */
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            skipSplash();
        }
    };

    /**
     * Called by the timer, the skip button, an image failure and an ad click. It can run more than
     * once, and each call only re-checks the gates.
     */
    private void skipSplash() {
        handler.removeCallbacks(skipRunnable);
        adTimeUp = true;
        skipButton.setVisibility(View.GONE);
        checkAndFinish();
    }

    private void checkAndFinish() {
        // The main screen starts first, then the ad route and the deep link, so those screens open
        // above it; finishing last removes the splash from the stack.
        if (configReady && cleanupDone && adTimeUp) {
            startMainActivity();
            if (adJumpType > 0 && !TextUtils.isEmpty(adJumpValue)) {
                RouteFactory.startRoute(this, adJumpType, adJumpValue, new JsonMap().putInt("refer", 53));
            }

            openIntentUri();
            finish();
        }
    }

    private void startMainActivity() {
        final Intent intent = buildMainIntent();
        startActivity(intent);
    }

    private void openIntentUri() {
        String uri = getIntent().getStringExtra("uri");
        if (!TextUtils.isEmpty(uri)) {
            DeepLinkRouter.route(this, uri, null);
        }
    }

    /**
     * The official version opens the HD main screen and others open the regular one. NEW_TASK with
     * CLEAR_TOP clears any activities above an existing main screen instance.
     */
    private Intent buildMainIntent() {
        Intent intent;
        launchHd = false;
        if (VersionType.isOfficialVersion()) {
            intent = new Intent(this, HDActivityMain.class);
        } else {
            intent = new Intent(this, ActivityMain.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void startCleanupTask() {
        CleanupTask task = new CleanupTask();
        task.executeTask(new Void[0]);
    }

    /**
     * Fetches the splash configuration by posting the device statistics. The result is used only
     * if it carries ad data and the activity is still alive.
     */
    private class ConfigTask extends BaseAsyncTask {
        protected DataResult fetchConfig(Void... arg0) {
            return new ApiClient().sendNotify(buildStatParams());
        }

        protected void applyConfig(DataResult config) {
            super.onPostExecute(config);
            if (config != null && config.data != null && !destroyed) {
                showAd(config.data);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchConfig((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyConfig((DataResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The one-second timer is a fallback: if no usable config arrives in time, skipSplash fires
     * and the splash may end without an ad. showAd replaces this timer when data arrives.
     */
    private void requestConfig() {
        ConfigTask task = new ConfigTask();
        task.executeTask(new Void[0]);

        handler.postDelayed(skipRunnable, 1000);
     }

    /**
     * Official builds skip the ad entirely. Otherwise the wait is reset to the ad's minimum
     * duration in seconds, for example 3 becomes 3000 ms, even when there is no picture to show.
     */
    private void showAd(final SplashAd ad) {
        if (VersionType.isOfficialVersion()) {
            skipSplash();
            return;
        }

        handler.removeCallbacks(skipRunnable);
        handler.postDelayed(skipRunnable, ad.minDuration * 1000);

        if (TextUtils.isEmpty(ad.picUrl)) {
            return;
        }

        // A load failure ends the wait at once. A loaded image reveals the ad's tag, skip button,
        // brand view and click target.
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                skipSplash();

            }
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                showFinalImage(id, (ImageInfo) imageInfo, anim);
            }
            public void showFinalImage(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                bindAdClick(ad);
            }
        };
        // Sizes the brand strip to fill whatever the full-width image leaves. For a 1080x1920
        // screen and a 720x1000 picture, the ratio is 0.72 and the image height 1500. With a 300
        // px brand, height = 1920-1500-300 = 120, so the brand grows to 420 px. A picture tall
        // enough to leave no room makes height non-positive, and the brand keeps its 100 dp.
        final int kBrandHeight = DisplayUtil.dipToPx(100.0f, this);
        float aspectRatio = 1.0f * ad.picWidth / ad.picHeight;


        IntPair screenSize = StatusBarUtils.getScreenSize(baseContext);
        int targetHeight = (int)(screenSize.first / aspectRatio);
        int height;
        // Before Jelly Bean the screen height is read from the default display instead of the
        // helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            height = screenSize.second - targetHeight - kBrandHeight;
        } else {
            height = getWindowManager().getDefaultDisplay().getHeight() - targetHeight - kBrandHeight;
        }
        final int kTargetBrandHeight = (height > 0 ? height + kBrandHeight : kBrandHeight);

        brandView.getLayoutParams().height = kTargetBrandHeight;
        brandView.requestLayout();
        startBg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        startBg.requestLayout();
        // With a WRAP_CONTENT height, the aspect ratio sets the image view's height from its
        // width.
        startBg.setAspectRatio(aspectRatio);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.picUrl))
                .setRequestPriority(Priority.HIGH)
                .build();
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener);
        AbstractDraweeController controller = builder.setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(startBg.getController())
                .build();
        startBg.setController(controller);
        // The display is reported when the load starts, not when the image appears.
        ad.notifyDisplay(baseContext);
     }

    private void bindAdClick(final SplashAd ad) {
        adTagView.setVisibility(ad.isAd ? View.VISIBLE : View.INVISIBLE);
        skipButton.setVisibility(ad.unskippable ? View.VISIBLE : View.GONE);
        brandView.setVisibility(ad.hasSplash ? View.GONE : View.VISIBLE);

        // The image becomes clickable only when the ad has a route type above 0 and a non-empty
        // parameter. A click reports it, stores the route for checkAndFinish and ends the wait.
        if (ad.ctrlType > 0 && !TextUtils.isEmpty(ad.ctrlParam)) {
            startBg.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ad.notifyClick(baseContext);
                    adJumpType = ad.ctrlType;
                    adJumpValue = ad.ctrlParam;
                    skipSplash();
                }
            });
        }
    }

    /**
     * Builds the statistics form sent with the config request. It holds constant fields plus the
     * device id, OS version, vendor, model, user agent, language, connection type, Wi-Fi MAC
     * address and the logged-in user's id.
     */
    private Map<String, String> buildStatParams(){
        String str = "";
        Map<String, String> param = new HashMap<String, String>();
        param.put("iem", str);
        str = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        param.put("aid", str);
        str = String.valueOf(1);
        param.put("ad_type", str);
        param.put("app_ver", StatReporter.getInstance().getVersionName());
        param.put("dev_type", "1");
        param.put("dev_os", "1");
        str = Build.VERSION.RELEASE;
        param.put("dev_os_version", str);
        str = Build.MANUFACTURER;
        param.put("dev_verdor", str);
        str = Build.MODEL;
        param.put("dev_model", str);
        str = UserAgentUtils.getDefaultUserAgent();
        param.put("dev_ua", str);
        param.put("dev_language", getResources().getConfiguration().locale.getLanguage());
        str = String.valueOf(NetworkState.getInstance().getNetworkType());
        param.put("dev_conn_type", str);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        str = wm.getConnectionInfo().getMacAddress();
        param.put("dev_mac", str);
        str = "0";
        param.put("geo_lat", str);
        str = "0";
        param.put("geo_lon", str);
        str = String.valueOf(UserSession.getInstance().getUserInfo().getUserId());
        param.put("user_gender", str);
        str = "0";
        param.put("user_age", str);
        return param;
    }

    /**
     * Pause and resume are forwarded to the statistics reporter for this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityResumed(this);
    }
}
