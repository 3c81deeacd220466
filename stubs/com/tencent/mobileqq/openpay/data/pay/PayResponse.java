// Stand-in for the QQ wallet SDK's PayResponse (not served by any registry).
package com.tencent.mobileqq.openpay.data.pay;

import android.os.Bundle;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
    private static final String KEY_SERIAL = "_mqqpay_payresp_serialnumber";
    private static final String KEY_CHANNEL = "_mqqpay_payresp_paychanneltype";

    public String serialNumber;
    /** 1: paid through WeChat inside QQ. */
    public int payChannelType;

    public boolean isPayByWeChat() {
        return payChannelType == 1;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(KEY_SERIAL, serialNumber);
        bundle.putInt(KEY_CHANNEL, payChannelType);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        serialNumber = bundle.getString(KEY_SERIAL);
        payChannelType = bundle.getInt(KEY_CHANNEL, 0);
    }
}
