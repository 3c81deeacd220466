/*
 * Measures how long a fragment is visible and sends each span as a PageEvent under the given name,
 * also logging it. resume and pause follow the lifecycle, setVisible follows visibility changes
 * and setEnabled switches tracking on or off. A startTime of 0 means no span is open.
 */
package cn.elvetro.manga.md.fragment;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.elvetro.manga.md.stat.PageEvent;

public class FragmentViewTracker {
    private boolean enabled = true;
    private long startTime;
    private Fragment fragment;
    private String name;

    public FragmentViewTracker(Fragment fragment, String name) {
        this.fragment = fragment;
        this.name = name;
    }

    private void beginReport() {
        markStart();
    }

    private void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    private void endReport() {
        sendReport();
    }

    private void sendReport() {
        long endTime = SystemClock.elapsedRealtime();
        PageEvent event = new PageEvent(getName(), endTime - startTime);
        event.send();
        Log.d("reporter", getName() + "  " + (endTime - startTime));
        // Resetting to 0 closes the span, so setVisible and setEnabled do not end it twice.
        startTime = 0;
    }

    private boolean isFragmentVisible() {
        return fragment.getUserVisibleHint();
    }

    private boolean isEnabled() {
        return enabled;
    }

    private String getName() {
        return name;
    }

    public void resume() {
        if (isFragmentVisible() && isEnabled()) {
            beginReport();
        }
    }

    /**
     * Compares the fragment's current hint with the new value, so it must be called before that
     * hint changes.
     */
    public void setVisible(boolean visible) {
        boolean currentVisible = isFragmentVisible();
        if (!currentVisible && visible && isEnabled()) { // 原来不可见，现在可见
            beginReport();
        } else if (startTime != 0 && currentVisible && !visible && isEnabled()) { // 已经开始了计时并且现在变得不可见
            endReport();
        }
    }

    public void pause() {
        if (isFragmentVisible() && isEnabled()) {
            endReport();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling starts timing whether or not the fragment is visible.
        if (enabled) {
            beginReport();
        } else {
            if (startTime != 0) {
                endReport();
            }
        }
    }
}
