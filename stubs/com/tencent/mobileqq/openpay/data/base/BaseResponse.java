// Stand-in for the QQ wallet SDK's BaseResponse (not served by any registry).
package com.tencent.mobileqq.openpay.data.base;

import android.os.Bundle;

public abstract class BaseResponse {
    public static final String KEY_RET_CODE = "_mqqpay_baseresp_retcode";

    public int retCode = -1;

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_RET_CODE, retCode);
    }

    public void fromBundle(Bundle bundle) {
        retCode = bundle.getInt(KEY_RET_CODE, -1);
    }
}
