/*
 * Shows a list of GridItem entries as a grid of cover cards, with one full-width footer row at the
 * end while isHasMore() is true; the footer shows either a spinner or an error message. appendData
 * merges each loaded page into items, clearing them first on reset, and sets loadError from the
 * result code. The adapter, the span lookup and the footer click all treat the last position as
 * the footer when isHasMore() is true. While the list is being dragged or is settling, covers that
 * are not already in Fresco's memory cache are left blank, and loadVisibleCovers fills them in
 * once scrolling stops. Item clicks carry their adapter position in the view tag and go to
 * onItemClick, which subclasses override.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.handmark.pulltorefresh.library.internal.ViewCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply pages whose ResultHolder data is a List<GridItem>, and they override
 * onItemClick. The inner holders read this fragment's scrolling, loadError and items fields
 * directly, so these act as shared state for every bind.
 */
public abstract class FragmentBaseItemGrid extends FragmentRecyclerView implements View.OnClickListener {
    /**
     * Created in onViewCreated and null before that, so getPreloadCount and loadVisibleCovers must
     * not run before the view exists.
     */
    private GridLayoutManager layoutManager;
    private GridAdapter adapter;
    /**
     * The pixel sizes and spanCount are filled in by onCreate, which runs before onViewCreated
     * reads them to build the layout.
     */
    private int itemSpacing;
    private int blockPadding;
    private int spanCount;
    private int gridPadding;
    /**
     * True while the list is dragging or settling; bind reads it to decide whether an uncached
     * cover may be requested.
     */
    private boolean scrolling = false;
    /**
     * Starts true, so the footer shows the error text and canLoadMore returns false until the
     * first successful appendData.
     */
    private boolean loadError = true;
    /**
     * Adapter positions index straight into this list; when the footer is present, its position
     * equals items.size().
     */
    private List<GridItem> items = new ArrayList<GridItem>();

    public class GridItem {
        public String title;
        public String description;
        public String subtitle;
        public int itemId;
        /**
         * This is the subclass's own category code; the adapter ignores it and gives every item
         * the same holder type.
         */
        public int viewType;
        public String coverUrl;
        public boolean highlighted;

        public GridItem(int viewType, int itemId, String coverUrl, String title,
                        String description, String subtitle, boolean highlighted) {
            this.viewType = viewType;
            this.itemId = itemId;
            this.coverUrl = coverUrl;
            this.title = title;
            this.description = description;
            this.subtitle = subtitle;
            this.highlighted = highlighted;
        }
    }

    /**
     * Common base that lets the adapter bind either holder type by calling bind(position); the
     * default does nothing.
     */
    private class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View view) {
            super(view);
        }

        public void bind(int position) {
        }
    }

    private class ItemHolder extends BaseHolder {
        public LinearLayout layout;
        public ImageView cover;
        public TextView name;
        public TextView desc;
        public TextView desc2;

        public ItemHolder(View view) {
            super(view);
            layout = (LinearLayout)view.findViewById(R.id.item_layout);
            layout.setOnClickListener(FragmentBaseItemGrid.this);
            cover = (ImageView)view.findViewById(R.id.cover);
            name = (TextView)view.findViewById(R.id.name);
            desc = (TextView)view.findViewById(R.id.desc);
            desc2 = (TextView)view.findViewById(R.id.desc2);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void bind(int position) {
            GridItem item = items.get(position);
            // Holders are recycled, so the position tag is reset on every bind; onClick reads it
            // to find the clicked GridItem.
            layout.setTag(position);

            // The cover's tag records whether its image has been set
            if (TextUtils.isEmpty(item.coverUrl) == true) {
                cover.setImageURI(null);
                // A false tag marks the cover for loadVisibleCovers, which skips it again while
                // the URL stays empty.
                cover.setTag(false);
            } else {
                Uri uri = Uri.parse(item.coverUrl);
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                // While scrolling, only covers already in the memory cache are shown
                if (scrolling == true && !imagePipeline.isInBitmapMemoryCache(uri)) {
                    cover.setImageURI(null);
                    cover.setTag(false);
                } else {
                    cover.setImageURI(uri);
                    cover.setTag(true);
                }
            }

            // The title goes through Html.fromHtml, so markup inside it is rendered rather than
            // shown as text.
            name.setText(Html.fromHtml(item.title));
            desc.setText(item.description);
            desc2.setText(item.subtitle);
            // Both branches set the background, colour and padding, because a recycled holder
            // otherwise keeps the previous item's styling.
            if (item.highlighted == true) {
                desc2.setBackgroundResource(R.drawable.text_block_round_corner);
                desc2.setTextColor(getActivity().getResources().getColor(R.color.text_embed));
                desc2.setPadding(blockPadding, 0, blockPadding, 0);
            } else {
                ViewCompat.setBackground(desc2, null);
                desc2.setTextColor(getActivity().getResources().getColor(R.color.text_light));
                desc2.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Footer row; bind picks the error text with the spinner hidden, or the spinner with the
     * loading text, from loadError.
     */
    private class LoadMoreHolder extends BaseHolder {
        public LinearLayout layout;
        public ProgressBar progress;
        public TextView text;

        public LoadMoreHolder(View view) {
            super(view);

            layout = (LinearLayout)view.findViewById(R.id.more_layout);
            layout.setOnClickListener(FragmentBaseItemGrid.this);
            progress = (ProgressBar)view.findViewById(R.id.progress);
            text = (TextView)view.findViewById(R.id.text);
        }

        @Override
        public void bind(int position) {
            if (loadError == true) {
                progress.setVisibility(View.GONE);
                text.setText(R.string.itemMoreErr);
            } else {
                progress.setVisibility(View.VISIBLE);
                text.setText(R.string.loading);
            }
        }
    }

    /**
     * Count example: with 36 items and isHasMore() true there are 37 positions, and position 36 is
     * the footer.
     */
    private class GridAdapter extends RecyclerView.Adapter {
        private final int itemViewType = 1;
        private final int loadMoreViewType = 2;

        @Override
        public int getItemCount() {
            int size = items.size();
            if (isHasMore() == true) {
                ++size;
            }
            return size;
        }

        /**
         * Returns null for any other viewType, but getItemViewType only ever returns these two
         * values.
         */
        public BaseHolder createHolder(ViewGroup vg, int viewType) {
            BaseHolder holder = null;

            if (viewType == itemViewType) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_base_grid, vg, false);
                holder = new ItemHolder(view);
            } else if (viewType == loadMoreViewType) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_load_more, vg, false);
                holder = new LoadMoreHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseHolder)holder, position);
        }

        public void bindHolder(BaseHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (isHasMore() == true && position == getItemCount() - 1) {
                return loadMoreViewType;
            } else {
                return itemViewType;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }
    }

    /**
     * Every child, footer included, gets itemSpacing on all four sides, so neighbouring cards end
     * up two spacings apart, while the outer cards also get gridPadding from the RecyclerView.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        }
    }

    // The load-more footer spans the whole row
    private class FooterSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        /**
         * Uses the same footer test as getItemViewType; with spanCount 3 the footer takes all 3
         * spans and every item takes 1.
         */
        @Override
        public int getSpanSize(int i) {
            if (isHasMore() == true && i == adapter.getItemCount() - 1) {
                return spanCount;
            } else {
                return 1;
            }
        }
    }

    // Sets the covers that were skipped while the list was scrolling
    private void loadVisibleCovers() {
        // Both calls return RecyclerView.NO_POSITION (-1) when nothing is laid out, and the check
        // below skips that case.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        if (last >= first && first >= 0) {
            ItemHolder holder = null;
            for (int i = first; i <= last; ++i) {
                // This returns null for positions without a laid-out holder; the instanceof test
                // drops those and the footer holder.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder instanceof ItemHolder) {
                    holder = (ItemHolder)viewHolder;
                    // Every branch of ItemHolder.bind sets this Boolean tag, so a bound ItemHolder
                    // always has one.
                    boolean covered = (Boolean)holder.cover.getTag();
                    if (covered == false) {
                        // Positions below the footer map one-to-one onto items, so index i is
                        // valid here.
                        String coverUrl = items.get(i).coverUrl;
                        if (TextUtils.isEmpty(coverUrl) == false) {
                            holder.cover.setImageURI(Uri.parse(coverUrl));
                            holder.cover.setTag(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected int getPreloadCount() {
        // Reports the last visible adapter position, or -1 when nothing is laid out.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder ret, boolean reset) {
        // On failure the existing items stay as they are and only loadError changes, which the
        // footer shows after the rebind below.
        if (ret == null || ret.code != 0) {
            loadError = true;
        } else {
            loadError = false;

            if (ret.data != null) {
                // Unchecked cast: subclasses must put a List<GridItem> in data. A reset clears the
                // old items only when new data actually arrived.
                List<GridItem> datas = (List<GridItem>) ret.data;
                if (reset == true) {
                    items.clear();
                }

                items.addAll(datas);
            }
        }

        // Called in every case, so the footer rebinds and reflects the new loadError value.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean canLoadMore() {
        // A failed load blocks further loads through this path until a later appendData succeeds.
        return super.canLoadMore() && !loadError;
    }

    /**
     * Default does nothing; position is the adapter position, and item is items.get(position).
     */
    public void onItemClick(int position, GridItem item) {

    }

    @Override
    public void onListScrollStateChanged(RecyclerView rv, int state) {
        super.onListScrollStateChanged(rv, state);

        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                scrolling = false;
                loadVisibleCovers();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                scrolling = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_layout:
                if (isHasMore() == true) {
                    int index = adapter.getItemCount() - 1;
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);

                    if (viewHolder instanceof LoadMoreHolder) {
                        LoadMoreHolder holder = (LoadMoreHolder)viewHolder;
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.text.setText(R.string.loading);
                    }
                }
                loadMore();
                break;
            case R.id.item_layout:
                // The tag was set by ItemHolder.bind to the holder's current adapter position.
                int position = (Integer)v.getTag();
                onItemClick(position, items.get(position));
                break;
        }
    }

    /* life cycle {{{ */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blockPadding = DisplayUtil.dipToPx(2.0F, getActivity());
        itemSpacing = DisplayUtil.dipToPx(6.0F, getActivity());
        gridPadding = DisplayUtil.dipToPx(10.0F, getActivity());
        // Four columns on tablets and three otherwise; this has to be known before onViewCreated
        // builds the GridLayoutManager.
        spanCount = DisplayUtil.isTablet(getActivity()) ? 4 : 3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        adapter = new GridAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
        // With clipping off, cards scroll into the padded margin instead of being cut off at the
        // padding edge.
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);

        recyclerView.addItemDecoration(new SpacingDecoration());
        // Without this lookup the footer would take a single column instead of the whole row.
        layoutManager.setSpanSizeLookup(new FooterSpanSizeLookup());
    }
    /* }}} */
}
