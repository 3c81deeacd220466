/*
 * Reads and writes one feed page as raw text in a cache file named at construction.
 */
package cn.elvetro.manga.md.store.source;

import android.content.Context;
import android.text.TextUtils;

import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.k.b.FeedPage;
import cn.elvetro.manga.util.FileUtils;

import java.io.File;

public class LocalContentSource implements ContentSource {

    private Context context;
    private String fileName;

    public LocalContentSource(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public FeedPage load(int pageIndex, boolean clearCache) {
        // Both arguments are ignored, so every call parses the same file.
        File cacheFile = CacheFiles.getCacheFile(context, fileName);
        return FeedPage.parse(FileUtils.readFileText(cacheFile.getAbsolutePath()));
    }

    public boolean save(FeedPage page) {
        // The checks short-circuit, so a null page, a non-zero code or empty raw text returns
        // false without touching the file.
        return page != null
                && page.code == 0
                && !TextUtils.isEmpty(page.raw)
                && FileUtils.writeTextFile(CacheFiles.getCacheFile(context, fileName).getAbsolutePath(), page.raw);
    }
}
