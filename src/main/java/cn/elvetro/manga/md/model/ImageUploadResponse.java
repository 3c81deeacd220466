/*
 * Reads an image-upload reply into the ret code and msg, a numeric pid, a webp flag, the full-size
 * and thumbnail image urls and an md5 string; parse returns null only for empty input.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadResponse extends BaseResponse {
    public int pid;
    public boolean webp;    // 图片是否为webp格式
    public String pic;      // 正常图片url
    public String picThumb; // 小图url
    public String md5;      // 图片md5

    public static ImageUploadResponse parse(String respJson) {
        ImageUploadResponse data = null;
        if (!TextUtils.isEmpty(respJson)) {
            data = new ImageUploadResponse();
            try {
                JSONObject jsonObj = new JSONObject(respJson);
                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");
                data.pid = JsonUtil.optInt(jsonObj, "pid", 0);
                // Only 1 sets webp; a missing key or any other number leaves it false.
                data.webp = JsonUtil.optInt(jsonObj, "webp", 0) == 1;
                data.pic = JsonUtil.optString(jsonObj, "pic", "");
                data.picThumb = JsonUtil.optString(jsonObj, "pic_thumb", "");
                data.md5 = JsonUtil.optString(jsonObj, "md5", "");
            } catch (JSONException e) {
            }
        }
        // A JSONException is swallowed without resetting data, so malformed text yields an object
        // whose code, message and urls were never set.
        return data;
    }
}
