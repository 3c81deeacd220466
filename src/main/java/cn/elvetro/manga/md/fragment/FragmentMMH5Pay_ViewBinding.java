/*
 * ButterKnife binding for FragmentMMH5Pay: the constructor looks up the required mobile_number
 * view as an EditText and assigns it to phoneNumberEt, and unbind clears that field.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentMMH5Pay_ViewBinding implements Unbinder {
  private FragmentMMH5Pay target;

  public FragmentMMH5Pay_ViewBinding(FragmentMMH5Pay target, View source) {
    this.target = target;

    target.phoneNumberEt = Utils.findRequiredViewAsType(source, R.id.mobile_number, "field 'phoneNumberEt'", EditText.class);
  }

  @Override
  public void unbind() {
    FragmentMMH5Pay target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneNumberEt = null;
  }
}
