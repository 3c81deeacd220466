/*
 * Binds FragmentSchedule's viewPager field to the required R.id.view_pager view in the
 * constructor. unbind nulls that field and can run once; a second call throws
 * IllegalStateException.
 */
package cn.elvetro.manga.md.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentSchedule_ViewBinding implements Unbinder {
    private FragmentSchedule target;

    public FragmentSchedule_ViewBinding(FragmentSchedule target, View source) {
        this.target = target;

        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        FragmentSchedule target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewPager = null;
    }
}
