/*
 * Main feed variant tagged "recommend_picked" for exposure tracking, which caches to
 * "cache_request_main_recom_3.tmp" and loads through a SingleContentSource wrapping that cache.
 * newInstance enables swipe-to-refresh, stores the tab index in the arguments and sets the scroll
 * callback directly on the new fragment.
 */
package cn.elvetro.manga.md.fragment.recommend;

import android.os.Bundle;

import cn.elvetro.manga.md.fragment.PositionListener;
import cn.elvetro.manga.md.store.source.ContentSource;
import cn.elvetro.manga.md.store.source.LocalContentSource;
import cn.elvetro.manga.md.store.source.SingleContentSource;

public class FragmentRecommendV3 extends FragmentRecommendMain {
    public static final String CLASS_NAME = FragmentRecommendV3.class.getName();

    @Override
    public String refresh() {
        return "recommend_picked";
    }

    public static FragmentRecommendV3 newInstance(int tabIndex, PositionListener listener) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", true);
        args.putInt("recommend_child_index", tabIndex);
        FragmentRecommendV3 frag = new FragmentRecommendV3();
        frag.setScrollCallback(listener);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public LocalContentSource createRequest() {
        return new LocalContentSource(getContext(), "cache_request_main_recom_3.tmp");
    }

    @Override
    public ContentSource createLoader(LocalContentSource cache) {
        return new SingleContentSource(getContext(), cache);
    }
}
