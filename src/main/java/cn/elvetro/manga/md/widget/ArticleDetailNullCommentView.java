/*
 * A placeholder shown when there are no comments. It is a vertical, horizontally centered layout
 * inflated from its own resource, with 40dp of bottom padding converted to pixels for the screen
 * density.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class ArticleDetailNullCommentView extends LinearLayout {
    public ArticleDetailNullCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, DisplayUtil.dipToPx(40.0F, context));

        LayoutInflater.from(context).inflate(R.layout.view_article_null_comment, this, true);
    }
}
