/*
 * Parses a JSON control descriptor into a type code and a parameter string. Empty text or
 * malformed JSON returns null, and missing keys fall back to 0 and an empty string.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlInfo {

    public int ctrlType;
    public String ctrlParam;

    public static ControlInfo parse(String text) {
        ControlInfo controlInfo = null;
        if (!TextUtils.isEmpty(text)) {
            controlInfo = new ControlInfo();
            try {
                JSONObject json = new JSONObject(text);
                controlInfo.ctrlType = JsonUtil.optInt(json, "ctrltype", 0);
                controlInfo.ctrlParam =JsonUtil.optString(json, "ctrlparam", "");

            } catch (JSONException e) {
                controlInfo = null;
            }
        }
        return controlInfo;
    }
}
