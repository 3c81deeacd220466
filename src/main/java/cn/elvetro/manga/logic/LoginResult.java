/*
 * Parses a login reply JSON into code, message and redirect, plus user fields from a nested value
 * object when present. Empty text or malformed JSON returns null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {

    public String code;
    public String message;
    public String redirect;
    public String openId;
    public String nickname;
    public String icon;

    public static LoginResult parse(String text) {
        LoginResult loginResult = null;
        if (TextUtils.isEmpty(text)) {
           return loginResult;
        }

        loginResult = new LoginResult();
        try {
            JSONObject json = new JSONObject(text);
            loginResult.code = JsonUtil.optString(json, "code", "");
            loginResult.message = JsonUtil.optString(json, "message", "");
            loginResult.redirect = JsonUtil.optString(json, "redirect", "");

            Object value = null;
            if(json.has("value")) {
                value = json.get("value");
                // The user fields are filled only when value is a JSON object. If value is absent
                // or of any other type, openId, nickname and icon stay null, not empty strings.
                if (value instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) value;
                    loginResult.openId = JsonUtil.optString(jsonObject, "openId", "");
                    loginResult.nickname = JsonUtil.optString(jsonObject, "nickname", "");
                    loginResult.icon = JsonUtil.optString(jsonObject, "icon", "");
                }
            }
        } catch (JSONException e) {
            loginResult = null;
        }

        return loginResult;
    }
}
