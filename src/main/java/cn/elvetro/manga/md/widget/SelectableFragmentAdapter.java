/*
 * Fragment adapter whose subclasses state, per page index, whether that page is enabled.
 */
package cn.elvetro.manga.md.widget;

import android.support.v4.app.FragmentManager;

public abstract class SelectableFragmentAdapter extends BaseFragmentAdapter {
    public SelectableFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract boolean isPageEnabled(int index);
}
