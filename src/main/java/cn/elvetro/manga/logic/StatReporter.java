/*
 * Collects analytics records on a background HandlerThread, caches them in SQLite through
 * StatCacheDao and uploads them as gzip-compressed JSON batches to the address from
 * AppPaths.getStatUrl. record posts an InsertTask, which stores the record and uploads when the
 * network is at least 2G and either 50 records wait or ten minutes have passed. flush posts a
 * FlushTask that uploads whenever anything is cached. init must run first, because it creates the
 * handler both methods post to.
 */
package cn.elvetro.manga.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.stat.ActivityCreateEvent;
import cn.elvetro.manga.md.stat.ActivityEvent;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.push.PushManager;
import cn.elvetro.manga.md.image.GzipUtil;
import cn.elvetro.manga.util.DeviceId;

public class StatReporter {
    /**
     * Runs on the report thread; the insert comes first, so the new record is counted and can go
     * out in this upload.
     */
    private class InsertTask implements Runnable {

        private ReportRecord record;

        private InsertTask(ReportRecord r) {
            record = r;
        }

        @Override
        public void run() {
            StatCacheDao dao = new StatCacheDao();
            dao.insert(record);
            int count = dao.count();
            if (NetworkState.getInstance().getNetworkType() >= NetworkState.NETWORK_2G) {
                if (shouldFlush(count)) {
                    flush(dao);
                }
            }
        }
    }

    /**
     * Uploads any cached records regardless of the size and time thresholds, as long as the
     * network type allows it.
     */
    private class FlushTask implements Runnable {
        @Override
        public void run() {
            if (NetworkState.getInstance().getNetworkType() >= NetworkState.NETWORK_2G) {
                StatCacheDao dao = new StatCacheDao();
                int count = dao.count();
                if (count > 0) {
                    flush(dao);
                }
            }
        }
    }

    private static final int REPORT_SIZE = 50;
    private static final long REPORT_INTERVAL = 10 * 60 * 1000L;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private HandlerThread thread;
    private Handler handler;
    /**
     * sessionId holds the upload address from AppPaths.getStatUrl; deviceId, model and channel are
     * filled by loadDeviceInfo.
     */
    private String sessionId, deviceId, channel;
    private String model;
    private int versionCode;
    private String versionName;
    /**
     * Set by flush on the report thread, and 0 until the first upload.
     */
    private volatile long lastFlushTime = 0;
    private static StatReporter instance = new StatReporter();
    private long resumeTime;

    private StatReporter() {
        sessionId = AppPaths.getStatUrl();
    }

    public static StatReporter getInstance() {
        return instance;
    }

    /**
     * Returns whole seconds since the timestamp, read in the default time zone and truncated: a
     * stamp 1999 ms old gives 1, and an unparseable stamp gives 0.
     */
    private String elapsedSeconds(String timestamp) {
        long eval = 0L;
        try {
            Date now = new Date();
            Date stamp = DATE_FORMAT.parse(timestamp);
            eval = now.getTime() - stamp.getTime();
        } catch (ParseException e) {
        }
        return Long.toString(eval / 1000L);
    }

    /**
     * Fixed fields go in first and decoded params after, so a param with the same key as a fixed
     * field replaces it; any JSONException makes the result null.
     */
    private JSONObject buildJson(ReportRecord record, int uid) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("_act", record.action);
            obj.put("_uid", uid);
            obj.put("_delay", elapsedSeconds(record.timestamp));
            obj.put("_devid", deviceId);
            obj.put("_model", model);
            obj.put("_plt", channel);
            obj.put("_cv", versionCode);

            List<KeyValue> kvs = record.decodeParams();
            for (KeyValue kv : kvs) {
                obj.put(kv.getKey(), kv.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * The launch event is skipped for cloud test builds, but the push start call always runs.
     */
    public static void reportLaunch(Activity activity) {
        if (!ChannelInfo.isCloudTest()) {
            new ActivityCreateEvent(activity.getClass().getName()).send();
        }
        PushManager.getInstance().onAppStart();
    }

    /**
     * The time is set before uploading, so even a failed upload restarts the ten-minute interval.
     */
    private void flush(StatCacheDao dao) {
        lastFlushTime = SystemClock.elapsedRealtime();

        int uid = 0;
        if (UserSession.getInstance().isLoggedIn()) {
            uid = UserSession.getInstance().getUserInfo().getUserId();
        }
        List<ReportRecord> all = dao.loadAll();
        // Each pass removes up to 50 records from all, so the loop ends: 120 cached records go out
        // as batches of 50, 50 and 20.
        while (!all.isEmpty()) {
            int size = Math.min(REPORT_SIZE, all.size());
            JSONArray arr = new JSONArray();
            List<ReportRecord> buffer = new ArrayList<ReportRecord>(size);

            Iterator<ReportRecord> it = all.iterator();
            for (int i = 0; it.hasNext() && i < size; i++) {
                ReportRecord item = it.next();
                arr.put(buildJson(item, uid));
                buffer.add(item);

                it.remove();
            }

            byte[] bs = GzipUtil.compress(arr.toString().getBytes());
            boolean failed = HttpHelper.postBytes(sessionId, bs).hasError;
            // A failed batch stays in the table for a later flush, and the remaining batches are
            // still tried.
            if (!failed) {
                dao.deleteRecords(buffer);
            }
        }
    }

    private boolean shouldFlush(int count) {
        long now = SystemClock.elapsedRealtime();
        // Example: with count 3, now 700000 and lastFlushTime 0, 700000 is at least 600000, so it
        // flushes; while lastFlushTime is 0, any check after ten minutes of uptime flushes.
        return count >= REPORT_SIZE || Math.abs(now - lastFlushTime) >= REPORT_INTERVAL;
    }

    public static void onActivityResumed(Activity activity) {
        if (!ChannelInfo.isCloudTest()) {
            MobclickAgent.onResume(activity);
            getInstance().markResume(activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        if (!ChannelInfo.isCloudTest()) {
            MobclickAgent.onPause(activity);
            getInstance().reportPageDuration(activity);
        }
    }

    @Deprecated
    public static void onActivityStarted(Activity activity) {
    }

    @Deprecated
    public static void onActivityStopped(Activity activity) {
    }

    /**
     * One field serves all activities, so a duration runs from the most recent resume of any
     * activity.
     */
    private void markResume(Activity activity) {
        resumeTime = SystemClock.elapsedRealtime();
    }

    private void loadDeviceInfo() {
        deviceId = DeviceId.getDeviceId();
        String d = Build.MODEL;
        // The model is URL-encoded, and unknown is used when Build.MODEL is null.
        model = (d == null) ? "unknown" : URLEncoder.encode(d);

        channel = VersionType.isOfficialVersion() ? "androidhd" : "android";
    }

    private void loadPackageInfo(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            versionName = "";
        }
    }

    private void reportPageDuration(Activity activity) {
        long paused = SystemClock.elapsedRealtime();
        String name = activity.getClass().getName();
        // The duration is the milliseconds of elapsedRealtime between resume and pause.
        new ActivityEvent(name, paused - resumeTime).send();
    }

    private void startThread() {
        thread = new HandlerThread("report");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * initialize reporter.
     */
    public void init(Context context) {
        loadPackageInfo(context);
        loadDeviceInfo();
        startThread();
    }

    @Deprecated
    public void initAndFlush(Context context, boolean flushIfForeground) {
        // The context is not used; only the flag decides whether a flush is posted.
        if (flushIfForeground) {
            flush();
        }
    }

    /**
     * record an action.
     * 
     * @param action the action name.
     * @param params the action parameters.
     * @param level the record type.
     */
    public void record(String action, List<KeyValue> params, int level) {
        // Official builds drop records entirely; other builds queue them, which needs the handler
        // that init creates.
        if (VersionType.isOfficialVersion()) {
        } else {
            handler.post(new InsertTask(new ReportRecord(action, params, level)));
        }
    }

    /**
     * stop reporter.
     */
    public void stop() {
        if (thread != null) {
            // Quitting discards queued tasks, and later posts do not run.
            thread.quit();
        }
    }

    @Deprecated
    public void attach(Context context) {

    }

    @Deprecated
    public void recordLegacy(String action, List<KeyValue> paramList, int logLevel) {
        record(action, paramList, logLevel);
    }

    @Deprecated
    public void detach() {

    }

    /**
     * Returns the version code of the application loaded during {@link #init(Context)}.
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Returns the version name of the application loaded during {@link #init(Context)}.
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * schedule upload of the cached records.
     */
    public void flush() {
        // Official builds skip uploads; otherwise the upload happens later on the report thread.
        if (VersionType.isOfficialVersion()) {
        } else {
            handler.post(new FlushTask());
        }
    }
}
