/*
 * Handles touches on text views by highlighting the ReplyLinkSpan under the finger. On press it
 * marks the span checked and selects its text, and it clears both when the finger leaves the span
 * or the gesture ends. Click dispatch is left to LinkMovementMethod.
 */
package cn.elvetro.manga.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanTouchMovement extends LinkMovementMethod {
	private ReplyLinkSpan pressedSpan;

	/**
	 * Maps the touch point to layout coordinates by removing padding and adding scroll, then to
	 * the closest character offset, and returns the first ReplyLinkSpan there or null.
	 */
	private ReplyLinkSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		ReplyLinkSpan[] link = buffer.getSpans(off, off, ReplyLinkSpan.class);
		ReplyLinkSpan span = null;
		if (link.length > 0) {
			span = link[0];
		}

		return span;
	}

	private SpanTouchMovement() {
		super();
	}

	/**
	 * This is the only way to create an instance, so each widget gets its own pressed-span state.
	 */
	public static void install(TextView widget) {
		widget.setMovementMethod(new SpanTouchMovement());
		widget.setFocusable(false);
		widget.setClickable(false);
		widget.setLongClickable(false);
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressedSpan = findSpanAt(widget, buffer, event);

			if (pressedSpan != null) {
				pressedSpan.setChecked(true);
				Selection.setSelection(buffer,
						buffer.getSpanStart(pressedSpan),
						buffer.getSpanEnd(pressedSpan));
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			ReplyLinkSpan target = findSpanAt(widget, buffer, event);
			if (pressedSpan != null && target != pressedSpan) {
				pressedSpan.setChecked(false);
				pressedSpan = null;
				Selection.removeSelection(buffer);
			}
		} else {
			if (pressedSpan != null) {
				pressedSpan.setChecked(false);
			}
			pressedSpan = null;
			Selection.removeSelection(buffer);
		}

		// On up or cancel, pressedSpan is already null here, so those events return false even if
		// the base class consumed them.
		if(super.onTouchEvent(widget, buffer, event) && pressedSpan != null) {
			handled = true;
		}

		return handled;
	}
}
