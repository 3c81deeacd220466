/*
 * Parses the navigation response, keeping the raw text and building a NavGroup array from the
 * first group entry whose "type" is 2. parseWrapped reads the same format from a local file and
 * passes it to parse, so both paths produce the same result shape.
 */
package cn.elvetro.manga.md.model.k.a;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class NavGroupList extends BaseResponse {

    /**
     * 原始内容
     */
    public String raw;

    /**
     * Stays null when no group has type 2 or there is no "groups" array.
     */
    public NavGroup[] groups;

    public static NavGroupList parse(String s) {
        NavGroupList resp = null;
        if (!TextUtils.isEmpty(s)) {
            resp =new NavGroupList();
            resp.raw = s;
            try {
                JSONObject obj = new JSONObject(s);
                resp.code = JsonUtil.optInt(obj, "ret", -1);
                resp.message = JsonUtil.optString(obj, "msg", "");
                JSONArray groups = JsonUtil.optJSONArray(obj, "groups");
                if(groups != null) {
                    for (int i=0;i<groups.length();++i) {
                        JSONObject group = groups.getJSONObject(i);
                        int type = JsonUtil.optInt(group, "type", 0);
                        // Only the first type 2 group is used: the break skips any later ones, and
                        // groups of other types are ignored. That group must have an "items"
                        // array, or getJSONArray throws and the whole response becomes null.
                        if (type == 2) {
                            JSONArray items = group.getJSONArray("items");
                            resp.groups = new NavGroup[items.length()];
                            for (int j=0;j<resp.groups.length;++j) {
                                resp.groups[j] = NavGroup.parse(items.getJSONObject(j));
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException ignore) {
                // On any JSON error the stack trace is printed and null is returned, dropping the
                // code and message already read.
                ThrowableExtension.printStackTrace(ignore);
                resp = null;
            }
        }
        return resp;
    }

    /**
     * 从本地文件中加载内容
     */
    public static NavGroupList parseWrapped(String filePath) {
        NavGroupList resp = null;
        if (!TextUtils.isEmpty(filePath)) {
            // Whatever readFileText returns goes straight to parse, which returns null for a null
            // or empty string.
            String raw = FileUtils.readFileText(filePath);
            resp = parse(raw);
        }
        return resp;
    }
}
