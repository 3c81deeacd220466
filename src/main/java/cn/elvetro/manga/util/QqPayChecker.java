/*
 * Reports true only when mobile QQ is installed and supports its pay API, using the app's client
 * id.
 */
package cn.elvetro.manga.util;

import android.content.Context;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

public class QqPayChecker {
	public static boolean isQqInstalledForPay (Context context) {
		IOpenApi api = OpenApiFactory.getInstance(context, AppConfig.getClientId());
		return api.isMobileQQInstalled() && api.isMobileQQSupportApi("pay");
	}
}
