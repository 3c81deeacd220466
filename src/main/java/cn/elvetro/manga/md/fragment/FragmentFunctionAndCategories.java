/*
 * Shows one scrollable page of function shortcuts, main category entries and tags built from a
 * MenuConfig. loadData applies a cached config on the first load, then starts CategoriesLoadTask,
 * which fetches a fresh config in the background, rewrites the same cache file and passes the
 * result to applyCategories. The adapter exposes a single FacHolder row once a config is accepted,
 * and that row fills three containers by reusing child holders kept in the fragment's lists.
 * Clicks on any child go to onItemClick, which routes a tagged MenuItem through LinkRouter.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.menu.MenuConfig;
import cn.elvetro.manga.md.model.menu.MenuHeader;
import cn.elvetro.manga.md.model.menu.MenuItem;
import cn.elvetro.manga.md.widget.SpreadFlowLayout;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentFunctionAndCategories extends FragmentMainPage {
    public static final String TAG = FragmentFunctionAndCategories.class.getSimpleName();

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Created in onAttach and kept informed of visibility, resume and pause; onResume and onPause
     * call it directly, so they rely on onAttach having run first.
     */
    private FragmentViewTracker statTracker;

    /**
     * Set in onViewCreated and passed to ViewUtils.scrollToTop when the tab is reselected.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Last accepted config, only ever set to a non-null value with code 0; while it is null the
     * adapter reports no rows, so FacHolder's bind methods never see it null.
     */
    private MenuConfig categories;

    /**
     * Built with the fragment, so applyCategories can notify it even before the view exists.
     */
    private FacAdapter adapter=new FacAdapter();

    /**
     * Child holders reused across binds, indexed by position within their container; 3, 4 and 20
     * are only starting capacities and the lists grow as needed.
     */
    private List<FunctionHolder> functionHolders=new ArrayList<>(3);
    private List<EnterHolder> enterHolders=new ArrayList<>(4);
    private List<TagHolder> tagHolders=new ArrayList<>(20);

    /**
     * A null config or one with a nonzero code is ignored, keeping whatever is already shown; an
     * accepted one replaces categories, rebinds the single row and nudges the list.
     */
    private void applyCategories(final MenuConfig categories) {
        if(categories==null || categories.code!=0)
            return;

        this.categories=categories;
        adapter.notifyDataSetChanged();
        refreshRecyclerView();
    }

    /**
     * Tab header, inflated once by ensureTabView and returned by every createView call.
     */
    private View mainTabView;
    private void ensureTabView(LayoutInflater inflater, ViewGroup cont) {
        if(mainTabView==null) {
            mainTabView=inflater.inflate(R.layout.item_main_tab_common,cont,false);
            TextView title=(TextView) (mainTabView.findViewById(R.id.title));
            title.setText(R.string.function_and_category);
        }
    }

    private void loadCachedCategories() {
        //先加载缓存的categories数据
        File f= CacheFiles.getCacheFile(getActivity(), "cache_request_manga_categories_2.tmp");
        MenuConfig categories=MenuConfig.load(f);
        applyCategories(categories);
    }

    /**
     * Every call starts a new CategoriesLoadTask.
     */
    private void requestCategories() {
        //再请求联网更新数据，并更新到界面
        new CategoriesLoadTask().executeTask();
    }

    /**
     * Skipped until onViewCreated has bound recyclerView, since applyCategories and
     * setUserVisibleHint can run before the view exists.
     */
    private void refreshRecyclerView() {
        if(recyclerView!=null) {
            ViewUtils.nudgeScroll(recyclerView);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup cont) {
        ensureTabView(inflater,cont);
        return mainTabView;
    }

    @Override
    public void loadData() {
        // The cache is read only while isDataLoaded reports false, but the network request below
        // runs on every call, including each tab reselect.
        if(!isDataLoaded()) {
            loadCachedCategories();
        }
        
        requestCategories();
    }

    public void onItemClick(View v) {
        Object tag=v.getTag();
        // Only views tagged with a MenuItem open a link; a view that was never bound has no tag
        // and does nothing.
        if(tag!=null && tag instanceof MenuItem) {
            MenuItem item=(MenuItem) tag;
            LinkRouter.dispatch(getContext(),item.ctrlType,item.ctrlParam, null);
        }
    }

    /**
     * The change is posted to the layout rather than applied at once, so it runs later on the
     * view's UI thread; calls made before swipeRefreshLayout is bound are ignored.
     */
    public void setRefreshing(final boolean refreshing) {
        if(swipeRefreshLayout!=null) {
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
        // The spinner shown here is cleared when the CategoriesLoadTask started by loadData
        // finishes.
        ViewUtils.scrollToTop(recyclerView,layoutManager);
        setRefreshing(true);
        loadData();
    }

    private class CategoriesLoadTask extends BaseAsyncTask<Void, Void, MenuConfig> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing(true);
        }

        @Override
        protected MenuConfig doInBackground(Void... params) {
            // Same cache file loadCachedCategories reads, so a successful fetch replaces what the
            // next cold start shows.
            File f= CacheFiles.getCacheFile(getActivity(), "cache_request_manga_categories_2.tmp");
            String file = f.getAbsolutePath();
            ApiClient client = new ApiClient();
            MenuConfig categories = client.getCategoriesV2();
            // Only a successful response with non-empty json is written, so a failed fetch leaves
            // the previous cache in place.
            if(categories !=null && categories.code==0
                    && !TextUtils.isEmpty(categories.json)) {
                FileUtils.writeTextFile(file,categories.json);
            }
            // Returned even when null or failed; onPostExecute filters it.
            return categories;
        }

        @Override
        protected void onPostExecute(MenuConfig categories) {
            super.onPostExecute(categories);
            // If the fragment lost its activity or was detached while the request ran, nothing is
            // touched, not even the spinner.
            if(getActivity() == null || isDetached()) {
                return;
            }

            // Cleared before the code check, so a failed fetch still stops the spinner.
            setRefreshing(false);
            if(categories==null || categories.code!=0)
                return;

            applyCategories(categories);
        }
    }

    /**
     * Pull-to-refresh listener set in onViewCreated; the layout has already shown its own spinner,
     * and onPreExecute sets it again.
     */
    public void onRefresh() {
        requestCategories();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A new tracker is made on each attach, under the name "category".
        statTracker=new FragmentViewTracker(this,"category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_function_and_categories,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills swipeRefreshLayout and recyclerView, which the lines below use.
        ButterKnife.bind(this,view);

        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // If categories was set before the view existed, the row appears as soon as the adapter is
        // attached.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Plain holder, not a RecyclerView.ViewHolder; the subclasses override bindData so that null
     * hides the view and anything else shows it.
     */
    private class BaseHolder<T> {
        public View itemView;

        public BaseHolder(View itemView) {
            this.itemView=itemView;
        }

        public void bindData(T data) {

        }
    }

    /**
     * One main category entry inside enterContainer.
     */
    private class EnterHolder extends BaseHolder<MenuItem> {
        public TextView titleView;

        public EnterHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(FragmentFunctionAndCategories.this::onItemClick);

            titleView=(TextView) itemView.findViewById(R.id.title);
        }

        @Override
        public void bindData(MenuItem data) {
            super.bindData(data);

            if(data==null) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);

                // Stored as the tag that onItemClick reads when the view is clicked.
                itemView.setTag(data);
                titleView.setText(data.title);
            }
        }
    }

    /**
     * One function shortcut inside functionContainer, with a logo loaded through FrescoLoader.
     */
    private class FunctionHolder extends BaseHolder<MenuHeader> {
        public SimpleDraweeView logoView;
        public TextView nameView;

        public FunctionHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(FragmentFunctionAndCategories.this::onItemClick);

            logoView=(SimpleDraweeView)itemView.findViewById(R.id.logo);
            nameView=(TextView) itemView.findViewById(R.id.name);
        }

        @Override
        public void bindData(MenuHeader data) {
            super.bindData(data);

            if(data==null) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);

                itemView.setTag(data);
                FrescoLoader.display(logoView, data.logo);
                nameView.setText(data.title);
                // data.titleColor must be a string Color.parseColor accepts, such as "#RRGGBB", or
                // this bind throws.
                nameView.setTextColor(Color.parseColor(data.titleColor));
            }
        }
    }

    /**
     * One tag inside tagContainer; it binds like EnterHolder.
     */
    private class TagHolder extends BaseHolder<MenuItem> {
        public TextView titleView;

        public TagHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(FragmentFunctionAndCategories.this::onItemClick);

            titleView=(TextView) itemView.findViewById(R.id.title);
        }

        @Override
        public void bindData(MenuItem data) {
            super.bindData(data);

            if(data==null) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);

                itemView.setTag(data);
                titleView.setText(data.title);
            }
        }
    }

    /**
     * The only row the adapter creates, holding the three section containers.
     */
    class FacHolder  extends RecyclerView.ViewHolder {
        @BindView(R.id.function_container)
        LinearLayout functionContainer;
        @BindView(R.id.enter_container)
        LinearLayout enterContainer;
        @BindView(R.id.tag_container)
        SpreadFlowLayout tagContainer;

        public FacHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this,itemView);

            // A new row empties the fragment-wide holder lists, so the bind methods build child
            // views into this row's containers instead of reusing holders whose views belong to an
            // earlier row.
            functionHolders.clear();
            enterHolders.clear();
            tagHolders.clear();
        }

        /**
         * Walks max(count, itemCount) slots. With 2 functions and 3 holders, slots 0 and 1 are
         * rebound and slot 2 gets null and is hidden. With 4 functions and 3 holders, slot 3 gets
         * a newly inflated view appended to functionContainer.
         */
        private void bindFunctions() {
            // A null or empty array hides the whole container and leaves existing child holders
            // untouched.
            if(categories.functions==null || categories.functions.length<=0) {
                functionContainer.setVisibility(View.GONE);
                return;
            }
            functionContainer.setVisibility(View.VISIBLE);
            int count=categories.functions.length;
            int itemCount = functionHolders.size();
            for(int i=0,len=Math.max(count,itemCount);i<len;++i) {
                MenuHeader f=null;
                FunctionHolder fuction=null;

                if(i<count) {
                    f=categories.functions[i];
                }

                if(i<itemCount) {
                    fuction=functionHolders.get(i);
                } else {
                    // Inflated against the container so it gets that container's layout params,
                    // but it is not attached until addView.
                    View itemView= LayoutInflater.from(getContext()).inflate(R.layout.item_fac_fuction,functionContainer,false);
                    fuction=new FunctionHolder(itemView);
                    functionHolders.add(fuction);
                    functionContainer.addView(itemView);
                }

                fuction.bindData(f);
            }
        }

        /**
         * Same slot walk as bindFunctions, over mainCategories and enterHolders.
         */
        private void bindEnters() {
            if(categories.mainCategories==null || categories.mainCategories.length<=0) {
                enterContainer.setVisibility(View.GONE);
                return;
            }

            enterContainer.setVisibility(View.VISIBLE);
            int count=categories.mainCategories.length;
            int itemCount=enterHolders.size();
            for(int i=0,len=Math.max(count,itemCount);i<len;++i) {
                MenuItem f=null;
                EnterHolder enter=null;

                if(i<count) {
                    f=categories.mainCategories[i];
                }

                if(i<itemCount) {
                    enter=enterHolders.get(i);
                } else {
                    View itemView=LayoutInflater.from(getContext()).inflate(R.layout.item_fac_enter,enterContainer,false);

                    // The cast holds because inflating against a LinearLayout gives
                    // LinearLayout.LayoutParams. Every entry after the first gets a 10dp left
                    // margin as a gap, and reused entries keep the margin they were given.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
                    if(i>0) {
                        lp.leftMargin = DisplayUtil.dipToPx(10.0f,getContext());
                    }

                    enterContainer.addView(itemView);
                    enter=new EnterHolder(itemView);
                    enterHolders.add(enter);
                }

                enter.bindData(f);
            }
        }

        /**
         * Same slot walk as bindFunctions, over items and tagHolders; offset is the number of tag
         * holders already built.
         */
        private void bindTags() {
            if(categories.items==null || categories.items.length<=0) {
                tagContainer.setVisibility(View.GONE);
                return;
            }

            tagContainer.setVisibility(View.VISIBLE);
            int count=categories.items.length;
            int offset=tagHolders.size();
            for(int i=0,len=Math.max(count,offset);i<len;++i) {
                MenuItem f=null;
                TagHolder tag=null;

                if(i<count) {
                    f=categories.items[i];
                }

                if(i<offset) {
                    tag=tagHolders.get(i);
                } else {
                    View itemView=LayoutInflater.from(getContext()).inflate(R.layout.item_fac_tag,tagContainer,false);
                    tagContainer.addView(itemView);
                    tag=new TagHolder(itemView);
                    tagHolders.add(tag);
                }

                tag.bindData(f);
            }
        }

        /**
         * Runs on every rebind of the single row; categories is non-null here because getItemCount
         * returns 0 while it is null.
         */
        public void bindSections() {
            bindFunctions();
            bindEnters();
            bindTags();
        }
    }

    private class FacAdapter extends RecyclerView.Adapter<FacHolder> {
        @Override
        public FacHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.content_function_and_categories,parent,false);
            return new FacHolder(inflate);
        }

        @Override
        public void onBindViewHolder(FacHolder holder, int position) {
            holder.bindSections();
        }

        @Override
        public int getItemCount() {
            // One row once any config has been accepted and none before, so the list stays empty
            // until cached or fetched data arrives.
            return categories==null?0:1;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This may run before onAttach has created the tracker, hence the null check.
        if(statTracker!=null) {
            statTracker.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        // Nudges the list when visibility changes; this is a no-op before the view is bound.
        refreshRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();

        statTracker.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        statTracker.pause();
    }
}
