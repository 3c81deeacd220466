/*
 * Connects ActivityOrderTicket's annotated fields and click methods to views in its content
 * layout. The constructor looks up each view by id and stores it into the activity's fields. It
 * also attaches click listeners that forward to onClickOk and onClickCouponLayout. unbind reverses
 * all of this once.
 */
package cn.elvetro.manga.md.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.md.widget.NumberLayout;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

public class ActivityOrderTicket_ViewBinding implements Unbinder {
    private ActivityOrderTicket target;

    private View okView;
    private View couponView;

    /**
     * Each required lookup throws if the id is absent or the view has the wrong type, and the
     * description string names the field in that error.
     */
    public ActivityOrderTicket_ViewBinding(ActivityOrderTicket target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'", TextView.class);
        target.orderNameTv = Utils.findRequiredViewAsType(source, R.id.order_name, "field 'orderNameTv'", TextView.class);
        target.styleLayout = Utils.findRequiredViewAsType(source, R.id.style_layout, "field 'styleLayout'", ViewGroup.class);
        target.styleFrg = Utils.findRequiredViewAsType(source, R.id.style_group, "field 'styleFrg'", FlowRadioGroup.class);
        target.numberLayout = Utils.findRequiredViewAsType(source, R.id.number_layout, "field 'numberLayout'", NumberLayout.class);
        target.minusPriceTv = Utils.findRequiredViewAsType(source, R.id.coupon_minus_price, "field 'minusPriceTv'", TextView.class);
        target.totalPriceTv = Utils.findRequiredViewAsType(source, R.id.total_price, "field 'totalPriceTv'", TextView.class);

        View v;
        // The ok view is both stored into okBtn and given a click handler, so it is looked up once
        // and then cast.
        v = Utils.findRequiredView(source, R.id.ok, "field 'okBtn' and method 'onClickOk'");
        target.okBtn = Utils.castView(v, R.id.ok, "field 'okBtn'", Button.class);
        okView = v;
        // DebouncingOnClickListener drops a second tap that arrives before the first one is
        // handled, which keeps onClickOk from finishing the activity twice.
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickOk(p0);
            }
        });

        target.statusBox = Utils.findRequiredViewAsType(source, R.id.status_box, "field 'statusBox'", ViewDownloadStatusBox.class);

        // The coupon row has no field of its own. Only its listener is kept, through couponView,
        // so unbind can detach it.
        v = Utils.findRequiredView(source, R.id.coupon_layout, "method 'onClickCouponLayout'");
        couponView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCouponLayout(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ActivityOrderTicket target = this.target;
        // A second unbind call finds target already null and throws instead of clearing things
        // twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.titleTv = null;
        target.orderNameTv = null;
        target.styleLayout = null;
        target.styleFrg = null;
        target.numberLayout = null;
        target.minusPriceTv = null;
        target.totalPriceTv = null;
        target.okBtn = null;
        target.statusBox = null;

        // Listeners are removed so that the views no longer hold anonymous classes that reference
        // the activity.
        okView.setOnClickListener(null);
        okView = null;
        couponView.setOnClickListener(null);
        couponView = null;
    }
}
