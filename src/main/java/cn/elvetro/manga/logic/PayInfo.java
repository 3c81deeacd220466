/*
 * Parses a payment status response into several parts: the balance, the VIP values, the chapters
 * still for sale with their prices, the chapters already paid, the mission link fields and the
 * unlock details. parse returns null for null or empty text and for text that fails as JSON. ret
 * is read with a fallback of -1 rather than being required.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.ChapterPrice;
import cn.elvetro.manga.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayInfo extends BaseResponse {
    public int userId;
    public int memberId;
    public List<ChapterPrice> payChapters;
    public List<Integer> paidChapters;
    public int balance;
    public int vipStatus;
            public double vipDiscount;
            public boolean superManga;
            public String missionText;
            public int missionCtrlType;
            public String missionCtrlParam;
    public UnlockInfo unlockInfo;

    /**
     * vipStatus starts at -1, the same value parse uses when vip_status is absent. unlockInfo
     * stays null unless the response has an unlockables object.
     */
    public PayInfo() {
        payChapters = new ArrayList<ChapterPrice>();
        paidChapters = new ArrayList<Integer>();
        vipStatus = -1;
        unlockInfo = null;
    }

    public static PayInfo parse(String result) {
        PayInfo payInfo = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                // The object is created only after the text parses as JSON, so invalid text leaves
                // payInfo null. A later failure sets it back to null, dropping any fields already
                // read.
                JSONObject o = new JSONObject(result);
                payInfo = new PayInfo();
                payInfo.code = JsonUtil.optInt(o, "ret", -1);
                payInfo.message = JsonUtil.optString(o, "msg", "");
                payInfo.userId = JsonUtil.optInt(o, "userid", 0);
                payInfo.memberId = JsonUtil.optInt(o, "mid", 0);
                payInfo.balance = JsonUtil.optInt(o, "balance", 0);
                payInfo.vipStatus = JsonUtil.optInt(o, "vip_status", -1);
                payInfo.vipDiscount = JsonUtil.optDouble(o, "vip_discount", 0.0);
                payInfo.superManga = JsonUtil.optInt(o, "super_manga", 0) == 1;

                // Each paychapters entry becomes a ChapterPrice with its cid and price, 0 where a
                // key is missing, kept in response order.
                if (o.has("paychapters")) {
                    JSONArray a = o.getJSONArray("paychapters");
                    int j, acount = a.length();
                    for (j = 0; j < acount; ++j) {
                        JSONObject ro = a.getJSONObject(j);
                        ChapterPrice chapPrice = new ChapterPrice();
                        chapPrice.chapterId = JsonUtil.optInt(ro, "cid", 0);
                        chapPrice.price = JsonUtil.optInt(ro, "price", 0);
                        payInfo.payChapters.add(chapPrice);
                    }
                }

                if (o.has("paid_chapters")) {
                    Object obj = o.get("paid_chapters");
                    // paid_chapters is read only when it is an array; a value of another type
                    // leaves the list empty instead of failing the parse.
                    if (obj != null && obj instanceof JSONArray) {
                        JSONArray ar = (JSONArray) obj;
                        int acount = ar.length();
                        for (int i = 0; i < acount; ++i) {
                            payInfo.paidChapters.add(ar.getInt(i));
                        }
                    }
                }

                JSONObject missionObj = JsonUtil.optJSONObject(o, "mission_url");
                if (missionObj != null) {
                    payInfo.missionText = JsonUtil.optString(missionObj, "text", "");
                    payInfo.missionCtrlType = JsonUtil.optInt(missionObj, "ctrltype", 0);
                    payInfo.missionCtrlParam = JsonUtil.optString(missionObj, "ctrlparam", "");
                }

                JSONObject unlockableObj = JsonUtil.optJSONObject(o, "unlockables");
                if (unlockableObj != null) {
                    // UnlockInfo is an inner class created through payInfo. It holds only
                    // days_remaining, with -1 when absent, and last_chap.
                    payInfo.unlockInfo = payInfo.new UnlockInfo();
                    payInfo.unlockInfo.daysRemaining = JsonUtil.optInt(unlockableObj, "days_remaining", -1);
                    payInfo.unlockInfo.lastChap = JsonUtil.optInt(unlockableObj, "last_chap", 0);
                }
            } catch (JSONException ignored) {
                payInfo = null;
            }
        }
        return payInfo;
    }

    public class UnlockInfo implements Serializable {
        public int daysRemaining;
        public int lastChap;
    }
}
