/*
 * Lists past search keywords from SettingsPrefs in a RecyclerView. requestData reads the saved
 * keys, and appendData replaces the in-memory list and redraws. Tapping a row moves its keyword to
 * the front and passes it to the activity's StringCallback. The delete icon removes the keyword
 * and writes the list back to the prefs. The layout manager and adapter exist only after
 * onViewCreated.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.callback.StringCallback;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchHistory extends FragmentRecyclerView {


    public static final String TAG = FragmentSearchHistory.class.getSimpleName();
    private LinearLayoutManager layoutManager;

    class KeyHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.layout) ViewGroup layout;
        @BindView(R.id.key) TextView key;
        @BindView(R.id.delete) ImageView delete;

        public KeyHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        /**
         * The position is unused; both clickable views carry the keyword text as their tag.
         */
        public void bind(int position, String key) {
            this.key.setText(key);
            this.layout.setTag(key);
            this.delete.setTag(key);
        }

        @OnClick(R.id.delete)
        void onClickDelete(View view) {
            String keyString = (String) view.getTag();
            // remove(Object) drops only the first equal entry. The shortened list is then saved
            // before the redraw.
            keywords.remove(keyString);
            SettingsPrefs.getInstance().setSearchHistoryKeys(getContext(), keywords);
            adapter.notifyDataSetChanged();
        }

        @OnClick(R.id.layout)
        void onClickLayout(View view) {
            String keyString = (String) view.getTag();
            // Only the first match is removed before the keyword is reinserted at 0, so
            // ["a","b","c"] tapped on "c" becomes ["c","a","b"]. This reorder is not saved to the
            // prefs here.
            for (int i = 0; i < keywords.size(); ++i) {
                if (keywords.get(i).equals(keyString)) {
                    keywords.remove(i);
                    break;
                }
            }

            keywords.add(0, keyString);
            adapter.notifyDataSetChanged();

            if (keywordListener != null) {
                keywordListener.accept(keyString);
            }
        }
    }

    private class HistoryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return keywords.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createKeyHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((KeyHolder) holder, position);
        }

        public KeyHolder createKeyHolder(ViewGroup parent, int viewType) {
            return new KeyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_key_history, parent, false));
        }

        public void bindHolder(KeyHolder holder, int position) {
            holder.bind(position, keywords.get(position));
        }
    }

    public static FragmentSearchHistory newInstance() {
        FragmentSearchHistory fragment = new FragmentSearchHistory();
        return fragment;
    }

    private HistoryAdapter adapter;
    private List<String> keywords = new ArrayList<String>();

    @Override
    protected int getPreloadCount() {
        // Reports the last visible position, which is -1 when no row is visible; it needs
        // onViewCreated to have set layoutManager.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder result, boolean isAppend) {
        // isAppend is ignored and the whole list is replaced; the cast relies on requestData
        // supplying a List<String>.
        keywords.clear();
        keywords.addAll((List<String>) result.data);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ResultHolder requestData(int page) {
        // Reads prefs synchronously. The page number is ignored, and the result always reports
        // success and no more pages.
        ResultHolder<List<String>> result = new ResultHolder<>();
        result.code = 0;
        result.data = SettingsPrefs.getInstance().getSearchHistoryKeys(getContext());
        result.hasMore = false;
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof StringCallback) {
            keywordListener = (StringCallback) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Creates the layout manager and adapter that getPreloadCount and the holders depend on.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_base));
    }

    /**
     * Set in onAttach only when the context implements StringCallback, so row taps then reorder
     * the list without notifying anyone.
     */
    private StringCallback keywordListener;
}
