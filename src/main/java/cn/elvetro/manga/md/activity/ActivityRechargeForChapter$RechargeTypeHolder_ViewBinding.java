/*
 * Binds one recharge row of ActivityRechargeForChapter with ButterKnife. The constructor looks up
 * each row view by id inside the inflated row, stores it in the holder's fields and routes the
 * row's click to the holder's onClickRechargeLayout. unbind undoes all of this and may run only
 * once.
 */
package cn.elvetro.manga.md.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class ActivityRechargeForChapter$RechargeTypeHolder_ViewBinding implements Unbinder {
  private ActivityRechargeForChapter.RechargeTypeHolder target;

  /**
   * Kept only so unbind can detach the click listener from the same view it was set on.
   */
  private View viewItemLayout;

  public ActivityRechargeForChapter$RechargeTypeHolder_ViewBinding(
      final ActivityRechargeForChapter.RechargeTypeHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an exception naming the field and method when the row layout lacks
    // this id, so a missing view fails at bind time.
    view = Utils.findRequiredView(source, R.id.pay_for_chapter_recharge_type_layout, "field 'itemLayout' and method 'onClickRechargeLayout'");
    target.itemLayout = view;
    viewItemLayout = view;
    // The debouncing listener ignores repeated taps that arrive before the first one is handled,
    // so a double tap selects only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRechargeLayout(v);
      }
    });
    target.priceBukaTv = Utils.findRequiredViewAsType(source, R.id.pay_for_chapter_recharge_type_price_buka, "field 'priceBukaTv'", TextView.class);
    target.priceRmbTv = Utils.findRequiredViewAsType(source, R.id.pay_for_chapter_recharge_type_price_rmb, "field 'priceRmbTv'", TextView.class);
    target.descTv = Utils.findRequiredViewAsType(source, R.id.pay_for_chapter_recharge_type_desc, "field 'descTv'", TextView.class);
    target.checkBtn = Utils.findRequiredViewAsType(source, R.id.pay_for_chapter_recharge_type_check, "field 'checkBtn'", Button.class);
  }

  @Override
  public void unbind() {
    ActivityRechargeForChapter.RechargeTypeHolder target = this.target;
    // Clearing target first makes a second unbind throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.priceBukaTv = null;
    target.priceRmbTv = null;
    target.descTv = null;
    target.checkBtn = null;

    viewItemLayout.setOnClickListener(null);
    viewItemLayout = null;
  }
}
