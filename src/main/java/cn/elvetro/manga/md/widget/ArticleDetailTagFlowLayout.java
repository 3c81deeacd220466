/*
 * Builds a wrapping row of rounded, clickable text tags on top of FlowLayout. Each tag is a
 * TextView whose width is its measured text width plus padding and whose height is fixed. Its
 * background colour depends on how many tags were already added: the first three tags get their
 * own colours and every later tag shares one. Clicks report the tag's text to a single
 * OnTagListener. The constructor converts all sizes from dp and tells FlowLayout to skip the first
 * item's left padding and the first line's top padding.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class ArticleDetailTagFlowLayout extends FlowLayout {

    
    protected int tagHeight;
    protected int tagPadding;

    protected int tagMarginTop;

    protected int cornerRadius = 0;
    private OnTagListener tagListener;
    private Context context;


    public ArticleDetailTagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        tagPadding = DisplayUtil.dipToPx(5.0f, context);
        tagHeight = DisplayUtil.dipToPx(24.0f, context);
        tagMarginTop = DisplayUtil.dipToPx(16.0f, context);
        // The corner radius is three times the tag height, for example 72dp for a 24dp tag, so it
        // is always more than half the tag's height.
        cornerRadius = tagHeight * 3;
        setIsFirstNoLeftPadding(true);
        setIsFirstLineNoTopPadding(true);
    }


    /**
     * Measures with a fresh Paint whose size is the TextView's text size times its horizontal
     * scale. Empty text returns 0, so an empty tag is only as wide as its padding.
     */
    private float measureTextWidth(TextView textView) {
        String text = textView.getText().toString();
        if (!text.isEmpty()) {
            Paint tp = new Paint();
            tp.setTextSize(textView.getTextSize() * textView.getScaleX());
            return tp.measureText(text);
        }
        return 0f;
    }


    protected Drawable createBackground(int mColor) {
        GradientDrawable mDrawable = new GradientDrawable();
        mDrawable.setColor(mColor);
        mDrawable.setCornerRadius(cornerRadius);
        return mDrawable;
    }


    /**
     * The colour slot comes from the current child count, not from a stored index. Callers must
     * remove all views before re-adding a new set, or the new tags keep counting on from the old
     * ones. For example, the third call after a clear sees a count of 2 and gets the third colour.
     */
    public void addTagWithColorByIndex(final String text, int marginL, int marginR) {
        int tagCount = getChildCount();
        int bgColor;
        switch (tagCount) {
        case 0:
            bgColor = getResources().getColor(R.color.article_tag_first_bg);
            break;
        case 1:
            bgColor = getResources().getColor(R.color.article_tag_second_bg);
            break;
        case 2:
            bgColor = getResources().getColor(R.color.article_tag_third_bg);
            break;
        default:
            bgColor = getResources().getColor(R.color.article_tag_other_bg);
        }

        addTag(text, bgColor, marginL, marginR);
    }

    public void addTag(final String text, int bgColor, int marginL, int marginR) {
        TextView tag = new TextView(context);
        tag.setBackgroundDrawable(createBackground(bgColor));
        tag.setText(text);
        tag.setGravity(Gravity.CENTER);
        int textColor = getTextColor();
        tag.setTextColor(textColor);
        tag.setTextSize(12.0f);
        float textWidth = measureTextWidth(tag);
        // Width is the truncated text width plus four paddings. For example, 30.7px of text with a
        // 10px padding gives 30 + 40 = 70px. Height is always tagHeight. Margins are the caller's
        // left and right values, a fixed top margin and no bottom margin.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams((int) textWidth + 4*tagPadding, tagHeight);
        layoutParams.setMargins(marginL, tagMarginTop, marginR, 0);
        tag.setLayoutParams(layoutParams);
        this.addView(tag);
        // The listener field is read when the tag is clicked, so a listener set after the tags
        // were added still receives clicks.
        tag.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
              if (tagListener != null) {
                tagListener.onTagClick(text);
              }
          }
        });
    }

    /**
     * Subclasses can override this to change every tag's text colour. The default is white.
     */
    protected int getTextColor() {
        return Color.WHITE;
    }

    public void setOnTagListener(OnTagListener listener) {
        tagListener = listener;
    }


    public interface OnTagListener {
        void onTagClick(String tag);
    }
}
