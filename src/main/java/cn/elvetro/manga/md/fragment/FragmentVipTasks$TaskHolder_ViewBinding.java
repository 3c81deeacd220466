/*
 * Connects a task row holder to its inflated layout. The constructor looks up nine views by id,
 * stores them in the holder's fields, and hooks three of them to the holder's click methods: the
 * row itself, the install button and the get-VIP button. Those three views are also kept here, so
 * that unbind can remove their listeners after it has set every holder field to null. unbind may
 * run only once.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class FragmentVipTasks$TaskHolder_ViewBinding implements Unbinder {
    private FragmentVipTasks.TaskHolder target;

    private View layoutView;
    private View installView;
    private View getVipView;

    public FragmentVipTasks$TaskHolder_ViewBinding(final FragmentVipTasks.TaskHolder target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickLayout'");
        target.layout = view;
        layoutView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has processed the
        // first one, so a quick double tap does not call onClickLayout twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLayout(p0);
            }
        });
        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", SimpleDraweeView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
        target.size = Utils.findRequiredViewAsType(source, R.id.size, "field 'size'", TextView.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.install, "field 'install' and method 'onClickInstall'");
        // The view found above is cast to Button here. If the layout's install id is not a button,
        // binding fails at once with a message that names the field.
        target.install = Utils.castView(view, R.id.install, "field 'install'", Button.class);
        installView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam converts the clicked view to Button to match the handler's parameter.
                // The handler then reads the row's adapter position from that button's tag.
                target.onClickInstall(Utils.<Button>castParam(p0, "doClick", 0, "onClickInstall", 0, Button.class));
            }
        });
        target.taskTips = Utils.findRequiredViewAsType(source, R.id.task_tips, "field 'taskTips'", TextView.class);
        view = Utils.findRequiredView(source, R.id.get_vip, "field 'getVip' and method 'onClickGetVip'");
        target.getVip = Utils.castView(view, R.id.get_vip, "field 'getVip'", Button.class);
        getVipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickGetVip(Utils.<Button>castParam(p0, "doClick", 0, "onClickGetVip", 0, Button.class));
            }
        });
    }

    @Override
    public void unbind() {
        FragmentVipTasks.TaskHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layout = null;
        target.logo = null;
        target.name = null;
        target.text = null;
        target.size = null;
        target.progress = null;
        target.install = null;
        target.taskTips = null;
        target.getVip = null;

        // Removing the listeners breaks the link from these views back to the holder, because each
        // anonymous listener calls the holder through the captured target.
        layoutView.setOnClickListener(null);
        layoutView = null;
        installView.setOnClickListener(null);
        installView = null;
        getVipView.setOnClickListener(null);
        getVipView = null;
    }
}
