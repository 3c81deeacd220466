/*
 * A variant of the base web fragment that swaps in its own layout. The web view wiring, progress
 * handling and page load all come from the parent's onViewCreated, and the host may optionally
 * implement PreviewListener.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentPreviewMangaWeb extends FragmentBaseWeb {

    public static final String TAG_PREVIEW = FragmentPreviewMangaWeb.class.getSimpleName();

    /**
     * Must use the parent's argument keys, because the inherited onCreate reads them.
     */
    public static FragmentPreviewMangaWeb newPreviewInstance(String url, boolean showProgress,
                                                             int progressType) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("show_progress", showProgress);
        args.putInt("progress_type", progressType);
        FragmentPreviewMangaWeb fragment = new FragmentPreviewMangaWeb();
        fragment.setArguments(args);
        return fragment;
    }

    private PreviewListener listener;

    public interface PreviewListener {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PreviewListener) {
            listener = (PreviewListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The parent's onViewCreated looks up web_view, progress_bar and circle_progress_bar in
        // whatever this returns, so this layout needs those ids.
        return inflater.inflate(R.layout.fragment_preview_manga_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
