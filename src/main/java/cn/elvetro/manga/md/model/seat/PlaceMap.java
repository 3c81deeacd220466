/*
 * Parses a place-map response into a result code, message, place id, name, picture URL, width,
 * height and an Area array. Any exception is swallowed, and the fields filled up to that point are
 * kept.
 */
package cn.elvetro.manga.md.model.seat;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceMap extends BaseResponse {
    public int placeId;
    public String name;
    public String picUrl;
    public int width;
    public int height;
    public Area[] areas;
    public static PlaceMap parse(String json) {
        PlaceMap resp = new PlaceMap();
        try {
            JSONObject root = new JSONObject(json);
            // A missing ret gives code -1 here, whereas SeatMap defaults it to 0.
            resp.code = JsonUtil.optInt(root, "ret", -1);
            resp.message = JsonUtil.optString(root, "msg", "");
            resp.placeId = JsonUtil.optInt(root, "placeid", 0);
            resp.name = JsonUtil.optString(root, "name", "");
            resp.picUrl = JsonUtil.optString(root, "pic", "");
            resp.width = JsonUtil.optInt(root, "width", 0);
            resp.height = JsonUtil.optInt(root, "height", 0);
            JSONArray areaArray = JsonUtil.optJSONArray(root, "areas");
            // If the areas key is missing, areas stays null; an empty list gives an array of
            // length zero.
            if (areaArray != null) {
                int nArea = areaArray.length();
                resp.areas = new Area[nArea];
                for (int i = 0; i < nArea; i++) {
                    // An element that is not an object throws here, which ends parsing and leaves
                    // the remaining slots null.
                    JSONObject areaInfo = areaArray.getJSONObject(i);
                    Area area = new Area();
                    area.id = JsonUtil.optInt(areaInfo, "id", 0);
                    area.name = JsonUtil.optString(areaInfo, "name", "");
                    resp.areas[i] = area;
                }
            }
        } catch (Exception e) {
        }
        return resp;
    }
}
