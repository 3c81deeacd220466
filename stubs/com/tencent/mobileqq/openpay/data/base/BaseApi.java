// Stand-in for the QQ wallet SDK's BaseApi (not served by any registry).
package com.tencent.mobileqq.openpay.data.base;

public abstract class BaseApi {
    public String appId;

    public abstract boolean checkParams();
}
