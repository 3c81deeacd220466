package cn.elvetro.manga.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ActivityTest_ViewBinding implements Unbinder {
  private ActivityTest target;

  private View btn1;

  private View btn2;

  /**
   * findRequired* throws if the id is missing from the layout, so a missing view fails here rather
   * than later.
   */
  public ActivityTest_ViewBinding(ActivityTest target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_1, "method 'onClickBtn1'");
    btn1 = view;
    // The debouncing listener ignores a second click posted before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtn1(Utils.castParam(p0, "doClick", 0, "onClickBtn1", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_2, "method 'onClickBtn2'");
    btn2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtn2(Utils.castParam(p0, "doClick", 0, "onClickBtn2", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    ActivityTest target = this.target;
    // A second unbind throws. Clearing target first makes any repeat call fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;

    // Listeners are removed so the views no longer hold references back to the activity.
    btn1.setOnClickListener(null);
    btn1 = null;
    btn2.setOnClickListener(null);
    btn2 = null;
  }
}
