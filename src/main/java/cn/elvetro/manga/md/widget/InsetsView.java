/*
 * Forwards the system window insets it receives to registered listeners, in registration order, so
 * other views can size themselves around the system bars.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class InsetsView extends View {

    private List<InsetsListener> insetsListeners;

    public InsetsView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        insetsListeners = new LinkedList<>();
        // The fitsSystemWindows flag makes this view take part in system window inset dispatch.
        setFitsSystemWindows(true);
    }

    public void addInsetsListener(InsetsListener l) {
        insetsListeners.add(l);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        int left = insets.left;
        int top = insets.top;
        int right = insets.right;
        int bottom = insets.bottom;
        for (InsetsListener l : insetsListeners) {
            l.onInsetsChanged(left, top, right, bottom);
        }
        super.fitSystemWindows(insets);
        // Returning false leaves the insets unconsumed, so later views still receive them.
        return false;
    }

    public static interface InsetsListener {
        void onInsetsChanged(int left, int top, int right, int bottom);
    }

}
