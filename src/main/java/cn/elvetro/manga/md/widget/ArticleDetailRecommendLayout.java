/*
 * A horizontally scrolling strip of recommended comic series. The constructor inflates the layout,
 * gives the list a horizontal LinearLayoutManager and a spacing decoration, reads the edge
 * padding, gap and item width from dimensions, then attaches the adapter. setDataSource swaps the
 * list and refreshes every item. Each item is a UserCenterSeriesItemView with a fixed width that
 * receives the listener set through setSeriesListener.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.elvetro.manga.md.model.ComicSeries;
import cn.elvetro.wbk.ui.R;

import java.util.List;

/**
 * 故事区推荐滑动模块
 */
public class ArticleDetailRecommendLayout extends LinearLayout {
    private List<ComicSeries> dataSource;
    private RecommendAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private int edgePadding;
    private int separation;
    private int itemWidth;
    private Context context;
    private UserCenterSeriesItemView.OnSeriesClickListener seriesListener;

    public ArticleDetailRecommendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.bg_main));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must be stored before setupRecyclerView, which passes it to the LinearLayoutManager.
        this.context = context;
        // view
        LayoutInflater.from(context).inflate(R.layout.view_article_detail_horizontal, this, true);
        recyclerView = (RecyclerView) this.findViewById(R.id.horizontal_rv);
        // Runs after the RecyclerView is found; decoration offsets are computed only during
        // layout, so reading the dimensions afterwards is early enough.
        setupRecyclerView();

        // layout params
        edgePadding = getResources().getDimensionPixelSize(R.dimen.recommend_left_right_padding);
        separation = getResources().getDimensionPixelSize(R.dimen.recommend_image_separation);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.recommend_image_width);

        // adapter
        adapter = new RecommendAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * 初始化RecyclerView
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        RecommendSpacingDecoration decoration = new RecommendSpacingDecoration();
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * The list is held as given, and null means zero items. Later changes to it appear only after
     * another notify.
     */
    public void setDataSource(List<ComicSeries> data) {
        dataSource = data;
        adapter.notifyDataSetChanged();
    }

    public void setSeriesListener(UserCenterSeriesItemView.OnSeriesClickListener listener) {
        seriesListener = listener;
    }

    private class RecommendAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets a new view built in code with no attributes.
            UserCenterSeriesItemView item = new UserCenterSeriesItemView(context, null);
            return new RecommendItemHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecommendItemHolder itemHolder = (RecommendItemHolder) holder;
            UserCenterSeriesItemView item = itemHolder.seriesItemView;
            item.bind(dataSource.get(position), false);

            // The listener is set only when one exists, so a recycled view keeps any listener it
            // had before.
            if (seriesListener != null) {
                item.setSeriesListener(seriesListener);
            }

            // Layout params are set on every bind: the width is fixed to itemWidth and the height
            // fills the strip.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
            item.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            return dataSource == null ? 0 : dataSource.size();
        }
    }

    private class RecommendSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The adapter position is -1 for a view being removed. That falls into the middle
            // branch unless the adapter is empty.
            long id = parent.getChildAdapterPosition(view);
            if (id == 0) {
                outRect.set(edgePadding, 0, separation, 0);
            } else if (id == adapter.getItemCount() - 1) {
                outRect.set(0, 0, edgePadding, 0);
            } else {
                outRect.set(0, 0, separation, 0);
            }
        }
    }

    private class RecommendItemHolder extends RecyclerView.ViewHolder {
        private UserCenterSeriesItemView seriesItemView;

        public RecommendItemHolder(View itemView) {
            super(itemView);
            seriesItemView = (UserCenterSeriesItemView) itemView;
        }
    }
}
