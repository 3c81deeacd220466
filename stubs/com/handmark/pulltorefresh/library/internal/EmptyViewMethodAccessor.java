// Stand-in for Android-PullToRefresh's EmptyViewMethodAccessor (the library is not served by any
// registry): a refreshable list whose setEmptyView goes to the pull-to-refresh wrapper, and whose
// own empty-view setter the wrapper reaches through setEmptyViewInternal.
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    void setEmptyViewInternal(View emptyView);

    void setEmptyView(View emptyView);
}
