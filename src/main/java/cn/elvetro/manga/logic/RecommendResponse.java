/*
 * Parses a recommendation JSON reply into the chosen tags, the available tags and a list of
 * RecomManga entries. Every key inside a manga entry is required, and ImagePathUtil joins logodir
 * and logo into the stored logo path. A JSONException is only logged, so the caller gets a
 * response filled up to the point of failure. Any list whose key was missing stays null.
 */
package cn.elvetro.manga.logic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.ImagePathUtil;

public class RecommendResponse extends BaseResponse {
    /**
     * Null unless tags.items exists.
     */
    public ArrayList<String> tags;
    public ArrayList<RecomManga> mangas;
    public ArrayList<String> availableTags;

    public static RecommendResponse parseRecommend(String jsonStr) {
        RecommendResponse response = null;
        try {
            response = new RecommendResponse();
            JSONObject obj = new JSONObject(jsonStr);
            response.code = obj.getInt("ret");
            if (obj.has("tags")) {
                JSONObject tagsObj = obj.getJSONObject("tags");
                // Both sub-arrays are optional inside tags and are filled separately, so either
                // list can be null while the other is set.
                if (tagsObj.has("items")) {
                    JSONArray tagArray = tagsObj.getJSONArray("items");
                    response.tags = new ArrayList<String>();
                    for (int i = 0; i < tagArray.length(); i++) {
                        response.tags.add(tagArray.getString(i));
                    }
                }
                if (tagsObj.has("available")) {
                    JSONArray availableTagArray = tagsObj.getJSONArray("available");
                    response.availableTags = new ArrayList<String>();
                    for (int i = 0; i < availableTagArray.length(); i++) {
                        response.availableTags.add(availableTagArray.getString(i));
                    }
                }
            }

            if (obj.has("mangas")) {
                JSONArray mangaArray = obj.getJSONArray("mangas");
                response.mangas = new ArrayList<RecomManga>();
                for (int i = 0; i < mangaArray.length(); i++) {
                    RecomManga manga = new RecomManga();
                    JSONObject mangaObj = mangaArray.getJSONObject(i);
                    manga.mid = mangaObj.getInt("mid");
                    manga.name = mangaObj.getString("name");
                    manga.author = mangaObj.getString("author");
                    // The stored logo is the path that ImagePathUtil builds from the directory and
                    // the file name, not the raw logo value.
                    manga.logo = ImagePathUtil.appendImageNameLowMemory(
                            mangaObj.getString("logodir"), mangaObj
                                    .getString("logo"));
                    // A manga is added only after all its keys have been read, so a failure never
                    // leaves a half-filled entry in the list.
                    response.mangas.add(manga);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
