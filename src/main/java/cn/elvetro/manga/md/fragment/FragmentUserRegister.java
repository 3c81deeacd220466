/*
 * Runs a registration form that takes either an email or a phone account, checks its fields
 * locally, requests a phone verification code and submits the account. Focus loss and text edits
 * feed one shared error code, m_state, which showError draws on screen and FieldTextWatcher clears
 * once the offending field changes. submit goes ahead only while that code is zero. It then starts
 * a SyncRunner with a hashed credential, and RegisterCallback maps the result into the same error
 * codes, an activation screen or the host's RegisterListener. SendVercodeTask fetches a code in
 * the background, and VercodeTimer keeps the resend view disabled until its countdown ends.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Callbacks;
import cn.elvetro.manga.logic.RetryIntervalResponse;
import cn.elvetro.manga.logic.SyncRunner;
import cn.elvetro.manga.ui.ActivityEmailActivation;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

/**
 * Arguments built by newInstance choose the account type. Without arguments accountType stays 0,
 * and initViews then applies neither the email nor the phone layout.
 */
public class FragmentUserRegister extends BukaBaseFragment implements View.OnClickListener {
	private ProgressDialog m_progressDialog;

	/**
	 * Zero means no error. Otherwise it holds the code last shown by showError: 2, 3 and 4 from
	 * local checks, and 116, 16 and 119 from the validator or the server. validateInputs does
	 * nothing while it is non-zero.
	 */
	private int m_state = 0;


	/**
	 * 1 selects the email layout and 2 the phone layout, per the switch in initViews.
	 */
	private int accountType;
	private ViewGroup rootView;

	private TextView errorTips;
	
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText password2Input;
	private EditText vercodeInput;//手机验证码
	private Button regButton;
	private SyncRunner registerTask;
	private RegisterCallback registerCallback;
	
	/**
	 * One instance is shared by all four inputs.
	 */
	private FocusListener focusListener = new FocusListener();
	
	/**
	 * Read in onCreate and applied at the end of initViews, so they override any text set from the
	 * bundle there.
	 */
	private String initUsername;
	private String initPassword;
	private LinearLayout vercodeLayout;//验证码所在layout
	private TextView sendVercodeView;//获取验证码view
	private TextView switchWayView;//切换注册方式
	/**
	 * Set in onAttach only when the activity implements RegisterListener. While it is null,
	 * switching ways and reporting success do nothing.
	 */
	private RegisterListener wayListener;
	private SendVercodeTask sendVercodeTask;
	private VercodeTimer vercodeTimer;
	
	
	@SuppressWarnings("deprecation")
	private int getColor(int id) {
		return getResources().getColor(id);
	}

	/**
	 * The keys "account_type", "username" and "password" are read back in onCreate and initViews.
	 */
	public static FragmentUserRegister newInstance(int accountType,String username,String password) {
		Bundle bundle = new Bundle();
		bundle.putInt("account_type", accountType);
		bundle.putString("username", username);
		bundle.putString("password", password);
		FragmentUserRegister frag = new FragmentUserRegister();
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * The dialog is created once and reused. Hiding it, rather than dismissing it, keeps it for
	 * the next submit. Cancelling it with back also cancels the running registration.
	 */
	private void showProgress(boolean show) {
		if (show) {
			if (m_progressDialog == null) {
				m_progressDialog = new ProgressDialog(getActivity());
				m_progressDialog.setMessage(getString(R.string.regProgressTips));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCanceledOnTouchOutside(false);
				m_progressDialog.setCancelable(true);
				m_progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								if (registerTask != null) {
									registerTask.cancel();
								}
							}

						});
			}

			m_progressDialog.show();
		} else {
			if (m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.hide();
			}
		}
	}

	/**
	 * Only null or "" count as empty, so " " returns false.
	 */
	private boolean isEmpty(String s) {
		if (s == null || s.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Needs rootView already inflated, so it runs from onCreateView.
	 */
	private void initViews() {
		regButton = (Button) rootView.findViewById(R.id.regBtn);
		// A non-focusable button does not take focus from the current input when tapped, so
		// FocusListener does not fire. submit runs validateInputs itself.
		regButton.setFocusable(false);
		regButton.setFocusableInTouchMode(false);
		regButton.setOnClickListener(this);
		errorTips = (TextView) rootView.findViewById(R.id.regErrTips);
		errorTips.setVisibility(View.GONE);
		
		//初始化用户名
		usernameInput = (EditText) rootView.findViewById(R.id.username);
		usernameInput.setOnFocusChangeListener(focusListener);
		usernameInput.addTextChangedListener(new FieldTextWatcher(R.id.username));
		
		//初始化密码
		passwordInput = (EditText) rootView.findViewById(R.id.password);
		passwordInput.setMaxLines(16);
		passwordInput.setOnFocusChangeListener(focusListener);
		passwordInput.addTextChangedListener(new FieldTextWatcher(R.id.password));
		
		//初始化重复密码
		password2Input = (EditText) rootView.findViewById(R.id.password2);
		passwordInput.setMaxLines(16);
		password2Input.setOnFocusChangeListener(focusListener);
		password2Input.addTextChangedListener(new FieldTextWatcher(R.id.password2));
		vercodeInput=(EditText)rootView.findViewById(R.id.vercode);//手机验证码
		vercodeInput.setOnFocusChangeListener(focusListener);
		vercodeInput.addTextChangedListener(new FieldTextWatcher(R.id.vercode));
		sendVercodeView=(TextView)rootView.findViewById(R.id.send_vercode);
		sendVercodeView.setOnClickListener(this);
		vercodeLayout=(LinearLayout)rootView.findViewById(R.id.layout_vercode);//验证码所在layout
		switchWayView=(TextView)rootView.findViewById(R.id.switch_register_way);
		switchWayView.setOnClickListener(this);
		 
		Bundle bundle=getArguments();
		// An account type of 0 in the arguments falls back to 2, the phone layout.
		if (bundle!=null){//有bundle,则已经明确了注册方式
			accountType=bundle.getInt("account_type");
			if(accountType==0){
				accountType=2;
			}
			String username=bundle.getString("username");
			if (!TextUtils.isEmpty(username)){
				usernameInput.setText(username);
			}
			String pwd=bundle.getString("password");
			if (TextUtils.isEmpty(pwd)){
				passwordInput.setText(pwd);
			}
		}
		switch (accountType){
		case 1://邮箱注册
			usernameInput.setHint(R.string.email_register_user_name_hint);
			usernameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
			usernameInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// INVISIBLE keeps the row's space, and because the row is not VISIBLE, every check
			// skips the code field.
			vercodeLayout.setVisibility(View.INVISIBLE);
			switchWayView.setText(R.string.use_phone_register);
			break;
		case 2://手机注册
			usernameInput.setHint(R.string.phone_register_user_name_hint);
			// Eleven characters is the most a phone number may have here.
			usernameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
			usernameInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
			vercodeLayout.setVisibility(View.VISIBLE);
			switchWayView.setText(R.string.use_email_register);
			break;
		default:
			break;
		}
		
		if (initUsername != null) {
			usernameInput.setText(initUsername);
		}
		if (initPassword != null) {
			passwordInput.setText(initPassword);
		}		
	}

	/**
	 * Every field is first reset to the normal color, then at most one is marked. Code 0, or any
	 * code not listed, hides the tip and empties it.
	 */
	private void showError(int state) {
		m_state = state;
		
		usernameInput.setTextColor(getColor(R.color.text_title));
		passwordInput.setTextColor(getColor(R.color.text_title));
		password2Input.setTextColor(getColor(R.color.text_title));		
		vercodeInput.setTextColor(getColor(R.color.text_title));
		
		errorTips.setVisibility(View.VISIBLE);
		
		switch (state) {
		case 16://验证码错误
			errorTips.setText(R.string.regVercodeInvalid);
			vercodeInput.setTextColor(getColor(R.color.text_warn2));
			break;
		case 4://验证码长度错误
			errorTips.setText(R.string.regVercodeLengthErr);
			vercodeInput.setTextColor(getColor(R.color.text_warn2));
			break;
		case 2:// 密码只能是6-16位
			errorTips.setText(R.string.regPwLengthErr);

			passwordInput.setTextColor(getColor(R.color.text_warn2));
			break;
		case 3:// 请再次输入相同的密码
			errorTips.setText(R.string.regPw2Err);
			password2Input.setTextColor(getColor(R.color.text_warn2));
			break;
		case 116://邮箱或手机不合法
			// The same code 116 shows the email message or the phone message depending on
			// accountType.
			int tips_id=(accountType==1 ? R.string.regEmailErr:R.string.regPhoneErr );
			errorTips.setText(tips_id);
			usernameInput.setTextColor(getColor(R.color.text_warn2));
			break;
		case 119://邮箱或手机已存在
			int error_phone_exists_id=(accountType==1 ? R.string.regEmailExists:R.string.regPhoneExists );
			errorTips.setText(error_phone_exists_id);
			usernameInput.setTextColor(getColor(R.color.text_warn2));
			break;	
			
		default:
			errorTips.setVisibility(View.INVISIBLE);
			errorTips.setText("");
			break;
		}
	}

	private void showErrorDialog(String tips) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(tips);
		builder.setPositiveButton(R.string.btnOk, null);
		builder.show();
	}

	/**
	 * Called from onDestroy. It stops the registration, the dialog, the countdown and the code
	 * request before dropping the references, so none of them can call back into released views.
	 */
	private void releaseResources() {
		if (registerTask != null) {
			registerTask.cancel();
		}
		if (m_progressDialog != null) {
			m_progressDialog.cancel();
		}
		
		if (vercodeTimer!=null){
			vercodeTimer.cancel();
		}
		if (sendVercodeTask!=null){
			sendVercodeTask.cancel(true);
		}
		
		errorTips = null;
		regButton = null;
		usernameInput = null;
		passwordInput = null;
		password2Input = null;
		focusListener = null;
		registerTask = null;
		registerCallback = null;
		m_progressDialog = null;
	}
	
	/**
	 * Asks the host to swap to the other way: 1 becomes 2, and any other type becomes 1
	 * (accountType 0 gives 1). The fragment changes none of its own fields here.
	 */
	private void switchRegisterWay(){
		int next_account_type=1;
		if(wayListener!=null){
			if(accountType==1){
				next_account_type=2;
			}else {
				next_account_type=1;
			}
			wayListener.onRegisterWayChanged(next_account_type,this);
		}
	}
	
	/**
	 * 请求验证码
	 */
	private void requestVercode(){
		// An empty phone field is ignored without a message. A non-empty invalid one shows error
		// 116. A valid one starts a new request, whose onPreExecute disables the resend view.
		final String phone = usernameInput.getText().toString();
		
		if (!AccountValidator.isValidPhone(phone)) {
			if (!TextUtils.isEmpty(phone)){
				showError(116);
			}
		}else{
			
			if (sendVercodeTask!=null && sendVercodeTask.getStatus()==AsyncTask.Status.FINISHED){
				sendVercodeTask.cancel(true);
			}
			
			sendVercodeTask=new SendVercodeTask(phone);
			sendVercodeTask.executeTask(new Void[0]);
		}
	}

	/**
	 * Disables the button first, and re-enables it only when every check passes and every required
	 * field is filled. A non-zero m_state on entry returns false and leaves the error in place.
	 * Checks run in order (account, password length, confirmation, code length), and the first
	 * failure stores its code and returns false.
	 */
	private boolean validateInputs() {
		boolean valid = false;
		regButton.setEnabled(false); //默认情况下不可点击
		if (m_state == 0) {
			// Calling with 0 hides any stale tip before the checks run.
			showError(m_state);
			
			String email = usernameInput.getText().toString();
			String password1 = passwordInput.getText().toString();
			String password2 = password2Input.getText().toString();
			String vercode=vercodeInput.getText().toString();
			vercode=vercode.trim();
			// In phone mode, an entirely empty form returns false without an error. In email mode
			// the row is not VISIBLE, so the empty form falls through and returns true with the
			// button disabled.
			if (isEmpty(email) && isEmpty(password1) && isEmpty(password2)
					&& vercodeLayout.getVisibility() == View.VISIBLE && isEmpty(vercode)) { // 全空不显示错误信息
				
			} else {
				if (!isEmpty(email)) { //验证邮箱或手机格式是否正确
					if (!AccountValidator.validate(accountType,email.trim())) {
						m_state = 116;
						showError(m_state);
						return valid;
					}
					
				}
							
				if (!isEmpty(password1)) { //验证密码
					// The allowed range is 6 to 16 characters inclusive. For example, "abc" has
					// length 3 and sets state 2.
					if (password1.length() < 6 || password1.length() > 16) {
						m_state = 2;
						showError(m_state);
						return valid;
					}
					
					// The confirmation is compared only once both password fields have text, so a
					// half-typed form raises no mismatch.
					if (!isEmpty(password2)) {
						if (!password2.equals(password1)) { //验证两次密码是否相同
							m_state = 3;
							showError(m_state);
							return valid;
						}
					}
				}
				
				
				if(vercodeLayout.getVisibility() == View.VISIBLE //验证验证码
						&&!isEmpty(vercode)
						){
					// The trimmed code must have exactly 4 characters, so " 123 " trims to 3 and
					// sets state 4.
					if (vercode.length()!=4){
						m_state = 4;//验证码长度不是4
						showError(m_state);
						return valid;
					}
				}
				
				// 全部文本框中都有输入,可以提交了
				if (!isEmpty(email) && !isEmpty(password1) && !isEmpty(password2) && 
						( vercodeLayout.getVisibility() != View.VISIBLE || !isEmpty(vercode))) {
					regButton.setEnabled(true);
				} else {
					regButton.setEnabled(false);
				}
				
				valid = true;
			}
		}

		return valid;
	}

	/**
	 * Does nothing when no view holds focus.
	 */
	private void hideKeyboard() {
		Activity a = getActivity();
		View v = a.getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) a.getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void submit() {
		// After onDestroy has released the views these are null, so submit returns without acting.
		if (usernameInput == null || passwordInput == null
				|| password2Input == null) {
			return;
		}

		if (m_state == 0 && validateInputs()) {//验证没有错误
			// Only one registration runs at a time, because an earlier one is cancelled before it
			// is replaced.
			if (registerTask != null) {
				registerTask.cancel();
			}

			registerTask = new SyncRunner();
			if (registerCallback == null) {
				registerCallback = new RegisterCallback();
			}
			String email = usernameInput.getText().toString();
			// The password is hashed together with the account text before it is sent, so the
			// plain password never reaches the runner.
			String password = AccountValidator.hashCredential(email, passwordInput.getText().toString());
			showProgress(true);
			String code=vercodeInput.getText().toString(); 
			registerTask.start(accountType,email.trim(), password,code, registerCallback);
		} else {
			// Shows the top of the form, where the error tip sits, when validation fails or an
			// error is pending.
			rootView.scrollTo(0, 0); // 滚动到最顶端
		}
		
		
	}
	
	/**
	 * Request code 1001 is matched in onActivityResult.
	 */
	public void startEmailActivation(String email,String tips){
		Intent intent=new Intent(getActivity(),ActivityEmailActivation.class);
		intent.putExtra("key_email", email);
		intent.putExtra("key_msg", tips);
		startActivityForResult(intent, 1001);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 109 leaves m_state unchanged, so on RESULT_OK the resubmit passes the state check
		// and resends the current field values.
		if (requestCode==1001 && resultCode==Activity.RESULT_OK){
			submit();
		}
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//绑定注册activity
		if (activity!=null && activity instanceof RegisterListener){
			wayListener=(RegisterListener) activity;
		}
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		
		//注册提交
		case R.id.regBtn:
			hideKeyboard();
			submit();
			
			break;
		//获取手机验证码
		case R.id.send_vercode:
			requestVercode();
			break;
		//切换注册方式
		case R.id.switch_register_way:
			switchRegisterWay();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		if (args != null) {
			accountType=args.getInt("account_type");
			initUsername = args.getString("username");
			initPassword = args.getString("password");		
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.fragment_user_register,container, false);
		
		initViews();
	
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		releaseResources();
	}
	
	/**
	 * 注册后回调
	 *
	 */
	class RegisterCallback implements Callbacks.UserInfoListener {
		@Override
		public void onResult(int result, String errorTips, int autoLogin,
				int accountType, String account, String password) {
			showProgress(false);
			
			switch (result) {
			case 0:	
				if (wayListener!=null){
					wayListener.onRegisterSuccess(accountType, account, password, errorTips);
				}
				break;
			case 16://验证码不正确
				m_state=16;
				showError(m_state);
				break;
			case 116://邮箱或手机格式错误
				m_state = 116;
				showError(m_state);
				break;
			case 119: //邮箱或手机已经存在
				m_state = 119;
				showError(m_state);
				break;
			case 109:     //邮箱未激活 																	
				startEmailActivation(account,errorTips);
				break;
				
			default:// 如果服务器没有返回提示,则使用默认提示
				if (TextUtils.isEmpty(errorTips)) {
					// With no server text, the numeric result code is formatted into the default
					// message. For example, result 500 appears inside regFailTips.
					errorTips=getActivity().getString(R.string.regFailTips,result);
					Toast.makeText(getActivity(), errorTips, Toast.LENGTH_LONG).show();
				} else {
					showErrorDialog(errorTips);
				}
				break;
			}
		}
	}
	
	/**
	 * 输入框焦点监听
	 */
	class FocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {// 失去焦点
				validateInputs();
			}
		}
	}
	
	/**
	 * 获取验证码
	 */
	class SendVercodeTask extends BaseAsyncTask{
		private String account;
		public SendVercodeTask(String account){
			this.account=account;
		}
		
		protected RetryIntervalResponse fetchVercode(Void... params) {
			ApiClient api=new ApiClient();
			return api.getVerifyCode(1, account);
		}
		
		protected void showResult(RetryIntervalResponse res) {
			super.onPostExecute(res);
			String tips="";
			if(res !=null ){
				switch (res.code) {
				case 0://成功
					if (TextUtils.isEmpty(res.message)){ //如果没有tips,显示默认提示
						tips=getString(R.string.send_vercode_success);
					}else {
						tips= res.message;
					}
					// Without a positive interval from the server the wait is 50000 ms. An
					// interval of 60 gives 60000 ms. The resend view stays disabled until the
					// timer's onFinish.
					long var=50000;
					if (res.retryInterval>0){
						var=res.retryInterval*1000; //转换为毫秒
					}
					vercodeTimer=new VercodeTimer(var);
					vercodeTimer.start();
					break;
				case 119:
					if (TextUtils.isEmpty(res.message)) {
						tips=getString(accountType==1?
								R.string.regEmailExists:R.string.regPhoneExists
								);
					}else{
						tips=res.message;
					}
					// Also marks the account field, which blocks submit until the account text
					// changes.
					showError(119);
					sendVercodeView.setEnabled(true);
					break;
				default:
					sendVercodeView.setEnabled(true);//允许重发
					if (TextUtils.isEmpty(res.message)) {
						tips=getString(R.string.send_vercode_failed,res.code);
					}else{
						tips=res.message;
					}
					break;
				}
			}else{
				sendVercodeView.setEnabled(true);//允许重发
				int a=(res == null ? -1 : res.code);
				if (res!=null&&!TextUtils.isEmpty(res.message)) {
					tips=res.message;
				}else{
					tips=getString(R.string.send_vercode_failed,a);
				}
			}
			// A toast appears only when some message was produced.
			if (!TextUtils.isEmpty(tips)){
				Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchVercode((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((RetryIntervalResponse) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling before the request stops repeated taps from starting parallel requests.
			sendVercodeView.setEnabled(false);
		}
		
	}
	
	
	
	/**
	 * 计时器
	 */
	class VercodeTimer extends CountDownTimer{
		public VercodeTimer(long millisInFuture){
			super(millisInFuture, 1000);
		}
		@Override
		public void onFinish() {
			sendVercodeView.setEnabled(true);
			sendVercodeView.setText(R.string.getVercode);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendVercodeView.setEnabled(false);
			sendVercodeView.setText(getString(R.string.getVercodeInNSecond,millisUntilFinished/1000));
		}
		
	}
	

	/**
	 * 输入框文字内容变化监听
	 *
	 */
	class FieldTextWatcher implements TextWatcher {
		private int watchedViewId = 0;

		public FieldTextWatcher(int id) {
			watchedViewId = id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			boolean enabled = false;
			if (m_state != 0) {
				if (watchedViewId == R.id.username
						&& (m_state == 116//格式错误
						|| m_state == 119 //已经注册
						)
						) { // 用户名
					m_state = 0;
					showError(m_state);
				} else if (watchedViewId == R.id.password && m_state == 2) { // 密码
					m_state = 0;
					showError(m_state);
				} else if ((watchedViewId == R.id.password || watchedViewId == R.id.password2)
						&& m_state == 3) { // 确认密码
					m_state = 0;
					showError(m_state);
				} else if (watchedViewId==R.id.vercode &&(
						m_state==16
						|| m_state==4 
						)
						){ //验证码
					 m_state=0;
					 showError(m_state);
				}
			}

			String email = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			String passwordConf = password2Input.getText().toString();
			String vercode=vercodeInput.getText().toString();

			// Checks only for emptiness, using the same rule as the end of validateInputs. Format
			// errors are caught when submit calls validateInputs.
			enabled = !isEmpty(email) && !isEmpty(password) && !isEmpty(passwordConf)
					&& (vercodeLayout.getVisibility() != View.VISIBLE || !isEmpty(vercode)) ?
							true : false;
			
			regButton.setEnabled(enabled);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * 注册方式变化及注册成功监听
	 *
	 */
	public interface RegisterListener{
		public void onRegisterWayChanged(int type,FragmentUserRegister fragment);
		
		public void onRegisterSuccess(int type, String account, String password, String tips);
		
	}

}
