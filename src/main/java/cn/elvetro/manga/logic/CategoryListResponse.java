/*
 * Parses a category-list JSON reply into an array of Category pairs, each holding an id read from
 * clsid and a display name.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListResponse extends BaseResponse {
    /**
     * An inner class, so parseCategories has to create each instance through the owning response
     * object.
     */
    public class Category {
        public int classId;
        public String name;
    }

    public Category[] categories;

    public static CategoryListResponse parseCategories(String jsonStr) {
        CategoryListResponse response = null;

        try {
            response = new CategoryListResponse();
            JSONObject obj = new JSONObject(jsonStr);
            response.code = obj.getInt("ret");

            if (obj.has("items")) {
                JSONArray itemArray = obj.getJSONArray("items");
                if (itemArray != null) {
                    int count = itemArray.length();
                    response.categories = new Category[count];
                    for (int i = 0; i < count; i++) {
                        response.categories[i] = response.new Category();
                        JSONObject itemObj = itemArray.getJSONObject(i);
                        // getInt and getString have no fallback, so an entry missing clsid or name
                        // throws and ends the loop.
                        response.categories[i].classId = itemObj.getInt("clsid");
                        response.categories[i].name = itemObj.getString("name");
                    }
                } else {
                    response = null;
                }
            }
        } catch (JSONException e) {
            // The exception is only logged, so the caller still gets the response. It is filled up
            // to the failing entry, and any later slots in categories stay null.
            e.printStackTrace();
        }

        return response;
    }
}
