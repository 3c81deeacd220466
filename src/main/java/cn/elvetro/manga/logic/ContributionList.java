package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContributionList extends BaseResponse {

    public Contribution[] contributors;
    public String contributionText;
    public String copyrightText;
    public String contributionInfo;
    public String copyrightInfo;

    public ContributionList() {
    }

    public static ContributionList parse(String v) {
        ContributionList result;
        try {
            result = new ContributionList();
            JSONObject o = new JSONObject(v);
            // ret is mandatory: getInt throws when it is missing, and that ends in a null result.
            result.code = o.getInt("ret");
            result.message = JsonUtil.optString(o, "msg", "");
            result.copyrightText = JsonUtil.optString(o, "copyrighttext", "");
            result.copyrightInfo = JsonUtil.optString(o, "copyrightinfo", "");
            result.contributionText = JsonUtil.optString(o, "contributiontext", "");
            result.contributionInfo = JsonUtil.optString(o, "contributioninfo", "");

            // contributors stays null, not an empty array, when the response has no items key.
            if (o.has("items")) {
                JSONArray items = o.getJSONArray("items");
                int count = items.length();
                result.contributors = new Contribution[count];
                for (int i = 0; i < count; ++i) {
                    JSONObject item = items.getJSONObject(i);
                    // Contributions are created in input order, so contributors[i] matches
                    // items[i]. A single bad entry, for example cid "abc", discards the whole
                    // list, including entries already read.
                    result.contributors[i] = new Contribution();
                    // cid and gender are read as strings and then converted, so "12" becomes 12. A
                    // non-numeric string throws NumberFormatException, which the handler below
                    // also catches.
                    result.contributors[i].chapterId = Integer.valueOf(JsonUtil.optString(item, "cid", "0"));
                    result.contributors[i].chapterName = JsonUtil.optString(item, "cname", "");
                    result.contributors[i].userId = JsonUtil.optInt(item, "userid", 0);
                    result.contributors[i].userName = JsonUtil.optString(item, "username", "");
                    result.contributors[i].version = JsonUtil.optString(item, "v", "");
                    result.contributors[i].head = JsonUtil.optString(item, "head", "");
                    result.contributors[i].gender = Integer.valueOf(JsonUtil.optString(item, "gender", "0"));
                    result.contributors[i].pubTime = JsonUtil.optString(item, "pubtime", "");
                    result.contributors[i].text = JsonUtil.optString(item, "text", "");
                }
            }
        } catch (JSONException | NumberFormatException ignored) {
            result = null;
        }
        return result;
    }
}
