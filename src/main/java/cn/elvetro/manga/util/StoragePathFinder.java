/*
 * Finds a writable storage directory on a removable card by trying several sources in turn. init
 * must run first: it stores the context used by getAppStoragePath and fills externalDirs from
 * vold.fstab, which getSecondaryStoragePath reads. getStoragePath then tries the volume root of
 * the app files dir, the fstab mount points, /proc/mounts and the SECONDARY_STORAGE variable, and
 * returns the first writable directory found. The single instance is shared, so a later init
 * replaces its context and reloads its list.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StoragePathFinder{
    private Context context;

    private static StoragePathFinder instance = new StoragePathFinder();
    /**
     * Mount points of fstab entries whose label starts with sdcard, in file order.
     */
    private ArrayList<String> externalDirs = new ArrayList<String>();

    private StoragePathFinder() {
    }

    public static StoragePathFinder getInstance() {
        return instance;
    }

    private boolean isWritableDir(String dirPath){
        File file = new File(dirPath);
        if (file.exists() && file.isDirectory() 
                && file.canRead() && file.canWrite()){
            return true;
        }
        return false;
    }

    private void loadStorageVolumes() {
        String volText = FileUtils.readFileText("/etc/vold.fstab");
        if (volText == "") {
            return;
        }
        externalDirs.clear();

        int startPos = 0;
        String[] entry;
        do {
            int endPos;
            startPos = volText.indexOf("dev_mount", startPos);
            if (startPos < 0) {
                break;
            }
            endPos = volText.indexOf("\n", startPos);
            if (endPos < 0) {
                endPos = volText.length();
            }

            // Fields are split on single spaces. E.g. dev_mount sdcard /mnt/sdcard auto /devices/x
            // has five fields and the label sdcard, so /mnt/sdcard is kept.
            entry = volText.substring(startPos, endPos).split(" ");
            if (entry.length >= 5 && entry[1].startsWith("sdcard")) {
                externalDirs.add(entry[2]);
            }

            // Searching resumes from the line end, so each dev_mount line is read once.
            startPos = endPos;
        } while (true);
    }

    public void init(Context context) {
        this.context = context;
        loadStorageVolumes();
    }

    public String getStoragePath() {
        String storagePath;

        // 1. application storage dir
        String appStorageDir = getAppStoragePath();
        if (!TextUtils.isEmpty(appStorageDir) && isWritableDir(appStorageDir)){
            return appStorageDir;
        }

        // 2. from vold fstab
        String secondaryStorageDir = getSecondaryStoragePath();
        if (!TextUtils.isEmpty(secondaryStorageDir) && isWritableDir(secondaryStorageDir)){
            return secondaryStorageDir;
        }

        // 3. from mounts
        storagePath = findFromProcMounts();
        if (!TextUtils.isEmpty(storagePath) && isWritableDir(storagePath)) {
            return storagePath;
        }

        // 4. from env storage dir 
        storagePath = getSecondaryEnvPath();
        if (!TextUtils.isEmpty(storagePath) && isWritableDir(storagePath)) {
            return storagePath;
        }

        // When no earlier source gives a writable directory, the SECONDARY_STORAGE result is
        // returned as it is, possibly null.
        return storagePath;
    }

    public String getAppStoragePath() {
        String path = null;
        if (DeviceInfo.isKitKatOrLater()) {
            String dir = ExternalStorageUtils.getSecondaryStoragePath(context);
            if (!TextUtils.isEmpty(dir)) {
                File f = new File(dir);
                // Climbs four levels from the second volume's app files dir, e.g.
                // /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1.
                f = f.getParentFile().getParentFile().getParentFile().getParentFile();
                path = f.getAbsolutePath();
            }
        }

        return path;
    }

    public String getSecondaryStoragePath() {
        String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Returns the first fstab mount point that is not the primary storage and is a writable
        // directory, or null if there is none.
        for (int i = 0; i < externalDirs.size(); i++) {
            String dir = externalDirs.get(i);
            if (!dir.equals(primaryPath)) {
                File f = new File(dir);
                if (!f.isDirectory() || !f.canWrite()) {
                    continue;
                }
                return dir;
            }

        }
        return null;
    }

    public String getSecondaryEnvPath() {
        String primaryPath = getPrimaryStoragePath();
        List<String> paths = getSecondaryStorageDirs();
        String path = null;
        // Only the first SECONDARY_STORAGE entry is considered, and it is dropped if it equals the
        // primary path.
        if (paths.size() >= 1) {
            path = paths.get(0);
            if (TextUtils.isEmpty(path) || primaryPath.equals(path)) {
                path = null;
            }
        }

        if (path != null) {
            File f = new File(path);
            if (!f.exists() || !f.isDirectory()) {
                path = null;
            }
        }

        return path;
    }

    /**
     *   /dev/block/vold/179:33 /storage/sdcard1 vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0602,dmask=0602,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
     */
    public String findFromProcMounts(){
        Scanner scan = null;
        try {
            File mnts = new File("/proc/mounts");
            String primaryPath = getPrimaryStoragePath();
            if (mnts.exists()) {
                scan = new Scanner(mnts);
                while (scan.hasNext()) {
                    String line = scan.nextLine();
                    // Only block devices managed by vold are mount candidates.
                    if (!line.startsWith("/dev/block/vold/")) 
                        continue;
                    String[] parts = line.split(" ");
                    String mountPoint = parts[1];

                    File tmp = new File(mountPoint);
                    // A mount point qualifies when its path contains sd in any case, it is not the
                    // primary storage either directly or after resolving links, and it is a
                    // readable, writable directory.
                    if (TextUtils.isEmpty(mountPoint)
                            || !mountPoint.toLowerCase().contains("sd") 
                            || mountPoint.equals(primaryPath) 
                            || tmp.getCanonicalPath().equals(primaryPath)
                            || !tmp.exists() 
                            || !tmp.isDirectory() || !tmp.canRead() || !tmp.canWrite()) {
                        continue;
                    }
                    return mountPoint;
                }
            }
            
            return null;
        }
        catch (Exception e) {
            return null;
        } finally {
            // The scanner holds the file open, so it is closed on every exit, including the early
            // return.
            if (scan != null) {
                scan.close();
            }
        }
    }

    public List<String> getSecondaryStorageDirs() {
        List<String> paths = new ArrayList<String>();
        String path = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(path)) {
            // The variable holds a colon-separated list; entries that are not existing directories
            // are skipped, and the order is kept.
            String[] parts = path.split(":");
            if (parts != null) {
                for (String sPath : parts) {
                    File f = new File(sPath);
                    if (!f.exists() || !f.isDirectory()) {
                        continue;
                    }

                    paths.add(sPath);
                }
            }
        }
        return paths;
    }

    public String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    
}
