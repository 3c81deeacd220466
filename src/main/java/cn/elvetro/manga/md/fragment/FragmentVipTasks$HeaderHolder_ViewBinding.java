/*
 * Connects a header row holder to its layout: the constructor finds the banner image and the
 * completed-count text view under the given root view and stores them in the holder's fields, and
 * unbind later sets those fields to null.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class FragmentVipTasks$HeaderHolder_ViewBinding implements Unbinder {
    private FragmentVipTasks.HeaderHolder target;

    public FragmentVipTasks$HeaderHolder_ViewBinding(FragmentVipTasks.HeaderHolder target, View source) {
        this.target = target;

        target.banner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'banner'", SimpleDraweeView.class);
        target.completedNum = Utils.findRequiredViewAsType(source, R.id.completed_num, "field 'completedNum'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentVipTasks.HeaderHolder target = this.target;
        // The binding can be cleared only once; a second unbind finds the target already cleared
        // and throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.banner = null;
        target.completedNum = null;
    }
}
