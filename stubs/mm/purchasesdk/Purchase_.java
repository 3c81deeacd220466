// Stand-in for China Mobile MM's billing engine Purchase_, which mm.purchasesdk.Purchase reaches by
// reflection (the MM SDK is not served by any registry). There is no MM billing here: init reports
// success, and every order answers "cancelled" (1030008). Only the methods the app's callers reach
// are here.
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase_ {
    private static final String INIT_OK = "1010000";
    private static final String BILL_CANCELLED = "1030008";
    private static Purchase_ instance;

    public static Purchase_ getInstance() {
        if (instance == null) {
            instance = new Purchase_();
        }
        return instance;
    }

    public void setAppInfo(String appId, String appKey) {
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(INIT_OK);
    }

    public String order(Context context, String payCode, String orderId, int quantity, String transactionId,
            boolean enablePrivacy, OnPurchaseListener listener) {
        listener.onBillingFinish(BILL_CANCELLED, new HashMap<String, Object>());
        return null;
    }
}
