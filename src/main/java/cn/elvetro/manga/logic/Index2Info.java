/*
 * Loads price, balance, VIP and mission fields for one chapter from the JSON file index2.dat in
 * that chapter's cache directory. load returns null when the file has no content, when the JSON is
 * malformed, or when its mid and cid differ from the requested ids. Missing keys default to 0, 0.0
 * or an empty string.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Index2Info {
    public int errCode;
    public int mangaId;
    public int chapterId;
    public int type;

    public int price;
    public int originalPrice;
    public int reducedPrice;
    public int originalReducedPrice;

    public int userId;
    public int balance;
    public int vipStatus;
    public double vipDiscount;
    public boolean superManga;

    public String missionText;
    public int missionCtrlType;
    public String missionCtrlParam;

    public static Index2Info load(int mangaId, int realChapterId, int type) {
        Index2Info index2Info = null;
        String path = AppPaths.getCacheDirByIds(mangaId, realChapterId, type) + "index2.dat";
        if (FileUtils.hasContent(path)) {
            String text = FileUtils.readFileText(path);
            try {
                JSONObject json = new JSONObject(text);
                index2Info = new Index2Info();
                index2Info.mangaId = JsonUtil.optInt(json, "mid", 0);
                index2Info.chapterId = JsonUtil.optInt(json, "cid", 0);
                index2Info.errCode = JsonUtil.optInt(json, "err_code", 0);
                index2Info.price = JsonUtil.optInt(json, "price", 0);
                index2Info.originalPrice = JsonUtil.optInt(json, "original_price", 0);
                index2Info.reducedPrice = JsonUtil.optInt(json, "reduced_price", 0);
                index2Info.originalReducedPrice = JsonUtil.optInt(json, "original_reduced_price", 0);
                index2Info.userId = JsonUtil.optInt(json, "userid", 0);
                index2Info.balance = JsonUtil.optInt(json, "balance", 0);
                index2Info.vipStatus = JsonUtil.optInt(json, "vip_status", 0);
                index2Info.vipDiscount = JsonUtil.optDouble(json, "vip_discount", 0.0);
                // Only the exact value 1 gives true; 0, 2 or any other number gives false.
                index2Info.superManga = JsonUtil.optInt(json, "super_manga", 0) == 1;
                index2Info.missionText = JsonUtil.optString(json, "mission_text", "");
                index2Info.missionCtrlType = JsonUtil.optInt(json, "mission_ctrltype", 0);
                index2Info.missionCtrlParam =JsonUtil.optString(json, "mission_ctrlparam", "");

                // A file whose stored ids differ from the arguments is rejected. For example,
                // asking for mid 12 when the file holds 13 returns null.
                if (index2Info.mangaId != mangaId || index2Info.chapterId != realChapterId) {
                    index2Info = null;
                } else {
                    // type is not read from the file; it is copied from the argument, and only for
                    // accepted results.
                    index2Info.type = type;
                }
            } catch (JSONException e) {
                index2Info = null;
            }
        }
        return index2Info;
    }
}
