/*
 * Converts a JSON array of banner or tile objects into BannerItem instances. Each key is read only
 * when it is present; otherwise the item keeps a default value. HomeData uses this for both its
 * banner list and its hot section items.
 */
package cn.elvetro.manga.md.model.j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerItem {
    public int itemId = 0;
    public int itemType = 0;
    public int ctrlType = 0;
    // 宽
    public int width = 0;
    // 高
    public int height = 0;
    // 标题
    public String title = "";
    public String text = "";
    // ctrl param
    public String ctrlParam = "";
    public String logoUrl = "";
    public int supportSort = 0;

    /**
     * Position of the item within the source array, set during parsing.
     */
    public int index;

    /**
     * Returns null for a null array. It also returns null when any element is not an object or
     * holds a value that cannot be read as the expected type, because the JSONException drops the
     * whole array instead of skipping one element. An empty array gives an empty array, not null.
     */
    public static BannerItem[] parseArray( JSONArray bannerArray){
        if(bannerArray != null){
            BannerItem[] array = new BannerItem[bannerArray.length()];
            try {
                for (int i = 0; i < bannerArray.length(); i++) {
                    JSONObject itemObject = bannerArray.getJSONObject(i);
                    array[i] = new BannerItem();
                    array[i].itemId = itemObject.has("itemid") ? itemObject.getInt("itemid") : 0;
                    array[i].itemType = itemObject.has("itemtype") ? itemObject.getInt("itemtype") : 0;
                    array[i].ctrlType = itemObject.has("ctrltype") ? itemObject.getInt("ctrltype") : 0;
                    // Width and height fall back to 100 here, not to the field initializers' 0, so
                    // an item without size keys is treated as 100 by 100.
                    array[i].width = itemObject.has("width") ? itemObject.getInt("width") : 100;
                    array[i].height = itemObject.has("height") ? itemObject.getInt("height") : 100;
                    array[i].ctrlParam = itemObject.has("ctrlparam") ? itemObject.getString("ctrlparam") : "";
                    array[i].title = itemObject.has("title") ? itemObject.getString("title") : "";
                    array[i].text = itemObject.has("text") ? itemObject.getString("text") : "";
                    array[i].logoUrl = itemObject.has("logourl") ? itemObject.getString("logourl") : "";
                    array[i].supportSort = itemObject.has("supportsort") ? itemObject.getInt("supportsort") : 0;
                    array[i].index = i;
                }
                return array;
            } catch (JSONException ignore) {
            }
        }
        return null;
    }
}
