/*
 * Runs a payment page in the shared web view screen. start builds the intent from a title, a URL
 * and a zero flag. shouldOverrideUrl watches every URL for one fixed host; when it sees that host,
 * it posts the pay_id and wabp_result query values on the default EventBus as a KeyValue, then
 * closes.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.elvetro.manga.md.model.order.KeyValue;
import cn.elvetro.manga.ui.ActivityWebView;

import org.greenrobot.eventbus.EventBus;

public class ActivityMMH5Pay extends ActivityWebView {

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, ActivityMMH5Pay.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", url);
        intent.putExtra("key_flag", 0);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        boolean override = false;
        // An empty URL or any other host returns false.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if ("m.mangashop.example".equalsIgnoreCase(uri.getHost())) {
                // 需要的参数
                String payId = uri.getQueryParameter("pay_id");
                String wabpResult = uri.getQueryParameter("wabp_result");
                // 发送事件
                EventBus.getDefault().post(new KeyValue(payId, wabpResult));
                finish();
                override = true;
            }
        }
        return override;
    }
}
