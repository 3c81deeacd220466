/*
 * On any received broadcast, creates a WeChat API client for the configured app id on the
 * application context and registers that app id with it.
 */
package cn.elvetro.manga.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.elvetro.manga.util.WeChatConfig;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BroadcastReceiverRefreshWeixin extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WeChatConfig.getAppId(), false);
        api.registerApp(WeChatConfig.getAppId());
    }
}
