/*
 * Receives QQ wallet pay result intents. On create and on each new intent, it hands the intent to
 * the OpenApi handler with itself as listener. A PayResponse is copied into a bundle and
 * rebroadcast locally under "action_qq_pay_response". The activity finishes after any response.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.elvetro.manga.util.AppConfig;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class ActivityQQPayCallback extends Activity implements IOpenApiListener {
    private IOpenApi openApi;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // openApi is created only here, and onNewIntent reuses it.
        openApi = OpenApiFactory.getInstance(this, AppConfig.getClientId());
        openApi.handleIntent(getIntent(), this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        openApi.handleIntent(intent, this);
    }

    @Override public void onOpenResponse(BaseResponse baseResponse) {
        if(baseResponse != null && baseResponse instanceof PayResponse) {
            Bundle bundle = new Bundle();
            baseResponse.toBundle(bundle);
            Intent intent = new Intent("action_qq_pay_response");
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(ActivityQQPayCallback.this).sendBroadcast(intent);
        }

        // Finishes even for null or non-pay responses, which are not broadcast.
        finish();
    }
}
