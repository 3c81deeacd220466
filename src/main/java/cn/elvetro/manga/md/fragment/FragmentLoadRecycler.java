/*
 * Shows a paged list in a vertical RecyclerView, made of the subclass's data items plus at most
 * one extra row, which is either a placeholder or a load-more footer. onViewCreated wires the
 * layout manager, decoration and adapter. onDataLoaded records whether more pages exist, marks the
 * list as loaded and calls notifyDataSetChanged. LoadAdapter derives its row count and view types
 * from getDataCount, hasMore and loaded, and tags each holder it creates with its type. Subclasses
 * supply item holders, binding and per-position offsets.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.md.widget.BaseViewHolderAdapter;
import cn.elvetro.manga.md.widget.LoadMoreViewHolder;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public abstract class FragmentLoadRecycler extends FragmentBaseRecycler {
    /**
     * Read by LoadAdapter.getItemCount: when true and there is data, one footer row is added after
     * the items.
     */
    protected boolean hasMore = false;
    /**
     * Stays false until the first onDataLoaded, so an empty list shows no placeholder row before
     * any result arrives.
     */
    protected boolean loaded = false;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;
    private RecyclerDecoration decoration;
    protected int decorationHeight;

    private boolean defaultBackground = true;

    protected RecyclerView.ViewHolder createHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {

        };
    }

    protected abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent);

    protected abstract void setItemOffsets(Rect outRect, int itemPosition);

    protected abstract void bindItemHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    protected void onDataLoaded(Result result, boolean isFirstPage) {
        // A null result or a nonzero code turns the footer off, so a failed page stops offering
        // more.
        if (result != null && result.code == 0) {
            hasMore = result.hasMore;
        } else {
            hasMore = false;
        }
        loaded = true;
        refreshAdapter();
    }

    public View createHeaderView(ViewGroup parent) {
        return null;
    }

    /**
     * Fills the list below a 20dp top margin. For example, a 1000px-tall parent with no bottom
     * padding at density 2 gives a 40px margin and a 960px height. The parent's height is read
     * here, so it must already be laid out.
     */
    protected View createEmptyView(ViewGroup parent) {
        EmptyView emptyView = new EmptyView(getActivity(), null);
        emptyView.setEmptyText(getResources().getString(R.string.user_center_empty));
        emptyView.setTopPadding(0, getActivity());
        int hideTopRows = DisplayUtil.dipToPx(20, getActivity());
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getHeight() - parent.getPaddingBottom() - hideTopRows);
        layoutParams.topMargin = hideTopRows;
        emptyView.setLayoutParams(layoutParams);
        return emptyView;
    }

    protected void setDefaultBackground(boolean bDefaultBackground) {
        defaultBackground = bDefaultBackground;
    }

    protected abstract int getDataCount();

    public RecyclerView.Adapter createAdapter() {
        return new LoadAdapter();
    }

    protected void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public class LoadAdapter extends BaseViewHolderAdapter {
        @Override
        public int getItemCount() {
            int count = getDataCount();
            // Loaded with no data gives a single placeholder row; otherwise hasMore adds the
            // footer, so 5 items with more pages give 6 rows.
            if (count == 0 && loaded) {
                count = 1;
            } else if (hasMore) {
                count = count + 1;
            }
            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only holders tagged 1 in onCreateViewHolder are item rows; placeholder and footer
            // rows are left as created.
            if (holder.itemView.getTag() != null && (int) holder.itemView.getTag() == 1) {
                bindItemHolder(holder, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int count = getDataCount();
            // With no data, every position is the placeholder type. With data, the position equal
            // to the count is the footer slot, which getItemCount only includes when hasMore is
            // true.
            if (count == 0) {
                return 0;
            } else if (position == count){
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                View view = createHeaderView(viewGroup);
                if (view == null) {
                    view = createEmptyView(viewGroup);
                }
                holder = createViewHolder(view);
                holder.itemView.setTag(0);
            } else if (viewType == 1) {
                holder = createItemHolder(viewGroup);
                // Item rows get full width and wrap-content height, whatever params
                // createItemHolder set.
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.itemView.setLayoutParams(layoutParams);
                holder.itemView.setTag(1);
            } else {
                holder = LoadMoreViewHolder.create(getActivity(), viewGroup);
                holder.itemView.setTag(2);
            }
            return holder;
        }
    }

    protected class RecyclerDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Views no longer in the adapter yield RecyclerView.NO_POSITION (-1), and that value
            // is passed on unchanged.
            int position = parent.getChildAdapterPosition(view);
            setItemOffsets(outRect, position);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // firstLoad comes from the base class; the decoration, layout manager and adapter are only
        // set up while it is true.
        if (firstLoad) {
            decoration = new RecyclerDecoration();
            recyclerView.addItemDecoration(decoration);
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // refreshAdapter does nothing until this assignment.
            adapter = createAdapter();

            recyclerView.setAdapter(adapter);

            decorationHeight = getResources().getDimensionPixelSize(R.dimen.recycler_default_decoration_height);
            if (defaultBackground) {
                recyclerView.setBackgroundColor(getResources().getColor(R.color.recycler_default_gray_bg));
            }
        }
    }
}
