/*
 * Locates the primary external storage and the app's files directory on a second volume, and
 * checks whether a path is a usable primary storage root. isSecondaryStoragePath builds on
 * getSecondaryStoragePath. isValidExternalPath accepts a path only when it equals the primary or
 * emulated storage root, either as given or after resolving links.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class ExternalStorageUtils {
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getSecondaryStoragePath(Context context) {
        String path = null;
        if (DeviceInfo.isKitKatOrLater()) {
            // Index 0 is the primary volume's app files dir and index 1, when present and mounted,
            // is the second volume's, so null comes back before KitKat or with a single volume.
            File files[] = context.getExternalFilesDirs(null);
            if (files != null) {
                if (files.length >= 2 && files[1] != null) {
                    path = files[1].getAbsolutePath();
                }
            }
        }

        return path;
    }

    public static boolean isSecondaryStoragePath(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            String secondaryPath = getSecondaryStoragePath(context);
            // Plain prefix test, so any path under the secondary files dir counts.
            if (secondaryPath != null && path.startsWith(secondaryPath)) {
                return true; 
            }
        }

        return false;
    }

    public static boolean isValidExternalPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
            return false;
        }

        String primaryPath = ExternalStorageUtils.getExternalStoragePath();
        String emulatePath = System.getenv("EMULATED_STORAGE_TARGET");
        if (path.equals(primaryPath) || path.equals(emulatePath)) {
            return true;
        }

        // The canonical form resolves links, so a link to the primary root also passes, provided
        // its target is a readable, writable directory.
        try {
            String canonicalPath = dir.getCanonicalPath();

            if (TextUtils.isEmpty(canonicalPath)) {
                return false;
            }

            dir = new File(canonicalPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return false;
            }
            if (!dir.canRead() || !dir.canWrite()) {
            } else if (canonicalPath.equals(primaryPath) || canonicalPath.equals(emulatePath)) {
                return true;
            }

        }
        catch (IOException e) {
        }

        return false;
    }
}
