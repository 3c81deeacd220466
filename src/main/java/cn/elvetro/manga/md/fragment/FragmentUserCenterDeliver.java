/*
 * Shows the comic series a user has delivered in rows of three, using the same paging flow as the
 * favorites list. requestData stores a page of 20 in searchResult, and onDataLoaded turns it into
 * ComicSeries entries while skipping repeated ids. Unlike the favorites list, requestData does not
 * check isShow and always sends a request, and bindItem gets false as its third argument.
 * onScrollIdle asks each visible row to load its covers once scrolling stops.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.md.model.ComicSeries;
import cn.elvetro.manga.md.widget.UserCenterSeriesView;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class FragmentUserCenterDeliver extends FragmentUserCenterBase {
    /**
     * Flat list in load order; row r shows indices 3r to 3r+2.
     */
    private List<ComicSeries> seriesItems = new ArrayList<>();
    /**
     * Last page from requestData, consumed by onDataLoaded on the same load.
     */
    private RequestData_Search searchResult;

    public class DeliverSeriesViewHolder extends RecyclerView.ViewHolder {
        private UserCenterSeriesView seriesView;

        public DeliverSeriesViewHolder(View itemView) {
            super(itemView);

            seriesView = (UserCenterSeriesView) itemView;
        }
    }

    private void openSeriesDetail(int idx) {
        ComicSeries series = seriesItems.get(idx);
        MangaLauncher.openManga(getActivity(), series.getType(), series.getId(), ReferConstants.REFER_USER_CENTER, null);
    }

    /**
     * Repeats are detected by id only.
     */
    private boolean containsSeries(ComicSeries series) {
        for (ComicSeries item : seriesItems) {
            if (item.getId() == series.getId()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
        UserCenterSeriesView convertView = new UserCenterSeriesView(getActivity(), null);
        return new DeliverSeriesViewHolder(convertView);
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position) {
        // Only row 0 receives the decoration offset.
        if (position == 0) {
            outRect.set(0, decorationHeight, 0, 0);
        }
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {
        final DeliverSeriesViewHolder viewHolder = ((DeliverSeriesViewHolder) holder);

        // Three slots per row; slots whose index is past the end, such as indices 7 and 8 with 7
        // series, are bound with null.
        for (int i = 0 ; i < 3 ; i++) {
            final int idx = position * 3 + i;

            if (idx >= seriesItems.size()) {
                // no more series
                viewHolder.seriesView.bindItem(i, null);
            } else {
                // bind series
                if (scrolling) {
                    // The third argument is false here, while the favorites list passes true; the
                    // fourth follows the scrolling state.
                    viewHolder.seriesView.bindItem(i, seriesItems.get(idx), false, false);
                } else {
                    viewHolder.seriesView.bindItem(i, seriesItems.get(idx), false, true);
                }

                // set item click listener
                viewHolder.seriesView.setItemClickListener(i, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSeriesDetail(idx);
                    }
                });
            }
        }

        // Both branches set padding so that recycled holders do not keep the first row's 21dp top
        // padding.
        if (position == 0) {
            viewHolder.seriesView.setPadding(0,
                    DisplayUtil.dipToPx(21.0F, getActivity()), 0, 0);
        } else {
            viewHolder.seriesView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onScrollIdle() {
        for (int i = 0 ; i < recyclerView.getChildCount() ; i++) {
            View view = recyclerView.getChildAt(i);
            if (view instanceof UserCenterSeriesView) {
                UserCenterSeriesView seriesView = (UserCenterSeriesView) view;
                seriesView.loadCovers();
            }
        }
    }

    @Override
    protected void onDataLoaded(Result result, boolean clearData) {
        // process result
        if (result != null && result.code == 0) {
            // A refresh replaces the list; a load-more appends only new ids.
            if (clearData) {
                seriesItems.clear();
            }
            for (MangaInfo item : searchResult.items) {
                ComicSeries series = new ComicSeries(item.mid, item.name,
                        item.author, item.logoPath,
                        item.lastUp, item.type);
                if (!containsSeries(series)) {
                    seriesItems.add(series);
                }
            }
        }

        super.onDataLoaded(result, clearData);
    }

    @Override
    protected int getLoadMoreThreshold() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected Result requestData(boolean refresh) {
        Result result = new Result();
        ApiClient logic = new ApiClient();

        // The offset is 0 on refresh, otherwise the number of series held; a null response gives
        // code -1.
        searchResult = logic.getUserDeliverSeries(userId, refresh?0:seriesItems.size(), 20);
        if (searchResult != null) {
            result.code = 0;
            result.hasMore = searchResult.hasNext;
        } else {
            result.code = -1;
        }

        return result;
    }

    @Override
    protected int getDataCount() {
        int count = seriesItems.size();
        if (count != 0) {
            // Row count by ceiling division, e.g. 7 series give 3 rows and 0 stays 0.
            count = ((count - 1) / 3) + 1;
        }

        return count;
    }
}
