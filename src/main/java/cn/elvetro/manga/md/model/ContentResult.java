/*
 * Reads a content response into a ContentResult holding the ret code and a content string; any
 * exception while parsing, not only JSONException, is printed and makes parse return null.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

/**
 * 文章内容
 */
public class ContentResult extends BaseResponse{
    public String content;

    public static ContentResult parse(String respJson) {
        ContentResult data = new ContentResult();
        try{
            JSONObject jsonObj = new JSONObject(respJson);
            data.code = JsonUtil.optInt(jsonObj, "ret", -1);
            // msg is not read here, so message keeps its inherited default.
            data.content=JsonUtil.optString(jsonObj, "content", "");
        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            data = null;
        }
        return data;
    }
}
