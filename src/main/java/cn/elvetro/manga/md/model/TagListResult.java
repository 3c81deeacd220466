/*
 * Parses a response carrying two string arrays, items and tags, plus the ret code and msg. Empty
 * input returns null, while a JSONException is printed and the result is still returned with
 * whatever was read before it.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签和条目列表
 */
public class TagListResult extends BaseResponse {
    /**
     * Null when the key is missing and zero-length for an empty array; tags follows the same rule.
     */
    public String[] items;
    public String[] tags;

    public static TagListResult parse(String respJson) {
        TagListResult data = null;
        if (!TextUtils.isEmpty(respJson)) {
            data = new TagListResult();
            try {
                JSONObject jsonObj = new JSONObject(respJson);

                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");

                JSONArray jsonItems= JsonUtil.optJSONArray(jsonObj, "items");
                if(jsonItems!=null) {
                    int len = jsonItems.length();
                    data.items=new String[len];
                    for (int i = 0; i < len; i++) {
                        // A JSONException here skips the tags block below, leaving tags null while
                        // items holds a partly filled array.
                        data.items[i]=jsonItems.getString(i);
                    }
                }

                JSONArray jsonTags = JsonUtil.optJSONArray(jsonObj, "tags");
                if(jsonTags!=null) {
                    int len = jsonTags.length();
                    data.tags=new String[len];
                    for (int i = 0; i < len; i++) {
                        data.tags[i]=jsonTags.getString(i);
                    }
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return data;
    }
}
