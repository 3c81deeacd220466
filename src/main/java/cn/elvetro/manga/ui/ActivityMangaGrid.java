/*
 * Shows a paged grid of manga for a group chosen by the launching intent's func and param extras,
 * and lets the user re-sort it through a popup menu. The embedded ViewNetMangaGrid calls
 * requestData to fetch each page, which sends the current supportSort and sortId. It calls
 * onCompleted when a load ends, and onCompleted refills sortNames from the grid's sort options and
 * shows or hides the sort control. Picking a sort stores it, updates sortId and the button label,
 * then reloads the grid, with the control disabled until that reload completes. Tapping a grid
 * item opens its detail page.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.SortOption;
import cn.elvetro.manga.util.DisplayUtil;

public class ActivityMangaGrid extends BukaTranslucentActivity implements ViewNetMangaGrid.ListCompletedListener, ViewNetMangaGrid.MangaGridListener, ViewNetMangaGrid.ScrollPositionListener {
    /**
     * Grid type passed to ViewNetMangaGrid.setup and to every page request; read from the func
     * extra, default 0.
     */
    public int func = 0;
    public String param = "";
    /**
     * 1 while sorting applies; onCreate takes it from the intent, and updateSortVisibility sets it
     * to 1 or 0 after a successful load with stop 0.
     */
    public int supportSort = 0;
    /**
     * Sort value sent with each request; reset to 0 whenever the sort control is hidden.
     */
    public int sortId = 0;
    /**
     * Maps sort value to label. SparseArray keeps keys in ascending order, so the popup lists
     * options by value and index 0 holds the smallest value, which selectSort uses as its
     * fallback.
     */
    protected SparseArray<String> sortNames = new SparseArray<String>();
    private boolean needRankIndex;

    protected ListPopupWindow sortPopup;
    protected SortAdapter sortAdapter;

    protected Toolbar toolbar;
    protected LinearLayout sortLayout;
    protected Button sortButton;

    protected View shadowView;

    protected ViewNetMangaGrid mangaGrid;

    private SortLayoutClickListener sortLayoutClickListener = new SortLayoutClickListener();
    private SortItemClickListener sortItemClickListener = new SortItemClickListener();

    protected String getToolbarTitle() {
        return getIntentExtra("title", "");
    }

    /**
     * Disables the sort control until onCompleted turns it back on, so no new sort can be
     * picked while a reload is running.
     */
    public void reloadGrid() {
        setSortEnabled(false);
        if (mangaGrid != null) {
            mangaGrid.reload();
        }
    }

    public void updateSortVisibility(boolean visible) {
        if (sortLayout == null || sortPopup == null) {
            return;
        }
        // Shows the control only when options exist; re-running selectSort makes sure sortId names
        // an option in the freshly loaded set.
        if (visible && sortNames.size() > 0) {
            if (sortNames.size() > 0) {
                supportSort = 1;
                selectSort(sortId);
                sortLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding clears supportSort and sortId, so later requests go out unsorted.
            supportSort = 0;
            sortId = 0;
            sortLayout.setVisibility(View.GONE);
        }
    }

    public void selectSort(int sort) {
        if (sortNames.size() == 0) {
            sortId = 0;
            return;
        }
        // A value with no label, such as a stored sort the grid no longer offers, falls back to
        // the first entry: with keys 1 and 3, asking for 2 leaves sortId at 1 and the button
        // showing the label for 1.
        String name = sortNames.get(sort);
        if (TextUtils.isEmpty(name)) {
            sort = sortNames.keyAt(0);
            name = sortNames.valueAt(0);
        }
        sortId = sort;
        if (sortButton != null) {
            sortButton.setText(name);
        }
    }

    public void applySort(int sort) {
        // The value that getDefaultSort later returns is only updated when the grid reports a rank
        // sort; other choices last only for this screen.
        if(mangaGrid != null && mangaGrid.isRankSort()) {
            SettingsPrefs.getInstance().setCachedReadQuality(sort);
        }
    }

    public int getDefaultSort() {
        return SettingsPrefs.getInstance().getCachedReadQuality();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sort popup and leaves the screen only when none is showing.
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_category_list);

        Intent data = getIntent();
        func = data.getIntExtra("func", 0);
        param = getIntentExtra("param", "");
        supportSort = data.getIntExtra("support_sort", 0);
        needRankIndex = data.getBooleanExtra("NeedRankIndex", false);

        // The stored sort is used only when the intent enables sorting; otherwise sortId stays 0
        // until a load brings options.
        if (supportSort == 1) {
            sortId = getDefaultSort();
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getToolbarTitle());

        sortLayout = (LinearLayout)findViewById(R.id.sort_layout);
        sortButton = (Button)findViewById(R.id.sortBtn);
        sortLayout.setOnClickListener(sortLayoutClickListener);

        sortAdapter = new SortAdapter();

        float density = getResources().getDisplayMetrics().density;
        sortPopup = new ListPopupWindow(this);
        sortPopup.setAnchorView(sortLayout);
        // Popup width and vertical offset are given in dp and scaled by screen density: at density
        // 2 the popup is 356 px wide and raised 38 px over the anchor.
        sortPopup.setWidth((int)(178 * density));
        sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setVerticalOffset((int)(-19 * density));
        sortPopup.setModal(true);
        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu));
        sortPopup.setOnItemClickListener(sortItemClickListener);
        sortPopup.setAdapter(sortAdapter);

        shadowView = findViewById(R.id.view_shadow);
        // The shadow starts invisible, and onScrollPosition sets its alpha as the grid scrolls.
        shadowView.setAlpha(0);

        mangaGrid = (ViewNetMangaGrid)findViewById(R.id.netMangaGrid);
        if (mangaGrid != null) {
            // setup receives func before this activity registers itself as the grid's listeners
            // and the rank-index flag is passed on.
            mangaGrid.setup(func);
            mangaGrid.setIViewNetMangaGrid(this);
            mangaGrid.setIMangaGridCompleted(this);
            mangaGrid.setNeedRankIndex(needRankIndex);
            mangaGrid.setOnMangaGirdScrollListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the grid's reference to this activity before releasing it, then drops this
        // activity's reference; a later onCompleted sees mangaGrid as null and returns early.
        if (mangaGrid != null) {
            mangaGrid.setIViewNetMangaGrid(null);
            mangaGrid.release();
            mangaGrid = null;
        }

        toolbar = null;
        param = null;
        super.onDestroy();
    }

    /**
     * A missing extra yields an empty string, never null, so the toolbar title and the request
     * param need no null check.
     */
    public String getIntentExtra(String name, String defValue) {
        String value = getIntent().getStringExtra(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public void onScrollStopped(int firstVisibleItem, int visibleItemCount) {

    }

    @Override
    public void onScrollPosition(int position, int offset) {
        // On the first row the alpha follows the scroll offset: offset 0 gives 1.0 and offset 140
        // gives 0.5; any later row shows the shadow fully opaque.
        if (position == 0) {
            shadowView.setAlpha(1.0f - (float)(offset / 280.0));
        } else {
            shadowView.setAlpha(1.0f);
        }
    }

    public void inflateTopLayout(int resLayout) {
        LinearLayout layout_topbar = (LinearLayout)findViewById(R.id.panel_top_layout);
        getLayoutInflater().inflate(resLayout, layout_topbar);
    }

    @Override
    public RequestData_Search requestData(int start, int count) {
        // Called by the grid for each page. It reads supportSort and sortId at call time, which is
        // why a new sort is selected before reloadGrid runs.
        return new ApiClient().getGroupItems(func, param, start, count, supportSort, sortId);
    }

    @Override
    public void onGridItemClick(int position, int id) {
        // Opens the detail page for the item's id, passing the group param along with the fixed
        // refer value.
        ActivityMangaDetail.start(this, id, ReferConstants.ref, param);
    }

    @Override
    public void onCompleted(int stop, boolean requestSuccess) {
        if (mangaGrid == null) {
            return;
        }

        // Any completed load, failed or not, re-enables the control that reloadGrid disabled.
        setSortEnabled(true);
        // Sort options are rebuilt only after a successful load with stop equal to 0; otherwise
        // the current options and visibility stay as they are.
        if (stop == 0 && requestSuccess) {
            SortOption[] sortType = mangaGrid.getSortType();
            if (sortType != null && sortType.length != 0) {
                sortNames.clear();
                for (SortOption s : sortType) {
                    // A repeated value overwrites the earlier entry, so the last label for a value
                    // wins.
                    sortNames.put(s.value, s.label);
                }
                sortAdapter.notifyDataSetChanged();
                // The grid's own sort is selected first, then updateSortVisibility checks it again
                // against the new set and shows the control.
                selectSort(mangaGrid.getSort());
                updateSortVisibility(true);
            } else {
                updateSortVisibility(false);
            }
        }
    }

    public void setSortEnabled(boolean enabled) {
        if (sortLayout != null) {
            sortLayout.setEnabled(enabled);
        }
    }

    @Override
    public boolean canShowItem(int index, int pos) {
        // Declines every item in this screen.
        return false;
    }

    class SortAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sortNames.size();
        }

        @Override
        public Object getItem(int position) {
            return sortNames.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sort_item, parent, false);
            }

            // The row layout's root must be a TextView, since convertView is cast to one directly.
            TextView textView = (TextView)convertView;
            int sort = sortNames.keyAt(position);
            textView.setText(sortNames.valueAt(position));
            // The row for the current sortId is drawn in the emphasized color and all others in
            // the title color.
            textView.setTextColor(getResources().getColor(sort == sortId ? R.color.text_emphasized : R.color.text_title));

            return convertView;
        }
    }

    public void addViewToPanelTop(View view) {
        LinearLayout panel = (LinearLayout)findViewById(R.id.panel_top_layout);
        panel.addView(view);
    }

    public void addViewToPanel(View view) {
        RelativeLayout mainPanel = (RelativeLayout)findViewById(R.id.panel);
        if (mainPanel != null) {
            mainPanel.addView(view);
        }
    }

    public void removeViewInPanel(View view) {
        RelativeLayout mainPanel = (RelativeLayout)findViewById(R.id.panel);
        if (mainPanel != null) {
            mainPanel.removeView(view);
        }
    }

    class SortLayoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.sort_layout:
                    // The horizontal offset is the layout's width minus 181 dp converted to
                    // pixels, recomputed on each click so the current width is used.
                    int horizontalOffset = sortLayout.getWidth() - DisplayUtil.dipToPx(181, ActivityMangaGrid.this);
                    sortPopup.setHorizontalOffset(horizontalOffset);
                    sortPopup.show();
                    break;
            }
        }
    }

    class SortItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The row position maps to a sort value through the same ascending order the adapter
            // lists.
            int sortValue = sortNames.keyAt(position);
            // Order matters: the choice is stored, then sortId and the label are updated, and only
            // then is the grid reloaded, so the reload's requests carry the new sortId.
            applySort(sortValue);
            selectSort(sortValue);
            reloadGrid();
            sortPopup.dismiss();
        }
    }
}
