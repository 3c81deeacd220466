/*
 * Times the visible spans of a ReportSource and sends each span as a PageEvent under the source's
 * report name. When a listener is set, it is told true when a span begins and false when it ends.
 * resume and pause follow the lifecycle, and setVisible handles visibility changes.
 */
package cn.elvetro.manga.md.fragment;

import android.os.SystemClock;

import cn.elvetro.manga.md.stat.PageEvent;

public class ViewTimeTracker {
    private ReportListeners.ReportListener listener;
    private long startTime;
    private ReportSource source;

    public ViewTimeTracker(ReportSource source) {
        this.source = source;
    }

    private void beginReport() {
        if (listener != null) {
            listener.onVisibilityChanged(true);
        }
        markStart();
    }

    private void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    private void endReport() {
        if (listener != null) {
            listener.onVisibilityChanged(false);
        }
        sendReport();
    }

    private void sendReport() {
        long endTime = SystemClock.elapsedRealtime();
        PageEvent event = new PageEvent(getReportName(), endTime - startTime);
        event.send();
        // Resetting to 0 marks that no span is open, which setVisible checks.
        startTime = 0;
    }

    private boolean isSourceVisible() {
        return source.isVisibleToUser();
    }

    private String getReportName() {
        return source.getReportName();
    }

    public void resume() {
        if (isSourceVisible()) {
            beginReport();
        }
    }

    /**
     * Must be called before the source reports its new visibility. For example, if the source is
     * still visible and visible is false, an open span is ended.
     */
    public void setVisible(boolean visible) {
        boolean currentVisible = isSourceVisible();
        if (!currentVisible && visible) { // 原来不可见，现在可见
            beginReport();
        } else if (startTime != 0 && currentVisible && !visible) { // 已经开始了计时并且现在变得不可见
            endReport();
        }
    }

    public void pause() {
        if (isSourceVisible()) {
            endReport();
        }
    }
}
