/*
 * Startup screen that runs setup off the main thread, then opens the main screen. onCreate shows a
 * stored background image if one exists, starts InitTask, starts and binds the main service, and
 * may request a home-screen shortcut. In the background, initApp migrates folders, copies a demo
 * file, prunes old APKs, imports history once and scans for .buka files. It then waits for at
 * least one second overall and for the service connection. After that, onPostExecute starts
 * ActivityMain with the resolved file path and finishes this activity.
 */
package cn.elvetro.manga.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.CacheCleaner;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.CrashHandler;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.FileUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class NormalActivityStartup extends BukaBaseActivity {

    class Placeholder {
    }


    private Bitmap background;
    /**
     * Stays closed until onServiceConnected opens it; initApp blocks on it, so the main screen
     * never opens before the service is bound.
     */
    private ConditionVariable initialized = new ConditionVariable();
    private ServiceLink serviceLink = new ServiceLink();
    /**
     * Set by resolveStartupFile on the worker thread and read in openMain after the task
     * completes.
     */
    private String pendingFile;

    Placeholder cacheRef = null;

    class ServiceLink implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            initialized.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.startup_normal);

        StatReporter.getInstance().flush();

        // Optional custom background image, skipped when the file is missing or empty or when
        // decoding yields no bitmap.
        String startBg = AppPaths.getElvetroDir() + "/buka520.jpg";
        if (FileUtils.hasContent(startBg)) {
            DecodedBitmap decode = BitmapDecoder.decodeFile(startBg);
            if (null != decode && decode.bitmap != null) {
                Bitmap bitmap = decode.bitmap;
                ImageView iv = (ImageView) findViewById(R.id.startBg);
                iv.setImageBitmap(bitmap);
            }
        }

        // The task starts before the bind, which works because initApp waits on the condition
        // variable at its end.
        new InitTask().executeTask();
        Intent i = new Intent(this, ServiceMain.class);
        // The service is started as well as bound, so it keeps running after the unbindService
        // call in onDestroy.
        startService(i);
        bindService(i, serviceLink, Context.BIND_AUTO_CREATE);

        // The shortcut request is skipped when the device model string contains this marker.
        if (Build.MODEL.indexOf("MI-ONE") < 0) {
            createShortcut();
        }

        CacheCleaner.getInstance().startCleanIfDue(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        if (null != serviceLink) {
            unbindService(serviceLink);
        }

        background = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    /**
     * Collects .buka paths found under the comic folder. resolveStartupFile drops entries already
     * in the library and sets the list to null when none remain.
     */
    private ArrayList<String> bukaFiles = new ArrayList<String>();

    class InitTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return runInit(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread only after initApp returns, including its wait for the
            // service.
            openMain(aVoid);
        }

        protected Void runInit(Void... params) {
            initApp();
            return null;
        }

        protected void openMain(Void v) {
            Intent i = new Intent(NormalActivityStartup.this, ActivityMain.class);
            // CLEAR_TOP removes activities above an existing main screen in the task. The file
            // extra is null unless a launch with refer 1 supplied one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("file", pendingFile);
            startActivity(i);
            finish();
        }

    }

    /**
     * Runs on the task's worker thread, and the steps run in order. The library must be
     * initialized before resolveStartupFile checks scanned paths against it.
     */
    private void initApp() {
        long startTime = SystemClock.elapsedRealtime();

        NullActionHelper actionHelper = new NullActionHelper();
        actionHelper.run();

        //初始化本地目录
        migrateFolders();

        //复制演示文件
        copyDemoManga();

        //删除过期的APK文件
        cleanOldApks();

        importLocalDataOnce();

        //隐藏目录创建不让漫画库扫到图片
        String noMediaDir = AppPaths.getElvetroDir();
        // Skipped when the app directory resolves to an empty string.
        if (!noMediaDir.equals("")) {
            File noMediaFile = new File(noMediaDir + "/.nomedia");
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

        //扫描buka格式文件
        BookLibrary.getInstance().init(this);
        resolveStartupFile();

        CrashHandler.getInstance().reportLastCrash();

        // Pads startup to at least one second: steps that took 300 ms lead to a 700 ms sleep,
        // while 1200 ms leads to none.
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        long sleep = 1000 - elapsed;
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
            }
        }

        //等待服务就绪
        initialized.block();
    }

    private void importLocalDataOnce() {
        // The flag is set even when the history table fails to open, so the import is tried on the
        // first launch only.
        boolean isImported = SettingsPrefs.getInstance().isDownloadManagerTips(this);
        if (!isImported) {
            MangaHistoryTable db = new MangaHistoryTable();
            if (db.init(this)) {
                db.importAll();
                db.release();
            }
            SettingsPrefs.getInstance().setDownloadManagerTips(this, true);
        }
    }

    private void copyDemoManga() {
        String path = AppPaths.getMyDir();
        // Copies only when the folder is absent, so an existing folder is left as it is.
        if (!new File(path).exists()) {
            String logo = path + "演示漫画/第1话/local.jpg";
            InputStream in = getResources().openRawResource(R.raw.local);
            FileUtils.writeStreamToFile(in, logo);
            try {
                in.close();
            } catch (IOException e) {

            }
        }
    }

    private void migrateFolders() {
        // Each old directory is renamed to its new location only when the new one is missing and
        // the old one is an existing directory. A failed rename or any exception is ignored.
        File traCache = new File(AppPaths.getCacheDir());
        File simCache = new File(AppPaths.getDotCacheDir());
        File traLogo = new File(AppPaths.getLogoDir());
        File simLogo = new File(AppPaths.getHiddenLogoDir());

        try {
            if (!simCache.exists() && traCache.exists()
                    && traCache.isDirectory()) {
                traCache.renameTo(simCache);
            }

            if (!simLogo.exists() && traLogo.exists()
                    && traLogo.isDirectory()) {
                traLogo.renameTo(simLogo);
            }
        } catch (Exception e) {

        }
    }

    private void resolveStartupFile() {
        // Starts from the stored root, lowercased; only a file extra arriving with refer 1 can
        // replace it.
        String root = SettingsPrefs.getInstance().getWandoujiaDir(this).toLowerCase();
        pendingFile = getIntent().getStringExtra("file");
        if (pendingFile != null && getIntent().getIntExtra("refer", -1)
                == 1) {
            pendingFile = pendingFile.toLowerCase();
            int dbXieGangIdx = pendingFile.indexOf("//");
            if (dbXieGangIdx > -1) {
                pendingFile = pendingFile.substring(dbXieGangIdx + 2,
                        pendingFile.length());
            }
            // When the path contains the marker substring, the prefix up to and including it
            // becomes the new root, and it is saved if it differs from the stored one.
            int wandoujiaIdx = pendingFile.indexOf("wandoujia");
            if (wandoujiaIdx > -1) {
                String dir = pendingFile.substring(0, wandoujiaIdx
                        + "wandoujia".length());
                if (!root.equals(dir)) {
                    SettingsPrefs.getInstance().setWandoujiaDir(this, dir);
                }
                root = dir;
            }
        }

        scanBukaFiles(root + "/comic");

        // Removes every scanned path the library already knows by title, leaving only new files.
        Iterator<String> iter = bukaFiles.iterator();
        while (iter.hasNext()) {
            String path = iter.next();

            if (BookLibrary.getInstance().findByTitle(path) != null) {
                iter.remove();
            }
        }

        if (bukaFiles.size() == 0) {
            bukaFiles = null;
        }
    }

    private void cleanOldApks() {
        File apps = new File(AppPaths.getAppsDir());
        if (apps.isDirectory() && apps.exists()) {
            File[] apks = apps.listFiles();
            if (apks != null) {
                final long nowut = System.currentTimeMillis();
                for (File f : apks) {
                    if (f.isFile() && f.getName().endsWith(".apk")) {
                        // Age in whole days, truncated by integer division and made positive. A
                        // file 4.9 days old counts as 4 and stays, while one 5.2 days old counts
                        // as 5 and is deleted.
                        long timeSpanDays = Math.abs((nowut - f.lastModified()
                                ) / (1000 * 60 * 60 * 24));
                        if (timeSpanDays >= 5) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk in which directories recurse and only files whose lowercased name ends in
     * .buka are collected. A missing path or an unlistable directory adds nothing.
     */
    private void scanBukaFiles(String rootPath) {
        File root = new File(rootPath);
        if (root.exists()) {
            if (root.isDirectory()) {
                File[] subs = root.listFiles();
                if (subs != null) {
                    for (File f : subs) {
                        scanBukaFiles(f.getPath());
                    }
                }
            } else {
                if (root.getName().toLowerCase().endsWith(".buka")) {
                    bukaFiles.add(root.getPath());
                }
            }
        }
    }

    private void createShortcut() {
        // Requested once only: the preference flag is set right after the broadcast, whatever the
        // launcher does with it.
        boolean isShortcut = SettingsPrefs.getInstance().isShortcut(this);
        if (!isShortcut) {

            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

            String title = getString(R.string.app_name);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

            // 不允许重复创建
            shortcut.putExtra("duplicate", false);

            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shortcut launches ActivityStartup, not this class.
            launcher.setClass(this, ActivityStartup.class);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcher);

            sendBroadcast(shortcut);
            SettingsPrefs.getInstance().setShortcut(this, true);
        }
    }
}
