/*
 * Downloads an APK through a bound download service, shows an ongoing progress notification, and
 * hands the finished file to the installer. The constructor binds ServiceMain. When the binder
 * arrives, the connection stores the service and calls startDownload. That method either requests
 * a download with this object as callback or reuses a file cached under the apps directory, named
 * by the MD5 of the URL. The service then calls onDownloadStart, onDownloadProgress and
 * onDownloadFinished. The notification and its pending intent share the id 12, so show, update and
 * cancel all act on one notification.
 */
package cn.elvetro.manga.md.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.md.activity.ActivityDownloadDialog;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;
import cn.elvetro.wbk.ui.R;

public class ApkDownloader implements DownloadContracts.DownloadCallback {
    /**
     * Application context, taken in the constructor so the binding and the notifications do not
     * hold on to the caller.
     */
    private Context context;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private DownloadServiceConnection serviceConnection = new DownloadServiceConnection();
    /**
     * Null until the service connects; startDownload does nothing while it is null.
     */
    private DownloadContracts.DownloadService downloader;

    private String url;
    private String name;

    private class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                downloader = ((DownloadContracts.ServiceProvider) service).getDownloadService();
                startDownload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            unbindDownloadService();
        }
    }

    public ApkDownloader(Context context, String url, String name) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.name = name;

        notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Binding is asynchronous, so the download begins only when onServiceConnected runs, not
        // here.
        bindDownloadService();
    }

    /**
     * Uses notificationBuilder, which showNotification creates, so it must not run before
     * onDownloadStart. A total of 0, as passed by showNotification, posts only the title. A total
     * of 2048 with progress 1024 shows both sizes formatted and a half-full bar.
     */
    private void updateProgress(int total, int progress) {
        if (total > 0) {
            String info = context.getString(R.string.download_file_progress,
                    FileSizeFormatter.formatBytes(progress),
                    FileSizeFormatter.formatBytes(total));
            notificationBuilder.setContentText(info);
            notificationBuilder.setProgress(total, progress, false);
        }

        Notification notification;
        // Notification.Builder.build() exists from API 16; older releases only offer
        // getNotification().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            // noinspection deprecation
            notification = notificationBuilder.getNotification();
        }
        notificationManager.notify(12, notification);
    }

    private void bindDownloadService() {
        Intent intent = new Intent(context, ServiceMain.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindDownloadService() {
        context.unbindService(serviceConnection);
    }

    private void showNotification() {
        String title;
        if (TextUtils.isEmpty(name)) {
            title = context.getString(R.string.notifyDownloadTitle);
        } else {
            title = context.getString(R.string.notifyDownloadAppTips, name);
        }

        // Tapping the notification opens ActivityDownloadDialog with the same url and name.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, ActivityDownloadDialog.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 12,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.icon_notify);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Ongoing, so the user cannot swipe it away; cancelNotification removes it when the
        // download finishes.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);
        updateProgress(0, 0);
    }

    private void cancelNotification() {
        notificationManager.cancel(12);
    }

    public void startDownload() {
        if (downloader != null && !TextUtils.isEmpty(url)) {
            // The directory string is joined straight to the URL's MD5 with no separator added.
            // onDownloadFinished builds the same path, so both must change together.
            String path = String.format("%s%s.apk",AppPaths.getAppsDir(), Md5Util.md5(url));
            if (!FileUtils.hasContent(path)) {
                downloader.download(url, path, true, this);
            } else {
                // Already downloaded: install it unless the package is already present
                PackageManager pkg = context.getPackageManager();
                // getPackageArchiveInfo returns null when the file cannot be read as a package,
                // e.g. a partial download, so the file is deleted and fetched again.
                PackageInfo pi = pkg.getPackageArchiveInfo(path, 0);
                if (pi == null) {
                    new File(path).delete();
                    downloader.download(url, path, true, this);
                    return;
                }
                unbindDownloadService();
                if (!PackageUtils.hasLaunchIntent(context, pi.packageName)) {
                    PackageUtils.installApk(context, path);
                }
            }
        }
    }

    @Override
    public void onDownloadStart(String id) {
        showNotification();
    }

    @Override
    public void onDownloadFinished(String id, int result) {
        // Unbinding and cancelling happen for every result; only result 0 goes on to install.
        unbindDownloadService();
        cancelNotification();
        if (result == 0) {
            String path = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(url));
            if (FileUtils.hasContent(path)) {
                PackageUtils.installApk(context, path);
            }
        }
    }

    @Override
    public boolean onDownloadProgress(String id, int progress, int size) {
        // The service reports (progress, size) but updateProgress takes (total, progress), hence
        // the swapped order. The method always returns true to the service.
        updateProgress(size, progress);
        return true;
    }
}
