/*
 * Holds a callback that is told when a tracked page's visibility changes.
 */
package cn.elvetro.manga.md.fragment;

public interface ReportListeners {
    interface ReportListener {
        void onVisibilityChanged(boolean visible);
    }
}
