/*
 * Main feed variant tagged "recommend_main" for exposure tracking, which caches to
 * "cache_request_main_recom_2.tmp" and loads through a PagedContentSource wrapping that cache.
 * newInstance enables swipe-to-refresh, stores the tab index and sets the scroll callback on the
 * fragment.
 */
package cn.elvetro.manga.md.fragment.recommend;

import android.os.Bundle;

import cn.elvetro.manga.md.fragment.PositionListener;
import cn.elvetro.manga.md.store.source.ContentSource;
import cn.elvetro.manga.md.store.source.LocalContentSource;
import cn.elvetro.manga.md.store.source.PagedContentSource;

public class FragmentRecommendV4 extends FragmentRecommendMain {
    @Override
    public String refresh() {
        return "recommend_main";
    }

    public static FragmentRecommendV4 newInstance(int tabIndex, PositionListener listener) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", true);
        args.putInt("recommend_child_index", tabIndex);
        FragmentRecommendV4 frag = new FragmentRecommendV4();
        frag.setScrollCallback(listener);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public LocalContentSource createRequest() {
        return new LocalContentSource(getContext(), "cache_request_main_recom_2.tmp");
    }

    @Override
    public ContentSource createLoader(LocalContentSource cache) {
        return new PagedContentSource(getContext(), cache);
    }
}
