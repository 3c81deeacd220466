/*
 * Hosts a FragmentCategoryDetail for one category, chosen by func and param from the launching
 * intent, and adds a sort drop-down above it. The intent extras and a stored sort choice build the
 * first fragment. When that fragment reports a load through onCategoryLoaded, the sort options in
 * the response fill sortOptions, which SortAdapter shows in a ListPopupWindow. Picking an item may
 * store it, updates selectedSortId and the button label, and replaces the fragment with a new one
 * built from the same arguments plus the new sort id. The adapter, both listeners and the fragment
 * factory calls all read sortOptions and selectedSortId.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.SortOption;
import cn.elvetro.manga.md.fragment.FragmentCategoryDetail;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ActivityCategory extends BukaTranslucentFragmentActivity implements FragmentCategoryDetail.OnCategoryLoadListener {

    protected LinearLayout sortLayout;
    protected Button sortButton;

    protected ListPopupWindow sortPopup;
    protected SortAdapter sortAdapter;
    private SortLayoutClickListener sortLayoutListener = new SortLayoutClickListener();
    private SortItemClickListener sortItemListener = new SortItemClickListener();

    private String title = "";
    private int func = 0;
    private String param = "";


    /**
     * Holds 1 when sorting is offered and 0 otherwise; it starts from the intent extra and
     * setSortVisible rewrites it after each load, so each later fragment gets the current value.
     */
    private int supportSort = 0;
    private boolean needRankIndex = false;
    /**
     * Stays 0 when no sort is chosen or none is available; selectSort swaps an id that matches no
     * option for the first option's value.
     */
    private int selectedSortId = 0;
    /**
     * Set from response.rememberSort == 1; saveSortSelection stores a choice only while this is
     * true.
     */
    private boolean sortSelectable = false;
    private List<SortOption> sortOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_category);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            title = bundle.getString("title", "");
            func = bundle.getInt("func", 0);
            param = bundle.getString("param", "");
            supportSort = bundle.getInt("support_sort", 0);
            needRankIndex = bundle.getBoolean("needRankIndex", false);
        }

        // The stored choice is the starting sort only when the caller says sorting is supported;
        // otherwise the first fragment gets 0.
        if (supportSort == 1) {
            selectedSortId = getSavedSort();
        }

        // When func is 1 and param is exactly this value, the rank index is forced on, whatever
        // the extra said.
        if (func == 1) {
            if ("10018".equals(param)) {
                needRankIndex = true;
            }
        }

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCategory.this.finish();
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(title);
        }

        //排序
        sortLayout = (LinearLayout) findViewById(R.id.sort_layout);
        sortButton = (Button) findViewById(R.id.sortBtn);
        sortLayout.setOnClickListener(sortLayoutListener);
        sortAdapter = new SortAdapter();

        // Popup sizes are in dp scaled by density: at density 2.0 the popup is 356 px wide and
        // moved 38 px up, so it overlaps the sort bar it is anchored to.
        float density = getResources().getDisplayMetrics().density;
        sortPopup = new ListPopupWindow(this);
        sortPopup.setAnchorView(sortLayout);
        sortPopup.setWidth((int) (178 * density));
        sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setVerticalOffset((int) (-19 * density));
        sortPopup.setModal(true);
        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu));
        sortPopup.setOnItemClickListener(sortItemListener);
        sortPopup.setAdapter(sortAdapter);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the previous one; adding here as well would put a second fragment in
        // the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, FragmentCategoryDetail.newInstance(func, param, supportSort, needRankIndex, selectedSortId,
                            ReferConstants.CATEGORY, func + "," + param))
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sort popup first and leaves the activity only when no popup is
        // showing.
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        } else {
            super.onBackPressed();
        }

    }


    class SortLayoutClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sort_layout: {
                    // The horizontal offset is the bar width minus 181 dp in pixels, which places
                    // the 178 dp wide popup near the bar's right edge instead of its left.
                    int offset = sortLayout.getWidth() - DisplayUtil.dipToPx(181, ActivityCategory.this);
                    sortPopup.setHorizontalOffset(offset);
                    sortPopup.show();
                }
                break;
            }
        }

    }

    class SortItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes sortOptions directly, in the same order SortAdapter shows them.
            // selectSort must update selectedSortId before loadCategoryDetail reads it, or the new
            // fragment would get the old sort.
            SortOption option = sortOptions.get(position);
            saveSortSelection(option.value);
            selectSort(option.value);
            loadCategoryDetail();
            sortPopup.dismiss();
        }
    }

    class SortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sortOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return sortOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.item_sort_item,
                        parent,
                        false);
            }

            TextView tv = (TextView) view;
            SortOption option = sortOptions.get(position);
            tv.setText(option.label);
            // The option whose value equals selectedSortId is drawn in the emphasized colour, and
            // all the others in the normal title colour.
            int textColor = getResources().getColor(option.value == selectedSortId ? R.color.text_emphasized : R.color.text_title);
            tv.setTextColor(textColor);

            return view;
        }
    }

    /**
     * Uses replace rather than add so the container holds one fragment. The new fragment gets the
     * current supportSort and selectedSortId, and its load result comes back through
     * onCategoryLoaded.
     */
    private void loadCategoryDetail() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, FragmentCategoryDetail.newInstance(func, param, supportSort, needRankIndex, selectedSortId,
                        ReferConstants.CATEGORY, func + "," + param))
                .commit();
    }

    /**
     * Checks sortId against the loaded options. An id not in the list, or an option with an empty
     * label, falls back to the first option: with option values 1, 2 and 3 and sortId 7,
     * selectedSortId becomes 1. With no options loaded, the id resets to 0 and the button label is
     * left unchanged.
     */
    public void selectSort(int sortId) {
        if (sortOptions.size() != 0) {
            SortOption selectedOption = null;
            for (SortOption item : sortOptions) {
                if (item.value == sortId) {
                    selectedOption = item;
                    break;
                }
            }

            if (selectedOption == null || TextUtils.isEmpty(selectedOption.label)) {
                selectedOption = sortOptions.get(0);
            }
            selectedSortId = selectedOption.value;
            if (sortButton != null) {
                sortButton.setText(selectedOption.label);
            }
        } else {
            selectedSortId = 0;
        }
    }


    @Override
    public void onCategoryLoaded(FragmentCategoryDetail fragment, int category, ComicSortedListResponse response) {
        // The sort bar is re-enabled on every callback, even when the response is skipped below.
        setSortEnabled(true);
        // Only category 0 responses with code 0 change the options; any other category, a null
        // response or a non-zero code leaves sortOptions as it was.
        if (category == 0 && response != null) {
            if (response.code == 0) {
                SortOption[] sortOptions = response.sortOptions;
                if (sortOptions != null && sortOptions.length != 0) {
                    // The old options are cleared before the new array is copied in, so a reload
                    // never keeps stale entries, and selectSort then checks the id against the new
                    // list.
                    this.sortOptions.clear();
                    Collections.addAll(this.sortOptions, sortOptions);
                    selectSort(response.selectedSort);
                    setSortVisible(true);
                    setSortSelectable(response.rememberSort == 1);
                    this.sortAdapter.notifyDataSetChanged();
                } else {
                    setSortVisible(false);
                }

            }
        }
    }

    /**
     * Hiding, or showing with no options, resets supportSort and selectedSortId to 0, so the next
     * fragment built by loadCategoryDetail is unsorted. Showing checks selectedSortId again
     * through selectSort.
     */
    public void setSortVisible(boolean visible) {
        if (!visible || sortOptions.isEmpty()) {
            supportSort = 0;
            selectedSortId = 0;
            sortLayout.setVisibility(View.GONE);
        } else {
            supportSort = 1;
            selectSort(selectedSortId);
            sortLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Persists the choice only when the last response allowed it; getSavedSort reads the same
     * setting back in the next onCreate.
     */
    public void saveSortSelection(int sort) {
        if (sortSelectable) {
            SettingsPrefs.getInstance().setCachedReadQuality(sort);
        }
    }

    public void setSortSelectable(boolean sortSelectable) {
        this.sortSelectable = sortSelectable;
    }

    /**
     * The null check lets this run before sortLayout has been looked up.
     */
    public void setSortEnabled(boolean enabled) {
        if (sortLayout != null) {
            sortLayout.setEnabled(enabled);
        }
    }

    public int getSavedSort() {
        return SettingsPrefs.getInstance().getCachedReadQuality();
    }
}
