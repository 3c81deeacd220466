/*
 * Base fragment that turns on options menus and starts with padding copied from the content rect
 * of a host of either base activity type.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import cn.elvetro.manga.ui.BukaApp;
import cn.elvetro.manga.ui.BukaBaseActivity;
import cn.elvetro.manga.ui.BukaBaseFragmentActivity;

public class BukaBaseFragment extends Fragment {
    protected Rect padding = new Rect();

    /**
     * Values set before attach are overwritten in onAttach when the host is one of the two base
     * activity types; other hosts keep them.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BukaBaseActivity) {
            padding.set(((BukaBaseActivity) context).getContentRect());
        } else if (context instanceof BukaBaseFragmentActivity) {
            padding.set(((BukaBaseFragmentActivity) context).getContentRect());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets subclasses add items to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands this fragment to the leak watcher on every destroy.
        BukaApp.getInstance().getRefWatcher().watch(this);
    }
}
