/*
 * Fills and clears ActivityMonthlyTicketRank's toolbar field for ButterKnife. The constructor
 * looks up R.id.toolbar in the source view and fails if it is missing or the wrong type. unbind
 * clears the field once and throws on any later call.
 */
package cn.elvetro.manga.md.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class ActivityMonthlyTicketRank_ViewBinding implements Unbinder {
  private ActivityMonthlyTicketRank target;

  public ActivityMonthlyTicketRank_ViewBinding(ActivityMonthlyTicketRank target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ActivityMonthlyTicketRank target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
