/*
 * A RecyclerView whose smoothScrollBy has an empty body, so calls to it scroll nothing, while
 * every other scrolling method keeps the base behavior.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ArticleDetailRecyclerView extends RecyclerView {
    public ArticleDetailRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Intentionally does nothing.
    @Override
    public void smoothScrollBy(int dx, int dy) {

    }
}
