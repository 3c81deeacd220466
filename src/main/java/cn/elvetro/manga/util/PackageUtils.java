/*
 * Helpers around other installable apps: reporting an APK download's state, checking whether
 * packages are installed or out of date, and starting downloads, installs and launches.
 * resolveDownloadStatus combines the download manager's state with hasLaunchIntent and the saved
 * file. startDownload hands an item to the same kind of manager with an ApkDownloadListener.
 */
package cn.elvetro.manga.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApkDownloadItem;
import cn.elvetro.manga.logic.ApkDownloadListener;
import cn.elvetro.manga.service.DownloadContracts.DownloadManager;

import java.io.File;
import java.util.List;

public class PackageUtils {
	/**
	 * Returns 0 for nothing known or null arguments, 1 while the download runs, 6 if bootParam
	 * names a package with a launch intent, 4 if the saved file has content, and 3 if part of it
	 * was downloaded. The first match wins, so a running download reports 1 even when the app
	 * is installed.
	 */
	public static int resolveDownloadStatus(Context context, ApkDownloadItem item, DownloadManager downloadManager) {
		if (downloadManager == null || item == null) {
			return 0;
		}
		
		String downloadUrl = item.downloadUrl;
		String saveFilePath = item.filePath;
		String bootParam = item.bootParam;
		
		if (downloadManager.isDownloading(downloadUrl, saveFilePath)) {
			return 1;
		}
		
        // bootParam is treated as a package name, and an empty one never matches.
        if (PackageUtils.hasLaunchIntent(context, bootParam)) {
        	return 6;
        }

		if (FileUtils.hasContent(saveFilePath)) {
			return 4;
		}
		
        if (downloadManager.getDownloadedBytes(downloadUrl, saveFilePath) != 0) {
        	return 3;
        }

        return 0;
	}

    public static boolean isActivityOnTop(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by substring, so the local class name, which is relative to the app package, is
        // looked for inside the full class name of the first task's top activity.
        ComponentName taskTopComponentName = am.getRunningTasks(1).get(0).topActivity;
        String appComponentName = activity.getLocalClassName();
        return taskTopComponentName.getClassName().contains(appComponentName);
    }

    public static boolean hasLaunchIntent(Context context,String packageName){
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        // A launch intent exists only for an installed package with a launcher entry, so an
        // installed app without one reads as false.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    public static boolean isUpdateAvailable(Context context, String packageName, int extVersionCode) {
        boolean hasIt = false;
        try {
            PackageInfo installedPackage = context.getPackageManager().getPackageInfo(packageName, 0);
            // True only when the package is installed and the given code is higher, e.g. installed
            // 12 and given 13. An absent package throws NameNotFoundException and reads as false.
            if (installedPackage != null && 
                    extVersionCode > installedPackage.versionCode) {
                hasIt = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        
        return hasIt;
    }
    
	public static void startDownload(Context context, ApkDownloadItem item, DownloadManager downloadManager) {
		// Nothing starts without a manager, a nonzero appId and a download URL; item itself must
		// not be null here.
		if (downloadManager == null || item.appId == 0 || item.downloadUrl == null) {
			return;
		}
		downloadManager.download(item.downloadUrl, item.filePath, true, new ApkDownloadListener(context, item.appId, item.title));
	}

	public static boolean isPackageInstalled(Context context, String packageName) { 
        boolean hasIt = false; 
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0); 
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) { 
                // Case-insensitive linear scan over every installed package.
                if (packages.get(i).packageName.equalsIgnoreCase(packageName)) { 
                    hasIt = true; 
                    break; 
                } 
            } 
        }
        
        return hasIt; 
	}

    public static void installApk(Context context, String apkFilePath) {
        if (!TextUtils.isEmpty(apkFilePath)) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From Android N a file URI in an intent is refused, so a content URI from
            // FileProvider is used and read permission is granted. The authority must match a
            // provider declared by the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "cn.elvetro.manga.ui.provider", new File(apkFilePath));
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(new File(apkFilePath));
            }
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets this start from a context that is not an activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // setFlags replaces any flags the launch intent already carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }
    }
}
