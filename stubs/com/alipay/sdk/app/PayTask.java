// Stand-in for the Alipay SDK's PayTask (not served by any registry). There is no Alipay here, so
// every payment answers "cancelled" (resultStatus 6001) in the SDK's result format; only a test may
// set another answer through setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "resultStatus={6001};memo={};result={}";
    private static String testResult;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return testResult != null ? testResult : CANCELLED;
    }

    /** For tests only: the answer the next pay calls give; null restores "cancelled". */
    public static void setTestResult(String result) {
        testResult = result;
    }
}
