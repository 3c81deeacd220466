// Stand-in for AndroidVideoCache's CacheListener, under the shortened name the code uses (the
// library, com.danikula:videocache, is not served by any registry).
package com.a.a;

import java.io.File;

public interface b_2 {
    /** onCacheAvailable(cacheFile, url, percentsAvailable) */
    void a(File cacheFile, String url, int percentsAvailable);
}
