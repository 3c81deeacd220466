/*
 * Turns a chapter-purchase response body into a ChapterBuyInfo holding account and price fields,
 * the chapters on sale, the chapter ids already paid for, an optional mission link, optional
 * unlock data and a coupon list. parse is the only entry point: it fills the inherited code and
 * message from ret and msg, and returns null for an empty string or for any JSONException raised
 * while reading.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.md.model.coupon.Coupon;
import cn.elvetro.manga.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterBuyInfo extends BaseResponse{
    public int userId;
    public int mid;
    public int balance;
    /**
     * -1 matches the fallback parse uses when vip_status is absent, so an unparsed object and a
     * response without the key look the same.
     */
    public int vipStatus = -1;
    public double vipDiscount;
    /**
     * The collections start empty rather than null, so callers can iterate them even when the
     * response has no matching key.
     */
    public List<ChapterPrice> payChapters = new ArrayList<>();
    public List<Integer> paidChapters = new ArrayList<>();            //已购买的章id表
    public List<Coupon> coupons = new ArrayList<Coupon>();
    public String missionText;
    public int missionCtrlType;
    public String missionCtrlParam;
    /**
     * Starts true, but parse overwrites it: only vip_tips2 equal to 1 yields true, so a parsed
     * response missing the key gets false.
     */
    public boolean vipTips2=true;
    public boolean superManga;

    /**
     * Stays null unless the response carries an unlockables object.
     */
    public UnlockInfo unlockables=null;
    /**
     * This is a non-static inner class, so each instance needs an enclosing ChapterBuyInfo, and
     * parse creates it with data.new UnlockInfo().
     */
    public class UnlockInfo implements Serializable {
        //购买或解锁信息
        public List<Integer> chapters=new ArrayList<>();
        public int lastChap;    // 最新解锁的章节id
        public int days;        // 一共解锁天数
        public int daysRemaining;    // 剩余解锁天数
    }

    public static ChapterBuyInfo parse(String respJson) {
        ChapterBuyInfo data = null;
        if (!TextUtils.isEmpty(respJson)) {
            try {
                JSONObject jsonObj = new JSONObject(respJson);
                data = new ChapterBuyInfo();
                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");
                data.userId = JsonUtil.optInt(jsonObj, "userid", 0);
                data.mid = JsonUtil.optInt(jsonObj, "mid", 0);
                data.balance = JsonUtil.optInt(jsonObj, "balance", 0);
                data.vipStatus = JsonUtil.optInt(jsonObj, "vip_status", -1);
                data.vipDiscount = JsonUtil.optDouble(jsonObj, "vip_discount", 0.0);
                // Only the integer 1 counts as true; 0, 2 or a missing key all give false.
                data.superManga = JsonUtil.optInt(jsonObj, "super_manga", 0)==1;

                // Each paychapters element must be a JSON object, because getJSONObject throws
                // otherwise and the catch below then discards the whole result.
                if(jsonObj.has("paychapters")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("paychapters");
                    int count = jsonArr.length();
                    for (int i = 0; i < count; i++) {
                        data.payChapters.add(
                                ChapterPrice.parse(jsonArr.getJSONObject(i))
                        );
                    }
                }

                if(jsonObj.has("paid_chapters")) {
                    // paid_chapters 不一定是数组
                    Object paidObj= jsonObj.get("paid_chapters");
                    // A non-array value is ignored, which leaves paidChapters empty instead of
                    // failing the parse.
                    if(paidObj!=null && paidObj instanceof JSONArray) {
                        JSONArray paidArr = (JSONArray) paidObj;

                        int paidCount = paidArr.length();
                        for (int i = 0; i < paidCount; i++) {
                            data.paidChapters.add(paidArr.getInt(i));
                        }
                    }
                }
                // The three mission fields are set together only when mission_url is an object;
                // otherwise missionText and missionCtrlParam stay null and missionCtrlType stays
                // 0.
                JSONObject jsonObjMission = JsonUtil.optJSONObject(jsonObj, "mission_url");
                if (jsonObjMission != null) {
                    data.missionText = JsonUtil.optString(jsonObjMission, "text", "");
                    data.missionCtrlType = JsonUtil.optInt(jsonObjMission, "ctrltype", 0);
                    data.missionCtrlParam = JsonUtil.optString(jsonObjMission, "ctrlparam", "");
                }

                JSONObject jsonObjUnlock=JsonUtil.optJSONObject(jsonObj, "unlockables");
                if(jsonObjUnlock!=null) {
                    data.unlockables=data.new UnlockInfo();
                    // daysRemaining falls back to -1 while days and lastChap fall back to 0, so -1
                    // here marks a missing days_remaining rather than zero days left.
                    data.unlockables.daysRemaining=JsonUtil.optInt(jsonObjUnlock, "days_remaining", -1);
                    data.unlockables.lastChap=JsonUtil.optInt(jsonObjUnlock, "last_chap", 0);
                    data.unlockables.days=JsonUtil.optInt(jsonObjUnlock, "days", 0);

                    Object chapObj= jsonObjUnlock.get("chapters");
                    if(chapObj!=null && chapObj instanceof JSONArray) {
                        JSONArray chapArr = (JSONArray) chapObj;

                        int chapCount = chapArr.length();
                        for (int i = 0; i < chapCount; i++) {
                            data.unlockables.chapters.add(chapArr.getInt(i));
                        }
                    }
                }
                // Coupons are fetched by index through JsonUtil.optJSONObject rather than the
                // throwing getJSONObject used for paychapters.
                JSONArray jsonArrCoupon=JsonUtil.optJSONArray(jsonObj, "coupons");
                if (jsonArrCoupon!=null) {
                    for(int index=0; index<jsonArrCoupon.length(); index++) {
                        data.coupons.add(
                                Coupon.fromJson(
                                        JsonUtil.optJSONObject(jsonArrCoupon, index)));
                    }
                }
                data.vipTips2=JsonUtil.optInt(jsonObj, "vip_tips2", 0)==1;
            } catch (JSONException e) {
                // Fields already filled are dropped along with the object, so the caller only sees
                // null.
                data = null;
            }
        }
        return data;
    }
}
