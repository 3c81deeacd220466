/*
 * Binds NumberLayout's fields and click handlers in the form ButterKnife uses. The constructor
 * looks up the number text and the two buttons in source, stores them in the target's
 * package-private fields and wires each button to onClickSub or onClickAdd. unbind undoes this
 * once by clearing the fields and listeners, and it throws if it is called a second time.
 */
package cn.elvetro.manga.md.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class NumberLayout_ViewBinding implements Unbinder {
  private NumberLayout target;

  private View subClickView;
  private View addClickView;

  public NumberLayout_ViewBinding(final NumberLayout target, View source) {
    this.target = target;

    // findRequired* throws if the id is absent from source, and the quoted text names the field in
    // that error.
    target.numTv = Utils.findRequiredViewAsType(source, R.id.num, "field 'numTv'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.sub, "field 'subView' and method 'onClickSub'");
    target.subView = Utils.castView(view, R.id.sub, "field 'subView'", ImageView.class);
    // The view is kept here so that unbind can still detach its listener after the target's field
    // has been nulled.
    subClickView = view;
    // A DebouncingOnClickListener filters out repeated rapid taps before it forwards a click to
    // the target's handler.
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickSub(v);
          }
        });
    view = Utils.findRequiredView(source, R.id.add, "field 'addView' and method 'onClickAdd'");
    target.addView = Utils.castView(view, R.id.add, "field 'addView'", ImageView.class);
    addClickView = view;
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickAdd(v);
          }
        });
  }

  @Override
  public void unbind() {
    NumberLayout target = this.target;
    // target is nulled just below, so a repeated unbind is caught here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.numTv = null;
    target.subView = null;
    target.addView = null;

    subClickView.setOnClickListener(null);
    subClickView = null;
    addClickView.setOnClickListener(null);
    addClickView = null;
  }
}
