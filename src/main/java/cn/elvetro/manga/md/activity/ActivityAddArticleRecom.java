/*
 * Lets the user pick manga to recommend, up to maxSelect, either from their favorites (when the
 * search field is empty) or from keyword search results, and returns the picks to the caller.
 * Typing drives two paths. updateQuery filters a local suggestion cache and may start a
 * SuggestTask, whose results merge into the cache and refilter. afterTextChanged resets the grid
 * and selection, and for empty text reloads favorites. Searches go through startSearch, which
 * replaces the running SearchTask; pages append to recoms, while offsets, loading and hasNextPage
 * are shared by the task, the scroll listener and RecomAdapter. The bottom bar returns
 * selectedRecoms as a parcelable list under "article_recom".
 */
package cn.elvetro.manga.md.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SearchTipsResponse;
import cn.elvetro.manga.logic.SearchTipsResponse.Item;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.RecomManga;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the status box button interface so the full-screen error shown after a failed first
 * page routes its retry button to onRetry.
 */
public class ActivityAddArticleRecom extends BukaTranslucentActivity implements ViewDownloadStatusBox.IDownloadStatusBoxBtn {
    private ClickHandler clickHandler = new ClickHandler();
    private Toolbar toolbar;
    private ImageView searchButton;
    private EditText searchEdit;
    private ListView searchList;
    private RecyclerView recyclerView;
    private ViewDownloadStatusBox downloadStatusBox;
    private LinearLayout bottomLayout;
    private TextView numText;
    private TextView nullText;
    /**
     * Cache of every tip fetched and kept so far, in arrival order. Every read and write of this
     * list goes through lock.
     */
    private List<Item> suggestions = new ArrayList();
    /**
     * At most five entries of suggestions that match the last filtered query. It backs
     * SuggestionAdapter, and ClickHandler indexes it by the position tag on each row.
     */
    private List<Item> filteredSuggestions = new ArrayList();
    private SuggestionAdapter suggestAdapter = new SuggestionAdapter();
    private Object lock = new Object();
    private SuggestTask suggestTask;
    /**
     * Set false when a tip response has no items, and copied from the response's hasNext
     * otherwise. When false, updateSuggest skips fetches for queries the cache for suggestQuery
     * already covers.
     */
    private boolean hasMoreSuggest = true;
    private boolean showSuggest = false;
    /**
     * Lower-cased text of the last non-empty query passed to updateQuery. Empty text leaves it
     * unchanged.
     */
    private String lastQuery = "";
    /**
     * Keyword of the most recently created SuggestTask, set in its constructor rather than when it
     * finishes.
     */
    private String suggestQuery = "";
    /**
     * Declared as ArrayList because putParcelableArrayListExtra needs one. Membership is tested
     * with contains and remove.
     */
    private ArrayList<RecomManga> selectedRecoms = new ArrayList();
    private List<RecomManga> recoms = new ArrayList();
    private RecomAdapter recomAdapter = new RecomAdapter();
    private GridLayoutManager layoutManager;
    private int itemWidth;
    private int itemHeight;
    private int screenWidth;
    /**
     * True from a SearchTask's onPreExecute until its onPostExecute, or until afterTextChanged
     * cancels it. The scroll listener won't page while it is set.
     */
    private boolean loading = false;
    /**
     * Set when the last page request failed; it switches the load-more footer to its clickable
     * error state.
     */
    private boolean loadFailed = false;
    /**
     * Mirrors the last response's hasNext and decides whether RecomAdapter adds a footer position.
     */
    private boolean hasNextPage = false;
    private SearchTask searchTask;
    /**
     * Item offset of the next keyword-search page. It is reset to 0 by a non-loadMore SearchTask.
     */
    private int searchOffset;
    /**
     * Item offset of the next favorites page, reset in the same way as searchOffset.
     */
    private int collectionOffset;
    /**
     * Cap on selections; initLayoutSize replaces it with the "article_recom_max" extra, which also
     * defaults to 6.
     */
    private int maxSelect = 6;
    private int spanCount;

    @Override
    public void onRetry(int resId) {
        // Retries a keyword search, always from the first page. With empty text, the collection is
        // reloaded.
        if (!TextUtils.isEmpty(this.searchEdit.getText())) {
            startSearch(this.searchEdit.getText().toString(), false);
        } else {
            loadCollection();
        }
    }

    /**
     * One listener shared by the search button, the bottom bar, every suggestion row and the
     * load-more footer, dispatched on view id.
     */
    private class ClickHandler implements View.OnClickListener {
        private ClickHandler() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_search:
                    ActivityAddArticleRecom.this.doSearch(ActivityAddArticleRecom.this.searchEdit.getText().toString());
                    return;
                case R.id.ll_bottom:
                    if (ActivityAddArticleRecom.this.selectedRecoms.size() > 0) {
                        // The result is sent only with at least one pick. Tapping with nothing
                        // selected does nothing.
                        ActivityAddArticleRecom.this.setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("article_recom", ActivityAddArticleRecom.this.selectedRecoms));
                        ActivityAddArticleRecom.this.finish();
                        return;
                    }
                    return;
                case R.id.tv_suggestion:
                    // The tag is the row position, set in SuggestionAdapter.getView.
                    int pos = ((Integer) v.getTag()).intValue();
                    ActivityAddArticleRecom.this.doSearch(ActivityAddArticleRecom.this.filteredSuggestions.get(pos).key);
                    return;
                case R.id.more_layout:
                    // The footer only has this listener while loadFailed is set. It retries the
                    // next page with the current task's keyword; loadMore keeps the offsets.
                    ActivityAddArticleRecom.this.startSearch(ActivityAddArticleRecom.this.searchTask.getKeyword(), true);
                    ActivityAddArticleRecom.this.recomAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Empty text only clears the visible suggestions and returns before lastQuery is updated, so
     * the next typed text is compared with the text from before the clear.
     */
    public void updateQuery(String constraint) {
        if (TextUtils.isEmpty(constraint)) {
            this.filteredSuggestions.clear();
            this.suggestAdapter.notifyDataSetChanged();
            return;
        }
        String lowerQuery = constraint.toLowerCase();
        String prevQuery = this.lastQuery;
        this.lastQuery = lowerQuery;
        this.showSuggest = true;
        updateSuggest(lowerQuery, prevQuery);
    }

    /**
     * Refilters the cache, then decides whether to fetch more tips. Backspace ("abc" to "ab")
     * fetches unless hasMoreSuggest is false and suggestQuery is shorter. Extension ("ab" to
     * "abc") fetches unless hasMoreSuggest is false and the text still starts with suggestQuery.
     * An unrelated change fetches, after dropping the cache when nothing matched. An equal query
     * doesn't fetch. Both early returns also skip the visibility update below.
     */
    private void updateSuggest(String lowerQuery, String prevQuery) {
        boolean isBackspace;
        boolean needFetchMore;
        if (!TextUtils.isEmpty(lowerQuery)) {
            filterSuggestions(lowerQuery);
            this.suggestAdapter.notifyDataSetChanged();
            if (isBackspace(lowerQuery, prevQuery)) {
                isBackspace = true;
            } else {
                isBackspace = false;
            }
            boolean isAppend = isExtension(lowerQuery, prevQuery);
            if (isBackspace) {
                // Example: suggestQuery "a", hasMoreSuggest false, "abc" becomes "ab": 1 < 2, so
                // the cached tips for "a" are treated as complete and nothing is fetched.
                if (!this.hasMoreSuggest && this.suggestQuery.length() < lowerQuery.length()) {
                    return;
                }
                needFetchMore = true;
            } else if (!isAppend) {
                if (lowerQuery.equals(prevQuery)) {
                    needFetchMore = false;
                } else {
                    // The cache is only dropped when no cached tip matches the new text. Otherwise
                    // the old tips keep showing while the fetch runs.
                    if (this.filteredSuggestions.size() == 0) {
                        clearSuggestions();
                    }
                    needFetchMore = true;
                }
            } else if (!this.hasMoreSuggest && lowerQuery.startsWith(this.suggestQuery)) {
                return;
            } else {
                needFetchMore = true;
            }
            if (needFetchMore) {
                // startSuggestTask ignores this while another tip request is still running.
                startSuggestTask(lowerQuery);
            }
            // The suggestion list and the cover grid are never shown together; any match hides the
            // grid.
            if (this.filteredSuggestions.size() < 1) {
                this.showSuggest = false;
                this.searchList.setVisibility(View.GONE);
            } else if (this.showSuggest) {
                this.searchList.setVisibility(View.VISIBLE);
                this.recyclerView.setVisibility(View.GONE);
                this.suggestAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_article_recom);
        // This must run before initViews, because initViews gives the RecyclerView the
        // layoutManager created here.
        initLayoutSize();
        initViews();
        loadCollection();
    }

    /**
     * Cancelling first means a superseded task delivers no results, so pages from two keywords
     * can't mix in recoms.
     */
    private void startSearch(String keyword, boolean moreData) {
        cancelSearchTask();
        this.searchTask = new SearchTask(keyword, moreData);
        this.searchTask.executeTask(new Void[0]);
    }

    // Collects up to five suggestions whose name or one of whose aliases starts with the query
    private void filterSuggestions(String lowerQuery) {
        Item sug;
        this.filteredSuggestions.clear();
        if (!TextUtils.isEmpty(lowerQuery)) {
            synchronized (this.lock) {
                Iterator<Item> iterator = this.suggestions.iterator();
                while (iterator.hasNext()) {
                    sug = iterator.next();
                    String key = sug.key.toLowerCase();
                    if (key.startsWith(lowerQuery)) {
                        this.filteredSuggestions.add(sug);
                    } else if (sug.values != null) {
                        Iterator<String> valueIterator = sug.values.iterator();
                        while (valueIterator.hasNext()) {
                            String value = valueIterator.next();
                            String lowerValue = value.toLowerCase();
                            if (lowerValue.startsWith(lowerQuery)) {
                                this.filteredSuggestions.add(sug);
                                break;
                            }
                        }
                    }
                    // The cap is checked after each candidate, so scanning stops as soon as the
                    // fifth match is added, keeping cache order.
                    if (this.filteredSuggestions.size() >= 5) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * True only when the old text strictly starts with the new text, for example "ab" after "abc".
     * Equal strings give false.
     */
    private boolean isBackspace(String query, String prevQuery) {
        return query.length() <= prevQuery.length() && prevQuery.startsWith(query) && !prevQuery.equals(query);
    }

    /**
     * A request still in flight blocks new ones, so intermediate keystrokes are dropped. The
     * finished task's onPostExecute refilters against lastQuery and can fetch again for the newest
     * text. Cancelling a finished task here is harmless.
     */
    private void startSuggestTask(String query) {
        if (this.suggestTask == null || this.suggestTask.getStatus() == AsyncTask.Status.FINISHED) {
            cancelSuggestTask();
            this.suggestTask = new SuggestTask(query);
            this.suggestTask.executeTask(new Void[0]);
        }
    }

    /**
     * True only when the new text strictly extends a non-empty old text, for example "abc" after
     * "ab". The first character typed after an empty field counts as neither this nor a backspace.
     */
    private boolean isExtension(String query, String prevQuery) {
        return query.length() >= prevQuery.length() && !prevQuery.equals("") && query.startsWith(prevQuery) && !prevQuery.equals(query);
    }

    /**
     * setText fires afterTextChanged at once, which clears the grid and selection, cancels any
     * search, and may reopen suggestions through updateQuery. Hiding the list and cancelling the
     * tip task must therefore come after setText, or the suggestions would cover the results.
     */
    private void doSearch(String query) {
        if (this.searchEdit != null) {
            this.searchEdit.setText(query);
            this.searchEdit.setSelection(query.length());
            hideKeyboard();
            cancelSuggestTask();
            this.searchList.setVisibility(View.GONE);
            this.selectedRecoms.clear();
            this.recoms.clear();
            startSearch(query, false);
        }
    }

    /**
     * An empty keyword puts SearchTask in favorites mode.
     */
    private void loadCollection() {
        startSearch("", false);
    }

    private void initViews() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigating up returns no data, so the caller keeps its previous picks.
                ActivityAddArticleRecom.this.setResult(RESULT_CANCELED);
                ActivityAddArticleRecom.this.finish();
            }
        });
        this.searchButton = (ImageView) findViewById(R.id.iv_search);
        this.searchButton.setOnClickListener(this.clickHandler);
        this.searchEdit = (EditText) findViewById(R.id.et_search);
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // All editor actions are consumed, whether or not they search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ActivityAddArticleRecom.this.doSearch(ActivityAddArticleRecom.this.searchEdit.getText().toString());
                    return true;
                }
                return true;
            }
        });
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Non-empty text only clears the grid and waits for an explicit search. Only emptying
            // the field reloads favorites.
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = ActivityAddArticleRecom.this.searchEdit.getText().toString();
                ActivityAddArticleRecom.this.updateQuery(keyword);
                ActivityAddArticleRecom.this.cancelSearchTask();
                if (ActivityAddArticleRecom.this.loading) {
                    // A cancelled task never reaches onPostExecute, so its loading state ends here.
                    ActivityAddArticleRecom.this.loading = false;
                    ActivityAddArticleRecom.this.downloadStatusBox.hide();
                }
                ActivityAddArticleRecom.this.recoms.clear();
                ActivityAddArticleRecom.this.hasNextPage = false;
                ActivityAddArticleRecom.this.recomAdapter.notifyDataSetChanged();
                ActivityAddArticleRecom.this.nullText.setVisibility(View.GONE);
                ActivityAddArticleRecom.this.selectedRecoms.clear();
                ActivityAddArticleRecom.this.updateSelectedCount();
                if (TextUtils.isEmpty(keyword)) {
                    ActivityAddArticleRecom.this.startSearch(keyword, false);
                }
            }
        });
        this.searchEdit.requestFocus();
        this.searchList = (ListView) findViewById(R.id.list_search);
        this.searchList.setAdapter(this.suggestAdapter);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.recomAdapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page when scrolling down near the end of the list
                int lastVisibleItem = ActivityAddArticleRecom.this.layoutManager.findLastVisibleItemPosition();
                // Example: 36 covers plus the footer give 37 items, so scrolling down with item 34
                // or later visible requests the next page. Reusing searchTask's keyword keeps
                // paging in the same mode. loading stops repeated scroll events from stacking
                // requests.
                if (dy > 0 && lastVisibleItem >= ActivityAddArticleRecom.this.recomAdapter.getItemCount() - 3 && !ActivityAddArticleRecom.this.loading && ActivityAddArticleRecom.this.hasNextPage && ActivityAddArticleRecom.this.searchTask != null) {
                    ActivityAddArticleRecom.this.startSearch(ActivityAddArticleRecom.this.searchTask.getKeyword(), true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        this.downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        this.downloadStatusBox.reset();
        // Routes the status box retry button to onRetry.
        this.downloadStatusBox.setIDownloadStatusBoxBtn(this);
        this.bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        this.bottomLayout.setOnClickListener(this.clickHandler);
        this.numText = (TextView) findViewById(R.id.tv_num);
        this.nullText = (TextView) findViewById(R.id.tv_null);
        this.nullText.setVisibility(View.GONE);
    }

    /**
     * Reads the selection cap and sizes the grid cells. Cell width is screen width minus 32dp,
     * minus 12dp per gap between columns, divided by the column count. At 1080px, density 3 and 3
     * columns: (1080 − 96 − 72) / 3 = 304px wide and 456px tall.
     */
    private void initLayoutSize() {
        Intent intent = getIntent();
        this.maxSelect = intent.getIntExtra("article_recom_max", 6);
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // Large screens get 4 columns, others 3.
        this.spanCount = DisplayUtil.isLargeScreen(this) ? 4 : 3;
        this.itemWidth = (int) (((this.screenWidth - (32.0f * density)) - (density * ((this.spanCount - 1) * 12))) / this.spanCount);
        this.itemHeight = (int) (this.itemWidth * 1.5f);
        this.layoutManager = new GridLayoutManager(this, this.spanCount);
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more footer is the extra last position whenever hasNextPage is set, and
                // it takes the whole row. This must agree with RecomAdapter.getItemCount() and
                // getItemViewType(int), or the footer lands inside a row of covers.
                if (ActivityAddArticleRecom.this.hasNextPage && position == ActivityAddArticleRecom.this.recomAdapter.getItemCount() - 1) {
                    return ActivityAddArticleRecom.this.spanCount;
                }
                return 1;
            }
        });
    }

    /**
     * Each row is a bare TextView. Recycled rows get a fresh text, tag and listener on every bind.
     */
    private class SuggestionAdapter extends BaseAdapter {
        private SuggestionAdapter() {
        }

        @Override
        public int getCount() {
            return ActivityAddArticleRecom.this.filteredSuggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return ActivityAddArticleRecom.this.filteredSuggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityAddArticleRecom.this).inflate(R.layout.item_suggestion_recom, null);
            }
            TextView suggestion = (TextView) convertView;
            suggestion.setText(ActivityAddArticleRecom.this.filteredSuggestions.get(position).key);
            // ClickHandler reads this tag back to find the tapped tip in filteredSuggestions.
            suggestion.setTag(Integer.valueOf(position));
            suggestion.setOnClickListener(ActivityAddArticleRecom.this.clickHandler);
            return suggestion;
        }
    }

    private void cancelSuggestTask() {
        if (this.suggestTask != null) {
            // Passing true allows the running background call to be interrupted.
            this.suggestTask.cancel(true);
        }
    }

    private void cancelSearchTask() {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
    }

    private void clearSuggestions() {
        synchronized (this.lock) {
            this.suggestions.clear();
        }
    }

    /**
     * Fetches search tips for one keyword. The keyword is never empty, because only updateSuggest
     * starts these, and only with non-empty text.
     */
    private class SuggestTask extends BaseAsyncTask<Void, Void, SearchTipsResponse> {
        private String keyword;

        public SuggestTask(String keyword) {
            this.keyword = keyword;
            // Recorded at creation, so updateSuggest compares later text with the query actually
            // being fetched.
            ActivityAddArticleRecom.this.suggestQuery = keyword;
        }

        @Override
        protected SearchTipsResponse doInBackground(Void... arg0) {
            return new ApiClient().getSearchTips(this.keyword);
        }

        @Override
        protected void onPostExecute(SearchTipsResponse resp) {
            super.onPostExecute(resp);
            boolean hasNew = false;
            // A failed or null response sets hasMoreSuggest to true, so later typing is allowed to
            // fetch again. An empty item list sets it to false.
            if (resp != null && resp.code == 0) {
                if (resp.items == null || resp.items.length == 0) {
                    ActivityAddArticleRecom.this.hasMoreSuggest = false;
                    return;
                } else if (ActivityAddArticleRecom.this.lastQuery.equals("") || ActivityAddArticleRecom.this.lastQuery.substring(0, 1).equals(this.keyword.substring(0, 1))) {
                    ActivityAddArticleRecom.this.hasMoreSuggest = resp.hasNext;
                    synchronized (ActivityAddArticleRecom.this.lock) {
                        for (Item item : resp.items) {
                            boolean exists = false;
                            Iterator iterator = ActivityAddArticleRecom.this.suggestions.iterator();
                            while (true) {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                Item sug = (Item) iterator.next();
                                // Tips are keyed by key, so one already cached is not added again.
                                if (sug.key.equals(item.key)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                hasNew = true;
                                ActivityAddArticleRecom.this.suggestions.add(item);
                                ActivityAddArticleRecom.this.showSuggest = true;
                            }
                        }
                        if (hasNew) {
                            // Refilters against the latest text with this keyword as the previous
                            // query, which can chain another fetch. For example, keyword "ab" with
                            // lastQuery "abcd" counts as an extension. updateSuggest locks lock
                            // again, which works because Java monitors are reentrant.
                            ActivityAddArticleRecom.this.updateSuggest(ActivityAddArticleRecom.this.lastQuery, this.keyword);
                        }
                    }
                    return;
                } else {
                    return;
                }
            }
            ActivityAddArticleRecom.this.hasMoreSuggest = true;
        }
    }

    /**
     * Loads one page for either mode, 36 items at a time. page stays 1, and paging comes from the
     * offsets.
     */
    private class SearchTask extends BaseAsyncTask<Void, Void, RequestData_Search> {
        private int page;
        private String keyword;
        private boolean collectionMode;
        private boolean loadMore;

        public String getKeyword() {
            return this.keyword;
        }

        public SearchTask(String keyword, boolean loadMore) {
            this.page = 1;
            this.collectionMode = false;
            this.keyword = keyword;
            this.loadMore = loadMore;
            // An empty keyword means favorites mode.
            if (!TextUtils.isEmpty(keyword)) {
                this.collectionMode = false;
            } else {
                this.collectionMode = true;
            }
            // A fresh search or favorites load starts both offsets from 0. Load-more keeps them.
            if (!loadMore) {
                ActivityAddArticleRecom.this.collectionOffset = 0;
                ActivityAddArticleRecom.this.searchOffset = 0;
            }
        }

        @Override
        protected RequestData_Search doInBackground(Void... arg0) {
            if (!this.collectionMode) {
                return new ApiClient().searchManga(this.keyword, 0, 0, "", ActivityAddArticleRecom.this.searchOffset, 36, false, this.page);
            }
            // Favorites of the user in the current session.
            return new ApiClient().getUserFavorites(UserSession.getInstance().getUserInfo().getUserId(), ActivityAddArticleRecom.this.collectionOffset, 36);
        }

        @Override
        protected void onPostExecute(RequestData_Search reqData) {
            super.onPostExecute(reqData);
            if (ActivityAddArticleRecom.this.downloadStatusBox != null) {
                ActivityAddArticleRecom.this.downloadStatusBox.hide();
            }
            ActivityAddArticleRecom.this.loading = false;
            // A failed first page shows the full-screen error with retry. A failed later page only
            // sets loadFailed, which the footer shows the next time it is bound.
            if (reqData == null || reqData.code != 0) {
                if (ActivityAddArticleRecom.this.downloadStatusBox != null && !this.loadMore) {
                    ActivityAddArticleRecom.this.downloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
                }
                ActivityAddArticleRecom.this.loadFailed = true;
                return;
            }
            ActivityAddArticleRecom.this.hasNextPage = reqData.hasNext;
            MangaInfo[] manga = reqData.items;
            if (!this.collectionMode) {
                // Offsets advance only while more pages exist. For example, 36 items with hasNext
                // move the offset from 0 to 36; the last page leaves it alone.
                ActivityAddArticleRecom.this.searchOffset += ActivityAddArticleRecom.this.hasNextPage ? manga.length : 0;
            } else {
                ActivityAddArticleRecom.this.collectionOffset += ActivityAddArticleRecom.this.hasNextPage ? manga.length : 0;
            }
            // An empty page shows the message for the current mode.
            if (manga == null || manga.length <= 0) {
                if (this.collectionMode) {
                    ActivityAddArticleRecom.this.nullText.setText(ActivityAddArticleRecom.this.getString(R.string.article_add_recom_collection_null));
                } else {
                    ActivityAddArticleRecom.this.nullText.setText(ActivityAddArticleRecom.this.getString(R.string.article_add_recom_search_null));
                }
                ActivityAddArticleRecom.this.nullText.setVisibility(View.VISIBLE);
                ActivityAddArticleRecom.this.recomAdapter.notifyDataSetChanged();
                return;
            }
            ActivityAddArticleRecom.this.nullText.setVisibility(View.GONE);
            for (MangaInfo mangaInfo : manga) {
                // These RecomManga objects are the ones selected and returned to the caller.
                ActivityAddArticleRecom.this.recoms.add(new RecomManga(mangaInfo.mid, mangaInfo.name, mangaInfo.author, mangaInfo.logoPath));
            }
            ActivityAddArticleRecom.this.recomAdapter.notifyDataSetChanged();
            // The grid is shown again because updateSuggest hides it while suggestions are
            // visible.
            ActivityAddArticleRecom.this.recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paging shows its progress in the footer instead of the full-screen loader.
            if (ActivityAddArticleRecom.this.downloadStatusBox != null && !this.loadMore) {
                ActivityAddArticleRecom.this.downloadStatusBox.showDefaultLoading();
            }
            ActivityAddArticleRecom.this.loading = true;
            ActivityAddArticleRecom.this.loadFailed = false;
        }
    }

    private void hideKeyboard() {
        if (this.searchEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            // Uses the focused view's window token, falling back to the search field.
            IBinder iBinder = view == null ? this.searchEdit.getWindowToken() :
                    view.getWindowToken();
            imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the selected count against maxSelect through a string resource, or hides the label
     * when nothing is selected.
     */
    private void updateSelectedCount() {
        if (this.selectedRecoms.size() > 0) {
            this.numText.setText(getString(R.string.num_to_num, new Object[]{Integer.valueOf(this.selectedRecoms.size()), Integer.valueOf(this.maxSelect)}));
            SpannableString spannable = new SpannableString(this.numText.getText().toString());
            // Only the first character of the count text is coloured.
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_green)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.numText.setText(spannable);
            this.numText.setVisibility(View.VISIBLE);
            return;
        }
        this.numText.setVisibility(View.GONE);
    }

    /**
     * Positions 0 to recoms.size() − 1 are covers. When hasNextPage is set, one footer position
     * follows them.
     */
    private class RecomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private RecomAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            if (viewType == 1) {
                final RecomHolder recomHolder = (RecomHolder) holder;
                // Cover positions index recoms directly, which works because the footer can only
                // be last.
                final RecomManga m = ActivityAddArticleRecom.this.recoms.get(position);
                recomHolder.nameText.setText(m.name);
                recomHolder.readText.setText(m.author);
                // Clearing the image for an empty logo stops a recycled holder from showing the
                // previous cover.
                if (TextUtils.isEmpty(m.logo)) {
                    recomHolder.cover.setImageURI((String) null);
                } else {
                    recomHolder.cover.setImageURI(Uri.parse(m.logo));
                }
                // The icon is set again on every bind, because holders are recycled across
                // different manga.
                if (ActivityAddArticleRecom.this.selectedRecoms.contains(m)) {
                    recomHolder.selectIcon.setImageResource(R.drawable.ic_item_selected);
                } else {
                    recomHolder.selectIcon.setImageResource(R.drawable.ic_item_unselected);
                }
                recomHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the item. Adding is refused with a toast naming maxSelect once
                        // the cap is reached. The icon is updated in place without rebinding.
                        if (!ActivityAddArticleRecom.this.selectedRecoms.contains(m)) {
                            if (ActivityAddArticleRecom.this.selectedRecoms.size() < ActivityAddArticleRecom.this.maxSelect) {
                                recomHolder.selectIcon.setImageResource(R.drawable.ic_item_selected);
                                ActivityAddArticleRecom.this.selectedRecoms.add(m);
                                ActivityAddArticleRecom.this.updateSelectedCount();
                                return;
                            }
                            Toast.makeText(ActivityAddArticleRecom.this, ActivityAddArticleRecom.this.getString(R.string.article_recom_num_tips, new Object[]{Integer.valueOf(ActivityAddArticleRecom.this.maxSelect)}), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        recomHolder.selectIcon.setImageResource(R.drawable.ic_item_unselected);
                        ActivityAddArticleRecom.this.selectedRecoms.remove(m);
                        ActivityAddArticleRecom.this.updateSelectedCount();
                    }
                });
            } else if (viewType == 0) {
                LoadMoreHolder moreHolder = (LoadMoreHolder) holder;
                // After a failure the footer becomes a retry button handled by ClickHandler.
                // Otherwise it shows a spinner and ignores taps.
                if (ActivityAddArticleRecom.this.loadFailed) {
                    moreHolder.layout.setOnClickListener(ActivityAddArticleRecom.this.clickHandler);
                    moreHolder.progress.setVisibility(View.GONE);
                    moreHolder.text.setText(R.string.itemMoreErr);
                } else {
                    moreHolder.layout.setOnClickListener(null);
                    moreHolder.progress.setVisibility(View.VISIBLE);
                    moreHolder.text.setText(R.string.itemLoading);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = ActivityAddArticleRecom.this.getLayoutInflater().inflate(R.layout.item_search_recom, parent, false);
                RecomHolder holder = new RecomHolder(view);
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
                holder.cover = (SimpleDraweeView) view.findViewById(R.id.logo);
                holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                holder.nameText = (TextView) view.findViewById(R.id.tv_name);
                holder.readText = (TextView) view.findViewById(R.id.tv_read);
                ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
                // Each cover is sized to the cell computed in initLayoutSize.
                params.width = ActivityAddArticleRecom.this.itemWidth;
                params.height = ActivityAddArticleRecom.this.itemHeight;
                holder.cover.requestLayout();
                return holder;
            } else if (viewType != 0) {
                return null;
            } else {
                View view = ActivityAddArticleRecom.this.getLayoutInflater().inflate(R.layout.item_load_more, parent, false);
                LoadMoreHolder holder = new LoadMoreHolder(view);
                holder.layout = (LinearLayout) view.findViewById(R.id.more_layout);
                holder.progress = (ProgressBar) view.findViewById(R.id.progress);
                holder.text = (TextView) view.findViewById(R.id.text);
                return holder;
            }
        }

        @Override
        public int getItemCount() {
            // Example: 36 covers with hasNextPage give 37 items, and the footer is at position 36.
            return ActivityAddArticleRecom.this.hasNextPage ? ActivityAddArticleRecom.this.recoms.size() + 1 : ActivityAddArticleRecom.this.recoms.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is the footer and 1 is a cover. onCreateViewHolder builds holders by these same
            // values.
            if (position == getItemCount() - 1 && ActivityAddArticleRecom.this.hasNextPage) {
                return 0;
            }
            return 1;
        }
    }

    private class RecomHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public SimpleDraweeView cover;
        public ImageView selectIcon;
        public TextView nameText;
        public TextView readText;

        public RecomHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ProgressBar progress;
        public TextView text;

        public LoadMoreHolder(View itemView) {
            super(itemView);
        }
    }
}
