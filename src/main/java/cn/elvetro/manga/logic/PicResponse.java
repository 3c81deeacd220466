/*
 * Parses a picture JSON reply into its full-size URL, thumbnail URL and id. All four keys are read
 * with throwing getters.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class PicResponse extends BaseResponse {
    public String picUrl;
    public String thumbUrl;
    public int picId;

    public static PicResponse parsePic(String jsonStr) {
        PicResponse response = null;

        try {
            response = new PicResponse();
            JSONObject obj = new JSONObject(jsonStr);
            response.code = obj.getInt("ret");
            response.picUrl = obj.getString("pic");
            response.thumbUrl = obj.getString("pic_thumb");
            response.picId = obj.getInt("pid");
        } catch (JSONException e) {
            // The exception is only logged, so a reply missing a key still returns a response that
            // holds only the fields read before it.
            e.printStackTrace();
        }

        return response;
    }
}
