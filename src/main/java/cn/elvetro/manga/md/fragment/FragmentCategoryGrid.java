/*
 * Shows the manga category list as a three-column grid with pull-to-refresh, and opens the
 * matching screen when a cell is tapped. initViews first fills the grid from a cached response
 * file. CategoryLoadTask then fetches the list from ApiClient on a worker thread, rewrites that
 * same cache on success and hands the result back on the main thread. Both paths go through
 * onCategoriesLoaded, which replaces the categories list that CategoryAdapter reads. Each cell
 * carries its list position as a view tag, and the one shared CategoryClickListener uses it to
 * find the group to open and report.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.md.activity.ActivityArticleCenter;
import cn.elvetro.manga.md.activity.ActivityGameCenter;
import cn.elvetro.manga.md.activity.ActivityMonthlyTicketRank;
import cn.elvetro.manga.md.activity.ActivityTopicDetail;
import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.k.a.NavGroup;
import cn.elvetro.manga.md.model.k.a.NavGroupList;
import cn.elvetro.manga.ui.ActivityCategory;
import cn.elvetro.manga.ui.ActivityGoodsList;
import cn.elvetro.manga.ui.ActivityHotAppList;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentCategoryGrid extends FragmentMainPage {
    public static final String TAG = FragmentCategoryGrid.class.getSimpleName();
    /**
     * Header row, built once by createHeaderView and returned from createView on every call.
     */
    private View headerView;
    private TextView titleView;

    private View contentView;

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Latest load task; loadCategories cancels it if it is still running before starting another.
     */
    private CategoryLoadTask loadTask;
    /**
     * Backing list for the adapter; only onCategoriesLoaded changes it, and it notifies the
     * adapter right after.
     */
    private List<NavGroup> categories = new ArrayList<>();
    private CategoryAdapter adapter = new CategoryAdapter();
    /**
     * Logo width in pixels, fixed once in onCreate and applied to each new cell in createHolder.
     */
    private int logoWidth;
    private CategoryClickListener clickListener = new CategoryClickListener();
    private FragmentViewTracker pageTracker;

    /**
     * Routes a tapped group by its func value. Any value up to 100 opens the generic category list
     * with all four fields. 102, 103, 104, 107, 108 and 109 each open their own screen, and any
     * other value above 100 does nothing.
     */
    private void openCategory(NavGroup group) {
        final int func = group.func;
        final String title = group.name;
        final String param = group.param;
        final int supportSort = group.supportSort;

        if (func <= 100) {
            Intent intent = new Intent(getActivity(), ActivityCategory.class);
            intent.putExtra("func", func);
            intent.putExtra("title", title);
            intent.putExtra("param", param);
            intent.putExtra("support_sort", supportSort);
            // Only the group with this gid gets the extra flag; every other group opens the same
            // screen without it.
            if (group.gid == 45) {
                intent.putExtra("needRankIndex", true);
            }
            startActivity(intent);
        } else if (func == 102) {
            Intent intent = new Intent(getActivity(), ActivityTopicDetail.class);
            // Here param must hold a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            intent.putExtra("key_pid", Integer.valueOf(param));
            intent.putExtra("key_title", title);
            startActivity(intent);
        } else if (func == 103) {
            Intent intent = new Intent(getActivity(), ActivityHotAppList.class);
            intent.putExtra("title", title);
            startActivity(intent);
        } else if (func == 104) {
            Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
            intent.putExtra("title", title);
            intent.putExtra("func", func);
            intent.putExtra("param", param);
            startActivity(intent);
        } else if (func == 107) {
            ActivityGameCenter.start(getActivity());
        } else if (func == 108) {
            ActivityMonthlyTicketRank.start(getContext(),func,param);
        } else if (func == 109) {
            ActivityArticleCenter.start(getContext());
        }
    }

    /**
     * A null result or a non-zero code keeps whatever the grid shows now, while a successful
     * result with no groups empties it.
     */
    private void onCategoriesLoaded(NavGroupList groups) {
        if (groups == null || groups.code != 0) {
            return;
        }

        categories.clear();
        if (groups.groups != null && groups.groups.length > 0) {
            Collections.addAll(categories, groups.groups);
        }
        adapter.notifyDataSetChanged();
    }

    private void createHeaderView(LayoutInflater inflater, ViewGroup container) {
        if (headerView == null) {
            headerView = inflater.inflate(R.layout.item_main_tab_common, container, false);
            titleView = (TextView) headerView.findViewById(R.id.title);
            titleView.setText(R.string.manga_category);
        }
    }

    private void loadCategories() {
        // AsyncTask delivers no onPostExecute to a cancelled task, so an older response can't
        // overwrite a newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new CategoryLoadTask();
        loadTask.executeTask(new Void[0]);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        createHeaderView(inflater, container);
        return headerView;
    }

    @Override
    public void loadData() {
        loadCategories();
    }

    /**
     * Called once per content view from onCreateView. It wires the grid and shows the cached list
     * straight away, so the page isn't blank while the network load runs.
     */
    public void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new CategoryRefreshListener());

        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setClickable(false);
        //read cache
        File dataFile = CacheFiles.getCacheFile(getActivity(), "cache_request_manga_categories.tmp");
        NavGroupList groups = NavGroupList.parseWrapped(dataFile.getAbsolutePath());
        // onCategoriesLoaded ignores a null or failed parse, leaving the grid empty until the load
        // task returns.
        onCategoriesLoaded(groups);
    }

    /**
     * Posting defers the change to the layout's message queue so it runs on the main thread; it
     * does nothing before the views exist.
     */
    public void setRefreshing(final boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    @Override
    public void onTabReselected() {
        ViewUtils.scrollToTop(recyclerView, gridLayoutManager);
        // The spinner is turned off again in onCategoriesFetched when the reload finishes.
        setRefreshing(true);
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here because onPause and onResume call it without a null check, and onAttach
        // runs before them.
        pageTracker = new FragmentViewTracker(this, "category");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logo width: a third of the screen minus padding, at most 75dp
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        int defaultWidth = (int) (75 * density);
        // screenWidth / 3 is integer division done before the float padding is subtracted.
        // Example: 1080 px at density 3 gives 360 - 144 = 216, which is under the 225 px cap, so
        // logoWidth is 216. A 1440 px screen at density 3 gives 336, so the cap of 225 wins.
        int width = (int) (screenWidth / 3 - 2 * density * 24);
        if (width <= defaultWidth) {
            logoWidth = width;
        } else {
            logoWidth = defaultWidth;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so initViews and the cache read
        // run only the first time.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_category_grid, container, false);
            initViews(contentView);
        }
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageTracker.resume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Can be called before onAttach, when the tracker doesn't exist yet.
        if (pageTracker != null) {
            pageTracker.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        if (recyclerView != null) {
            ViewUtils.nudgeScroll(recyclerView);
        }
    }

    private class CategoryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pull-to-refresh goes through the base page's loadDataIfReady rather than calling
            // loadCategories directly.
            loadDataIfReady(true);
        }
    }

    /**
     * Runs the network fetch off the main thread and returns the parsed list to the fragment on
     * the main thread.
     */
    private class CategoryLoadTask extends BaseAsyncTask {
        protected NavGroupList fetchCategories(Void... params) {
            // Returns null once the fragment is detached, since the cache path needs a context;
            // onCategoriesFetched then only stops the spinner.
            if (getActivity() == null)
                return null;

            File dataFile = CacheFiles.getCacheFile(getActivity(), "cache_request_manga_categories.tmp");
            String dataPath = dataFile.getAbsolutePath();
            ApiClient client = new ApiClient();
            NavGroupList groups = client.getCategories();
            // Only a successful, non-empty response replaces the cache, so a failed request leaves
            // the last good list for the next start.
            if (groups != null && groups.code == 0 && !TextUtils.isEmpty(groups.raw)) {
                FileUtils.writeTextFile(dataPath, groups.raw);
            }
            return groups;
        }

        protected void onCategoriesFetched(NavGroupList groups) {
            super.onPostExecute(groups);
            // The spinner stops on every outcome, including a null result, before the list is
            // updated.
            setRefreshing(false);
            if (groups != null) {
                onCategoriesLoaded(groups);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategories((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCategoriesFetched((NavGroupList) result);
        }
    }

    class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.category_layout:
                    // The tag holds the adapter position set in bindHolder. The bounds check drops
                    // taps on a cell whose position no longer exists after the list shrank.
                    int pos = (int) v.getTag();
                    if (pos >= 0 && pos < categories.size()) {
                        NavGroup group = categories.get(pos);
                        openCategory(group);
                        // The stat is sent only after a matching group was found and opened.
                        StatEvents.reportCate(group.func, group.param, pos, group.name);
                    }
                    break;
            }
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public LinearLayout container;

        public CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Sets up a cell once per created holder. It fixes the logo width and attaches the one
         * shared click listener, which finds the group through the position tag.
         */
        private CategoryViewHolder createHolder(View view) {
            CategoryViewHolder holder = new CategoryViewHolder(view);
            holder.container = (LinearLayout) view;
            holder.logoView = (ImageView) view.findViewById(R.id.category_logo);
            holder.logoView.getLayoutParams().width = logoWidth;
            holder.logoView.requestLayout();
            holder.nameView = (TextView) view.findViewById(R.id.category_name);
            holder.container.setOnClickListener(clickListener);
            return holder;
        }

        /**
         * Each branch sets visibility, tag, text and image, and the non-null branch also sets
         * padding and background. Recycled holders would otherwise keep the previous cell's state.
         */
        private void bindHolder(final CategoryViewHolder holder, final NavGroup group, int position) {
            if (group == null) {
                // INVISIBLE rather than GONE keeps the empty cell's slot in the grid.
                holder.container.setVisibility(View.INVISIBLE);
                holder.container.setTag(null);
                holder.nameView.setText(null);
                holder.logoView.setTag(false);
                holder.logoView.setImageBitmap(null);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.container.setTag(position);
                holder.nameView.setText(group.name);
                // Highlighted groups get 30 dp above and below plus a background. Plain groups get
                // 20 dp on top, none below and a transparent background. Side padding keeps the
                // layout's values.
                if (group.bg) {
                    int left = holder.container.getPaddingLeft();
                    int right = holder.container.getPaddingRight();
                    int top = DisplayUtil.dipToPx(30,getContext());
                    int bottom = DisplayUtil.dipToPx(30,getContext());
                    holder.container.setPadding(left, top, right, bottom);
                    holder.container.setBackgroundResource(R.drawable.bg_item_category);
                } else {
                    int left = holder.container.getPaddingLeft();
                    int right = holder.container.getPaddingRight();
                    int top = DisplayUtil.dipToPx(20,getContext());
                    int bottom = 0;
                    holder.container.setPadding(left, top, right, bottom);
                    holder.container.setBackgroundResource(R.drawable.transparent);
                }

                // An empty logo clears the image, so a recycled cell doesn't show the old logo.
                if (TextUtils.isEmpty(group.logo)) {
                    holder.logoView.setImageURI(null);
                } else {
                    Uri uri = Uri.parse(group.logo);
                    holder.logoView.setImageURI(uri);
                }
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NavGroup group = categories.get(position);
            bindHolder((CategoryViewHolder) holder, group, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the activity's inflater, so this needs the fragment to be attached.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.item_main_category, parent, false);
            return createHolder(view);
        }
    }
}
