/*
 * View binder for DialogVipSuccessTips. The constructor looks up the two required views, assigns
 * them to the dialog's fields and wires the link's click to onClickMoreLink. unbind reverses all
 * of this, and it may run only once per binder.
 */
package cn.elvetro.manga.md.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class DialogVipSuccessTips_ViewBinding implements Unbinder {
    private DialogVipSuccessTips target;

    private View moreLinkView;

    public DialogVipSuccessTips_ViewBinding(DialogVipSuccessTips target, View source) {
        this.target = target;

        View view;
        // ButterKnife's required lookups throw if the id is missing from the layout or has the
        // wrong type, so a layout change fails at bind time.
        target.availableDateTv = Utils.findRequiredViewAsType(source, R.id.available_date, "field 'availableDateTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.more_link, "field 'moreLinkTv' and method 'onClickMoreLink'");
        target.moreLinkTv = Utils.castView(view, R.id.more_link, "field 'moreLinkTv'", TextView.class);
        // The binder keeps this reference so that unbind can remove the click listener after the
        // dialog's field has been cleared.
        moreLinkView = view;
        // DebouncingOnClickListener filters repeated taps that come in quick succession before
        // they reach onClickMoreLink.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickMoreLink();
            }
        });
    }

    @Override
    public void unbind() {
        DialogVipSuccessTips target = this.target;
        // A second unbind finds target already null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.availableDateTv = null;
        target.moreLinkTv = null;

        moreLinkView.setOnClickListener(null);
        moreLinkView = null;
    }
}
