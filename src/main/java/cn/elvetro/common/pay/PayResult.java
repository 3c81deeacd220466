/*
 * Holds body, sign and sign_type from a server order reply in JSON, each read with an empty
 * default. Text that is not JSON is logged, and the fields keep their earlier values, which are
 * null on a new object.
 */
package cn.elvetro.common.pay;

import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResult {
	public String body;
	public String sign;
	public String signType;
	public PayResult() {
	}
	public PayResult(String json) {
		parse(json);
	}
	public void parse(String param) {
		try {
			JSONObject obj = new JSONObject(param);
			body = JsonUtil.optString(obj, "body", "");
			sign = JsonUtil.optString(obj, "sign", "");
			signType = JsonUtil.optString(obj, "sign_type", "");
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
}
