/*
 * Shows hot search keywords and tags as clickable chips in two flow groups, each hidden until it
 * has entries. On view creation the chips are first filled from '#'-joined strings saved in
 * SettingsPrefs, then loader 0 starts. HintLoader calls the API in the background, saves a
 * successful result back to the prefs, and returns it through onLoadFinished to redraw both
 * groups. A tap on a chip passes its text to the hosting activity if that activity implements
 * StringCallback.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.callback.StringCallback;
import cn.elvetro.manga.md.model.TagListResult;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.wbk.ui.R;

public class FragmentSearchHint extends BukaBaseSupportFragment implements LoaderManager.LoaderCallbacks<TagListResult>, View.OnClickListener {

    private LinearLayout keywordLayout;
    private LinearLayout tagLayout;
    private FlowRadioGroup tagContainer;
    private FlowRadioGroup keywordContainer;

    /**
     * Set only when the attaching activity implements StringCallback; otherwise chip taps do
     * nothing.
     */
    private StringCallback keywordListener;

    private static class HintLoader extends AsyncTaskLoader<TagListResult> {

        public HintLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Every start forces a fresh background fetch, and onStopLoading cancels one in
            // progress.
            forceLoad();
        }

        @Override
        public TagListResult loadInBackground() {
            return fetchHints();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Joins entries with '#', so ["a","b","c"] is stored as "a#b#c". A null or empty array
         * leaves the stored value as it was. loadKeywords splits on the same separator, so the
         * round trip holds only for entries without '#'.
         */
        private void saveKeywords(String[] keywords) {
            if (keywords == null || keywords.length == 0) return;

            StringBuilder stringBuilder = new StringBuilder(keywords[0]);
            for (int i = 1; i < keywords.length; ++i) {
                stringBuilder.append("#");
                stringBuilder.append(keywords[i]);
            }
            SettingsPrefs.getInstance().setSearchHotKeywords(getContext(), stringBuilder.toString());
        }

        private void saveTags(String[] keywords) {
            if (keywords == null || keywords.length == 0) return;

            StringBuilder stringBuilder = new StringBuilder(keywords[0]);
            for (int i = 1; i < keywords.length; ++i) {
                stringBuilder.append("#");
                stringBuilder.append(keywords[i]);
            }
            SettingsPrefs.getInstance().setSearchHotTags(getContext(), stringBuilder.toString());
        }

        /**
         * Returns null when the API returns null. A result with a non-zero code is still returned
         * and shown, but it is not saved.
         */
        public TagListResult fetchHints() {
            TagListResult result = null;

            ApiClient apiClient = new ApiClient();
            TagListResult apiResult = apiClient.getHotKeywords();
            if (apiResult != null) {
                result = apiResult;
                if (result.code == 0) {
                    saveKeywords(result.items);
                    saveTags(result.tags);
                }
            }
            return result;
        }
    }

    private void showKeywords(String[] keywords) {
        // A null or empty array leaves the chips already on screen, such as those read from prefs,
        // in place.
        if (keywords == null || keywords.length == 0) return;

        if (isDetached()) return;

        keywordLayout.setVisibility(View.VISIBLE);
        // Clearing first makes repeated calls replace the chips instead of appending duplicates.
        keywordContainer.removeAllViews();

        TextView textView;
        for (String keyword : keywords) {
            textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.item_search_hot_keyword, keywordContainer, false);
            textView.setText(keyword);
            // The view tag carries the keyword text that onClick hands to keywordListener.
            textView.setTag(keyword);
            textView.setOnClickListener(this);
            keywordContainer.addView(textView);
        }
    }

    private String[] loadKeywords() {
        String[] keywords = null;

        String keywordString = SettingsPrefs.getInstance().getSearchHotKeywords(getContext());
        if (!TextUtils.isEmpty(keywordString)) {
            // Returns null when nothing is stored, which showKeywords treats as nothing to show.
            keywords = keywordString.split("#");
        }
        return keywords;
    }

    private void showTags(String[] tags) {
        if (tags == null || tags.length == 0) return;

        if (isDetached()) return;

        tagLayout.setVisibility(View.VISIBLE);
        tagContainer.removeAllViews();

        TextView textView;
        for (String tag : tags) {
            textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.item_search_hot_tag, keywordContainer, false);
            textView.setText(tag);
            textView.setTag(tag);
            textView.setOnClickListener(this);
            tagContainer.addView(textView);
        }
    }

    private String[] loadTags() {
        String[] tags = null;
        String tagString = SettingsPrefs.getInstance().getSearchHotTags(getContext());
        if (!TextUtils.isEmpty(tagString)) {
            tags = tagString.split("#");
        }
        return tags;
    }

    private void startLoader() {
        // initLoader with id 0 reuses an existing loader after the view is recreated instead of
        // starting a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    public void onHintsLoaded(Loader<TagListResult> loader, TagListResult result) {
        // A failed fetch returns null and keeps whatever the prefs already showed.
        if (result == null) return;

        if (isDetached()) return;

        showKeywords(result.items);
        showTags(result.tags);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StringCallback) {
            keywordListener = (StringCallback) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both chip types carry their text in the view tag, so one branch serves both.
            case R.id.keyword:
            case R.id.tag:
                if (keywordListener != null) {
                    keywordListener.accept((String) v.getTag());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Loader<TagListResult> onCreateLoader(int id, Bundle args) {
        return new HintLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_hint, container, false);
    }

    @Override
    public void onLoadFinished(Loader<TagListResult> loader, TagListResult data) {
        onHintsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<TagListResult> loader) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        keywordLayout = (LinearLayout) view.findViewById(R.id.key_layout);
        // Both sections start hidden and become visible only when showKeywords or showTags
        // receives a non-empty array.
        keywordLayout.setVisibility(View.GONE);
        keywordContainer = (FlowRadioGroup) view.findViewById(R.id.key_container);

        tagLayout = (LinearLayout) view.findViewById(R.id.tag_layout);
        tagLayout.setVisibility(View.GONE);
        tagContainer = (FlowRadioGroup) view.findViewById(R.id.tag_container);

        // Saved hints appear before the network answer; onHintsLoaded later replaces them.
        showKeywords(loadKeywords());
        showTags(loadTags());

        startLoader();
    }
}
