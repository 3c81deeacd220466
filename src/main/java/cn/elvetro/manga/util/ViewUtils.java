/*
 * Helpers that scroll a list back to the top and make views redraw without moving them.
 */
package cn.elvetro.manga.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewUtils {

    /**
     * 滚动回列表顶部
     */
    public static void scrollToTop(final RecyclerView view, final LinearLayoutManager layout) {
        view.scrollToPosition(0);
        // After the jump, a posted check runs once layout has settled and falls back to a smooth
        // scroll if item 0 is still not the first visible.
        view.post(() -> {
            if (layout.findFirstVisibleItemPosition() != 0) {
                view.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * 微调View的translationY，触发重绘
     */
    public static void nudgeTranslation(View view) {
        float y = view.getTranslationY();
        // Moving by 1 and back leaves the position unchanged but makes the view redraw.
        view.setTranslationY(y + 1f);
        view.setTranslationY(y);
    }

    /**
     * 上下滚动1px触发重绘
     */
    public static void nudgeScroll(View view) {
        view.scrollBy(0, 1);
        view.scrollBy(0, -1);
    }
}
