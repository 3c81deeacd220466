/*
 * Parses a reply holding ret and url into a UrlResponse.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class UrlResponse extends BaseResponse {
    public String url;

    /**
     * 解析url回应数据
     */
    public static UrlResponse parse(String jsonData) {

        UrlResponse response = new UrlResponse();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            response.code = jsonObj.getInt("ret");
            response.url = jsonObj.getString("url");
        } catch (JSONException e) {
            // This parser never returns null: it prints the stack trace and returns whatever was
            // set before the error, such as code with no url when url is missing.
            ThrowableExtension.printStackTrace(e);
        }

        return response;
    }
}
