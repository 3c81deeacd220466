/*
 * Plugs ViewDetailGrid into the pull-to-refresh framework as the vertically scrolling refreshable
 * view. The framework calls createRefreshableView, which builds one of two inner grid classes
 * depending on the API level and strips dividers, fading edges, focus and the selection highlight.
 * On API 9 and up the grid passes its overscroll to OverscrollHelper, so pulling past the ends
 * drives the refresh header. Both inner classes route empty-view handling through the outer
 * wrapper.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.manga.ui.ViewDetailGrid;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * 自定义漫画详情，处理滑动
 */

public class PTRAnimatedMangaDetailGrid extends PullToRefreshAdapterViewBase {

    public PTRAnimatedMangaDetailGrid(Context context) {
        super(context);
    }

    public PTRAnimatedMangaDetailGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PTRAnimatedMangaDetailGrid(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public PTRAnimatedMangaDetailGrid(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return createGrid(context, attrs);
    }

    protected ViewDetailGrid createGrid(Context context, AttributeSet attrs){
        ViewDetailGrid gv;
        // GINGERBREAD is API 9, the first level with View.overScrollBy; older devices get the grid
        // without that override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            gv = new OverscrollDetailGrid(context, attrs);
        } else {
            gv = new PlainDetailGrid(context, attrs);
        }

        gv.setId(android.R.id.list);
        gv.setFadingEdgeLength(0);                      // 不显示拉伸边沿
        gv.setVerticalFadingEdgeEnabled(false);
        // A transparent cache hint keeps scrolling from painting a solid colour behind the rows.
        gv.setCacheColorHint(0x00000000);
        gv.setClickable(false);
        gv.setDivider(null);
        gv.setFocusable(false);
        gv.setFocusableInTouchMode(false);
        gv.setGroupIndicator(null);
        // A ColorDrawable built with no arguments has colour 0, so pressed and selected rows show
        // no highlight.
        gv.setSelector(new ColorDrawable());

        return gv;
    }

    @TargetApi(9)
    final class OverscrollDetailGrid extends PlainDetailGrid  {

        public OverscrollDetailGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                       int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                       boolean isTouchEvent) {

            // The list's own overscroll result is kept and returned unchanged, and the helper call
            // below only adds the pull behaviour. The helper takes deltaX, scrollX, deltaY,
            // scrollY, which is not overScrollBy's argument order.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                    scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

            // Does all of the hard work...
            OverscrollHelper.overScrollBy(PTRAnimatedMangaDetailGrid.this, deltaX, scrollX, deltaY, scrollY,
                    isTouchEvent);

            return returnValue;
        }
    }

    /**
     * Implementing EmptyViewMethodAccessor lets the wrapper and the list share one empty view
     * without looping. Public setEmptyView calls go to the wrapper, and setEmptyViewInternal
     * reaches the list's own implementation.
     */
    class PlainDetailGrid extends ViewDetailGrid implements EmptyViewMethodAccessor {

        public PlainDetailGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Forwarding to the wrapper lets it manage the empty view; calling super here would
            // bypass the wrapper.
            PTRAnimatedMangaDetailGrid.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // Calling super skips the override above, so this call cannot recurse back into the
            // wrapper.
            super.setEmptyView(emptyView);
        }
    }
}
