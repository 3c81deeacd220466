/*
 * Provides a search input overlay that turns typed text into a short list of matching suggestions
 * and opens the result screen. Each edit goes through the text watcher to onSearchTextChanged.
 * That method lowercases the text, filters the cached server tips locally, and decides from how
 * the text changed whether to ask the server for more. One background SearchTask at a time fetches
 * tips, merges new ones into the cache under lock, and reruns the update with the latest text.
 * Submitting through the keyboard search action, or by tapping a suggestion, starts
 * ActivitySearchResult with the lowercased keyword.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SearchTipsResponse;
import cn.elvetro.manga.ui.ActivitySearchResult;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchInput extends BukaBaseSupportFragment {
    private RelativeLayout topBar;
    private EditText searchBox;
    private View backButton;
    private View clearButton;
    private View bgView;
    private ListView suggestionsList;

    private OnSearchInputListener listener;
    /**
     * Kept apart from the view so that a visibility set before onViewCreated, or restored from
     * saved state, is applied once topBar exists.
     */
    private int topBarVisibility = View.GONE;
    private ClickListener clickListener = new ClickListener();
    private SearchTextWatcher textWatcher = new SearchTextWatcher();
    private EditorActionListener editorActionListener = new EditorActionListener();
    /**
     * When true, the text watcher forwards edits. setKeyword turns it off around its own setText,
     * so filling in a chosen suggestion does not start a tip request.
     */
    private boolean suppressTextWatcher = true;
    private SearchTask searchTask;
    /**
     * Lowercased text of the last non-empty edit. It is compared with the new text to tell
     * deletion, extension and replacement apart.
     */
    private String lastKeyword = "";
    /**
     * Keyword of the most recently created SearchTask, set in its constructor. Together with
     * hasMore, it lets updateSuggestions skip requests after the server reported no more data for
     * it.
     */
    private String pendingKeyword = "";
    /**
     * Guards allItems, which is read when filtering on each edit and written when merging in
     * onPostExecute.
     */
    private final Object lock = new Object();
    /**
     * Cache of every distinct tip the server returned, deduplicated by key. suggestions is the
     * filtered subset the adapter shows.
     */
    private List<SearchTipsResponse.Item> allItems = new ArrayList<>();
    private List<SearchTipsResponse.Item> suggestions = new ArrayList<>();
    /**
     * Taken from the server's hasNext. It becomes false after an empty result and true again after
     * a failed one.
     */
    private boolean hasMore = true;
    private SuggestionAdapter suggestionAdapter = new SuggestionAdapter();
    /**
     * Whether the list may be made visible once suggestions exist. It is cleared by
     * hideSuggestions and set again on each edit or when a request adds new tips.
     */
    private boolean showSuggestions = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_input, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a recreated fragment restores the top bar state written in onSaveInstanceState.
        if (savedInstanceState != null) {
            topBarVisibility = savedInstanceState.getInt("topbar_visibility");
            setTopBarVisibility(topBarVisibility);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is notified on detach only if it implements this interface.
        if (activity instanceof OnSearchInputListener) {
            this.listener = (OnSearchInputListener) activity;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A click on the root view also goes to ClickListener. The back and search_input_layout
        // ids both close the fragment.
        view.setOnClickListener(clickListener);

        topBar = (RelativeLayout) view.findViewById(R.id.topbar);
        topBar.setVisibility(topBarVisibility);

        searchBox = (EditText) view.findViewById(R.id.search_box);
        searchBox.setOnClickListener(clickListener);
        searchBox.addTextChangedListener(textWatcher);
        searchBox.setOnEditorActionListener(editorActionListener);

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);

        clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(clickListener);

        bgView = view.findViewById(R.id.bg_view);
        bgView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

        suggestionsList = (ListView) view.findViewById(R.id.suggetions_list);
        suggestionsList.setAdapter(suggestionAdapter);
    }

    /**
     * Refreshes the shown list from the cache first, so matches appear without waiting for the
     * network. It then picks a request by comparing the new lowercase text with the previous one.
     * Deletion and extension skip the request once the server reported no more data for the
     * pending keyword. Any other change requests anew and empties the cache when nothing local
     * matches. Finally the list is hidden when empty, or shown when allowed.
     */
    private void updateSuggestions(String keyword, String oldKeyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        filterLocalItems(keyword);
        suggestionAdapter.notifyDataSetChanged();
        // Deletion, e.g. old 'naru' and new 'nar'. With hasMore false and pending 'na', 'nar'
        // strictly extends 'na', so nothing is requested.
        if (isPrefixOf(keyword, oldKeyword)) {
            // the server has nothing more for this keyword, no request needed
            if (!hasMore && pendingKeyword.length() < keyword.length()
                    && keyword.startsWith(pendingKeyword)) {
                return;
            }
            startSearch(keyword);
        } else if (isExtensionOf(keyword, oldKeyword)) {
            // Extension, e.g. old 'na' and new 'nar'. If the request for 'na' or any shorter
            // pending prefix ended with no more data, the request is skipped; equal pending text
            // is skipped too.
            if (!hasMore && keyword.startsWith(pendingKeyword)) {
                return;
            }
            startSearch(keyword);
        } else if (!keyword.equals(oldKeyword)) {
            // Replacement: when no cached tip matches the new keyword, the cache is dropped before
            // the fresh request.
            if (suggestions.size() == 0) {
                clearAllItems();
            }
            startSearch(keyword);
        }
        if (suggestions.size() < 1) {
            hideSuggestions();
        } else if (showSuggestions) {
            showSuggestionList();
        }
    }

    /**
     * True when keyword1 is a strict prefix of keyword2, e.g. ('ab', 'abc'). Equal strings give
     * false.
     */
    private boolean isPrefixOf(String keyword1, String keyword2) {
        return keyword1.length() <= keyword2.length() &&
                keyword2.startsWith(keyword1) &&
                !keyword2.equals(keyword1);
    }

    /**
     * Only one tip request runs at a time, and keywords typed while one is in flight are dropped.
     * The latest text is picked up when that task's onPostExecute adds new tips and reruns
     * updateSuggestions.
     */
    private void startSearch(String keyword) {
        if (this.searchTask == null ||
                this.searchTask.getStatus() == AsyncTask.Status.FINISHED) {
            cancelSearchTask();
            this.searchTask = new SearchTask(keyword);
            this.searchTask.executeTask();
        }
    }

    /**
     * True when keyword1 strictly extends a non-empty keyword2, e.g. ('abc', 'ab'). An empty old
     * keyword never counts, so the first typed character falls to the replacement branch.
     */
    private boolean isExtensionOf(String keyword1, String keyword2) {
        return keyword1.length() >= keyword2.length() &&
                !keyword2.equals("") &&
                keyword1.startsWith(keyword2) &&
                !keyword2.equals(keyword1);
    }

    /**
     * Rebuilds suggestions from allItems by prefix-matching the already lowercased keyword against
     * each key, or failing that against any of its values. Each item is added at most once, and
     * the scan stops at five matches.
     */
    private void filterLocalItems(String keyword) {
        suggestions.clear();
        if (!TextUtils.isEmpty(keyword)) {
            synchronized (lock) {
                for (SearchTipsResponse.Item item : allItems) {
                    if (item.key.toLowerCase().startsWith(keyword)) {
                        suggestions.add(item);
                    } else if (item.values != null) {
                        for (String tag : item.values) {
                            if (tag.toLowerCase().startsWith(keyword)) {
                                suggestions.add(item);
                                break;
                            }
                        }
                    }
                    //如果找到足够多的,就不再找多了
                    if (suggestions.size() >= 5) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * popBackStackImmediate returns false when there is no back stack entry to pop, and the
     * fragment is then removed with a plain transaction.
     */
    private void closeFragment() {
        boolean result = getActivity().getSupportFragmentManager().popBackStackImmediate();
        if (!result) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    private void showKeyboard() {
        if (searchBox != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBox, 0);
        }
    }

    /**
     * The window token comes from whichever view has focus, falling back to the search box when
     * none does.
     */
    private void hideKeyboard() {
        if (searchBox != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = getActivity().getCurrentFocus();
            if (focusView == null) {
                focusView = searchBox;
            }
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Empty text is ignored. The keyword is lowercased before it goes to the result activity under
     * the searchKeyWord extra.
     */
    private void submitSearch() {
        if (searchBox != null) {
            String keyword = searchBox.getText().toString().toLowerCase();
            if (!TextUtils.isEmpty(keyword)) {
                if (suggestionsList != null) {
                    hideSuggestions();
                }
                hideKeyboard();
                Intent intent = new Intent(getActivity(), ActivitySearchResult.class);
                intent.putExtra("searchKeyWord", keyword);
                startActivity(intent);
            }
        }
    }

    private void clearInput() {
        if (searchBox != null) {
            searchBox.setText("");
        }
        hideKeyboard();
    }

    private void showSuggestionList() {
        suggestionsList.setVisibility(View.VISIBLE);
        suggestionAdapter.notifyDataSetChanged();
    }

    private void cancelSearchTask() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    private void clearAllItems() {
        synchronized (lock) {
            allItems.clear();
        }
    }

    /**
     * Drops the adapter reference, cancels any pending request and empties both the shown and
     * cached lists.
     */
    public void reset() {
        suggestionAdapter = null;
        cancelSearchTask();
        suggestions.clear();
        clearAllItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        // The null check keeps reset from running when onViewCreated never set up the list.
        if (suggestionsList != null) {
            reset();
            suggestionsList = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and keyboard are requested on every resume, so returning to this screen reopens
        // the keyboard. This needs the view created in onViewCreated.
        searchBox.requestFocus();
        showKeyboard();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.onSearchInputClosed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // topBar must exist here. The saved value is read back in onActivityCreated.
        outState.putInt("topbar_visibility", topBar.getVisibility());
    }

    /**
     * Callable before the view exists; the stored value is then applied in onViewCreated.
     */
    public void setTopBarVisibility(int visibility) {
        this.topBarVisibility = visibility;
        if (topBar != null) {
            topBar.setVisibility(visibility);
        }
    }

    /**
     * The watcher is muted for the programmatic setText, the cursor moves to the end, and the text
     * is submitted at once. Nothing happens until the view exists, and keyword must not be null.
     */
    public void setKeyword(String keyword) {
        if (this.searchBox != null) {
            suppressTextWatcher = false;
            searchBox.setText(keyword);
            searchBox.setSelection(keyword.length());
            suppressTextWatcher = true;
            submitSearch();
        }
    }

    /**
     * Empty text, e.g. after clearing the box, is ignored. lastKeyword then keeps its previous
     * value and the list stays as it was.
     */
    public void onSearchTextChanged(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            keyword = keyword.toLowerCase();
            String oldKeyword = lastKeyword;
            lastKeyword = keyword;
            showSuggestions = true;
            updateSuggestions(keyword, oldKeyword);
        }
    }

    public boolean isSuggestionShowing() {
        return suggestionsList.getVisibility() == View.VISIBLE;
    }

    public void hideSuggestions() {
        showSuggestions = false;
        suggestionsList.setVisibility(View.GONE);
    }

    /**
     * Each call undoes one layer: visible suggestions are hidden first, otherwise non-empty text
     * is cleared. It returns false only when neither applied.
     */
    @Override
    public boolean isSwipeEnabled() {
        if (suggestionsList != null && isSuggestionShowing()) {
            hideSuggestions();
            return true;
        } else {
            String oldKeywrod = searchBox.getText().toString();
            if (!TextUtils.isEmpty(oldKeywrod)) {
                clearInput();
                return true;
            }
        }
        return false;
    }

    public interface OnSearchInputListener {
        public void onSearchInputClosed();
    }

    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                case R.id.search_input_layout:
                    closeFragment();
                    break;
                case R.id.clear:
                    clearInput();
                    break;
                case R.id.search_box:
                    searchBox.requestFocus();
                    showKeyboard();
                    break;
                case R.id.suggestion:
                    // The tag is the row position set in SuggestionAdapter.getView, an index into
                    // suggestions.
                    int pos = (Integer) v.getTag();
                    SearchTipsResponse.Item item = suggestions.get(pos);
                    setKeyword(item.key);
                    hideSuggestions();
                    break;
                default:
                    break;
            }
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String keyword = searchBox.getText().toString();
            if (suppressTextWatcher) {
                onSearchTextChanged(keyword);
            }
        }
    }

    class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
            }
            // Returns true for every action id, so the editor consumes all actions, not only
            // search.
            return true;
        }
    }

    private class SuggestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // The row root is cast to TextView below, so item_search_suggestion must inflate
                // to a TextView.
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_suggestion, null);
            }
            SearchTipsResponse.Item item = suggestions.get(position);
            TextView keywordText = (TextView) v;
            keywordText.setText(item.key);
            // Rows are recycled, so the tag and listener are set again on each bind for the
            // current position.
            keywordText.setTag(position);
            keywordText.setOnClickListener(clickListener);
            return v;
        }
    }

    /**
     * Fetches tips for one keyword off the main thread, then updates the shared fields and merges
     * results in onPostExecute.
     */
    private class SearchTask extends BaseAsyncTask<Void, Void, SearchTipsResponse> {
        private String keyword;

        public SearchTask(String keyword) {
            this.keyword = keyword;
            // Recording the keyword at construction lets updateSuggestions judge later edits
            // against the last request, not the last edit.
            pendingKeyword = keyword;
        }

        @Override
        protected SearchTipsResponse doInBackground(Void... voids) {
            ApiClient apiClient = new ApiClient();
            SearchTipsResponse rsp = apiClient.getSearchTips(keyword);
            return rsp;
        }

        @Override
        protected void onPostExecute(SearchTipsResponse rsp) {
            super.onPostExecute(rsp);
            if ((rsp != null) && (rsp.code == 0)) {
                // An empty answer sets hasMore to false and merges nothing.
                if (rsp.items == null || rsp.items.length == 0) {
                    hasMore = false;
                    return;
                }
                // Results are merged only if the current text starts with the same character as
                // the requested keyword. For example, a request for 'na' is discarded once the
                // text is 'zo'. An empty lastKeyword accepts any result.
                if (lastKeyword.equals("") ||
                        (lastKeyword.substring(0, 1).equals(keyword.substring(0, 1)))) {
                    hasMore = rsp.hasNext;
                    synchronized (lock) {
                        boolean isChanged = false;
                        // Items whose key is already cached are skipped, so overlapping keywords
                        // don't create duplicate rows.
                        for (SearchTipsResponse.Item item : rsp.items) {
                            boolean isFound = false;
                            for (SearchTipsResponse.Item i : allItems) {
                                if (i.key.equals(item.key)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                allItems.add(item);
                                isChanged = true;
                                showSuggestions = true;
                            }
                        }
                        if (isChanged) {
                            // Clearing the reference while this task is still inside onPostExecute
                            // lets startSearch, called from the update below, begin the next
                            // request right away.
                            if (searchTask == this) {
                                searchTask = null;
                            }
                            // Refilters with the current text as new and the requested keyword as
                            // old, so the deletion and extension rules decide whether to follow
                            // up.
                            updateSuggestions(lastKeyword, keyword);
                        }
                    }
                }
            } else {
                // A null or non-zero response resets hasMore, so the next edit requests again.
                hasMore = true;
            }
        }
    }
}
