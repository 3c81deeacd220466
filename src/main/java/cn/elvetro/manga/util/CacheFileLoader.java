package cn.elvetro.manga.util;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.NetworkState;

import java.io.File;
import java.util.Calendar;

public class CacheFileLoader {

    /**
     * Returns the cached content for key, downloading it first when the file is missing or stale.
     * Returns "" if the download or the load fails.
     */
    public static String readCachedContent(String key) {
        String filePath = AppPaths.getExtFilePath(key);
        if (!FileUtils.fileExists(filePath) || isStale(filePath)) {
            String url = AppPaths.getExtUrl(key);
            int res = HttpDownloader.downloadWithHeaders(url, filePath, false, null);
            // Other hosts are tried only after a failed first download and only when there is a
            // network. setCsHost changes the shared host for later calls, and the last
            // host tried stays selected even if every attempt fails.
            if (res != 0 && NetworkState.getInstance().getNetworkType() != 0) {
                // retry with the other hosts
                String orgHost = AppPaths.getCsHost();
                for (String tmpHost : AppPaths.csHosts) {
                    if (!tmpHost.equals(orgHost)) {
                        AppPaths.setCsHost(tmpHost);
                        url = AppPaths.getExtUrl(key);
                        res = HttpDownloader.downloadWithHeaders(url, filePath, false, null);
                        if (res == 0) {
                            break;
                        }
                    }
                }

            }

            if (res != 0) {
                return "";
            }
        }

        ZipDataLoader zipData = new ZipDataLoader();
        zipData.setKey(0, 0);
        if (!zipData.loadFromFile(filePath)) {
            return "";
        }

        return zipData.toString();
    }

    // older than one hour, or modified in the future
    private static boolean isStale(String filePath) {
        long elapsed;
        File file = new File(filePath);
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {
            elapsed = calendar.getTimeInMillis() - file.lastModified();
            // For example, a file written 30 minutes ago gives elapsed 1,800,000 ms, within the
            // 3,600,000 ms limit, so it is reused.
            if (elapsed <= 3600 * 1000 && elapsed >= 0) {
                return false;
            }
        }

        return true;
    }

}
