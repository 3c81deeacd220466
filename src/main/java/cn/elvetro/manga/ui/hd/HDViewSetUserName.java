/*
 * Shows an inline panel for changing the user name and submits the new name to the server. init
 * must run after the layout is inflated: it binds the child views and button listeners, and most
 * setters do nothing before then or after recycle. Pressing OK trims the text and rejects it with
 * a tip when it is longer than maxLength or matches the current name. Otherwise it runs
 * SetUserNameTask, which swaps the form for the loading box until the reply leads to a tip, a
 * dialog, or closing with onNameSaved.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;

public class HDViewSetUserName extends RelativeLayout {

	private UserNameCallback callback;
	
	/**
	 * The length limit checked on submit and shown in the type 5 tip; setMaxLength updates it and
	 * the input filter together.
	 */
	private int maxLength = 32;
	/**
	 * Sent with every SetUserNameTask, so setUserKey must be called before submitting.
	 */
	private String userKey;
	
	private LinearLayout editLayout;
	private HDViewLoadingBox loadingBox;
	private Button okButton;
	private Button cancelButton;
	private EditText editText;
	private TextView tipsText;
	
	
	public HDViewSetUserName(Context context) {
		super(context);
	}
	
	public HDViewSetUserName(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HDViewSetUserName(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    class LoadingBoxAction implements HDViewLoadingBox.LoadingBoxListener {
		@Override
		public void onTipsClick(int type) {
			// Tapping the tips in the loading box brings back the edit form.
			showLoading(false);
		}
    }
	
	class SetUserNameTask extends BaseAsyncTask {
		private String userKey;
		private String newName;
		private MessageResponse result = null;
		public SetUserNameTask(String userKey, String newName) {
			this.newName = newName;
			this.userKey = userKey;
		}

		/**
		 * Called from doInBackground; it stores the reply in result for handleResult instead of
		 * returning it.
		 */
		protected Void requestUpdate(Void... params) {
			ApiClient apiClient = new ApiClient();
			result = apiClient.setUserName(userKey, newName);
			return null;
		}

		protected void handleResult(Void param) {
			super.onPostExecute(param);
			// Code 102 shows the conflict tip. Any other nonzero code shows message3 in a dialog
			// when message3 is non-empty, and hides the loading box either way. A null result shows the failure tip.
			if (result == null || result.code != 0) {
				if (result != null) {
					if (result.code == 102) {
						setTipsType(2);
						showLoading(false);
					} else {
						if (!TextUtils.isEmpty(result.message3))
							showMessage(result.message3);
						showLoading(false);
					}
				} else {
					setTipsType(3);
					showLoading(false);
				}
			} else {
				// On success the panel closes before the trimmed name is handed to the callback.
				hide();
				if (callback != null) {
					callback.onNameSaved(newName);
				}
			}
			// Runs for every outcome, including success and a null result.
			LoginExpiredHandler.handleErrorResult(HDViewSetUserName.this.getContext(), result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestUpdate((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object param) {
			handleResult((Void) param);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the edit form while the request is in flight.
			showLoading(true);
		}
	}
	
	private int checkLength(String value) {
		int errorType = 0;
		// A null value counts as valid; only a value longer than maxLength yields tip type 5.
		if (value != null && value.length() > maxLength) {
			errorType = 5;
		}
		return errorType;
	}
	
	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btnOk, null);
		builder.show();        					
	}	
	
	private void submitName() {
		if (editText != null) {
			String value = editText.getText().toString().trim();
			int errType = checkLength(value);
			
			// Any rejection keeps the form visible and never contacts the server.
			if (errType != 0) {
				setTipsType(errType);
				showLoading(false);
			} 
			else if (value.equals(UserSession.getInstance().getUserInfo().getUserName()))
			{
				// A name equal to the session's current user name is rejected with tip type 4.
				setTipsType(4);
				showLoading(false);
			}
			else {
				//send new name to server and wait for server response.
				SetUserNameTask task = new SetUserNameTask(userKey, value);
				task.executeTask(new Void[0]);
			}
		}
	}		
	
	public void showInput() {
		// Resets the tip to the normal text each time the panel opens; editText must already be
		// bound by init.
		setTipsType(0);
		setVisibility(View.VISIBLE);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}
	
	public void init(UserNameCallback callback) {
		this.callback = callback;
		
		// Children are looked up by id, so the layout must already be inflated into this view.
		editLayout = (LinearLayout) findViewById(R.id.SetUserNameEditLayout);
		loadingBox = (HDViewLoadingBox) findViewById(R.id.loading_box);
		okButton = (Button) findViewById(R.id.setUserNameOkBtn);
		cancelButton = (Button) findViewById(R.id.setUserNameCancelBtn);
		editText = (EditText) findViewById(R.id.setUserNameEdit);
		tipsText = (TextView) findViewById(R.id.setUserNameTips);
		
		okButton.setOnClickListener(new ButtonClickListener());
		cancelButton.setOnClickListener(new ButtonClickListener());
		loadingBox.setViewLoadingBoxListener(new LoadingBoxAction());
		
        //This is used to set a empty click listener, so that base view
		//will not pass click event to it's parent.
		this.setOnClickListener(null);
	}
	
	public void showLoading(boolean bBusy) {
		// Does nothing before init or after recycle, when either view is null.
		if (loadingBox != null && editLayout != null) {
			if (bBusy) {
				editLayout.setVisibility(View.GONE);
				loadingBox.showLoading();
			} else {
				loadingBox.hide();
				editLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	public void recycle() {
		hide();
		// Drops the callback and views so later setters become no-ops; the panel cannot be used
		// again without another init.
		callback = null;
		if (loadingBox != null) {
			loadingBox.release();
			loadingBox = null;
		}
		editText = null;
		okButton = null;
		cancelButton = null;
		editLayout = null;
		tipsText = null;
	}
	
	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			//Close keyboard.
			((InputMethodManager)
					getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Any button other than OK counts as cancel, and the keyboard is hidden before either
			// action.
			if (v.getId() == R.id.setUserNameOkBtn) {			
				//save new user name.
				submitName();
			} else {
				//cancel input.
				cancel();
			}
		}		
	}
	
	public void cancel()
	{
		// The callback hears onCancel before the panel hides.
		if (callback != null) {
			callback.onCancel();
		}
		hide();
	}
	
	public void setMaxLength(int maxLength) {
		// Ignored before init, and in that case maxLength also keeps its old value.
		if (editText != null) {
			this.maxLength = maxLength;
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		}
	}
	
	public void setText(String text) {
		if (editText != null) {
			editText.setText(text);
		}		
	}
	
	public void setTipsType(int type) {
		if (tipsText != null) {
			// Type 0 uses the normal text and a dark color; every other handled type uses the
			// warning color, and an unknown type leaves the tip unchanged.
			if (type == 1) {
				tipsText.setText(getContext().getString(R.string.setUserNameTipsInvalid));
				tipsText.setTextColor(0xffc3541b);
			} else if (type == 2) {
				tipsText.setText(getContext().getString(R.string.setUserNameTipsConflict));
				tipsText.setTextColor(0xffc3541b);
			} else if (type == 3) {
				tipsText.setText(getContext().getString(R.string.setUserNameTipsFail));
				tipsText.setTextColor(0xffc3541b);
			} else if (type == 0) {
				tipsText.setText(getContext().getString(R.string.setUserNameTipsNormal));
				tipsText.setTextColor(0xff3a3a3a);
			} else if (type == 4) {
				tipsText.setText(getContext().getString(R.string.setUserNameTipsNoedit));
				tipsText.setTextColor(0xffc3541b);
			} else if (type == 5) {
				// The length tip formats the current maxLength into the message.
				tipsText.setText(String.format(getContext().getString(R.string.setUserNameTipsLengthLimited), maxLength));
				tipsText.setTextColor(0xffc3541b);
			}
		}		
	}
	
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	
	public interface UserNameCallback {
		void onNameSaved(String newName);
		void onCancel();
	}	
}
