/*
 * Looks up the phone-charge fragment's mobile-number field, verification-code field and get-code
 * button in an inflated layout, and routes button clicks to the fragment's
 * onClickGetVerificationCode through a debouncing listener. The constructor does every lookup at
 * once, so the layout must already be inflated. unbind reverses the work a single time, clearing
 * the fields and the click listener, and throws on a second call.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentPhoneChargePay_ViewBinding implements Unbinder
{
  private FragmentPhoneChargePay target;
  /**
   * Holds the button view so unbind can detach its click listener after the fragment's own field
   * has been cleared.
   */
  private View getVerCodeView;
  
  public FragmentPhoneChargePay_ViewBinding(final FragmentPhoneChargePay target, View source)
  {
    this.target = target;
    target.phoneNumberEt = Utils.findRequiredViewAsType(source, R.id.mobile_number, "field 'phoneNumberEt'", EditText.class);
    target.verificationCodeEt = Utils.findRequiredViewAsType(source, R.id.verification_code, "field 'verificationCodeEt'", EditText.class);
    // One lookup serves both the field and the click binding. The description names both, so a
    // missing view reports every use of it.
    View view = Utils.findRequiredView(source, R.id.get_verification_code, "field 'getVerCodeBt' and method 'onClickGetVerificationCode'");
    target.getVerCodeBt = Utils.castView(view, R.id.get_verification_code, "field 'getVerCodeBt'", Button.class);
    this.getVerCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clicked)
      {
        target.onClickGetVerificationCode(clicked);
      }
    });
  }
  
  @Override
  public void unbind()
  {
    FragmentPhoneChargePay bound = this.target;
    // A null target means unbind already ran, so the click listener and fields are no longer
    // attached.
    if (bound == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    bound.phoneNumberEt = null;
    bound.verificationCodeEt = null;
    bound.getVerCodeBt = null;
    this.getVerCodeView.setOnClickListener(null);
    this.getVerCodeView = null;
  }
}
