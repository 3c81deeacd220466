/*
 * Shows a screen that links the account named by authType to a new or existing Buka account and
 * reports the outcome to the hosting activity. onCreate reads the arguments and sets up the image
 * loader. onViewCreated wires the buttons and starts the avatar download, which onBitmapLoaded
 * puts into the image view. Each attach button starts an activity for result, and onActivityResult
 * turns the returned token into onResult or onCancel. Both paths then remove the fragment through
 * dismissSelf, and no callback is made if the activity doesn't implement AttachListener.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.OauthHelper;
import cn.elvetro.manga.ui.R;

public class HDFragmentAttachBukaAccount extends BukaHDBaseFragment implements View.OnClickListener, UrlBitmapLoader.OnBitmapListener {
	public static final String TAG = HDFragmentAttachBukaAccount.class.getSimpleName();
	private String userNick;
	private int authType;
	private String userLogo;

	private static final int MSG_USER_HEAD = 1;
	private Button backButton;
	private Button attachNewButton;
	private Button attachOldButton;
	private ImageView userHead;
	private TextView usernameView;
	private TextView attachTipsView;
	private UrlBitmapLoader taskHelper;
	private AttachListener listener;

	/**
	 * Copies the launch arguments into fields; with no Bundle they keep their defaults (null
	 * strings, authType 0), which onViewCreated uses as they are.
	 */
	private void readArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			userNick = bundle.getString("key_usernick");
			authType = bundle.getInt("key_auth_type");
			userLogo = bundle.getString("key_user_logo");
		}
	}

	private void cancelAttach() {
		if (listener != null) {
			listener.onCancel();
		}
		dismissSelf();
	}

	/**
	 * Reports a finished link, then removes this fragment; onActivityResult passes accountType 1
	 * for the register path and 2 for the login path, with resultCode 1 in both.
	 */
	private void notifyResult(int accountType, int resultCode, String token) {
		if (listener != null) {
			listener.onResult(accountType, resultCode, token);
		}
		dismissSelf();
	}

	@Override
	public void onBitmapLoaded(int msg, Bitmap bitmap) {
		if (msg == MSG_USER_HEAD) {
			if (bitmap != null && userHead != null) {
				userHead.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Always consumes back and treats it as a cancel, so the listener hears onCancel before the
	 * fragment goes.
	 */
	public boolean onBackPressed() {
		cancelAttach();
		return true;
	}

	/**
	 * Pops the top back-stack entry; if nothing was popped, the fragment is removed with a plain
	 * transaction instead.
	 */
	public void dismissSelf() {
		boolean popSuccess = getActivity().getSupportFragmentManager().popBackStackImmediate();
		if (!popSuccess) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The register screen counts as successful only with RESULT_OK, data and a non-empty
		// token; every other outcome becomes a cancel.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String token = data.getStringExtra("key_token");
				if (!TextUtils.isEmpty(token)) {
					notifyResult(1, 1, token);
				} else {
					cancelAttach();
				}
			} else {
				cancelAttach();
			}
		} else if (requestCode == 102) {
			// The login screen counts as successful only with result code 203 rather than
			// RESULT_OK, and also needs data and a non-empty token.
			if (resultCode == 203 && data != null) {
				String token = data.getStringExtra("key_token");
				if (!TextUtils.isEmpty(token)) {
					notifyResult(2, 1, token);
				} else {
					cancelAttach();
				}
			} else {
				cancelAttach();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity != null && activity instanceof AttachListener) {
			listener = (AttachListener) activity;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Unlike onBackPressed, this button only dismisses and does not call onCancel.
			dismissSelf();
			break;
		case R.id.attachNewBukaAccount: {
			Intent intent = new Intent(getActivity(), HDActivityRegister2.class);
			startActivityForResult(intent, 101);
		}
			break;
		case R.id.attachOldBukaAccount: {
			Intent intent = new Intent(getActivity(), HDActivityLogin.class);
			intent.putExtra("key_buka_login_for_token", true);
			startActivityForResult(intent, 102);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArguments();
		// The loader lives from onCreate to onDestroy, longer than the view, so it already exists
		// when onViewCreated enqueues the avatar.
		taskHelper = new UrlBitmapLoader();
		taskHelper.setListener(MSG_USER_HEAD, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hd_fragment_attach_buka_account, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulling the field after release keeps a repeated onDestroy from releasing twice.
		if (taskHelper != null) {
			taskHelper.release();
			taskHelper = null;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		backButton = (Button) view.findViewById(R.id.back_btn);
		attachNewButton = (Button) view.findViewById(R.id.attachNewBukaAccount);
		attachOldButton = (Button) view.findViewById(R.id.attachOldBukaAccount);
		userHead = (ImageView) view.findViewById(R.id.user_head);
		usernameView = (TextView) view.findViewById(R.id.username);
		attachTipsView = (TextView) view.findViewById(R.id.attachTips);

		backButton.setOnClickListener(this);
		attachNewButton.setOnClickListener(this);
		attachOldButton.setOnClickListener(this);

		// The bitmap comes back asynchronously through onBitmapLoaded under MSG_USER_HEAD.
		taskHelper.enqueue(MSG_USER_HEAD, userLogo);
		usernameView.setText(userNick);
		// Fills the tips template with the provider name resolved from authType.
		attachTipsView.setText(getString(R.string.attachBukaAccountTips, getString(OauthHelper.getOauthNameRes(authType))));
	}

	/**
	 * onCancel covers system back and any failed or token-less result, while onResult carries the
	 * account type and token.
	 */
	public interface AttachListener {
		void onResult(int accountType, int resultCode, String token);

		void onCancel();
	}

}
