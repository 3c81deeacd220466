/*
 * Shows one topic's entries in a two-column staggered grid, with an optional full-width
 * recommendation header first and a load-more footer last. onCreate derives the column width from
 * the screen width and spacing, wires the adapter, spacing decoration and scroll listener, then
 * starts the first visible load. LoadTopicTask asks for 50 entries from offset loadedCount and
 * appends them to topicItems; from the first page only it also fills recomItems and the title. It
 * then updates hasMore and refreshes the adapter. The adapter, decoration and click listener all
 * share one mapping: adapter positions shift by one while recomItems is non-empty, and the footer
 * row exists only while hasMore is true.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.PanelResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.ui.ViewRecomListHeader;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTopicDetail extends BukaTranslucentFragmentActivity implements ViewDownloadStatusBox.RetryListener, ViewRecomListHeader.RecomListHeaderListener {
    /**
     * Panel id sent with each request; it is 0 when the launching intent carried no "key_pid"
     * extra.
     */
    private int topicId;
    private String title;
    /**
     * Set in onPreExecute and cleared in onPostExecute; the scroll listener reads it so it does
     * not start a new load while one is running.
     */
    private boolean loading;
    /**
     * Copied from the response's hasNext and decides whether getItemCount adds the footer row.
     */
    private boolean hasMore;
    /**
     * Offset for the next request, advanced by the number of entries received; while it is still
     * 0, a response counts as the first page.
     */
    private int loadedCount;
    /**
     * When true, the footer shows an error text and becomes tappable to retry.
     */
    private boolean loadFailed;

    private int screenWidth;
    private int itemSpacing;
    /**
     * Width of one column's image, set in onCreate so that two columns plus three spacings fill
     * the screen.
     */
    private int itemWidth;

    private TextView titleView;
    private ViewDownloadStatusBox downloadStatusBox;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private TopicAdapter adapter;
    private LoadTopicTask loadTask;

    public List<PanelResponse.PanelItem> recomItems = new ArrayList<>();
    public List<PanelResponse.PanelItem> topicItems = new ArrayList<>();

    // view types: 1 = recommend header, 2 = topic item, 3 = load-more footer
    private class TopicAdapter extends RecyclerView.Adapter {
        /**
         * Example: with a header, hasMore true and 3 topics, getItemCount is 5, so position 0 is
         * the header, 1 to 3 are topics and 4 is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (position == 0 && !recomItems.isEmpty()) {
                viewType = 1;
            } else if (position == getItemCount() - 1 && hasMore) {
                viewType = 3;
            } else {
                viewType = 2;
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            if (viewType == 1) {
                RecomHeaderViewHolder recomHolder;
                final ViewRecomListHeader header = (ViewRecomListHeader) getLayoutInflater().inflate(R.layout.view_header_recom_list, parent, false);

                // The header's height follows the aspect ratio of the first recommendation: a
                // 720x360 item on a 1080 px screen gives 540 px.
                final PanelResponse.PanelItem panelItem = recomItems.get(0);

                header.init();
                header.setData(recomItems);
                header.setRecomListHeaderListener(ActivityTopicDetail.this);

                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) header.getLayoutParams();
                // A full span makes the header cross both columns instead of sitting in one.
                params.setFullSpan(true);
                params.width = screenWidth;
                params.height = screenWidth * panelItem.height / panelItem.width;
                header.requestLayout();
                ViewTreeObserver vto = header.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

                recomHolder = new RecomHeaderViewHolder(header);
                recomHolder.header = header;

                holder = recomHolder;
            } else if (viewType == 3) {
                View itemView = getLayoutInflater().inflate(R.layout.item_load_more, parent, false);
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                // Like the header, the footer spans both columns so it sits alone at the bottom.
                params.setFullSpan(true);
                params.width = screenWidth;
                itemView.setLayoutParams(params);
                LoadMoreViewHolder loadMoreHolder = new LoadMoreViewHolder(itemView);
                loadMoreHolder.moreLayout = (LinearLayout) itemView.findViewById(R.id.more_layout);
                loadMoreHolder.progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
                loadMoreHolder.textView = (TextView) itemView.findViewById(R.id.text);

                holder = loadMoreHolder;
            } else if (viewType == 2) {
                View itemView = getLayoutInflater().inflate(R.layout.item_topic_content, parent, false);

                TopicViewHolder contentHolder = new TopicViewHolder(itemView);
                contentHolder.itemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
                contentHolder.logo = (SimpleDraweeView) itemView.findViewById(R.id.logo);
                contentHolder.nameView = (TextView) itemView.findViewById(R.id.name);
                // One shared listener serves every row; it tells rows apart by view id and reads
                // the data index from the tag.
                contentHolder.itemLayout.setOnClickListener(itemClickListener);

                holder = contentHolder;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows are not rebound here, so the header keeps the data it was given when its
            // holder was created.
            int type = holder.getItemViewType();

            if (type == 3) {
                LoadMoreViewHolder loader = (LoadMoreViewHolder) holder;
                // After a failure the footer gets the click listener, whose more_layout case
                // reloads silently; while loading, the listener is removed so taps do nothing.
                if (loadFailed) {
                    loader.moreLayout.setOnClickListener(itemClickListener);
                    loader.progressBar.setVisibility(View.GONE);
                    loader.textView.setText(R.string.itemMoreErr);
                } else {
                    loader.moreLayout.setOnClickListener(null);
                    loader.progressBar.setVisibility(View.VISIBLE);
                    loader.textView.setText(R.string.itemLoading);
                }
            } else if (type == 2) {
                // Turns an adapter position into a topicItems index: with a header, adapter
                // position 3 reads topicItems[2].
                int dataPosition = recomItems.isEmpty() ? position : position - 1;

                final PanelResponse.PanelItem item = topicItems.get(dataPosition);
                TopicViewHolder contentHolder = (TopicViewHolder) holder;
                // The tag carries the data index that ItemClickListener reads back on click.
                contentHolder.itemLayout.setTag(dataPosition);
                ViewGroup.LayoutParams params = contentHolder.logo.getLayoutParams();
                params.width = itemWidth;
                // The image height scales with the item's ratio: itemWidth 504 and a 300x400 item
                // give 672 px.
                params.height = itemWidth * item.height / item.width;
                contentHolder.logo.requestLayout();
                if (!TextUtils.isEmpty(item.logoUrl)) {
                    contentHolder.logo.setImageURI(Uri.parse(item.logoUrl));
                } else {
                    // A recycled holder would otherwise keep the previous row's image.
                    contentHolder.logo.setImageURI((String) null);
                }
                contentHolder.nameView.setText(item.title);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the topic rows, plus one for the header when present and one for the footer
            // while hasMore is true.
            int count = topicItems.size();
            if (!recomItems.isEmpty()) {
                ++count;
            }
            if (hasMore) {
                ++count;
            }
            return count;
        }
    }

    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int halfSpacing;

        public SpaceItemDecoration(int space) {
            this.spacing = space;
            // Inner edges get half a spacing each, so adjacent columns are one spacing apart and
            // the outer edges get a full one; that makes three spacings per row, matching how
            // itemWidth is derived.
            this.halfSpacing = space / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = recyclerView.getChildAdapterPosition(view);

            // The header and footer span the full width, so they get no side insets.
            if (!recomItems.isEmpty() && position == 0) {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                outRect.bottom = 0;
            } else if (hasMore && position == adapter.getItemCount() - 1) {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                outRect.bottom = 0;
            } else {
                // Only the first grid row gets a top gap: positions 0 and 1 without a header, or 1
                // and 2 with one.
                if (recomItems.isEmpty() && (position == 0 || position == 1)
                        || !recomItems.isEmpty() && (position == 1 || position == 2)) {
                    outRect.top = spacing;
                } else {
                    outRect.top = 0;
                }

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                // Span index 0 is the left column, which gets the full outer spacing on its left.
                if (layoutParams.getSpanIndex() == 0) {
                    outRect.left = spacing;
                    outRect.right = halfSpacing;
                } else {
                    outRect.left = halfSpacing;
                    outRect.right = spacing;
                }
                outRect.bottom = 0;
            }

            // The last adapter row, footer or topic, gets bottom spacing so the list does not end
            // flush with the edge.
            if (position == adapter.getItemCount() - 1) {
                outRect.bottom = spacing;
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_layout:
                    // The tag is the topicItems index set in onBindViewHolder.
                    int position = (Integer) v.getTag();
                    PanelResponse.PanelItem item = topicItems.get(position);
                    LinkLauncher.launchWithBundle(ActivityTopicDetail.this, item.ctrlType, item.ctrlParam, ReferConstants.TOPIC_DETAIL, null, item.title, 0);
                    break;

                case R.id.more_layout:
                    // Retrying from the footer is silent, so the error shows in the footer rather
                    // than the full-screen status box.
                    loadTopics(true);
                    break;

                default:
                    break;
            }
        }
    }

    public ItemClickListener itemClickListener = new ItemClickListener();

    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        /**
         * One slot per span; the layout manager has two columns and reports each column's last
         * visible position.
         */
        private int[] lastPositions = new int[2];

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            layoutManager.findLastVisibleItemPositions(lastPositions);
            int lastVisiblePosition = findMaxValue(lastPositions);

            // Only downward scrolls count. Loading starts once the furthest visible row passes the
            // item count minus 5 and no load is running: with 53 rows, position 49 triggers it.
            if (dy > 0) {
                if (lastVisiblePosition > adapter.getItemCount() - 5 && !loading) {
                    loadTopics(true);
                }
            }
        }

        /**
         * Returns 0 for an empty array; otherwise it returns the largest entry.
         */
        private int findMaxValue(int[] lastPositions) {
            int max = 0;
            int length = lastPositions.length;
            if (length != 0) {
                max = lastPositions[0];
                for (int i = 1; i < length; i++) {
                    max = Math.max(max, lastPositions[i]);
                }
            }
            return max;
        }
    }

    private class LoadTopicTask extends BaseAsyncTask<Void, Void, PanelResponse> {
        /**
         * A silent load never uses the full-screen status box; only the footer reflects its
         * progress or failure.
         */
        private boolean silent;

        public LoadTopicTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected PanelResponse doInBackground(Void... params) {
            ApiClient api = new ApiClient();
            // Requests a page of 50 starting at loadedCount, also passing the last CP list read
            // from the settings.
            return api.getRecommendHome(topicId, loadedCount, 50, 1, SettingsPrefs.getInstance().getLastCPList(ActivityTopicDetail.this));
        }

        @Override
        protected void onPostExecute(PanelResponse panelResponse) {
            super.onPostExecute(panelResponse);

            // downloadStatusBox is null once onDestroy has run.
            if (downloadStatusBox != null) {
                downloadStatusBox.hide();
            }

            loading = false;
            if (panelResponse != null && panelResponse.code == 0) {
                // The header entries and panel name are taken only from the first page, so later
                // pages do not duplicate the header.
                if (loadedCount == 0) {
                    if (panelResponse.head != null) {
                        Collections.addAll(recomItems, panelResponse.head);
                    }

                    if (!TextUtils.isEmpty(panelResponse.panelName)) {
                        titleView.setText(panelResponse.panelName);
                    }
                }

                if (panelResponse.items != null) {
                    Collections.addAll(topicItems, panelResponse.items);
                    // The offset grows by the number of entries actually returned, so a short page
                    // does not skip ahead.
                    loadedCount += panelResponse.items.length;
                }

                hasMore = panelResponse.hasNext;
                loadFailed = false;
                adapter.notifyDataSetChanged();
            } else {
                // A silent failure only shows up through loadFailed in the footer; the first load
                // is not silent, so its failure shows the error box, whose retry calls onRetry.
                if (downloadStatusBox != null && !silent) {
                    downloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
                }
                loadFailed = true;
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (downloadStatusBox != null && !silent) {
                downloadStatusBox.showDefaultLoading();
            }
            loading = true;
        }
    }

    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout moreLayout;
        public ProgressBar progressBar;
        public TextView textView;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class TopicViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public SimpleDraweeView logo;
        public TextView nameView;

        public TopicViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class RecomHeaderViewHolder extends RecyclerView.ViewHolder {
        public ViewRecomListHeader header;

        public RecomHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class TopicItemAnimator extends DefaultItemAnimator {
        @Override
        public void onAddFinished(RecyclerView.ViewHolder holder) {
            super.onAddFinished(holder);
            // Asks the adapter to rebind the row that has just finished its add animation.
            adapter.notifyItemChanged(holder.getAdapterPosition());
        }
    }

    /**
     * The extra keys must match the ones onCreate reads back.
     */
    public static void start(Context context, int topicId, String title) {
        Intent intent = new Intent(context, ActivityTopicDetail.class);
        intent.putExtra("key_pid", topicId);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    private void loadTopics(boolean silent) {
        // Cancels any running task first, so only one request is in flight; loadedCount is not
        // reset, so the new task continues from the current offset.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTopicTask(silent);
        loadTask.executeTask();
    }

    @Override
    public void onRetry(int type) {
        // Retry from the status box ignores the type and reloads non-silently, so the loading view
        // is shown again.
        loadTopics(false);
    }

    @Override
    public void onHeaderClick(PanelResponse.PanelItem panelItem) {
        // Header items use their text field as the launch title, while grid items use their title.
        LinkLauncher.launchWithBundle(this, panelItem.ctrlType, panelItem.ctrlParam, ReferConstants.TOPIC_DETAIL, null, panelItem.text, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topic_detail);

        topicId = getIntent().getIntExtra("key_pid", 0);
        title = getIntent().getStringExtra("key_title");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        itemSpacing = (int) getResources().getDimension(R.dimen.topic_item_vertical_space);
        // For example, a 1080 px screen with 24 px spacing gives (1080 - 72) / 2 = 504 px per
        // column.
        itemWidth = (screenWidth - itemSpacing * 3) / 2;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        downloadStatusBox.reset();
        downloadStatusBox.setIDownloadStatusBoxBtn(this);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Allows items to move between columns to close gaps left by the differing item heights.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        adapter = new TopicAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new TopicItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpacing));
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());

        // The first load is not silent, so the full-screen loading view appears until data
        // arrives.
        loadTopics(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (downloadStatusBox != null) {
            // Clearing the field lets the null checks in the task skip the status box if a
            // callback still arrives.
            downloadStatusBox.release();
            downloadStatusBox = null;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onActivityResumed in onResume, so the reporter sees each visible period of
        // this screen.
        StatReporter.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityResumed(this);
    }
}
