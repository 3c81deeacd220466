/*
 * Gift detail screen that loads a gift by the giftid extra, shows its title and description, and
 * hands out a redeem code. GiftDetailTask fills giftDetail and restores any code saved in
 * GiftCodeStore. A button tap then checks that the gift's app is installed and the user is logged
 * in, and either recopies the known code or runs GiftCodeTask. giftDetail, giftCode and codeCopied
 * are shared by the tasks' result handlers and the click handler. Each task starts only when no
 * earlier one of its kind is unfinished, and onDestroy cancels both.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.GiftCodeResult;
import cn.elvetro.manga.logic.GiftCodeStore;
import cn.elvetro.manga.logic.GiftInfoResult;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.PackageUtils;

public class ActivityGameGift extends BukaTranslucentActivity implements View.OnClickListener,
		ViewDownloadStatusBox.RetryListener {
	// 基本属性
	private Toolbar toolbar;
	private TextView titleView;
	private TextView descriptionView;
	private Button getGiftButton;
	private ViewDownloadStatusBox loadingBox;

	// 任务
	private GiftDetailTask detailTask;
	private GiftCodeTask codeTask;
	// 礼物数据
	private GiftInfoResult giftDetail;
	/**
	 * Gift id from the launch intent; 0 means none, and onCreate then closes the screen.
	 */
	private int giftId;
	private String giftCode;
	// 剪贴板
	private ClipboardManager clipboard;
	/**
	 * Set once a code for this gift is known, from the store or the server; taps then recopy it
	 * instead of requesting a new one.
	 */
	private boolean codeCopied = false;

	private void copyToClipboard(String code) {
		// Trims surrounding whitespace so only the code itself reaches the clipboard.
		clipboard.setText(code.trim());
	}

	private void showToast(String text, int resId) {
		// Falls back to the string resource when the server text is null or empty.
		Toast.makeText(this, TextUtils.isEmpty(text) ? getString(resId) : text, Toast.LENGTH_SHORT).show();
	}

	// 获取礼包按钮监听
	private void onGetGiftClicked() {
		// Reads giftDetail, which showDetail sets whenever a response arrives. The installed check
		// uses the gift app's bootParam and comes before the login and code checks.
		if (PackageUtils.isPackageInstalled(this, giftDetail.gift.comicInfo.bootParam)) {
			if (UserSession.getInstance().isLoggedIn()) {
				// 如果已经复制过兑换码，直接复制
				if (codeCopied) {
					copyToClipboard(giftCode);
					Toast.makeText(this, R.string.copyCodeToClipboardTips, Toast.LENGTH_SHORT).show();
				} else {
					// 请求兑换码
					requestGiftCode();
				}
			} else {
				showLoginDialog();
			}
		} else {
			showInstallDialog();
		}
	}

	// 显示安装提示框
	private void showInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(getString(R.string.installAppTips, giftDetail.gift.comicInfo.title));
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityGameGift.this, ActivityApp.class);
				// Opens the gift's app detail with autodownload set; CLEAR_TOP closes activities
				// above an ActivityApp already in the task instead of stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("appid", giftDetail.gift.comicInfo.appId);
				intent.putExtra("autodownload", true);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.show();
	}

	// 显示登录框
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(R.string.getGiftLoginTips);
		builder.setPositiveButton(R.string.homeUserLogin, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityGameGift.this, ActivityUserLogin.class);
				// The login screen is started without a result, so the user taps the gift button
				// again after logging in.
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.show();
	}

	private void loadGiftDetail() {
		// A detail load that is pending or running is left alone, so repeated retries don't stack
		// requests.
		if (detailTask == null || detailTask.getStatus() == AsyncTask.Status.FINISHED) {
			detailTask = new GiftDetailTask(giftId);
			detailTask.executeTask(new Void[0]);
		}
	}

	private void requestGiftCode() {
		if (codeTask == null || codeTask.getStatus() == AsyncTask.Status.FINISHED) {
			// Session user info is read here; onGetGiftClicked only reaches this after its login
			// check. The user id and token go to getGift as its second and third arguments.
			int userId = UserSession.getInstance().getUserInfo().getUserId();
			String userToken = UserSession.getInstance().getUserInfo().getToken();
			codeTask = new GiftCodeTask(giftId, userId, userToken);
			codeTask.executeTask(new Void[0]);
		}
	}

	@Override
	public void onRetry(int retryid) {
		// Retry from the loading box error reloads the detail; the retry id is not used.
		loadGiftDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_gift_button:
			onGetGiftClicked();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_game_gift);

		giftId = getIntent().getIntExtra("giftid", 0);
		// Without a gift id, nothing loads and no view is set up.
		if (giftId == 0) {
			finish();
			return;
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.title);
		descriptionView = (TextView) findViewById(R.id.gift_description);
		getGiftButton = (Button) findViewById(R.id.get_gift_button);
		getGiftButton.setOnClickListener(this);
		
		loadingBox = (ViewDownloadStatusBox) findViewById(R.id.loading);
		loadingBox.reset();
		loadingBox.setIDownloadStatusBoxBtn(this);
		
		// The text ClipboardManager takes plain text through setText.
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		loadGiftDetail();
		// attach here pairs with detach in onDestroy.
		StatReporter.getInstance().attach(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (detailTask != null) {
			detailTask.cancel(true);
		}
		
		if (codeTask != null) {
			codeTask.cancel(true);
			// The progress dialog is not cancelable, so it is dismissed here if the screen closes
			// before the code request finishes.
			if (codeTask.progressDialog != null) {
				codeTask.progressDialog.dismiss();
			}
		}
		
		StatReporter.getInstance().detach();
	}


	@Override
	protected void onPause() {
		super.onPause();
		StatReporter.onActivityStopped(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatReporter.onActivityStarted(this);
	}

	private class GiftDetailTask extends BaseAsyncTask {

		private int giftId;

		public GiftDetailTask(int giftId) {
			this.giftId = giftId;
		}

		protected GiftInfoResult requestDetail(Void... params) {
			ApiClient client = new ApiClient();
			return client.getGiftInfo(giftId);
		}

		protected void showDetail(GiftInfoResult resp) {
			super.onPostExecute(resp);
			
			if (loadingBox != null) {
				loadingBox.hide();
			}

			// A null response counts as a network error; the box offers a retry with id 0, which
			// comes back through onRetry.
			if (resp == null) {
				// 依然属于网络错误
				if (loadingBox != null) {
					loadingBox.showErrorRes(R.string.detailLoadErrText,
							R.string.listReBtnText, 0);
				}
			} else {
				// Stored before the code check, so later taps can read the gift even when the
				// server returned an error code.
				giftDetail = resp;
				// 赋值
				descriptionView.setText(Html.fromHtml(resp.gift.remark));
				if (!TextUtils.isEmpty(resp.gift.orderNo)) {
					titleView.setText(resp.gift.orderNo);
				}
				
				// Looks up a code saved per gift id by an earlier successful request.
				giftCode = GiftCodeStore.getInstance().getGiftCode(ActivityGameGift.this, giftId);
				// The order decides the button. A saved code wins, so a user who already got one
				// still sees it after the event ends or runs out. Otherwise an ended event beats
				// quantity 0, judged by the server's time rather than the device clock. If neither
				// holds, the button keeps its layout text.
				if (resp.code == 0) {
					// 如果兑换码存在
					if (!TextUtils.isEmpty(giftCode)) {
						codeCopied = true;
						getGiftButton.setText(getString(R.string.giftCode, giftCode));
						copyToClipboard(giftCode);
					}
					// 如果活动已经结束
					else if (resp.serverTime.after(resp.gift.endTime)) {
						getGiftButton.setBackgroundResource(R.drawable.bg_item_all_disable);
						getGiftButton.setTextColor(0xFF989898);
						getGiftButton.setEnabled(false);
						getGiftButton.setText(R.string.giftActivityOver);
					}
					// 如果兑换码已经领完
					else if (resp.gift.quantity <= 0) {
						getGiftButton.setBackgroundResource(R.drawable.bg_item_all_disable);
						getGiftButton.setTextColor(0xFF989898);
						getGiftButton.setEnabled(false);
						getGiftButton.setText(R.string.noneGiftCode);
						showToast(resp.message, R.string.noneGiftCodeTips);
					}
				} else {
					// Any nonzero code puts the error in the loading box, using the server message
					// when there is one.
					if (loadingBox != null) {
						if (TextUtils.isEmpty(resp.message)) {
							loadingBox.showErrorRes(R.string.detailLoadErrText,
									R.string.listReBtnText, 0);
						} else {
							loadingBox.showErrorMsg(resp.message,
									getString(R.string.listReBtnText), 0);
						}
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestDetail((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showDetail((GiftInfoResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingBox != null) {
				// Shows the spinner before the request starts, so it covers first loads and
				// retries alike.
				loadingBox.showDefaultLoading();
			}
		}
	}

	private class GiftCodeTask extends BaseAsyncTask {

		private int count;
		private int giftId;
		private String code;
		/**
		 * Created in onPreExecute and also read by onDestroy to dismiss it.
		 */
		private ProgressDialog progressDialog;

		public GiftCodeTask(int giftId, int count, String code) {
			this.count = count;
			this.giftId = giftId;
			this.code = code;
		}

		protected GiftCodeResult requestCode(Void... params) {
			ApiClient client = new ApiClient();
			return client.getGift(giftId, count, code);
		}

		protected void showResult(GiftCodeResult resp) {
			super.onPostExecute(resp);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (resp == null) {
				// A null response gets a generic retry hint; a nonzero code shows the server
				// message or the same hint.
				Toast.makeText(ActivityGameGift.this,
						R.string.reGetGiftCodeTips, Toast.LENGTH_SHORT).show();
			} else if (resp.code == 0) {
				// 标识兑换码已经复制到剪贴板
				codeCopied = true;
				// 显示兑换码
				giftCode = resp.giftCode.code;
				getGiftButton
						.setText(getString(R.string.giftCode, giftCode));
				// 复制兑换码到剪贴板
				copyToClipboard(giftCode);
				showToast(resp.message, R.string.copyCodeToClipboardTips);
				
				// Saving the code lets a later detail load restore it and skip a new request.
				GiftCodeStore.getInstance().saveGiftCode(ActivityGameGift.this, giftId, giftCode);
			} else {
				showToast(resp.message, R.string.reGetGiftCodeTips);
			}
			// Every result, null included, is passed on after the toast.
			LoginExpiredHandler.handleErrorResult(ActivityGameGift.this, resp);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestCode((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((GiftCodeResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(ActivityGameGift.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.isGetingGiftCode));
			// Not cancelable, so the user waits for the request; showResult or onDestroy dismisses
			// it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
	}
}
