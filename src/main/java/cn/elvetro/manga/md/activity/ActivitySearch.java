/*
 * Runs a search screen that suggests completions as the user types and then shows results in a
 * fragment. Each edit passes through the text watcher into onInputChanged and updateSuggestions,
 * which prefix-filter a cache of suggestion items into a popup list. Based on how the new input
 * relates to the previous one, they may start a SearchTask, which fetches tips in the background,
 * merges new items into the cache and reruns updateSuggestions. Submitting from the keyboard, a
 * suggestion click or accept adds a FragmentSearchResult to the container's back stack. The main
 * thread reads and writes the shared fields: the query strings, both item lists and the flags.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SearchTipsResponse;
import cn.elvetro.manga.logic.SearchTipsResponse.Item;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.md.fragment.FragmentSearchHistory;
import cn.elvetro.manga.md.fragment.FragmentSearchResult;
import cn.elvetro.manga.md.fragment.callback.StringCallback;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.md.model.d.RecommendResponse;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearch extends BukaTranslucentFragmentActivity implements View.OnClickListener, FragmentSearchResult.SearchResultListener, StringCallback {

    private ViewGroup topBar;
    private LinearLayout topPanel;
    private EditText searchInput;
    private ImageView clearButton;
    private ListPopupWindow suggestionPopup;
    private SuggestionAdapter suggestionAdapter;
    private FragmentSearchResult resultFragment;
    private SearchTask searchTask;

    private TextWatcher textWatcher = new InputTextWatcher();
    private TextView.OnEditorActionListener editorActionListener = new SearchActionListener();
    private View.OnFocusChangeListener focusListener = new InputFocusListener();

    /**
     * Cleared by submitSearch and set again by the next input change, so that a late fetch result
     * cannot reopen the popup after a search is submitted.
     */
    private boolean suggestEnabled = true;
    private boolean destroyed = false;

    /**
     * Latest non-empty input, lowercased; SearchTask reads it to see whether the user has since
     * typed something else.
     */
    private String lastQuery = "";
    /**
     * Query of the most recently created SearchTask, set in its constructor; it decides whether
     * the cache already covers the current input.
     */
    private String currentQuery = "";
    /**
     * Items gathered across all requests, unique by key; only the unrelated-input branch of
     * updateSuggestions clears it.
     */
    private List<Item> suggestions = new ArrayList<>();
    /**
     * The subset the adapter shows, holding at most five items.
     */
    private List<Item> filteredSuggestions = new ArrayList<>();
    /**
     * Starts true, so the first inputs always fetch. It becomes false only when a successful
     * response has no items or no next page.
     */
    private boolean hasMoreResults = true;
    private boolean suggestionsDirty = false;
    /**
     * While true, every text change is forwarded to onInputChanged; setQueryFromSuggestion sets it
     * false around its own setText.
     */
    private boolean ignoreTextChange = true;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ActivitySearch.class));
    }

    /**
     * Refreshes the popup from the cache, then decides whether to fetch. The query is the new
     * input and lastQuery the one it replaced; SearchTask calls it with the arguments in that
     * order too.
     */
    private void updateSuggestions(String query, String lastQuery) {
        if (TextUtils.isEmpty(query)) return;

        // 前缀过滤已加载的建议
        filterSuggestions(query);
        ensurePopup();
        if (suggestionAdapter != null) {
            suggestionAdapter.notifyDataSetChanged();
        }

        // 判断是否需要从API获取新建议
        if (isDeletion(query, lastQuery)) {
            // 删除模式：没有更多数据且上次请求的query比当前输入短时，直接返回
            if (!hasMoreResults && currentQuery.length() < query.length()) {
                return;
            }
            // Returning to a shorter input that the last request did not cover, such as "a" after
            // a request for "abc", needs a new fetch.
            startSearch(query);
        } else if (isExtension(query, lastQuery)) {
            // 扩展模式：没有更多数据且当前输入以上次请求的query开头时，直接返回
            if (!hasMoreResults && query.startsWith(currentQuery)) {
                return;
            }
            startSearch(query);
        } else if (!query.equals(lastQuery)) {
            // 无关模式：如果前缀过滤无结果，清空缓存重新查询
            if (filteredSuggestions.size() == 0) {
                suggestions.clear();
            }
            startSearch(query);
        }

        // 最终可见性判断：根据是否有建议来隐藏/显示
        if (filteredSuggestions.isEmpty()) {
            hideSuggestions();
        } else if (suggestionsDirty) {
            showSuggestionPopup();
        }
    }

    /**
     * True when characters were removed from the end, e.g. lastQuery "abc" and query "ab".
     */
    private boolean isDeletion(String query, String lastQuery) {
        return query.length() <= lastQuery.length() && lastQuery.startsWith(query) && !lastQuery.equals(query);
    }

    private boolean isExtension(String query, String lastQuery) {
        // True when characters were appended, e.g. "ab" to "abc". An empty lastQuery is excluded,
        // so the first keystroke falls into the unrelated branch.
        return query.length() >= lastQuery.length() && !lastQuery.equals("") && query.startsWith(lastQuery) && !lastQuery.equals(query);
    }

    private void startSearch(String query) {
        // While a request is in flight the new query is skipped, not queued. The running task's
        // result reruns updateSuggestions with the input current by then, which can start the next
        // fetch.
        if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
            cancelSearch();
            searchTask = new SearchTask(query);
            searchTask.executeTask(new Void[0]);
        }
    }

    /**
     * The prefix must already be lowercased (onInputChanged does this). An item matches by its key
     * or by any of its values, and each item is added at most once.
     */
    private void filterSuggestions(String prefix) {
        filteredSuggestions.clear();
        if (TextUtils.isEmpty(prefix)) return;
        for (Item listItem : suggestions) {
            if (listItem.key.toLowerCase().startsWith(prefix)) {
                filteredSuggestions.add(listItem);
            } else if (listItem.values != null) {
                for (String value : listItem.values) {
                    if (value.toLowerCase().startsWith(prefix)) {
                        filteredSuggestions.add(listItem);
                        break;
                    }
                }
            }
            // Checked after each item, so the list stops at five matches even when more cached
            // items would match.
            if (filteredSuggestions.size() >= 5) {
                break;
            }
        }
    }

    private void bindViews() {
        topBar = (ViewGroup) findViewById(R.id.top_bar);
        topPanel = (LinearLayout) findViewById(R.id.panel_top_layout);
        searchInput = (EditText) findViewById(R.id.input);
        searchInput.setOnClickListener(this);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.setOnFocusChangeListener(focusListener);
        clearButton = (ImageView) findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.history).setOnClickListener(this);
    }

    private void clearInput() {
        searchInput.setText("");
    }

    /**
     * Has no effect after submitSearch or onDestroy. The show call is posted to the main thread.
     * The divider is set only after show, because the popup's list view exists only once it is
     * showing.
     */
    private void showSuggestionPopup() {
        if (suggestEnabled && !destroyed) {

            if (suggestionPopup != null) {
                ThreadUtils.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        suggestionPopup.show();
                        suggestionPopup.getListView().setDivider(getResources().getDrawable(R.drawable.divider_search_suggestions));
                    }
                });
            }
            if (suggestionAdapter != null) {
                suggestionAdapter.notifyDataSetChanged();
            }
        }
    }

    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    /**
     * Built lazily on first use. The width is measured from the top bar once at creation: with
     * density 2 and a 720px bar, padding is 50px and the width is 620px. The negative vertical
     * offset pulls the popup up 9dp onto the bar.
     */
    private void ensurePopup() {
        if (suggestionPopup == null) {
            float metal = getResources().getDisplayMetrics().density;
            int padding = (int) (25 * metal);
            int popupWidth = topBar.getWidth() - padding * 2;
            suggestionAdapter = new SuggestionAdapter();
            suggestionPopup = new ListPopupWindow(this);
            suggestionPopup.setAnchorView(topBar);
            suggestionPopup.setWidth(popupWidth);
            suggestionPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            suggestionPopup.setModal(false);
            suggestionPopup.setHorizontalOffset(padding);
            suggestionPopup.setVerticalOffset((int) (-9 * metal));
            suggestionPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_suggestions));
            suggestionPopup.setOnItemClickListener(new SuggestionClickListener());
            suggestionPopup.setAdapter(suggestionAdapter);
            suggestionPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        }
    }

    private void showKeyboard() {
        if (searchInput != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.showSoftInput(searchInput, 0);
        }
    }

    /**
     * When no view has focus, the input's window token is used instead, so the keyboard can still
     * be dismissed.
     */
    private void hideKeyboard() {
        if (searchInput != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view == null) {
                view = searchInput;
            }
            manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * An empty input only closes the keyboard and popup. Otherwise, if a result fragment is
     * already added, the top back-stack entry is popped first, so a repeated search replaces the
     * old result fragment instead of stacking on top of it.
     */
    private void submitSearch() {
        suggestEnabled = false;
        hideKeyboard();
        hideSuggestions();
        // Lowercased to match the lowercased text that suggestion filtering uses.
        String query = searchInput.getText().toString().toLowerCase();
        if (!TextUtils.isEmpty(query)) {
            if (resultFragment == null || !resultFragment.isAdded()) {
                resultFragment = FragmentSearchResult.newInstance(query, 13, true, ReferConstants.SEARCH, query);
            } else {
                getSupportFragmentManager().popBackStackImmediate();
                resultFragment = FragmentSearchResult.newInstance(query, 13, true, ReferConstants.SEARCH, query);
            }

            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    resultFragment, FragmentSearchResult.TAG).addToBackStack(FragmentSearchResult.TAG).commit();
        }
    }

    /**
     * Looked up by tag so that repeated taps on the history button add at most one history
     * fragment.
     */
    private void showHistory() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentSearchHistory.TAG);
        if (fragment == null) {
            fragment = FragmentSearchHistory.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, FragmentSearchHistory.TAG)
                    .addToBackStack(FragmentSearchHistory.TAG).commit();
        }
    }

    @Override
    public void onSearchResultAttached(FragmentSearchResult fragment) {
        topPanel.setVisibility(View.GONE);
    }

    @Override
    public void onSearchResultLoaded(FragmentSearchResult fragment, RecommendResponse response) {
        // The panel hidden on attach comes back only when the loaded response is marked as a
        // recommendation.
        if (response != null && response.isRecommend) {
            topPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives a chosen string, for example from another fragment. The setText fires the watcher
     * and may start a fetch, but the submitSearch that follows disables suggestions, so its result
     * never opens the popup.
     */
    @Override
    public void accept(String text) {
        if (!TextUtils.isEmpty(text)) {
            searchInput.setText(text);
            searchInput.setSelection(text.length());
            submitSearch();
        }
    }

    class SearchActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true for every action, so the editor never applies its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
            }
            return true;
        }
    }

    class InputFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showKeyboard();
            } else {
                hideKeyboard();
            }
        }
    }

    class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = searchInput.getText().toString();
            if (ignoreTextChange) {
                onInputChanged(text);
            }
            if (TextUtils.isEmpty(text)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches search tips for a single query off the main thread and merges them into the shared
     * cache on the main thread.
     */
    private class SearchTask extends BaseAsyncTask {

        private String query;

        public SearchTask(String query) {
            this.query = query;
            currentQuery = query;
        }

        protected SearchTipsResponse fetchSuggestions(Void... params) {
            ApiClient client = new ApiClient();
            SearchTipsResponse response = client.getSearchTips(query);
            return response;
        }

        protected void applySuggestions(SearchTipsResponse response) {
            super.onPostExecute(response);
            // 返回码非0，或者API请求失败，视为有更多可请求的数据
            if (response == null || response.code != 0) {
                hasMoreResults = true;
                return;
            }
            // 返回码为0，但items为空数组，视为无更多数据可请求了
            if (response.items == null || response.items.length == 0) {
                hasMoreResults = false;
                return;
            }

            // 如果当前输入的首字母与本次请求的query不同，不应用结果
            // 有可能是因为用户修改了输入发出了新的请求，本次请求结果就丢弃
            if (!lastQuery.equals("") && !lastQuery.substring(0, 1).equals(query.substring(0, 1))) {
                return;
            }

            // 更新是否有下页标志
            hasMoreResults = response.hasNext;

            // 是否有新增建议项
            boolean needNotify = false;
            // 如果有新的数据项，则追加到建议列表中
            for (Item resultItem : response.items) {
                // 检查不重复才追加
                boolean append = true;
                // Compares keys only, and scans the whole cache for each new item.
                for (Item cache : suggestions) {
                    if (cache.key.equals(resultItem.key)) {
                        append = false;
                    }
                }
                if (append) {
                    suggestions.add(resultItem);
                    // 新增建议项，标记需通知更新关联显示
                    needNotify = true;
                    suggestionsDirty = true;
                }
            }
            // 如果有新增项，用当前输入刷新建议
            if (needNotify) {
                // The arguments are the latest input as the query and this task's query as the
                // previous one, so the deletion and extension rules compare the input against what
                // was just fetched.
                updateSuggestions(lastQuery, query);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before applying, so that a startSearch reached through applySuggestions and
            // updateSuggestions can start the next task right away.
            if (searchTask == this) {
                searchTask = null;
            }
            applySuggestions((SearchTipsResponse) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSuggestions((Void[]) params);
        }
    }


    private class SuggestionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes filteredSuggestions, the same list the adapter draws from.
            Item item = filteredSuggestions.get(position);
            setQueryFromSuggestion(item.key);
            hideSuggestions();
        }
    }

    class SuggestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredSuggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredSuggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled views are reused. The inflated layout's root is cast straight to
                // TextView.
                view = getLayoutInflater().inflate(R.layout.item_search_suggestion_2, parent, false);
            }
            TextView text = (TextView) view;
            text.setText(filteredSuggestions.get(position).key);
            return view;
        }
    }

    /**
     * Blocks the watcher during setText so that picking a suggestion starts no new suggestion
     * round before the search is submitted.
     */
    public void setQueryFromSuggestion(String query) {
        if (searchInput != null) {
            ignoreTextChange = false;
            searchInput.setText(query);
            searchInput.setSelection(query.length());
            ignoreTextChange = true;
            submitSearch();
        }
    }

    public void onInputChanged(String input) {
        suggestEnabled = true;
        if (TextUtils.isEmpty(input)) {
            hideSuggestions();
        } else {
            input = input.toLowerCase();
            String previousQuery = lastQuery;
            lastQuery = input;
            // Marks the popup for display. A hideSuggestions call, or an empty filter result,
            // clears the mark before anything is shown.
            suggestionsDirty = true;
            updateSuggestions(input, previousQuery);
        }
    }

    public void hideSuggestions() {
        suggestionsDirty = false;
        if (suggestionPopup != null) {
            suggestionPopup.dismiss();
        }
    }

    /**
     * Back works in stages: the first press closes an open popup, the next clears non-empty text,
     * and only after that does the default back handling run.
     */
    @Override
    public void onBackPressed() {
        String text = searchInput.getText().toString();
        if (suggestionPopup != null && suggestionPopup.isShowing()) {
            hideKeyboard();
            suggestionPopup.dismiss();
        } else if (!TextUtils.isEmpty(text)) {
            searchInput.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history:
                showHistory();
                break;
            case R.id.clear:
                clearInput();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.input:
                searchInput.requestFocus();
                showKeyboard();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        bindViews();

        // After the activity is recreated, an existing result fragment is found again by tag, so
        // submitSearch can still pop it.
        resultFragment = (FragmentSearchResult) getSupportFragmentManager().findFragmentByTag(FragmentSearchResult.TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before cancelling, so a task result that still arrives cannot show the popup.
        destroyed = true;
        if (suggestionPopup != null) {
            suggestionPopup.dismiss();
        }
        cancelSearch();
    }
}
