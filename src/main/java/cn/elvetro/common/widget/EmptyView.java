/*
 * Centres one grey 14sp message in a vertical layout that stands in for an empty list. The text
 * comes from a string or a resource id, and the top padding can push it lower.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The message shown in place of an empty list.
 */
public class EmptyView extends LinearLayout {
    private final TextView textView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The message view is built in code, so textView is set before any setter can run.
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xFF999999);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEmptyText(CharSequence text) {
        textView.setText(text);
    }

    public void setEmptyText(int resId) {
        textView.setText(resId);
    }

    /** Pads the message down from the top by the given dp. */
    public void setTopPadding(int dp, Context context) {
        // Converts dp to pixels with the screen density, e.g. 20 dp at density 2.0 gives 40 px;
        // the other three paddings are kept.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        setPadding(getPaddingLeft(), px, getPaddingRight(), getPaddingBottom());
    }
}
