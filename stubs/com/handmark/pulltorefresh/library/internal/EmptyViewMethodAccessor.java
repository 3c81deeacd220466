// Stand-in for Android-PullToRefresh's EmptyViewMethodAccessor (the library is not served by any
// registry): a refreshable list whose own empty-view setter the pull-to-refresh wrapper reaches
// through setEmptyViewInternal.
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    void setEmptyViewInternal(View emptyView);
}
