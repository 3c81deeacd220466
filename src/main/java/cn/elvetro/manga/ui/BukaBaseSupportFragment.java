/*
 * Base fragment that keeps a copy of the host activity's content insets. On attach it copies
 * getContentRect from a BukaBaseActivity or BukaBaseFragmentActivity host. Any other host leaves
 * the current values, which start as all zeros.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class BukaBaseSupportFragment extends Fragment {
    protected Rect insets = new Rect();

    /**
     * Overwrites the stored insets, though a later onAttach to a known host replaces them again.
     */
    public void setInsets(int l,int t, int r, int b) {
        insets.set(l, t, r, b);
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BukaBaseActivity) {
            BukaBaseActivity activity = (BukaBaseActivity) context;
            this.insets.set(activity.getContentRect());
        } else if (context instanceof BukaBaseFragmentActivity) {
            BukaBaseFragmentActivity activity = (BukaBaseFragmentActivity) context;
            this.insets.set(activity.getContentRect());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("create fragment", getClass().getSimpleName());
    }

    /**
     * Returns the live Rect, so a caller's changes alter the fragment's own insets.
     */
    public Rect getInsets() {
        return insets;
    }
}
