/*
 * Hosts the registration form fragment, built from the key_username and key_password extras, and
 * reacts to its callbacks. A successful registration returns RESULT_OK with user data to the
 * caller and finishes. A registration that needs confirmation stacks an email activation fragment
 * over the form, and that fragment's confirm callback resubmits the form.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.ui.R;

public class HDActivityRegister2 extends HDActivityDialogSmall implements HDFragmentEmailActivation.ActivationListener, HDFragmentRegister.RegisterListener {
	private HDFragmentRegister registerFragment;

	@Override
	public void onRegisterSuccess(final String username, int errCode, int memberId,
			String tokenId, String avatar) {
		Intent intent = new Intent();
		intent.putExtra("key_username", tokenId);
		intent.putExtra("key_token", avatar);
		intent.putExtra("key_userid", memberId);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRegisterNeedConfirm(final String email, String message) {
		HDFragmentEmailActivation registFragment = new HDFragmentEmailActivation();
		Bundle emailBundle = new Bundle();
		emailBundle.putString("key_msg", email);
		emailBundle.putSerializable("key_email", message);
		registFragment.setArguments(emailBundle);
		// Added to the back stack so Back removes the activation step and shows the registration
		// form again.
		getSupportFragmentManager()
				.beginTransaction().add(R.id.container, registFragment)
				.addToBackStack(HDFragmentEmailActivation.TAG).commit();
		
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onConfirm(String email) {
		if (registerFragment != null) {
			registerFragment.submitRegister();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_register2);
		
		String username = getIntent().getStringExtra("key_username");
		String password = getIntent().getStringExtra("key_password");
		
		Bundle params = new Bundle();
		params.putString("key_username", username);
		params.putString("key_password", password);
		registerFragment = new HDFragmentRegister();
		registerFragment.setArguments(params);
		
		// The form is added into the container once, at creation.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, registerFragment).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
