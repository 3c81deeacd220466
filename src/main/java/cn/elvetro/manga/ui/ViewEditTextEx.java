/*
 * Lets a listener take over the back key in this EditText before the input method handles it; with
 * no listener, or while isBackBlocked returns true, the key gets the default handling.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ViewEditTextEx extends EditText {

    public interface ImeBackListener {
    	void onBackPressed();
    	boolean isBackBlocked();
    }

    private ImeBackListener backListener = null;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	if (backListener == null) {
        		return super.onKeyPreIme(keyCode, event);
        	}

        	if (backListener.isBackBlocked()) {
        		return super.onKeyPreIme(keyCode, event);
        	}

            // Only the first down event (repeat count 0) starts tracking, and returning true keeps
            // the input method from acting on it; key repeats fall through to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN
            		&& event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                state.startTracking(event, this);

                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                // handleUpEvent marks the up event as tracking only when its down event was
                // tracked here, so the check below ignores up events whose down went elsewhere.
                state.handleUpEvent(event);

                // A canceled or untracked up event falls through to the default handling instead
                // of calling onBackPressed.
                if (event.isTracking() && !event.isCanceled()) {
                	backListener.onBackPressed();
                    return true;
                }

            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public ViewEditTextEx(Context context) {
        super(context);
    }

    public ViewEditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewEditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIViewEditTextEx(ImeBackListener backListener) {
    	this.backListener = backListener;
    }
}
