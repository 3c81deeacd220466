/*
 * Shows a user's favorite comic series in a list where each row holds three series, using the base
 * class's paging flow. requestData fetches a page of favorites into searchResult, and onDataLoaded
 * then turns that stored page into ComicSeries entries, so the two must run in that order for the
 * same load. getDataCount reports rows, not series, and bindItemHolder maps each row and slot back
 * to a list index. When isShow is false no request is made, and getEmptyText picks its message by
 * whether the viewer is the profile's own user.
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
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.ComicSeries;
import cn.elvetro.manga.md.widget.UserCenterSeriesView;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentUserCenterCollection extends FragmentUserCenterBase {
    /**
     * Flat list of series in load order; row r shows indices 3r to 3r+2.
     */
    private List<ComicSeries> seriesItems = new ArrayList<>();
    /**
     * Holds the last page returned by requestData until onDataLoaded reads it.
     */
    private RequestData_Search searchResult;

    public class SeriesViewHolder extends RecyclerView.ViewHolder {
        private UserCenterSeriesView seriesView;

        public SeriesViewHolder(View itemView) {
            super(itemView);

            seriesView = (UserCenterSeriesView) itemView;
        }
    }

    /**
     * idx is a flat index into seriesItems, computed in bindItemHolder from row and slot.
     */
    private void openSeriesDetail(int idx) {
        ComicSeries series = seriesItems.get(idx);
        MangaLauncher.openManga(getActivity(), series.getType(), series.getId(), ReferConstants.REFER_USER_CENTER, null);
    }

    /**
     * Duplicates are matched by series id alone, so a series that shows up again in a later page
     * is kept only once.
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
        return new SeriesViewHolder(convertView);
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position) {
        // Only the first row gets the top offset decorationHeight; other rows keep the rect
        // unchanged.
        if (position == 0) {
            outRect.set(0, decorationHeight, 0, 0);
        }
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {
        final SeriesViewHolder viewHolder = ((SeriesViewHolder) holder);

        // Each row fills three slots. With 7 series, row 2 maps slot 0 to index 6, while slots 1
        // and 2 map to indices 7 and 8, which are past the end and are bound with null.
        for (int i = 0 ; i < 3 ; i++) {
            final int idx = position * 3 + i;

            if (idx >= seriesItems.size()) {
                // no more series
                viewHolder.seriesView.bindItem(i, null);
            } else {
                // bind series
                if (scrolling) {
                    // The fourth argument follows the scrolling state: false while scrolling, true
                    // otherwise; onScrollIdle later calls loadCovers on the visible rows.
                    viewHolder.seriesView.bindItem(i, seriesItems.get(idx), true, false);
                } else {
                    viewHolder.seriesView.bindItem(i, seriesItems.get(idx), true, true);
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

        // Padding is set in both branches because holders are recycled; without that, a reused
        // first-row view would keep its 21dp top padding at other positions.
        if (position == 0) {
            viewHolder.seriesView.setPadding(0,
                    DisplayUtil.dipToPx(21.0F, getActivity()), 0, 0);
        } else {
            viewHolder.seriesView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDataLoaded(Result result, boolean clearData) {
        // process result
        if (result != null && result.code == 0) {
            // A refresh clears the list first so the new first page replaces the old content; a
            // load-more appends only ids not yet held.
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
        Result result;

        // While hidden, no request is sent and the result carries code -1.
        if (isShow) {
            result = new Result();
            ApiClient logic = new ApiClient();

            // The offset is 0 on refresh, otherwise the count of series held, e.g. 40 after two
            // full pages of 20; a null response becomes code -1.
            searchResult = logic.getUserFavorites(userId, refresh?0:seriesItems.size(), 20);
            if (searchResult != null) {
                result.code = 0;
                result.hasMore = searchResult.hasNext;
            } else {
                result.code = -1;
            }
        } else {
            result = new Result();
            result.code = -1;
        }

        return result;
    }

    @Override
    protected String getEmptyText() {
        if (isShow) {
            return getResources().getString(R.string.user_center_empty);
        } else {
            UserSession session = UserSession.getInstance();
            // Owner case: a logged-in session whose user id equals userId gets the owner's
            // hidden-collection text.
            if (session.isLoggedIn() && session.getUserInfo().getUserId() == userId) {
                return getResources().getString(R.string.current_user_hide_collection);
            } else {
                return getResources().getString(R.string.user_center_hide_collection);
            }
        }
    }

    @Override
    protected int getDataCount() {
        int count = seriesItems.size();
        if (count != 0) {
            // Ceiling division by three: 7 series give (6/3)+1 = 3 rows and 6 give 2; 0 is skipped
            // because it would give (-1/3)+1 = 1.
            count = ((count - 1) / 3) + 1;
        }

        return count;
    }

    @Override
    protected void onScrollIdle() {
        // Walks only the views currently attached to the RecyclerView, that is, the visible rows.
        for (int i = 0 ; i < recyclerView.getChildCount() ; i++) {
            View view = recyclerView.getChildAt(i);
            if (view instanceof UserCenterSeriesView) {
                UserCenterSeriesView seriesView = (UserCenterSeriesView) view;
                seriesView.loadCovers();
            }
        }
    }
}
