/*
 * Lets the user pick images from device folders, either one image that returns at once or several
 * up to a limit, and returns their paths as a string list under "select_pic_item". onCreate reads
 * the mode, builds the views, then starts a background loader that asks AlbumLoader for the
 * folders. When the folders arrive, onBucketsLoaded selects the saved folder or the first one,
 * fills the grid and the folder list, and destroys the loader. After that, folder switches and
 * re-sorts work only on the in-memory lists. The grid skips thumbnail loads during scrolls and
 * fills them in once scrolling stops. selectedPaths is shared by grid binding, the bottom-bar text
 * and the preview activity's results.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.cache.ImageItemComparator;
import cn.elvetro.manga.cache.ImageDateComparator;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.model.album.AlbumFolder;
import cn.elvetro.manga.md.model.album.AlbumLoader;
import cn.elvetro.manga.md.model.album.ImageItem;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Image picker with a single-select mode (0) and a multi-select mode (1). It returns the chosen
 * item.path values as a string list under "select_pic_item" with RESULT_OK, and the selected bucket's
 * name is saved for the next launch.
 */
public class ActivitySelectPic extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.RetryListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView tvDone;
    private LinearLayout llBucket;
    private ImageView ivBucket;
    private TextView tvBucket;
    private View viewMask;
    private LinearLayout llSort;
    private ImageView ivSort;
    private TextView tvSort;
    private LinearLayout llPreview;
    private TextView tvPreview;
    private ListView lvBucket;
    private LinearLayout llSelectSort;
    private TextView tvTimeSort;
    private TextView tvNameSort;

    /**
     * Shows loading, empty and retry states. It is also handed to the loader so the loader can
     * show loading when it starts.
     */
    private ViewDownloadStatusBox statusBox;

    /**
     * Static id shared by every LoaderManager call here. The same id lets initLoader find a loader
     * that survived the previous activity instance.
     */
    public static int loaderId = 0;
    private BucketLoaderCallbacks loaderCallbacks;
    private BucketLoader bucketLoader;
    /**
     * Folders from AlbumLoader. changeSortMode rebuilds index 0 from every other folder's images,
     * so index 0 acts as the combined folder.
     */
    private List<AlbumFolder> buckets;
    /**
     * Points at the selected folder's own images list, not a copy, so re-sorting that folder
     * changes what the grid shows.
     */
    private ArrayList<ImageItem> picItems;
    private PicAdapter picAdapter;
    private BucketAdapter bucketAdapter;

    /**
     * Kept so a new limit warning can cancel the previous one instead of queueing behind it.
     */
    private Toast toast;
    private int selectMode = 0; //模式 0-单选/1-多选
    /**
     * Order is the order of selection. bindSelectState shows each path's index plus one as its
     * number.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private int selectCountMax = 9; //多选最大数量
    /**
     * Request code for the preview activity. onActivityResult accepts only this code.
     */
    private static int REQUEST_PIC_SELECT = 10;

    private GridLayoutManager layoutManager;
    /**
     * Set by the scroll listener. While true, bindThumb loads only thumbnails already in memory.
     */
    private boolean isScrolling = false;
    /**
     * Derived in onBindViewHolder and used by loadVisibleThumbs to choose its iteration order.
     */
    private boolean scrollDown = true;

    /**
     * Side of each square grid cell in pixels, computed in readIntentParams.
     */
    private int thumbSize;
    private int bucketThumbSize;

    private int sortMode = 0; //排序方式 0-名称/1-时间

    /**
     * Index into buckets of the folder shown in the grid. The delayed folder switch uses it to
     * clear the old selection.
     */
    private int selectedBucketIndex;

    /**
     * Launches the picker for a result. The caller gets the paths in onActivityResult under
     * "select_pic_item".
     */
    public static void start(Activity activity, int requestCode, int selectMode, int selectCountMax) {
        Intent intent = new Intent(activity, ActivitySelectPic.class);
        intent.putExtra("select_mode",selectMode);
        intent.putExtra("select_count_max",selectCountMax);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntentParams must run first because initViews reads selectMode. initViews must run
        // before initBucketLoader because the loader needs statusBox.
        setContentView(R.layout.act_select_pic);

        readIntentParams();
        initViews();
        initBucketLoader();
    }

    @Override
    public void onBackPressed() {
        // An open panel is closed first. The saved folder is written and the activity left only
        // when neither the folder list nor the sort panel is showing.
        if (lvBucket.isShown()) {
            hideBucketList();
        } else if (llSelectSort.isShown()) {
            hideSortOptions();
        } else {
            persistSelectedBucket();
            super.onBackPressed();
        }
    }

    private void readIntentParams() {
        // Mode 0 forces the limit to 1 and ignores the passed maximum. Mode 1 takes the maximum,
        // defaulting to 9.
        selectMode = getIntent().getIntExtra("select_mode",0);
        if (selectMode == 0) {
            selectCountMax = 1;
        } else {
            selectCountMax = getIntent().getIntExtra("select_count_max",9);
            if (selectCountMax <= 0) {
                finish();
            }
        }

        // Three columns with four 4dp gaps. For example, a 1080px screen at 3x density gives 4dp =
        // 12px, so (1080 - 48) / 3 = 344px per cell.
        thumbSize = (getResources().getDisplayMetrics().widthPixels - DisplayUtil.dipToPx(4f, this) * 4) / 3;
        bucketThumbSize = DisplayUtil.dipToPx(60f, this);

        // Must exist before initBucketLoader runs in onCreate. onRetry also checks it for null.
        loaderCallbacks = new BucketLoaderCallbacks();
    }

    private void initBucketLoader() {
        // initLoader returns a loader that already exists under loaderId, or calls onCreateLoader
        // to make one.
        bucketLoader = (BucketLoader) getLoaderManager().initLoader(loaderId, null, loaderCallbacks);
        // A loader kept from an earlier activity instance still holds that instance's status box.
        // It is pointed at the current one, and loading is shown because onStartLoading may not
        // run again for it.
        if (bucketLoader.statusBox != statusBox) {
            bucketLoader.statusBox = statusBox;
            statusBox.showDefaultLoading();
        }
    }

    /**
     * Raw LoaderCallbacks type, so onLoadFinished receives Object and casts it to the folder list.
     */
    private class BucketLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<List<AlbumFolder>> onCreateLoader(int id, Bundle args) {
            // Reuses bucketLoader if this activity already made one, such as when onRetry goes
            // back through initLoader. The loader is built with the sortMode current at that
            // moment.
            if (bucketLoader == null) {
                bucketLoader = new BucketLoader(ActivitySelectPic.this, statusBox, sortMode);
            }
            return bucketLoader;
        }


        @Override
        @SuppressWarnings("unchecked")
        public void onLoadFinished(android.content.Loader loader, Object data) {
            onBucketsLoaded(loader, (List)data);
        }

        @Override
        public void onLoaderReset(android.content.Loader loader) {
        }

        public void onBucketsLoaded(android.content.Loader<List<AlbumFolder>> loader, List<AlbumFolder> data) {
            // A null or empty result keeps the grid unset and shows the empty message in the
            // status box.
            if (data != null && data.size() > 0) {
                buckets = data;

                // Restores the folder chosen on an earlier visit. The first folder whose name
                // equals the saved name wins, and index 0 is the fallback when there is no match
                // or nothing saved.
                String selectedBucketName = SettingsPrefs.getInstance().getSelectImageBucket(ActivitySelectPic.this);
                if (!TextUtils.isEmpty(selectedBucketName)) {
                    boolean b = false;
                    for (AlbumFolder bucket:ActivitySelectPic.this.buckets) {
                        if (!TextUtils.isEmpty(bucket.name) && bucket.name.equals(selectedBucketName)) {
                            bucket.selected = true;
                            picItems = bucket.images;
                            selectedBucketIndex = buckets.indexOf(bucket);

                            tvBucket.setText(bucket.name);
                            b = true;
                            break;
                        }
                    }

                    if (!b) {
                        buckets.get(0).selected = true;
                        picItems = buckets.get(0).images;
                        selectedBucketIndex = 0;
                        tvBucket.setText(buckets.get(0).name);
                    }
                } else {
                    buckets.get(0).selected = true;
                    picItems = buckets.get(0).images;
                    selectedBucketIndex = 0;
                    tvBucket.setText(buckets.get(0).name);
                }

                // The adapters are created only here, after buckets and picItems are set. Code
                // that calls picAdapter, such as changeSortMode, first checks that buckets is
                // loaded.
                picAdapter = new PicAdapter();
                recyclerView.setAdapter(picAdapter);

                bucketAdapter = new BucketAdapter();
                lvBucket.setAdapter(bucketAdapter);

                // The data now lives in the activity fields, so the loader is dropped. A later
                // start does not reload, and sorting works in memory.
                getLoaderManager().destroyLoader(loaderId);

                if (statusBox != null) {
                    statusBox.hide();
                }
            } else {
                if (statusBox != null) {
                    statusBox.showEmpty(getString(R.string.get_pic_null_tips));
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity. It keeps only the status box and the sort
     * mode fixed when it was built.
     */
    private static class BucketLoader extends AsyncTaskLoader<List<AlbumFolder>> {

        private ViewDownloadStatusBox statusBox;
        private int sortMode;

        public BucketLoader(Context context, ViewDownloadStatusBox box, int sortMode) {
            super(context);

            statusBox = box;
            this.sortMode = sortMode;
        }

        /**
         * Runs on the loader's background thread through loadInBackground. AlbumLoader is
         * initialised with the loader's context before the folders are requested in sortMode
         * order.
         */
        public List<AlbumFolder> loadBuckets() {
            AlbumLoader loader= AlbumLoader.getInstance();
            loader.init(getContext());
            return loader.getFolders(sortMode);
        }

        @Override
        public List<AlbumFolder> loadInBackground() {
            return loadBuckets();
        }

        public void deliverBuckets(List<AlbumFolder> buckets) {
            super.deliverResult(buckets);
        }

        /**
         * Results reach LoaderManager, and so onLoadFinished, through deliverBuckets, which calls
         * the base deliverResult.
         */
        @Override
        public void deliverResult(List<AlbumFolder> data) {
            deliverBuckets(data);
        }

        @Override
        protected void onStartLoading() {
            // No result is cached in the loader, so every start runs a fresh background load and
            // shows the loading state.
            forceLoad();

            if (statusBox != null) {
                statusBox.showDefaultLoading();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels a load still in progress.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
        }

    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvDone = (TextView) findViewById(R.id.tv_done);
        llBucket = (LinearLayout) findViewById(R.id.ll_bucket);
        tvBucket = (TextView) findViewById(R.id.tv_bucket);
        ivBucket = (ImageView) findViewById(R.id.iv_bucket);
        llSort = (LinearLayout) findViewById(R.id.ll_sort);
        tvSort = (TextView) findViewById(R.id.tv_sort);
        ivSort = (ImageView) findViewById(R.id.iv_sort);
        llPreview = (LinearLayout) findViewById(R.id.ll_preview);
        tvPreview = (TextView) findViewById(R.id.tv_preview);
        tvPreview.setVisibility(View.GONE);

        //底部栏
        if (selectMode == 0) {
            tvDone.setVisibility(View.GONE);
        } else {
            tvDone.setVisibility(View.VISIBLE);
            tvDone.setOnClickListener(this);
        }
        findViewById(R.id.rl_bottom).setOnClickListener(this);
        llBucket.setOnClickListener(this);
        llSort.setOnClickListener(this);
        llPreview.setOnClickListener(this);

        //Picture List
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Switches thumbnail loading off while the list is being dragged or settling. Once it is
        // idle, the cells that got a placeholder are loaded.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        loadVisibleThumbs();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        isScrolling = true;
                        break;
                }
            }
        });

        //View mask
        viewMask = (View) findViewById(R.id.view_mask);
        viewMask.setVisibility(View.GONE);
        viewMask.setOnClickListener(this);

        //图片分类 ListView
        lvBucket = (ListView) findViewById(R.id.lv_bucket);
        lvBucket.setVisibility(View.GONE);
        // The tapped folder is marked in the list right away. The grid swap and list close are
        // posted 100ms later so the tick shows before the list slides away.
        lvBucket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Clears every other folder's flag, so exactly one folder is selected.
                // persistSelectedBucket and the album-name loop in onClick rely on this.
                buckets.get(position).selected = true;

                for (int i = 0;i<buckets.size();i++) {
                    if (i != position) {
                        buckets.get(i).selected = false;
                    }
                }
                bucketAdapter.notifyDataSetChanged();
                tvBucket.setText(buckets.get(position).name);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buckets.get(selectedBucketIndex).selected = false;
                        buckets.get(position).selected = true;
                        picItems = buckets.get(position).images;
                        selectedBucketIndex = position;
                        picAdapter.notifyDataSetChanged();
                        hideBucketList();
                    }
                }, 100);

                // Runs before the delayed switch, but the selected flags are already updated, so
                // the new folder's name is saved.
                persistSelectedBucket();
            }
        });

        //排序方式选择 linearLayout
        llSelectSort = (LinearLayout) findViewById(R.id.ll_select_sort);
        llSelectSort.setVisibility(View.GONE);
        tvTimeSort = (TextView) findViewById(R.id.tv_time_sort);
        tvNameSort = (TextView) findViewById(R.id.tv_name_sort);
        tvTimeSort.setOnClickListener(this);
        tvNameSort.setOnClickListener(this);

        // At this point buckets is still null, so this only sets the sort label and text colours
        // for the initial mode 0 and sorts nothing.
        changeSortMode(sortMode);

        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        statusBox.reset();
        // The activity implements RetryListener, so a retry tap in the status box reaches onRetry.
        statusBox.setIDownloadStatusBoxBtn(this);
    }

    /**
     * Re-binds every cell currently attached to the grid. Positions with no holder are skipped and
     * bind later in onBindViewHolder. This is needed after a removal because later numbers shift:
     * with [a, b, c] selected, removing a turns b into 1 and c into 2.
     */
    private void refreshSelectStates() {
        for (int i = 0;i<picItems.size();i++) {
            PicViewHolder holder = (PicViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            ImageItem item = picItems.get(i);
            if (holder != null) {
                bindSelectState(i,item,holder);
            }
        }
    }

    private void loadVisibleThumbs() {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        // The first and last positions are -1 when nothing is laid out. This guard skips that case
        // and any inverted range.
        if (lastVisiblePosition >= firstVisiblePosition && firstVisiblePosition >= 0) {
            int visibleCount = lastVisiblePosition - firstVisiblePosition + 1;
            int step;

            // Loads in the scroll direction. For example, with first 6 and last 14 the count is 9:
            // scrolling down visits 6 to 14, scrolling up visits 14 down to 6.
            if (scrollDown) {
                step = 1;
            } else {
                step = -1;
                firstVisiblePosition = lastVisiblePosition;
            }

            for (int i = 0;i<visibleCount;i++) {
                int position = firstVisiblePosition + i * step;
                if (position >= 0) {
                    PicViewHolder holder = (PicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    ImageItem item = picItems.get(position);

                    // The thumb's tag is false only after bindThumb left a placeholder. A missing
                    // holder counts as loaded and is skipped.
                    boolean loaded = holder == null || (boolean) holder.thumb.getTag();

                    if (!loaded) {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(item.path)))
                                .setResizeOptions(new ResizeOptions(thumbSize,thumbSize))
                                .build();

                        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setOldController(holder.thumb.getController())
                                .setImageRequest(request)
                                .build();

                        holder.thumb.setController(controller);
                        // Marks the cell loaded so a later idle pass does not request it again.
                        holder.thumb.setTag(true);
                    }
                }
            }
        }
    }

    private void bindThumb(ImageItem item, PicViewHolder holder) {
        Uri uri = Uri.fromFile(new File(item.path));

        // During a scroll, an image not already in the bitmap memory cache gets an empty
        // placeholder and a false tag, so loadVisibleThumbs requests it once scrolling stops.
        if (isScrolling  && !Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
            holder.thumb.setImageURI((String) null);
            holder.thumb.setTag(false);
        } else {
            // Decodes at the cell size to limit memory. Passing the old controller lets Fresco
            // reuse it for the recycled view.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(thumbSize,thumbSize))
                    .build();

            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.thumb.getController())
                    .setAutoPlayAnimations(true)
                    .setImageRequest(request)
                    .build();

            holder.thumb.setController(controller);
            holder.thumb.setTag(true);
        }
    }

    private void bindSelectState(int position, ImageItem item, PicViewHolder holder) {
        // Single mode shows only a checked icon. Multi mode also shows the 1-based position in
        // selectedPaths, so the third path selected shows "3".
        if (selectedPaths.contains(item.path)) {
            if (selectMode == 0) {
                holder.selectIcon.setImageResource(R.drawable.ic_select_bucket);
            } else {
                holder.selectIcon.setImageResource(R.drawable.shape_round_select_pic);
                holder.selectCountText.setVisibility(View.VISIBLE);
                holder.selectCountText.setText(String.valueOf(selectedPaths.indexOf(item.path) + 1));
            }
        } else {
            if (selectMode == 0) {
                holder.selectIcon.setImageResource(R.drawable.ic_select_pic_big);
            } else {
                holder.selectIcon.setImageResource(R.drawable.ic_select_pic_big);
                holder.selectCountText.setVisibility(View.GONE);
            }
        }

        // The position is stored as a tag because onClick is shared by all cells and reads the tag
        // to find the item.
        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnClickListener(this);

        // The select toggle area is wired only in multi mode. In single mode it is hidden in
        // onCreateViewHolder.
        if (selectMode == 1) {
            holder.selectLayout.setTag(position);
            holder.selectLayout.setOnClickListener(this);
        }
    }

    private void sortList(List<ImageItem> items) {
        // Collections.sort can throw IllegalArgumentException when a comparator breaks its
        // contract. The exception is printed and the list stays in whatever order it has.
        try {
            // Mode 0 uses ImageItemComparator, any other mode uses ImageDateComparator.
            Collections.sort(items, sortMode==0 ? new ImageItemComparator() : new ImageDateComparator());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void changeSortMode(int newSortMode) {
        // The label and highlight colour are updated on every call, even when the mode is
        // unchanged.
        if (newSortMode == 1) {
            tvTimeSort.setTextColor(getResources().getColor(R.color.text_emphasized));
            tvNameSort.setTextColor(getResources().getColor(R.color.text_title));
            tvSort.setText(getString(R.string.sort_by_time));
        } else {
            tvTimeSort.setTextColor(getResources().getColor(R.color.text_title));
            tvNameSort.setTextColor(getResources().getColor(R.color.text_emphasized));
            tvSort.setText(getString(R.string.sort_by_name));
        }

        // Re-sorting happens only on a real mode change after folders have loaded. Each other
        // folder is sorted, then index 0 is rebuilt as their concatenation and sorted as a whole.
        if (sortMode != newSortMode && buckets != null && !buckets.isEmpty()) {
            sortMode = newSortMode;
            buckets.get(0).images.clear();
            for (int i = 1;i<buckets.size();i++) {
                sortList(buckets.get(i).images);
                buckets.get(0).images.addAll(buckets.get(i).images);
            }
            sortList(buckets.get(0).images);
            picAdapter.notifyDataSetChanged();
        }
    }

    private void persistSelectedBucket() {
        // Saves the name of the first folder flagged selected. Nothing is written before folders
        // have loaded.
        if (buckets != null && buckets.size() > 0) {
            for (AlbumFolder bucket:buckets) {
                if (bucket.selected) {
                    SettingsPrefs.getInstance().setSelectImageBucket(this,bucket.name);
                    break;
                }
            }
        }
    }

    private void showBucketList() {
        // setFillAfter keeps the arrow flipped after 180 degrees. hideBucketList turns it from 180
        // to 360 so it points back the other way.
        RotateAnimation ivBucketAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ivBucketAnim.setDuration(300);
        ivBucketAnim.setFillAfter(true);
        ivBucket.startAnimation(ivBucketAnim);

        AlphaAnimation viewMaskAnim = new AlphaAnimation(0f, 1f);
        viewMaskAnim.setDuration(300);
        viewMask.setAnimation(viewMaskAnim);
        viewMask.setVisibility(View.VISIBLE);

        // Slides the list up from one parent height below into place while the mask fades in over
        // 300ms.
        TranslateAnimation lvBucketAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
        lvBucketAnim.setDuration(300);
        lvBucket.setAnimation(lvBucketAnim);
        lvBucket.setVisibility(View.VISIBLE);
    }

    private void hideBucketList() {
        RotateAnimation ivBucketAnim = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ivBucketAnim.setDuration(300);
        ivBucketAnim.setFillAfter(true);
        ivBucket.startAnimation(ivBucketAnim);

        AlphaAnimation viewMaskAnim = new AlphaAnimation(1f, 0f);
        viewMaskAnim.setDuration(300);
        viewMask.setAnimation(viewMaskAnim);
        viewMask.setVisibility(View.GONE);

        // Slides the list down by its own height while the mask fades out. Visibility is set to
        // GONE at once and the animation plays over it.
        TranslateAnimation lvBucketAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 1f);
        lvBucketAnim.setDuration(300);
        lvBucket.setAnimation(lvBucketAnim);
        lvBucket.setVisibility(View.GONE);
    }

    private void showSortOptions() {
        // Same arrow, mask and slide animations as the folder list, applied to the sort panel.
        RotateAnimation ivSortAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ivSortAnim.setDuration(300);
        ivSortAnim.setFillAfter(true);
        ivSort.startAnimation(ivSortAnim);

        AlphaAnimation viewMaskAnim = new AlphaAnimation(0f, 1f);
        viewMaskAnim.setDuration(300);
        viewMask.setAnimation(viewMaskAnim);
        viewMask.setVisibility(View.VISIBLE);

        TranslateAnimation llSelectSortAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
        llSelectSortAnim.setDuration(300);
        llSelectSort.setAnimation(llSelectSortAnim);
        llSelectSort.setVisibility(View.VISIBLE);
    }

    private void hideSortOptions() {
        RotateAnimation ivSortAnim = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ivSortAnim.setDuration(300);
        ivSortAnim.setFillAfter(true);
        ivSort.startAnimation(ivSortAnim);

        AlphaAnimation viewMaskAnim = new AlphaAnimation(1f, 0f);
        viewMaskAnim.setDuration(300);
        viewMask.setAnimation(viewMaskAnim);
        viewMask.setVisibility(View.GONE);

        TranslateAnimation llSelectSortAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 1f);
        llSelectSortAnim.setDuration(300);
        llSelectSort.setAnimation(llSelectSortAnim);
        llSelectSort.setVisibility(View.GONE);
    }

    private void updateDoneText() {
        if (selectedPaths.size() > 0) {
            // Passes the selected count and the limit to the format string, for example 2 and 9.
            // The preview button appears only while something is selected.
            tvDone.setText(getString(R.string.pic_select_done_num, selectedPaths.size(), selectCountMax));
            tvPreview.setText(getString(R.string.pic_select_preview_num, selectedPaths.size()));
            tvPreview.setVisibility(View.VISIBLE);
        } else {
            tvDone.setText(getString(R.string.pic_select_done));
            tvPreview.setText(getString(R.string.pic_select_preview));
            tvPreview.setVisibility(View.GONE);
        }
    }

    //RetryListener
    @Override
    public void onRetry(int blackBoxType) {
        // Reuses the existing loader, or goes back through onCreateLoader, which hands back the
        // existing bucketLoader if there is one, and then forces a fresh load.
        if (loaderCallbacks != null) {
            getLoaderManager().initLoader(loaderId, null, loaderCallbacks).forceLoad();
            // The status box may not exist yet, so it is checked before showing loading.
            if (statusBox != null) {
                statusBox.showDefaultLoading();
            }
        }
    }

    private class BucketViewHolder {
        public SimpleDraweeView bucketThumb;
        public TextView bucketName;
        public ImageView bucketSelect;
    }

    private class BucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows until the folders are loaded, so the list is safe to show before
            // then.
            return buckets==null ? 0 : buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets==null ? null : buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BucketViewHolder holder;

            // Rows are recycled: a new row stores its view holder in its tag, and a reused row
            // reads the holder back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_bucket,parent,false);
                holder = new BucketViewHolder();

                holder.bucketThumb = (SimpleDraweeView) convertView.findViewById(R.id.iv_bucket_image);
                holder.bucketName = (TextView) convertView.findViewById(R.id.tv_bucket_name);
                holder.bucketSelect = (ImageView) convertView.findViewById(R.id.iv_bucket_select);

                convertView.setTag(holder);
            } else {
                holder = (BucketViewHolder) convertView.getTag();
            }

            AlbumFolder bucket = buckets.get(position);

            // The folder's first image is the cover, decoded at the 60dp size. An empty folder
            // clears the image so a recycled row does not keep another folder's cover.
            if (bucket.images != null && bucket.images.size() > 0) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(bucket.images.get(0).path)))
                        .setResizeOptions(new ResizeOptions(bucketThumbSize, bucketThumbSize))
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.bucketThumb.getController())
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .build();
                holder.bucketThumb.setController(controller);
            } else {
                holder.bucketThumb.setImageURI((String)null);
            }

            holder.bucketName.setText(bucket.name);

            // The tick shows on the folder whose selected flag is set. Item clicks update these
            // flags, then call notifyDataSetChanged.
            if (bucket.selected) {
                holder.bucketSelect.setVisibility(View.VISIBLE);
            } else {
                holder.bucketSelect.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public SimpleDraweeView thumb;
        public RelativeLayout selectLayout;
        public ImageView selectIcon;
        public TextView selectCountText;

        public PicViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PicAdapter extends RecyclerView.Adapter<PicViewHolder> {
        private int lastPosition;

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = getLayoutInflater().inflate(R.layout.item_select_pic,parent,false);
            PicViewHolder holder = new PicViewHolder(view);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            holder.thumb = (SimpleDraweeView) view.findViewById(R.id.item_pic);
            holder.selectLayout = (RelativeLayout) view.findViewById(R.id.rl_select);
            holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
            holder.selectCountText = (TextView) view.findViewById(R.id.tv_select);

            // The select toggle area exists only for multi mode.
            if (selectMode == 0 ) {
                holder.selectLayout.setVisibility(View.GONE);
            } else {
                holder.selectLayout.setVisibility(View.VISIBLE);
            }

            //adjust item layout params
            ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
            params.width = thumbSize;
            params.height = thumbSize;
            holder.thumb.requestLayout();

            return holder;
        }

        @Override
        public void onBindViewHolder(PicViewHolder holder, int position) {
            // Direction is taken from successive binds. Binding 20 after 19 means down, binding 5
            // after 6 means up. An equal position counts as down.
            scrollDown = position >= lastPosition;
            lastPosition = position;

            ImageItem item = picItems.get(position);

            bindThumb(item,holder);
            bindSelectState(position, item, holder);
        }

        @Override
        public int getItemCount() {
            return picItems==null ? 0 : picItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_PIC_SELECT && resultCode==RESULT_OK) {
            // The preview activity returns its edited list, which replaces selectedPaths. Grid
            // marks and the bottom bar are then redrawn to match.
            selectedPaths = data.getStringArrayListExtra("select_pic_item");
            refreshSelectStates();
            updateDoneText();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_done:
                // Done needs at least one selection. The current folder is saved before the paths
                // are returned.
                if (selectedPaths.size() > 0) {
                    persistSelectedBucket();
                    setResult(RESULT_OK,new Intent().putStringArrayListExtra("select_pic_item",selectedPaths));
                    finish();
                } else {
                    Toast.makeText(this,getString(R.string.pic_select_null_tips),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_bucket:
                // The folder list and sort panel are exclusive: each toggle does nothing while the
                // other panel is open.
                if (!llSelectSort.isShown()) {
                    if (!lvBucket.isShown()) {
                        showBucketList();
                    } else {
                        hideBucketList();
                    }
                }
                break;
            case R.id.ll_preview:
                if (selectedPaths.size() > 0 && !lvBucket.isShown()) {
                    // The preview gets ImageItems carrying only the path, rebuilt from
                    // selectedPaths in selection order.
                    ArrayList<ImageItem> selectImageItems = new ArrayList<>();
                    for (String sPath:selectedPaths) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.path = sPath;
                        selectImageItems.add(imageItem);
                    }
                    ActivitySelectPicPreview.start(this,selectedPaths,true,selectImageItems,null,0,selectCountMax,selectMode,0,REQUEST_PIC_SELECT);
                }
                break;
            case R.id.ll_sort:
                if (!lvBucket.isShown()) {
                    if (!llSelectSort.isShown()) {
                        showSortOptions();
                    } else {
                        hideSortOptions();
                    }
                }
                break;
            case R.id.view_mask:
                if (lvBucket.isShown()) {
                    hideBucketList();
                }

                if (llSelectSort.isShown()) {
                    hideSortOptions();
                }
                break;
            case R.id.tv_time_sort:
                // The panel closes first, then changeSortMode re-sorts only if the mode actually
                // changes.
                hideSortOptions();
                changeSortMode(1);
                break;
            case R.id.tv_name_sort:
                hideSortOptions();
                changeSortMode(0);
                break;
            case R.id.rl_item:
                int i = (int) v.getTag();
                // Single mode returns the tapped path at once as a one-item list. Multi mode opens
                // the preview at the tapped position in the current folder.
                if (selectMode == 0) {
                    selectedPaths.clear();
                    selectedPaths.add(picItems.get(i).path);
                    setResult(RESULT_OK,new Intent().putStringArrayListExtra("select_pic_item",selectedPaths));
                    finish();
                } else {
                    if (!lvBucket.isShown()) {
                        String albumName = "";
                        // With no break, the name taken is the last selected folder. Since the
                        // item click clears all other flags, that is the only one.
                        for (AlbumFolder bucket:buckets) {
                            if (bucket.selected) {
                                albumName = bucket.name;
                            }
                        }
                        ActivitySelectPicPreview.start(this,selectedPaths,false,null,albumName,i,selectCountMax,selectMode,sortMode,REQUEST_PIC_SELECT);
                    }
                }
                break;
            case R.id.rl_select:
                int j = (int) v.getTag();
                ImageItem item = picItems.get(j);
                if (!lvBucket.isShown()) {
                    // Removing a path re-binds every visible cell because later numbers shift.
                    // Adding a path re-binds only the tapped cell because it gets the next number
                    // and no other number changes.
                    if (selectedPaths.contains(item.path)) {
                        selectedPaths.remove(item.path);
                        refreshSelectStates();
                    } else {
                        // At the limit, nothing is added. The previous toast is cancelled and a
                        // new one shown, so repeated taps do not queue warnings.
                        if (selectedPaths.size() < selectCountMax) {
                            selectedPaths.add(item.path);
                            PicViewHolder holder = (PicViewHolder) recyclerView.findViewHolderForAdapterPosition(j);
                            if (holder != null) {
                                bindSelectState(j,item,holder);
                            }
                        } else {
                            if (toast == null) {
                                toast = Toast.makeText(this,getString(R.string.pic_select_tips,selectCountMax),Toast.LENGTH_SHORT);
                            } else {
                                toast.cancel();
                                toast = Toast.makeText(this,getString(R.string.pic_select_tips,selectCountMax),Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        }
                    }
                    // Runs after both add and remove so the counts in the done and preview text
                    // match selectedPaths.
                    updateDoneText();
                }
                break;
            default:
        }
    }
}
