/*
 * Supplies one feed page for a zero-based page index, with a flag to start over.
 */
package cn.elvetro.manga.md.store.source;

import cn.elvetro.manga.md.model.k.b.FeedPage;

public interface ContentSource {
    FeedPage load(int pageIndex, boolean clearCache);
}
