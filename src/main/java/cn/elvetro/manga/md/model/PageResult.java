/*
 * Parses one page of posts into a hasnext flag and a list of PostEntry objects, one built from
 * each element of items. Every step sits inside one try that catches any exception, so empty or
 * malformed input makes parse return null instead of throwing.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageResult extends BaseResponse {
    public boolean hasNext ;
    public List<PostEntry> items = new ArrayList<PostEntry>();

    public static PageResult parse(String respJson){
        PageResult data = null;
        try {
            data = new PageResult();
            JSONObject jsonObj = new JSONObject(respJson);

            // ret falls back to 1 here, not -1, when the key is missing.
            data.code = JsonUtil.optInt(jsonObj, "ret", 1);
            data.hasNext = JsonUtil.optInt(jsonObj, "hasnext", 0) == 1;

            JSONArray jsonItems = JsonUtil.optJSONArray(jsonObj, "items");
            if(jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject postJson = jsonItems.getJSONObject(i);
                    PostEntry entry = PostEntry.fromJson(postJson);
                    // PostEntry.fromJson catches its own failures and returns an entry, so a
                    // broken element is still added instead of stopping the page.
                    data.items.add(entry);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            data = null;
        }
        return data;
    }
}
