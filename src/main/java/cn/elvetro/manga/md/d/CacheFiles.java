/*
 * Resolves a named file inside the app-private "buka_manga" directory and creates it empty if it
 * is absent; cacheFileNames lists three such names.
 */
package cn.elvetro.manga.md.d;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class CacheFiles {
    public static final String[] cacheFileNames = new String[]{
            "discovery_cache_one.tmp",
            "discovery_cache_two.tmp",
            "discovery_cache_three.tmp",
    };

    public static File getCacheFile(Context context, String FileName) {
        File dir = context.getDir("buka_manga", Context.MODE_PRIVATE);
        File cacheFile = new File(dir, FileName);
        if (cacheFile.exists() == false) {
            try {
                // An IOException is swallowed, so the returned File may still not exist on disk.
                cacheFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return cacheFile;
    }
}
