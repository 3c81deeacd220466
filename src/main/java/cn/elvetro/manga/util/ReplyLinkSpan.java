/*
 * Clickable span for one reply tag that passes its index and param to the listener on click. It is
 * drawn in orange without an underline and highlighted while checked.
 */
package cn.elvetro.manga.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ReplyLinkSpan extends ClickableSpan {

    private int index;
    private String param;
    private ReplyTextFormatter.OnSpanClickListener listener;
    private boolean isChecked;

    public ReplyLinkSpan(int index, String param, ReplyTextFormatter.OnSpanClickListener listener) {
        super();
        this.index = index;
        this.param = param;
        this.listener = listener;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onSpanClick(widget, index, param);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xFFFF8A00);
        // The checked state only changes the background colour and shows when the text is next
        // drawn.
        ds.bgColor = isChecked ? 0xFFFFEDC7 : 0x00FFFFFF;
        ds.setUnderlineText(false);
    }
}
