/*
 * Parses a raw response string into an ArticleResponse, taking the status code, the message and
 * the article fields all from the same top-level JSON object.
 */
package cn.elvetro.manga.md.model.article;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class ArticleResponse extends BaseResponse {

    public ArticleInfo article;

    /**
     * Returns null for a null or empty string, or when JsonUtil cannot produce a JSON object from
     * it.
     */
    public static ArticleResponse parseResponse(String s) {
        if (TextUtils.isEmpty(s))
            return null;
        JSONObject json = JsonUtil.parseJSONObject(s);
        if (json == null)
            return null;
        ArticleResponse resp = new ArticleResponse();
        resp.code = JsonUtil.optInt(json, "ret", 0);
        resp.message = JsonUtil.optString(json, "msg", "");
        resp.article = ArticleInfo.parse(json);
        return resp;
    }

}
