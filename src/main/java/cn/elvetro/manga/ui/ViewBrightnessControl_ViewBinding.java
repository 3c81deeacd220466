/*
 * Binds the brightness control's seek bar and check box from its inflated layout and sends check
 * box clicks to onCheckBoxClick. unbind releases those references and the listener.
 */
package cn.elvetro.manga.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.manga.R;

public class ViewBrightnessControl_ViewBinding implements Unbinder {
  private ViewBrightnessControl target;

  private View checkBoxView;

  public ViewBrightnessControl_ViewBinding(final ViewBrightnessControl target, View source) {
    this.target = target;

    View view;
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.brightness, "field 'seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.brightnessSys, "field 'checkBox' and method 'onCheckBoxClick'");
    target.checkBox = Utils.castView(view, R.id.brightnessSys, "field 'checkBox'", CheckBox.class);
    checkBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCheckBoxClick();
      }
    });
  }

  @Override
  public void unbind() {
    ViewBrightnessControl target = this.target;
    // A null target marks the bindings as already cleared, so a second unbind throws instead of
    // clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekBar = null;
    target.checkBox = null;

    checkBoxView.setOnClickListener(null);
    checkBoxView = null;
  }
}
