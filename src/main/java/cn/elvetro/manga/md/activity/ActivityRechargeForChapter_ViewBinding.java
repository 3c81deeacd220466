/*
 * Binds the recharge-for-chapter activity's views with ButterKnife. The constructor finds each
 * required view in the source view and assigns it to the matching activity field. It also wires
 * three clicks, on the upgrade text, the OK button and the coupon row, to startVipActivity,
 * onClickOK and onClickSelectCoupon. unbind nulls every field, removes those three listeners and
 * may run only once.
 */
package cn.elvetro.manga.md.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

public class ActivityRechargeForChapter_ViewBinding implements Unbinder {
  private ActivityRechargeForChapter target;

  /**
   * The clickable views are kept so that unbind can remove their listeners later.
   */
  private View viewUpgradeVip;

  private View viewOk;

  private View viewCouponLayout;

  public ActivityRechargeForChapter_ViewBinding(final ActivityRechargeForChapter target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing or the
    // view has a different type.
    target.priceTv = Utils.findRequiredViewAsType(source, R.id.price, "field 'priceTv'", TextView.class);
    target.balanceTv = Utils.findRequiredViewAsType(source, R.id.balance, "field 'balanceTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.upgrade_vip_for_discount, "field 'upgradeVipTv' and method 'startVipActivity'");
    // castView checks the view already found against the field's type, so one lookup serves both
    // the field and the click listener.
    target.upgradeVipTv = Utils.castView(view, R.id.upgrade_vip_for_discount, "field 'upgradeVipTv'", TextView.class);
    viewUpgradeVip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startVipActivity();
      }
    });
    target.upgradeVipLayout = Utils.findRequiredViewAsType(source, R.id.upgrade_vip_layout, "field 'upgradeVipLayout'", ViewGroup.class);
    target.originalPriceTv = Utils.findRequiredViewAsType(source, R.id.original_price, "field 'originalPriceTv'", TextView.class);
    target.discountTv = Utils.findRequiredViewAsType(source, R.id.discount, "field 'discountTv'", TextView.class);
    target.vipSuperDiscountLayout = Utils.findRequiredViewAsType(source, R.id.vip_discount_layout, "field 'vipSuperDiscountLayout'", ViewGroup.class);
    target.rechargeItemContainerLayout = Utils.findRequiredViewAsType(source, R.id.recharge_item_container, "field 'rechargeItemContainerLayout'", LinearLayout.class);
    target.autoPayLayout = Utils.findRequiredViewAsType(source, R.id.auto_pay_layout, "field 'autoPayLayout'", ViewGroup.class);
    target.autoPayCb = Utils.findRequiredViewAsType(source, R.id.auto_pay, "field 'autoPayCb'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.ok, "field 'okBtn' and method 'onClickOK'");
    target.okBtn = Utils.castView(view, R.id.ok, "field 'okBtn'", Button.class);
    viewOk = view;
    // Debounced, so repeated taps on OK that arrive before the first is handled do not start the
    // payment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOK();
      }
    });
    target.statusBox = Utils.findRequiredViewAsType(source, R.id.status_box, "field 'statusBox'", ViewDownloadStatusBox.class);
    target.minusPriceTv = Utils.findRequiredViewAsType(source, R.id.minus_price, "field 'minusPriceTv'", TextView.class);
    target.totalPriceTv = Utils.findRequiredViewAsType(source, R.id.total_price, "field 'totalPriceTv'", TextView.class);
    target.rechargeTotalPriceTv = Utils.findRequiredViewAsType(source, R.id.recharge_total_price, "field 'rechargeTotalPriceTv'", TextView.class);
    // The coupon row has no field; it is looked up only to attach onClickSelectCoupon.
    view = Utils.findRequiredView(source, R.id.coupon_layout, "method 'onClickSelectCoupon'");
    viewCouponLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSelectCoupon(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityRechargeForChapter target = this.target;
    // Nulling target first makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.priceTv = null;
    target.balanceTv = null;
    target.upgradeVipTv = null;
    target.upgradeVipLayout = null;
    target.originalPriceTv = null;
    target.discountTv = null;
    target.vipSuperDiscountLayout = null;
    target.rechargeItemContainerLayout = null;
    target.autoPayLayout = null;
    target.autoPayCb = null;
    target.okBtn = null;
    target.statusBox = null;
    target.minusPriceTv = null;
    target.totalPriceTv = null;
    target.rechargeTotalPriceTv = null;

    // Clearing the listeners stops these views from calling back into the unbound activity.
    viewUpgradeVip.setOnClickListener(null);
    viewUpgradeVip = null;
    viewOk.setOnClickListener(null);
    viewOk = null;
    viewCouponLayout.setOnClickListener(null);
    viewCouponLayout = null;
  }
}
