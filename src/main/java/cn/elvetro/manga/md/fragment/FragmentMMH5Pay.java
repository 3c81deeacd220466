/*
 * Lets the user enter a phone number, requests a payment order for it, opens the returned order
 * page and later reports the outcome to the host. newInstance packs price, action, extra args and
 * body into arguments that onCreate reads back. submitPhone stores the number and starts PayTask2,
 * which calls ApiClient.createMmh5PayOrder off the main thread and, on success, keeps the order's
 * payId and launches ActivityMMH5Pay. The result arrives as a KeyValue EventBus event, matched by
 * payId and forwarded to the PayCallback host. payId is saved in instance state, so a recreated
 * fragment still recognises its event.
 */
package cn.elvetro.manga.md.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityMMH5Pay;
import cn.elvetro.manga.md.model.PayOrderResult;
import cn.elvetro.manga.md.model.order.KeyValue;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentMMH5Pay extends BukaBaseSupportFragment {

    public static final String TAG = FragmentMMH5Pay.class.getName();

    public static FragmentMMH5Pay newInstance(int price, String act, String args, String body) {
        Bundle args2 = new Bundle();
        args2.putInt("price", price);
        args2.putString("act", act);
        args2.putString("args", args);
        args2.putString("body", body);

        FragmentMMH5Pay fragment = new FragmentMMH5Pay();
        fragment.setArguments(args2);
        return fragment;
    }

    @BindView(R.id.mobile_number)
    EditText phoneNumberEt;

    private int price;
    private String action;
    private String extraArgs;
    private String body;

    private String payId;

    private ProgressDialog progressDialog;

    private PayCallback payCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host implementing PayCallback receives results; with any other host, matching
        // events are dropped.
        if (context != null && context instanceof PayCallback) {
            payCallback = (PayCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pay id of an order started before recreation, so its result event can still
        // be matched.
        if (savedInstanceState != null) {
            String payIdTpm = savedInstanceState.getString("pay_id");
            if (!TextUtils.isEmpty(payIdTpm)) {
                payId = payIdTpm;
            }
        }

        Bundle args = getArguments();
        if (args != null) {
            price = args.getInt("price");
            action = args.getString("act");
            extraArgs = args.getString("args");
            body = args.getString("body");
        }

        // Registered here and unregistered in onDestroy, so events are received for the whole
        // fragment lifetime, even while there is no view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mmh5_pay, container, false);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        hideProgress();
        // Dropped so the destroyed fragment no longer holds the dialog.
        progressDialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMMH5PayResultEvent(KeyValue keyValue) {
        // Events for other orders are skipped; before any order succeeds payId is null, so no key
        // matches. A value of "000" is reported as 0, anything else as -1.
        if (keyValue.key != null && keyValue.key.equals(payId) && payCallback != null) {
            boolean payed = "000".equals(keyValue.value);
            payCallback.onPayResult(payed ? 0 : -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pay_id", payId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);

        String phoneNumber = SettingsPrefs.getInstance().getPhoneNumber(getContext());
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumberEt.setText(phoneNumber);
            phoneNumberEt.setSelection(phoneNumber.length());
        }
    }

    /**
     * Returns false without saving or requesting when the field is empty. The request runs
     * asynchronously, so true only means it was started.
     */
    public boolean submitPhone() {
        boolean submitted = false;
        String phoneNumber = phoneNumberEt.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber)) {
            // 本地记住输入的手机号
            SettingsPrefs.getInstance().setPhoneNumber(getContext(), phoneNumber);
            PayTask2 task2 = new PayTask2();
            task2.executeTask(new String[]{phoneNumber});
            submitted = true;
        }
        return submitted;
    }

    private class PayTask2 extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestPay((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePayResult((PayOrderResult) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.connectingPayWay);
        }

        /**
         * params[0] is the phone number from submitPhone; the token is read from the current user
         * session on the background thread.
         */
        protected PayOrderResult requestPay(String... params) {
            String token = UserSession.getInstance().getUserInfo().getToken();
            ApiClient client = new ApiClient();
            return client.createMmh5PayOrder(token, price, action, extraArgs, body, params[0]);
        }

        protected void handlePayResult(PayOrderResult result) {
            super.onPostExecute(result);

            hideProgress();

            // Skipped once the fragment is detached, since getString and starting an activity need
            // it attached.
            if (getActivity() != null) {
                if (result != null && result.code == 0 && !TextUtils.isEmpty(result.orderUrl)) {
                    // Kept for matching the later KeyValue event. A zero code without an orderUrl
                    // is treated as a failure.
                    payId = result.payId;

                    ActivityMMH5Pay.start(getContext(), result.orderUrl, getString(R.string.mm_h5_pay_group));
                } else {
                    // Falls back to the generic failure text when the server sent no message or
                    // the request returned null.
                    showToast(result != null && !TextUtils.isEmpty(result.message) ? result.message :
                            getString(R.string.paying_failed));
                }
                // Runs for both success and failure.
                LoginExpiredHandler.handleErrorResult(getContext(), result);
            }
        }
    }

    private void showProgress(int resId) {
        if (progressDialog == null) {
            // Creates an indeterminate dialog once, then reuses it with the new message.
            progressDialog = ProgressDialog.show(getContext(), null, getString(resId), true);
        } else {
            progressDialog.setMessage(getString(resId));
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showToast(final String notice) {
        Toast.makeText(getContext(), notice, Toast.LENGTH_LONG).show();
    }

    public interface PayCallback {
        public void onPayResult(int resultCode);
    }
}
