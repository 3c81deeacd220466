/*
 * Shows the user's wallet: monthly tickets, balance, two kinds of coupons and a help link, with
 * each row opening its own screen. onCreate wires the rows and loads the wallet at once. When
 * nobody is logged in, it opens login with request code 101 and then loads or closes depending on
 * that result. LoadWalletTask fetches the figures through ApiClient.getUserWallet, and
 * showWalletInfo writes them as HTML-formatted strings. The recharge screen, opened with request
 * code 102, can hand back a new balance that replaces the shown one without a reload.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.AccountBalanceResult;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

public class ActivityBukaWallet extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.RetryListener {

    private TextView ticketNumView;
    private TextView balanceView;
    private TextView mangaCouponView;
    private TextView comicShowCouponView;
    private ViewDownloadStatusBox statusBox;
    private View ticketTipsView;
    /**
     * Comes from the wallet response. It stays unset until a load succeeds, so tapping help before
     * then does nothing.
     */
    private String helpUrl;
    /**
     * Only one load task is kept; loadWallet cancels the previous one before starting another.
     */
    private LoadWalletTask loadTask;

    private void showWalletInfo(
            int monthTicket, int balance, int mangaCoupon, int comicShowCoupon, String tipsUrl) {
        // Html.fromHtml lets the format strings carry markup around the number.
        ticketNumView.setText(Html.fromHtml(getString(R.string.monthly_ticket_num, monthTicket)));
        showBalance(balance);
        mangaCouponView.setText(Html.fromHtml(getString(R.string.manga_coupon_num, mangaCoupon)));
        comicShowCouponView.setText(Html.fromHtml(getString(R.string.comic_show_coupon_num, comicShowCoupon)));
        helpUrl = tipsUrl;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityBukaWallet.class);
        context.startActivity(intent);
    }

    private void showBalance(int balance) {
        // The balance is divided by 1000 before formatting, so 12500 becomes 12.5.
        String money = NumberFormatter.formatTwoDecimals(MathUtils.divide(balance, 1000d));
        balanceView.setText(Html.fromHtml(getString(R.string.buka_money_num, money)));
    }

    private void loadWallet() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWalletTask();
        loadTask.executeTask(new Void[0]);
    }

    @Override
    public void onRetry(int dummy) {
        loadWallet();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login result: success loads the wallet, and anything else, including backing out of
        // login, closes this screen.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                loadWallet();
            } else {
                finish();
            }
        } else if (requestCode == 102
                && resultCode == RESULT_OK) {
            showBalance(data.getIntExtra("balance", 0));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.balance_layout:
                ActivityBukaRecharge.start(this, 102);
                break;
            case R.id.ticket_layout:
                // The unread marker is hidden locally on tap and is only re-evaluated when the
                // screen is created again.
                ticketTipsView.setVisibility(View.GONE);
                startActivity(new Intent(this, ActivityMonthlyTicket.class));
                break;
            case R.id.manga_coupon_layout:
                Bundle couponParams = new Bundle();
                // Both coupon rows open the same screen with type 1. They differ in the cls value
                // and the extra cls_id.
                couponParams.putInt("type", 1);
                couponParams.putInt("cls", 1);
                ActivityUserCoupons.launch(this, getString(R.string.manga_coupon), couponParams);
                break;
            case R.id.comic_show_coupon_layout:
                Bundle showParams = new Bundle();
                showParams.putInt("type", 1);
                showParams.putInt("cls", 2);
                showParams.putInt("cls_id", 2);
                ActivityUserCoupons.launch(this, getString(R.string.comic_show_coupon), showParams);
                break;
            case R.id.conversion_code_layout:
                startActivity(new Intent(this, ActivityBukaConversionCode.class));
                break;
            case R.id.help:
                // The help page opens only after a load has supplied a URL.
                if (!TextUtils.isEmpty(helpUrl)){
                    Intent intent = new Intent(this, ActivityWebView.class);
                    intent.putExtra("key_flag", 0);
                    intent.putExtra("key_title", getString(R.string.monthly_ticket_instructions));
                    intent.putExtra("key_url", helpUrl);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_buka_wallet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ticketNumView = (TextView) findViewById(R.id.ticket_num);
        balanceView = (TextView) findViewById(R.id.balance);
        mangaCouponView = (TextView) findViewById(R.id.manga_coupon_num);
        comicShowCouponView = (TextView) findViewById(R.id.comic_show_coupon_num);

        findViewById(R.id.ticket_layout).setOnClickListener(this);
        findViewById(R.id.balance_layout).setOnClickListener(this);
        findViewById(R.id.manga_coupon_layout).setOnClickListener(this);
        findViewById(R.id.comic_show_coupon_layout).setOnClickListener(this);
        findViewById(R.id.conversion_code_layout).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        ticketTipsView = findViewById(R.id.ticket_tips);
        // The marker shows while UnreadCount's notify flag is positive.
        ticketTipsView.setVisibility(UnreadCount.getInstance().getNotifyFlag() > 0 ? View.VISIBLE : View.GONE);
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.status_box);
        statusBox.setIDownloadStatusBoxBtn(this);
        // Wallet data needs a session, so without one the load waits for the login result in
        // onActivityResult.
        if (UserSession.getInstance().isLoggedIn()) {
            loadWallet();
        } else {
            ActivityUserLogin.startForResult(this, 101);
        }
    }

    private class LoadWalletTask extends BaseAsyncTask {

        /**
         * These initialisers read the session when the task is constructed on the calling thread,
         * which for the 101 path is after login. A retry builds a new task and so picks up the
         * current session.
         */
        private int userId = UserSession.getInstance().getUserInfo().getUserId();
        private String userToken = UserSession.getInstance().getUserInfo().getToken();

        public LoadWalletTask() {
            super();
        }

        protected AccountBalanceResult fetchWallet(Void... arg) {
            return new ApiClient().getUserWallet(userId, userToken);
        }

        /**
         * Hides the box first and shows it again as a retryable error for a missing result or a
         * non-zero code. The login-expired check runs for every outcome.
         */
        protected void onWalletLoaded(AccountBalanceResult result) {
            super.onPostExecute(result);
            statusBox.hide();

            if (result != null && result.code == 0) {
                // The response's ticketCoupon fills the comic-show coupon row.
                showWalletInfo(result.monthlyTicket, result.balance,
                        result.mangaCoupon, result.ticketCoupon, result.url);
            } else {
                statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
            }
            LoginExpiredHandler.handleErrorResult(baseContext, result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWallet((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWalletLoaded((AccountBalanceResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusBox.showDefaultLoading();
        }
    }
}
