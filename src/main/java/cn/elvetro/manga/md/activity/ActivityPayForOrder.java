/*
 * Runs payment for one shop order and reports the outcome to the activity that started it. Callers
 * launch it through start or startWithOverTime, which pack the order into intent extras via
 * buildArguments; onCreate unpacks them with readArguments and either builds a chooser of payment
 * ways (initViews) or pays at once with the first way. payCurrentWay routes the chosen way to an
 * SMS permission request, to one of two embedded fragments, or to payWithWay, which drives a
 * PayController. Outcomes arrive through onPayEvent or the two onPayResult callbacks. Each sets
 * the result code with the order id and marks resultSent, which confirmCancel checks before
 * reporting a cancel.
 */
package cn.elvetro.manga.md.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import cn.elvetro.common.pay.PayChannel;
import cn.elvetro.common.pay.PayController;
import cn.elvetro.common.pay.PayEvent;
import cn.elvetro.common.pay.PayRequest;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.model.order.ActivityResult;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.manga.util.QqPayChecker;
import cn.elvetro.manga.util.WeChatConfig;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentMMH5Pay;
import cn.elvetro.manga.md.fragment.FragmentPhoneChargePay;
import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;

/**
 * Implements the chooser's click handling, the PayController listener and the callbacks of both
 * payment fragments, so every route to a result ends in this class.
 */
public class ActivityPayForOrder extends BukaTranslucentActivity implements View.OnClickListener,
        PayChannel.PayListener, FragmentMMH5Pay.PayCallback, FragmentPhoneChargePay.PayResultListener {

    /**
     * Matched in onRequestPermissionsResult to recognise the SEND_SMS request made by
     * payCurrentWay.
     */
    private static final int REQUEST_CODE_PERMISSION = 101;

    /**
     * Extra keys shared by buildArguments and readArguments; ORDER_ID is also the key for the
     * order id in every result intent.
     */
    public static final String ORDER_ID = "order_id";
    public static final String ORDER_PRICE = "order_price";
    public static final String ORDER_NAME = "order_name";
    public static final String ORDER_DESC = "order_desc";
    public static final String ORDER_ACT = "order_act";
    public static final String ORDER_ARGS = "order_args";
    public static final String SHOW_UI = "show_ui";
    public static final String PAY_WAY_LIST = "pay_way";

    /**
     * Private key, so only startWithOverTime can set a time limit; start passes 0.
     */
    private static final String OVER_TIME = "over_time";

    private int orderId;
    private int orderPrice;
    private String orderName;
    private String orderDesc;
    private String orderAct;
    private String orderArgs;
    private boolean showUi;
    private ArrayList<OrderPayWay> payWays;
    /**
     * Time limit in seconds, counted from onCreate; 0 or less disables the check in payWithWay.
     */
    private int overTime;

    /**
     * Parallel to payWays by index; entries stay null for ways without a radio button, such as the
     * two fragment-based ways 6 and 9 or any id initViews does not handle.
     */
    private RadioButton[] payButtons;

    private FragmentPhoneChargePay phoneChargeFragment;
    private FragmentMMH5Pay mmH5Fragment;
    private PayChannel payTask;

    /**
     * While false, back presses open the cancel confirmation instead of leaving directly.
     */
    public boolean backEnabled = false;
    /**
     * Index into payWays of the chosen way; -1 means nothing is selected, which payCurrentWay and
     * selectPayWay both guard against.
     */
    private int selectedIndex = 0;
    /**
     * Set once any result has been put with setResult, so a later cancel does not overwrite a real
     * payment outcome.
     */
    private boolean resultSent = false;
    /**
     * Uses elapsedRealtime, so changing the wall clock does not affect the over-time check.
     */
    private long startTime;

    /**
     * True when SEND_SMS is currently denied, meaning SMS payment cannot proceed yet.
     */
    private boolean needsSmsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Shown when the permission is still denied after the request. Cancel closes the activity
     * without setting a result here; OK sends the user to system settings and leaves this activity
     * open.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.request_permission_send_sms_tips);
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.show();
    }

    /**
     * Opens this app's details page in system settings, where the user can grant the permission by
     * hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant retries payCurrentWay with the unchanged selectedIndex, so the SMS payment
        // resumes without another tap.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (!needsSmsPermission()) {
                payCurrentWay();
            } else {
                showPermissionDialog();
            }
        }
    }

    /**
     * Fragment callback where status 0 means success. It maps to result code 1 and a success
     * toast; any other status gives code 0 and a failure text that includes the status. Only
     * success finishes, so after a failure the user can pick another way.
     */
    @Override
    public void onPayResult(int status) {
        boolean payed = status == 0;
        int result = payed ? 1 : 0;
        String message = payed ? getString(R.string.paySuccess) : getString(R.string.payFailed, status);

        resultSent = true;
        Intent intent = new Intent();
        intent.putExtra(ORDER_ID, orderId);
        setResult(result, intent);
        showToast(message);

        if (status == 0) {
            finish();
        }
    }

    /**
     * Same mapping as the other onPayResult, except the caller supplies the toast text. The
     * parameter is reassigned, so the finish check below tests the mapped code 1 rather than the
     * raw 0.
     */
    @Override
    public void onPayResult(int result, String message) {
        boolean payed = result == 0;
        result = payed ? 1 : 0;

        resultSent = true;
        Intent intent = new Intent();
        intent.putExtra(ORDER_ID, orderId);
        setResult(result, intent);
        showToast(message);

        if (result == 1) {
            finish();
        }
    }

    /**
     * Only records the result and resultSent; callers decide separately whether to call finish().
     */
    private void finishWithResult(int payResult) {
        resultSent = true;
        Intent intent = new Intent();
        intent.putExtra(ORDER_ID, orderId);
        setResult(payResult, intent);
    }

    /**
     * PayController outcome. Status maps to a result code: 1 to 1 (paid), 9 to 2 (canceled), 8 to
     * 3 (network error), anything else to 0 with the status in the failure text. For example,
     * status 9 with the chooser shown gives code 2 and a cancel toast, and the activity stays
     * open.
     */
    @Override
    public void onPayEvent(PayEvent event) {
        if (event == null) {
            return;
        }
        int payResult = 0;
        String message = null;
        switch (event.status) {
            case 1: {
                payResult = 1;
                message = getString(R.string.paySuccess);
                break;
            }
            case 9: {
                message = getString(R.string.payCanceled);
                payResult = 2;
                break;
            }
            case 8: {
                payResult = 3;
                message = getString(R.string.payNetworkError);
                break;
            }
            default: {
                message = getString(R.string.payFailed, event.status);
            }
        }

        finishWithResult(payResult);

        // A message carried by the event takes precedence over the local text chosen above.
        showToast(TextUtils.isEmpty(event.message) ? message : event.message);

        // Without the chooser there is nothing left to show, so the activity closes on any
        // outcome; with it, only success closes.
        if (event.status == 1 || !showUi) {
            finish();
        }
    }

    /**
     * Packs every order field into a Bundle under the public keys; the pay ways travel as a
     * parcelable list.
     */
    public static Bundle buildArguments(int orderId, int price, String name, String desc, String act, String args,
                                        boolean showUi, ArrayList<OrderPayWay> payWays, int overTime) {
        Bundle bundle = new Bundle();
        bundle.putInt(ORDER_ID, orderId);
        bundle.putInt(ORDER_PRICE, price);
        bundle.putString(ORDER_NAME, name);
        bundle.putString(ORDER_DESC, desc);
        bundle.putString(ORDER_ACT, act);
        bundle.putString(ORDER_ARGS, args);
        bundle.putBoolean(SHOW_UI, showUi);
        bundle.putParcelableArrayList(PAY_WAY_LIST, payWays);
        bundle.putInt(OVER_TIME, overTime);
        return bundle;
    }

    /**
     * Starts with no time limit.
     */
    public static void start(Activity activity, int requestCode, int orderId, int price, String name,
                             String desc, String act, String args, boolean showUi, ArrayList<OrderPayWay> payWays) {
        startWithOverTime(activity, requestCode, orderId, price, name, desc, act, args, showUi, payWays, 0);
    }

    /**
     * Uses startActivityForResult so the caller receives the result codes set by the payment
     * callbacks, tagged with its own requestCode.
     */
    public static void startWithOverTime(Activity activity, int requestCode, int orderId, int price, String name,
                                         String desc, String act, String args, boolean showUi, ArrayList<OrderPayWay> payWays, int overTime) {
        Intent intent = new Intent(activity, ActivityPayForOrder.class);
        intent.putExtras(buildArguments(orderId, price, name, desc, act, args, showUi, payWays, overTime));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Missing int extras read as 0 and a missing SHOW_UI as false, which selects the immediate
     * no-UI flow in onCreate.
     */
    private void readArguments(Intent intent) {
        orderId = intent.getIntExtra(ORDER_ID, 0);
        orderPrice = intent.getIntExtra(ORDER_PRICE, 0);
        orderName = intent.getStringExtra(ORDER_NAME);
        orderDesc = intent.getStringExtra(ORDER_DESC);
        orderAct = intent.getStringExtra(ORDER_ACT);
        orderArgs = intent.getStringExtra(ORDER_ARGS);
        showUi = intent.getBooleanExtra(SHOW_UI, false);
        payWays = intent.getParcelableArrayListExtra(PAY_WAY_LIST);
        overTime = intent.getIntExtra(OVER_TIME, 0);
    }

    /**
     * Reveals one fixed layout per known pay-way id, tags it with its list index for onClick,
     * fills payButtons, preselects the first usable way and shows the price.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        TextView textView = findViewById(R.id.order_name);
        textView.setText(getString(R.string.order_name, orderName));

        // Cleared when a balance way cannot cover the price, so that way's button is skipped
        // during preselection; the else branch of the check below restores it for the next way.
        boolean firstWayAvaiable = true;
        boolean wayChecked = false;
        int count = payWays.size();
        payButtons = new RadioButton[count];
        for (int i = 0; i < count; ++i) {
            OrderPayWay payWay = payWays.get(i);
            // Each id maps to one fixed layout, so a duplicated id reuses the same views and the
            // later entry's tag and text win.
            switch (payWay.payWayId) {
                case 0: {
                    RelativeLayout layout = findViewById(R.id.buka_layout);
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(this);
                    layout.setTag(i);

                    TextView name = findViewById(R.id.buka_name);
                    name.setText(payWay.name);

                    TextView desc = findViewById(R.id.buka_desc);
                    RadioButton button = findViewById(R.id.buka_radio);
                    // Balance and reducedPrice are divided by 1000 for display, e.g. a
                    // reducedPrice of 12500 shows as "12.50".
                    if (payWay.balance >= payWay.reducedPrice) {
                        String reducePrice = NumberFormatter.formatTwoDecimals(MathUtils.divide(payWay.reducedPrice, 1000.0));
                        String balance = NumberFormatter.formatTwoDecimals(MathUtils.divide(payWay.balance, 1000.0));
                        desc.setText(getString(R.string.buka_pay_desc, reducePrice, balance));
                    } else {
                        name.setTextColor(getResources().getColor(R.color.text_title_light_2));
                        String balance = NumberFormatter.formatTwoDecimals(MathUtils.divide(payWay.balance, 1000.0));
                        desc.setText(getString(R.string.insufficient_balance, balance));
                        firstWayAvaiable = false;
                        // Disabling the layout stops clicks, so selectPayWay cannot pick a way
                        // that lacks balance.
                        layout.setEnabled(false);
                    }
                    // Stored even when disabled, so the preselection check sees a button and skips
                    // it through firstWayAvaiable.
                    payButtons[i] = button;

                    break;
                }
                case 1: {
                    RelativeLayout layout = findViewById(R.id.alipay_layout);
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(this);
                    layout.setTag(i);

                    TextView name = findViewById(R.id.alipay_name);
                    name.setText(payWay.name);

                    TextView desc = findViewById(R.id.alipay_desc);
                    desc.setText(payWay.summary);

                    payButtons[i] = findViewById(R.id.alipay_radio);
                    break;
                }
                case 2: {
                    RelativeLayout layout = findViewById(R.id.weixin_layout);
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(this);
                    layout.setTag(i);

                    TextView name = findViewById(R.id.weixin_name);
                    name.setText(payWay.name);

                    TextView desc = findViewById(R.id.weixin_desc);
                    desc.setText(payWay.summary);

                    payButtons[i] = findViewById(R.id.weixin_radio);
                    break;
                }
                case 5: {
                    RelativeLayout layout = findViewById(R.id.qq_layout);
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(this);
                    layout.setTag(i);

                    TextView name = findViewById(R.id.qq_name);
                    name.setText(payWay.name);

                    TextView desc = findViewById(R.id.qq_desc);
                    desc.setText(payWay.summary);

                    payButtons[i] = findViewById(R.id.qq_radio);
                    break;
                }
                case 6: {
                    // Looks the fragment up by tag first so a recreated activity reuses the
                    // existing one instead of adding a duplicate; no radio button is stored for
                    // this way.
                    phoneChargeFragment = (FragmentPhoneChargePay) getSupportFragmentManager().
                            findFragmentByTag(FragmentPhoneChargePay.TAG);
                    if (phoneChargeFragment == null) {
                        phoneChargeFragment = FragmentPhoneChargePay.newInstance(
                                orderPrice, orderAct, orderArgs, orderName);
                        getSupportFragmentManager().beginTransaction().
                                add(R.id.way_layout, phoneChargeFragment, FragmentPhoneChargePay.TAG).
                                commitAllowingStateLoss();
                    }
                    break;
                }
                case 8: {
                    RelativeLayout layout = findViewById(R.id.gash_layout);
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(this);
                    layout.setTag(i);

                    TextView name = findViewById(R.id.gash_name);
                    name.setText(payWay.name);

                    TextView desc = findViewById(R.id.gash_desc);
                    desc.setText(payWay.summary);

                    payButtons[i] = findViewById(R.id.gash_radio);
                    break;
                }
                // Same reuse-or-add pattern as way 6, for the second fragment-based way.
                case 9: {
                    mmH5Fragment = (FragmentMMH5Pay) getSupportFragmentManager().
                            findFragmentByTag(FragmentMMH5Pay.TAG);
                    if (mmH5Fragment == null) {
                        mmH5Fragment = FragmentMMH5Pay.newInstance(orderPrice,
                                orderAct, orderArgs, orderName);
                        getSupportFragmentManager().beginTransaction().
                                add(R.id.way_layout, mmH5Fragment, FragmentMMH5Pay.TAG).
                                commitAllowingStateLoss();
                    }
                }
            }
            // check only the first usable way; an unusable one is skipped
            if (payButtons[i] != null && !wayChecked && firstWayAvaiable) {
                // Trace: ways [balance short, alipay]. At i=0 a button exists but firstWayAvaiable
                // is false, so the else branch resets it; at i=1 alipay is checked and
                // selectedIndex becomes 1.
                payButtons[i].setChecked(true);
                selectedIndex = i;
                wayChecked = true;
            } else {
                firstWayAvaiable = true;
            }
        }

        // A disabled balance way is not left selected when no later way could be preselected.
        if (!wayChecked && count > 0 && payButtons[selectedIndex] != null) {
            // If the way at index 0 has no button, for instance a fragment way, selectedIndex
            // stays 0 so the pay button still submits through that fragment.
            selectedIndex = -1;
        }

        TextView orderPriceText = findViewById(R.id.order_price);
        TextView paymentText = findViewById(R.id.order_payment);

        // A lone balance way shows its reducedPrice in thousandths; otherwise orderPrice is read
        // as hundredths, e.g. 1990 shows as "19.90".
        if (payWays.size() == 1 && payWays.get(0).payWayId == 0) {
            String price = NumberFormatter.formatTwoDecimals(
                    MathUtils.divide(payWays.get(0).reducedPrice, 1000.0));
            orderPriceText.setText(getString(R.string.order_price_buka, price));
            paymentText.setText(getString(R.string.order_payment_buka, price));
        } else {
            String price = NumberFormatter.formatTwoDecimals(orderPrice / 100.0f);
            orderPriceText.setText(getString(R.string.order_price_rmb, price));
            paymentText.setText(getString(R.string.order_payment_rmb, price));
        }

        View payment = findViewById(R.id.pay_for_order);
        payment.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buka_layout:
            case R.id.alipay_layout:
            case R.id.weixin_layout:
            case R.id.qq_layout:
            case R.id.gash_layout:
                // The tag is the Integer list index set in initViews.
                selectPayWay((Integer) v.getTag());
                break;
            case R.id.pay_for_order: {
                payCurrentWay();
                break;
            }
        }
    }

    /**
     * Unchecks the old button before checking the new one, so radio buttons spread over separate
     * layouts behave as a single group; the >= 0 guard handles the -1 "none" state.
     */
    private void selectPayWay(int index) {
        if (selectedIndex != index) {
            if (selectedIndex >= 0 && payButtons[selectedIndex] != null) {
                payButtons[selectedIndex].setChecked(false);
            }
            if (payButtons[index] != null) {
                payButtons[index].setChecked(true);
            }
            selectedIndex = index;
        }
    }

    /**
     * Returns true only when a payment or fragment submission was started. An out-of-range or -1
     * selection, a pending permission request, or a failed check in payWithWay returns false,
     * which makes the no-UI flow finish.
     */
    private boolean payCurrentWay() {
        int size = payWays.size();
        boolean result = false;
        if (selectedIndex >= 0 && selectedIndex < size) {
            int wayId = payWays.get(selectedIndex).payWayId;
            // The permission request is asynchronous; the payment is retried from
            // onRequestPermissionsResult rather than here.
            if (wayId == 7 && needsSmsPermission()) { // sms pay, need sms permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                        REQUEST_CODE_PERMISSION);
                result = false;
            } else if (wayId == 6 && phoneChargeFragment != null) {
                result = phoneChargeFragment.submitCode();
            } else if (wayId == 9 && mmH5Fragment != null) {
                result = mmH5Fragment.submitPhone();
            } else {
                result = payWithWay(selectedIndex);
            }
        }
        return result;
    }

    /**
     * Guards against an expired order and a missing QQ or WeChat app, then replaces any previous
     * PayController with a new one for this way.
     */
    private boolean payWithWay(int index) {
        long currentTime = SystemClock.elapsedRealtime();
        long timeDiff = currentTime - startTime;
        // Example: overTime 300 rejects any attempt made more than 300000 ms after onCreate.
        if (overTime > 0 && timeDiff > overTime * 1000) {
            Toast.makeText(this, R.string.pay_for_order_over_time, Toast.LENGTH_LONG).show();
            return false;
        }

        // The previous controller is released before the field is overwritten, so repeated taps do
        // not leave earlier controllers unreleased.
        if (payTask != null) {
            payTask.release();
        }

        OrderPayWay payWay = payWays.get(index);
        int payWayId = payWay.payWayId;

        if (payWayId == 5 && !QqPayChecker.isQqInstalledForPay(this)) {
            Toast.makeText(this, R.string.qqpay_is_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }

        if (payWayId == 2 && !WeChatConfig.isWeChatInstalled(this)) {
            Toast.makeText(this, R.string.weixinpay_is_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }

        int requestPrice;
        // The balance way charges its reducedPrice in the same thousandths units shown by
        // initViews; every other way charges orderPrice.
        switch (payWayId) {
            case 0:
                requestPrice = payWay.reducedPrice;
                break;
            default:
                requestPrice = orderPrice;
                break;
        }

        // The listener is registered before startPay, so outcomes arrive in onPayEvent.
        payTask = new PayController(this);
        payTask.onStart();
        payTask.setListener(this);
        PayRequest payRequest = new PayRequest();
        // Assumes a user session with user info is available when a payment starts.
        payRequest.userId = UserSession.getInstance().getUserInfo().getUserId();
        payRequest.productId = String.valueOf(orderId);
        payRequest.productName = orderName;
        payRequest.productDesc = orderDesc;
        payRequest.channel = payWayId;
        payRequest.price = requestPrice;
        payRequest.extra = orderAct;
        payRequest.extraInfo = orderArgs;
        payTask.startPay(payRequest);
        return true;
    }

    /**
     * Records startTime right after reading the extras, so the over-time limit counts from
     * opening. Without the chooser, payment starts at once with selectedIndex 0, and the activity
     * closes if there are no ways or nothing could be started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments(getIntent());
        startTime = SystemClock.elapsedRealtime();
        if (showUi) {
            setContentView(R.layout.act_pay_for_order);
            KeyboardHeightWatcher.watch(this);
            initViews();
        } else {
            setSwipeEnabled(true);

            if (payWays.isEmpty()) {
                finish();
            } else if (!payCurrentWay()) {
                finish();
            }
        }
    }

    /**
     * Releases the current controller when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (payTask != null) {
            payTask.release();
        }
    }

    /**
     * With back disabled, leaving always goes through the cancel confirmation.
     */
    @Override
    public void onBackPressed() {
        if (backEnabled) {
            super.onBackPressed();
        } else {
            confirmCancel();
        }
    }

    /**
     * On OK, reports code 0 with a cancel toast only if no result was set yet, and always asks the
     * server to cancel the order on a background thread before finishing. The negative button just
     * dismisses the dialog.
     */
    private void confirmCancel() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.TipsTitle);
        dialogBuilder.setMessage(R.string.cancel_payment_message);
        dialogBuilder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!resultSent) {
                    finishWithResult(0);
                    showToast(getString(R.string.payCanceled));
                }
                // Session values are read on the UI thread and captured as finals for the
                // background thread.
                final int userId = UserSession.getInstance().getUserInfo().getUserId();
                final String sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient api = new ApiClient();
                        api.cancelShopOrder(userId, sessionKey, orderId);
                    }
                }).start();
                finish();
            }
        });
        dialogBuilder.setNegativeButton(R.string.btnCancel, null);
        dialogBuilder.show();
    }

    /**
     * Public so other code holding this activity can show a long toast.
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to EventBus subscribers of ActivityResult, so code other than
        // this activity sees results of activities started from it.
        EventBus.getDefault().post(new ActivityResult(requestCode, resultCode, data));
    }
}
