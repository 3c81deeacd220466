/*
 * Shows a seven-day schedule as a tab strip above a ViewPager of FragmentDailyManga pages, and
 * keeps the two in step. The tab strip is a horizontal RecyclerView built by createView, and the
 * pager comes from bindViews. The page listener and the midnight refresh both touch tabRecycler
 * and tabAdapter, so createView has to run before them. Data arrives from the cached JSON and then
 * from the API. applySchedule groups the cards by day code into mangaByDay and posts a sticky
 * ScheduleResultEvent. Child pages receive their cards through addPendingItems when they attach
 * and again after each local-midnight refresh, which re-rotates the week.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import org.greenrobot.eventbus.EventBus;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.ComicCard;
import cn.elvetro.manga.md.model.ItemListResult;
import cn.elvetro.manga.md.model.order.ScheduleResultEvent;
import cn.elvetro.manga.md.widget.CenterLayoutManager;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FragmentSchedule extends FragmentMainPage implements FragmentDailyManga.DayChangeListener {

    @BindView(R.id.view_pager) ViewPager viewPager;

    private RecyclerView tabRecycler;
    private TabAdapter tabAdapter;
    private DayPagerAdapter pagerAdapter;

    /**
     * dayIndexes and dayNames are parallel lists indexed by page position: a day code from
     * R.array.dayIndexesOfWeek and its label, both rotated together by updateDayNames.
     */
    private List<Integer> dayIndexes = new ArrayList<>(7);
    private List<String> dayNames = new ArrayList<>(7);
    /**
     * Keyed by ComicCard.day codes, not page positions; pages look up their list through
     * dayIndexes.get(position).
     */
    private SparseArray<List<ComicCard>> mangaByDay = new SparseArray<>(7);

    private Handler handler = new Handler();
    /**
     * Indexed by page position and filled either by getItem or, for pages the child
     * FragmentManager restores, by onAttachFragment.
     */
    private FragmentDailyManga[] dailyFragments = new FragmentDailyManga[7];
    private TabClickListener tabClickListener = new TabClickListener();
    private PageChangeListener pageChangeListener = new PageChangeListener();

    private View tabView;
    private View rootView;

    /**
     * Fetches the calendar from the API. On success the raw JSON is cached and then applied. On
     * any other outcome subscribers get a ScheduleResultEvent holding null instead of a grouping.
     */
    private class ScheduleLoadTask extends BaseAsyncTask<Void, Void, ItemListResult> {

        @Override
        protected ItemListResult doInBackground(Void... params) {
            // Stays null when the API call returns null, which onPostExecute handles as a failure.
            ItemListResult result = null;

            ApiClient apiClient = new ApiClient();
            ItemListResult apiResult = apiClient.getRecomCalendar();
            if (apiResult != null) result = apiResult;

            return result;
        }

        @Override
        protected void onPostExecute(ItemListResult result) {
            super.onPostExecute(result);

            // A detached fragment has no context for the cache file, so a late result is dropped
            // without caching or posting.
            if (getActivity() == null) return;

            // Only code 0 is cached, to the same file loadCachedSchedule reads, so the next start
            // shows this schedule before the network answers.
            if (result != null && result.code == 0) {
                FileUtils.writeTextFile(CacheFiles.getCacheFile(getContext(), "cache_main_schedule.tmp").getAbsolutePath(), result.rawJson);
                applySchedule(result);
            } else {
                EventBus.getDefault().postSticky(new ScheduleResultEvent(null));
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Scrolls the strip toward the selected tab, then rebinds every tab, because bindTab
            // decides the underline from viewPager.getCurrentItem().
            tabRecycler.smoothScrollToPosition(position);
            tabAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class DayPagerAdapter extends FragmentPagerAdapter {

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return dayNames.get(position);
        }

        @Override
        public int getCount() {
            // getPageTitle and getItem index dayNames and dayIndexes by position, so those lists
            // must hold at least seven entries.
            return 7;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position is created once with its position and current day code, and learns at
            // once whether the parent is visible.
            if (dailyFragments[position] == null) {
                dailyFragments[position] = FragmentDailyManga.newInstance(position, dayIndexes.get(position));
                dailyFragments[position].onParentVisibilityChanged(getUserVisibleHint());
            }
            return dailyFragments[position];
        }
    }

    private class TabAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return 7;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTabHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTab((TabHolder) holder, position);
        }

        public TabHolder createTabHolder(ViewGroup parent, int viewType) {
            return new TabHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_tab, parent, false));
        }

        public void bindTab(TabHolder holder, int position) {
            holder.bindTab(position);
        }
    }

    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout:
                    // The tag is the position stored by TabHolder.bindTab, so a tap selects the
                    // matching page with animation.
                    int position = (int) v.getTag();
                    viewPager.setCurrentItem(position, true);
                    break;

                default:
                    break;
            }
        }
    }

    private class TabHolder extends RecyclerView.ViewHolder {

        private ViewGroup layout;
        private TextView tab;
        private View underline;

        public TabHolder(View itemView) {
            super(itemView);

            // The row's root R.id.layout must be a RelativeLayout for this cast; it alone receives
            // clicks.
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
            layout.setOnClickListener(tabClickListener);

            tab = (TextView) itemView.findViewById(R.id.tab);
            underline = itemView.findViewById(R.id.underline);
        }

        public void bindTab(int position) {
            layout.setTag(position);

            // Selection is derived from the pager at bind time, so tabs change state only when the
            // adapter is notified.
            boolean selected = position == viewPager.getCurrentItem();
            tab.setText(dayNames.get(position));
            tab.setSelected(selected);
            underline.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * updateDayNames must run before setAdapter, since the adapter reads dayNames and dayIndexes.
     * Page 1 is today, because page 0 is yesterday. An offscreen limit of 6 keeps all seven pages
     * alive, so the dailyFragments entries remain usable.
     */
    public void bindViews(View view) {
        ButterKnife.bind(this, view);

        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        updateDayNames();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
        viewPager.setOffscreenPageLimit(6);

        viewPager.addOnPageChangeListener(pageChangeListener);

        scheduleMidnightRefresh();
    }

    /**
     * Runs at local midnight. The rotation moves by one day, so, for example, page 1 takes the
     * code of the new today and refills from mangaByDay. The task then posts itself again for the
     * next midnight.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            updateDayNames();
            // The pages stay where they are; each moves to the day now named under it.
            for (int i = 0; i < dailyFragments.length; i++) {
                if (dailyFragments[i] != null) {
                    dailyFragments[i].setDay(dayIndexes.get(i));
                    List<ComicCard> items = mangaByDay.get(dayIndexes.get(i));
                    if (items != null) {
                        dailyFragments[i].addPendingItems(items);
                    }
                }
            }
            tabAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
            scheduleMidnightRefresh();
        }
    };

    @Override
    public void onTabReselected() {
        super.onTabReselected();

        // Scrolls the visible page's list back to the top when the hosting tab is tapped again.
        int currPage = viewPager.getCurrentItem();
        if (dailyFragments != null && dailyFragments[currPage] != null) {
            dailyFragments[currPage].scrollToTop();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Restored pages bypass getItem. Here each one is re-registered as a day listener, given
        // any cards already grouped, and stored under its own index.
        if (fragment instanceof FragmentDailyManga) {
            FragmentDailyManga dailyManga = (FragmentDailyManga) fragment;
            dailyManga.setDayListener(this);

            List<ComicCard> items = mangaByDay.get(dailyManga.getDay());
            if (items != null) {
                dailyManga.addPendingItems(items);
            }

            dailyFragments[dailyManga.getIndex()] = dailyManga;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so bindViews and the midnight
        // scheduling run once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
            bindViews(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending midnight callback so refreshTask cannot run on a destroyed fragment.
        handler.removeCallbacks(refreshTask);
        viewPager.clearOnPageChangeListeners();
    }

    /**
     * Returns the tab strip view for the host to place; building it also creates tabRecycler and
     * tabAdapter.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        createTabBar(inflater, container);
        return tabView;
    }

    private void createTabBar(LayoutInflater inflater, ViewGroup container) {
        if (tabView == null) {
            tabView = inflater.inflate(R.layout.item_main_tab_schedule, container, false);

            tabRecycler = (RecyclerView) tabView.findViewById(R.id.tab_layout);
            CenterLayoutManager layoutManager = new CenterLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            tabRecycler.setLayoutManager(layoutManager);
            tabAdapter = new TabAdapter();
            tabRecycler.setAdapter(tabAdapter);
        }
    }

    private void loadCachedSchedule() {
        // A missing or empty cache file leaves mangaByDay untouched and posts no event.
        File cacheFile = CacheFiles.getCacheFile(getContext(), "cache_main_schedule.tmp");
        String cacheString = FileUtils.readFileText(cacheFile);
        if (!TextUtils.isEmpty(cacheString)) {
            ItemListResult result = ItemListResult.parse(cacheString);
            applySchedule(result);
        }
    }

    private void applySchedule(ItemListResult result) {
        // Regroups from scratch, keeping arrival order. For example, cards with days 3, 5, 3
        // become {3:[first, third], 5:[second]}. The sticky event carries this same SparseArray,
        // which the next call clears and refills, and it is posted even when no cards were
        // grouped.
        mangaByDay.clear();

        if (result.items != null && result.items.length > 0) {
            for (ComicCard item : result.items) {
                int day = item.day;
                List<ComicCard> list = mangaByDay.get(day);
                if (list == null) {
                    list = new ArrayList<>();
                    mangaByDay.put(day, list);
                }
                list.add(item);
            }
        }

        EventBus.getDefault().postSticky(new ScheduleResultEvent(mangaByDay));
    }

    private void updateDayNames() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date now = new Date();
        calendar.setTime(now);

        String[] arrayNames = getResources().getStringArray(R.array.dayNamesOfWeek);
        dayNames.clear();
        Collections.addAll(dayNames, arrayNames);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7. With seven names, Monday gives 0, Wednesday
        // gives 2, and Sunday gives -1+7=6 after the modulo.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        dayOfWeek += arrayNames.length;
        dayOfWeek %= arrayNames.length;

        int[] arrayIndexes = getResources().getIntArray(R.array.dayIndexesOfWeek);
        dayIndexes.clear();
        for (int index : arrayIndexes) dayIndexes.add(index);

        // Rotate the week so that yesterday is the first page
        for (int i = 0; i < dayOfWeek; ++i) {
            dayNames.add(dayNames.remove(0));
            dayIndexes.add(dayIndexes.remove(0));
        }

        // Only the labels of the first two pages are replaced; their day codes in dayIndexes stay
        // as rotated.
        dayNames.set(0, getResources().getString(R.string.yesterday));
        dayNames.set(1, getResources().getString(R.string.today));
    }

    private void scheduleMidnightRefresh() {
        long now = new Date().getTime();
        TimeZone timeZone = TimeZone.getDefault();

        // Delay until the next local midnight
        long delay = 24 * 60 * 60 * 1000 - (now + timeZone.getOffset(now)) % (24 * 60 * 60 * 1000);
        handler.postDelayed(refreshTask, delay);
    }

    @Override
    public void loadData() {
        // The cache is shown only before the first load, but every call still fetches fresh data
        // from the network.
        if (isDataLoaded() == false) {
            loadCachedSchedule();
        }
        requestSchedule();
    }

    private void requestSchedule() {
        ScheduleLoadTask task = new ScheduleLoadTask();
        task.executeTask(new Void[0]);
    }

    @Override
    public void onDayChanged(int day) {
        // Any child reporting a day change makes the parent reload through loadDataIfReady; the
        // day value itself is not used.
        loadDataIfReady(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        notifyCurrentDaily(isVisibleToUser);
    }

    private void notifyCurrentDaily(boolean isVisibleToUser) {
        // setUserVisibleHint can arrive before onCreateView has bound viewPager, and only the
        // current page is told.
        if (viewPager != null) {
            int currPage = viewPager.getCurrentItem();
            if (dailyFragments != null && dailyFragments[currPage] != null) {
                dailyFragments[currPage].onParentVisibilityChanged(isVisibleToUser);
            }
        }
    }
}
