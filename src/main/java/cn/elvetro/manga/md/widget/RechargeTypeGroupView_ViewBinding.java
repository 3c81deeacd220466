/*
 * Fills RechargeTypeGroupView's grid and tips fields from the inflated layout in the form
 * ButterKnife calls, and fails if either id is missing. unbind nulls both fields once.
 */
package cn.elvetro.manga.md.widget;

import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class RechargeTypeGroupView_ViewBinding implements Unbinder {
  private RechargeTypeGroupView target;

  public RechargeTypeGroupView_ViewBinding(RechargeTypeGroupView target, View source) {
    this.target = target;

    target.gridLayout = Utils.findRequiredViewAsType(source, R.id.group_layout, "field 'gridLayout'", GridLayout.class);
    target.tipsTv = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tipsTv'", TextView.class);
  }

  @Override
  public void unbind() {
    RechargeTypeGroupView target = this.target;
    // target is nulled first, so a second unbind throws here instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridLayout = null;
    target.tipsTv = null;
  }
}
