/*
 * Base activity for screens that place a purchase order for the goods named by the "key_gid" and
 * "key_clsid" extras. A subclass stores the goods with setOrderInfo, then calls placeOrderWithRef
 * or placeOrderWithParams, which add the current user's id and token and start at most one
 * OrderTask at a time. The task shows a non-cancelable progress dialog, calls ApiClient.placeOrder
 * in the background, dismisses the dialog and, on code 0, opens ActivityPayForOrder; any other
 * result, null included, goes to the onOrderResult hook. onDestroy cancels a pending task and
 * drops the dialog.
 */
package cn.elvetro.manga.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Goods;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityPayForOrder;
import cn.elvetro.manga.util.BaseAsyncTask;

public abstract class ActivityBukaBuy extends BukaTranslucentFragmentActivity {
    /**
     * Read from the extras in onCreate; a 0 in either this or clsId makes the activity finish.
     */
    protected int gid;
    protected int clsId;
    protected int ref;
    protected String refParam;
    protected Goods orderInfo;

    private ProgressDialog progressDialog;
    private OrderTask orderTask;

    /**
     * Sends the referrer and passes empty strings for the three extra parameters.
     */
    protected void placeOrderWithRef(int cstId, int clsId, int payType,
            String cstName, int ref) {
        placeOrder(clsId, cstId, payType, cstName, "", "", "", ref);
    }

    /**
     * Sends the three extra parameters with referrer 0.
     */
    protected void placeOrderWithParams(int cstId, int clsId, int payType,
            String cstName, String p2, String p3, String p4) {
        placeOrder(clsId, cstId, payType, cstName, p2, p3, p4, 0);
    }

    private void placeOrder(int clsId, int cstId, int payType, String cstName,
            String p2, String p3, String p4, int ref) {
        startOrderTask(UserSession.getInstance().getUserInfo().getUserId(),
                UserSession.getInstance().getUserInfo().getToken(), gid, clsId,
                cstId, payType, cstName, p2, p3, p4, ref);
    }

    /**
     * A new task starts only when none exists or the last one has FINISHED; a call while one is
     * pending or running is dropped, so repeated taps place one order.
     */
    private void startOrderTask(int userId, String key,
            int gid, int clsId, int cstId, int payType, String cstName,
            String p2, String p3, String p4, int ref) {
        if (orderTask == null || orderTask.getStatus() == AsyncTask.Status.FINISHED) {
            orderTask = new OrderTask(userId, gid, key, clsId, cstId,
                    payType, cstName, p2, p3, p4, ref);
            orderTask.executeTask(new Void[0]);
        }
    }

    /**
     * Keeps its own copy of every order argument; the field named type receives the user id from
     * startOrderTask.
     */
    class OrderTask extends BaseAsyncTask {
        private int type;
        private int gid;
        private String key;
        private int clsId;
        private int cstId;
        private int payType;
        private String arg1;
        private String arg2;
        private String arg3;
        private String arg4;
        private int ref;

        public OrderTask(int type, int gid, String key, int clsId, int cstId,
                int payType, String arg1, String arg2, String arg3, String arg4, int ref) {
            super();
            this.type = type;
            this.gid = gid;
            this.key = key;
            this.clsId = clsId;
            this.cstId = cstId;
            this.payType = payType;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.arg3 = arg3;
            this.arg4 = arg4;
            this.ref = ref;
        }

        protected PayWayResult fetchOrder(Void... params) {
            ApiClient client = new ApiClient();
            return client.placeOrder(type, gid, key, clsId, cstId, payType, arg1, arg2, arg3, arg4, ref);
        }

        /**
         * Dismisses the dialog first. On code 0, merExtra joins gid and the order id with a comma,
         * e.g. gid 12 and order id 345 give "12,345", and getOrderName reads orderInfo, so
         * setOrderInfo must have run before an order succeeds.
         */
        protected void handleOrderResult(PayWayResult orderResult) {
            super.onPostExecute(orderResult);

            onLoadSucceeded();
            if (orderResult != null && orderResult.code == 0) {
                String orderName = getOrderName();
                String merExtra = gid + "," + orderResult.orderId;
                ActivityPayForOrder.start(ActivityBukaBuy.this, 10, orderResult.orderId, payType,
                        orderName, orderName, "ORDER",
                        merExtra, orderResult.display, orderResult.payWays);
            } else {
                onOrderResult(orderResult);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchOrder((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleOrderResult((PayWayResult) result);
        }

        /**
         * Runs on the main thread before the request, showing the waiting dialog through
         * onLoadFailed.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show request dialog
            onLoadFailed();
        }
    }

    /**
     * Builds the non-cancelable spinner dialog on first use and reuses it afterwards; OrderTask
     * calls this before each request.
     */
    private void onLoadFailed() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.requestOrderInfo));

            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();
    }

    /**
     * Does nothing before the dialog has been created.
     */
    private void onLoadSucceeded() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hook for subclasses, called for a null result or a nonzero code; the default ignores it.
     */
    protected void onOrderResult(PayWayResult orderResult) {
    }

    protected void setOrderInfo(Goods info) {
        this.orderInfo = info;
    }

    protected String getOrderName() {
        return orderInfo.name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ref defaults to 0 and refParam to an empty string when their extras are absent.
        Bundle bundle = getIntent().getExtras();
        clsId = bundle.getInt("key_clsid", 0);
        gid = bundle.getInt("key_gid", 0);
        if (clsId == 0 || gid == 0) {
            finish();
        }

        ref = bundle.getInt("ref", 0);
        if (bundle.containsKey("ref_param")){
            refParam = bundle.getString("ref_param");
        } else {
            refParam = "";
        }
    }

    /**
     * Cancelling the task and dismissing the dialog keep a late result from touching this finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (orderTask != null) {
            orderTask.cancel(true);
            orderTask = null;
        }

        onLoadSucceeded();
        progressDialog = null;
    }
}
