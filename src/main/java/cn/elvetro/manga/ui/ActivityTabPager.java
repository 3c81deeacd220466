/*
 * Base screen that shows pages of fragments, with a row of text tabs above a ViewPager. Subclasses
 * call addFragmentTab after onCreate, which appends a tab view and a fragment in the same order.
 * They then call refreshTabs to update the adapter and the underline indicator. Tab colours follow
 * the selected page through PageChangeListener, and tapping a tab scrolls the pager to its page.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActivityTabPager extends BukaTranslucentFragmentActivity {
    protected TabPagerAdapter pagerAdapter;
    protected ViewPager viewPager;

    protected LinearLayout tabContainer;
    protected UnderlinePageIndicator pageIndicator;

    /**
     * Backing list for the adapter. A tab's index in tabContainer equals its position here because
     * both grow together.
     */
    private List<TabItem> tabItems = new ArrayList<TabItem>();

    private void addTabByResId(final int index, int titleResId) {
        String title = getString(titleResId);
        createTabView(index, title);
    }

    /**
     * Needs viewPager, so it can only run after onCreate. The tab starts highlighted when its
     * index is the pager's current page, for example index 0 on a fresh pager; the index is also
     * stored as the view's tag.
     */
    private void createTabView(final int index, String title) {
        View v = getLayoutInflater().inflate(R.layout.item_tab, tabContainer, false);
        TextView tabView = (TextView) v.findViewById(R.id.tab);
        tabView.setText(title);
        final int selectColorResId = (viewPager.getCurrentItem() == index ? R.color.text_emphasized : R.color.text_dim);
        tabView.setTextColor(getResources().getColor(selectColorResId));
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (index != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        });
        tabView.setTag(Integer.valueOf(index));
        tabContainer.addView(tabView);
    }

    /**
     * The index is taken before the item is added, so the first tab gets 0 and matches adapter
     * position 0. The pager does not see the new page until refreshTabs is called.
     */
    public void addFragmentTab(int titleResId, Fragment fragment) {
        addTabByResId(tabItems.size(), titleResId);
        String title = getString(titleResId);
        tabItems.add(new TabItem(title, fragment));
    }

    public void refreshTabs() {
        if (pageIndicator != null) {
            pageIndicator.refresh();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Recolours by child index, which assumes tabContainer holds only the tabs, in page
            // order.
            int count = tabContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View tabView = tabContainer.getChildAt(i);
                if (tabView instanceof TextView) {
                    TextView text = (TextView) tabView;
                    text.setTextColor(getResources().getColor(i == position ? R.color.text_emphasized : R.color.text_dim));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_pager);

        pagerAdapter = new TabPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabContainer = (LinearLayout) findViewById(R.id.tab_container);
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        // Page changes are observed through the indicator rather than directly on the pager.
        pageIndicator.setOnPageChangeListener(new PageChangeListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads titles and fragments straight from tabItems. After tabs are added,
     * notifyDataSetChanged must be called before the pager uses the new count.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabItems.get(position).fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).title;
        }
    }

    class TabItem {
        public String title;
        public Fragment fragment;

        public TabItem(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }
}
