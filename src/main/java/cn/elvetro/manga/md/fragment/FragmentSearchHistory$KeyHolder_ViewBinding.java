/*
 * Binds a FragmentSearchHistory.KeyHolder to its row. The required layout, key and delete views
 * are looked up and assigned to the holder's fields. Taps on layout and delete go through
 * ButterKnife's debouncing listener to onClickLayout and onClickDelete. The two clickable views
 * are kept so that unbind can remove their listeners. unbind nulls the holder's fields and can run
 * only once.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentSearchHistory$KeyHolder_ViewBinding implements Unbinder {
    private FragmentSearchHistory.KeyHolder target;

    /**
     * Kept only so unbind can detach the click listener it installed.
     */
    private View layoutClickView;

    private View deleteClickView;

    public FragmentSearchHistory$KeyHolder_ViewBinding(final FragmentSearchHistory.KeyHolder target, View source) {
        this.target = target;

        View view;
        // Looking up a required view fails if R.id.layout is absent from the row layout.
        view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickLayout'");
        target.layout = Utils.castView(view, R.id.layout, "field 'layout'", ViewGroup.class);
        layoutClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLayout(v);
            }
        });
        target.key = Utils.findRequiredViewAsType(source, R.id.key, "field 'key'", TextView.class);
        view = Utils.findRequiredView(source, R.id.delete, "field 'delete' and method 'onClickDelete'");
        target.delete = Utils.castView(view, R.id.delete, "field 'delete'", ImageView.class);
        deleteClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDelete(v);
            }
        });
    }

    @Override
    public void unbind() {
        FragmentSearchHistory.KeyHolder target = this.target;
        // A second unbind throws, because the target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layout = null;
        target.key = null;
        target.delete = null;

        // Removing the listeners stops them from calling back into a holder whose fields are now
        // null.
        layoutClickView.setOnClickListener(null);
        layoutClickView = null;

        deleteClickView.setOnClickListener(null);
        deleteClickView = null;
    }
}
