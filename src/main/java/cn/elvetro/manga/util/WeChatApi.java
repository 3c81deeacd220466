/*
 * Wraps the WeChat SDK client for this build's app id and registers it once, on construction.
 * sendRequest refuses to send when that registration failed, and shows a toast each time the
 * failure is checked.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.widget.Toast;

import cn.elvetro.wbk.ui.R;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatApi {

    private Context context;
    private String appId;
    private IWXAPI api;
    private boolean registered = false;

    public WeChatApi(Context context) {
        this.context = context;
        appId = WeChatConfig.getAppId();
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        registered = api.registerApp(appId);
    }

    public boolean checkRegistered() {
        if (!registered) {
            Toast.makeText(context, R.string.weixinRegisterFailed, Toast.LENGTH_SHORT).show();
        }
        return registered;
    }

    /**
     * Synchronized so that concurrent callers send one request at a time.
     */
    public synchronized boolean sendRequest(BaseReq req) {
        if (!checkRegistered()) {
            return false;
        }
        return api.sendReq(req);
    }
}
