/*
 * Holds a user profile parsed from JSON: ret and msg at the top level, profile fields under an
 * optional userinfo object, and VIP data under a nested vip object. The constructor sets empty or
 * zero defaults first, so any key that parse doesn't find leaves a predictable value. ret is
 * required, and a missing ret or malformed JSON makes parse return null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class UserInfoResponse extends BaseResponse {

    /**
     * 返回回来的用户ID
     */
    public int userId;
    /**
     * 返回回来的用户key
     */
    public String userKey;
    /**
     * 返回回来用户的名字
     */
    public String userName;
    /**
     * 返回回来头像地址
     */
    public String headUrl;

    /**
     * 性别
     */
    public int gender;
    /**
     * 名字是否冲突
     */
    public boolean nameConflict;
    /**
     * 是否是新用户
     */
    public boolean newUser;
    /**
     * 所在地
     */
    public String area;
    /**
     * 生日
     */
    public String birthday;

    /**
     * 签名
     */
    public String intro;

    /**
     * 蒙版标志
     */
    public int mask;

    /**
     * 用户的横幅
     */
    public String bannerUrl;

    /**
     * 用户的vip状态
     */
    public int vipStatus;

    /**
     * vipStatus and vipActor are set only when userinfo holds a vip object; otherwise vipActor
     * stays null, because the constructor doesn't set it.
     */
    public String vipActor;

	/**
	 * 发表/回复 图片评论次数
	 */
    public int topicImageNum;
    /**
     * Read from reply_image_num, alongside topicImageNum, which comes from topic_image_num.
     */
    public int replyImageNum;

    /**
     * 上次签到时间
     */
    public long lastSignin;

    public UserInfoResponse() {
        userId = 0;
        userKey = "";
        userName = "";
        headUrl = "";
        gender = 0;
        nameConflict = false;
        // newUser starts true, but once a userinfo object is parsed it stays true only when
        // newuser equals 1, so this default survives only when userinfo is absent or is not an
        // object.
        newUser = true;
        area = "";
        birthday = "";
        intro = "";
        mask = 0;
        bannerUrl = "";
    }

    public static UserInfoResponse parse(String jsonData) {
        UserInfoResponse response = new UserInfoResponse();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            response.code = jsonObj.getInt("ret");
            response.message = JsonUtil.optString(jsonObj, "msg", "");

            if (jsonObj.has("userinfo")) {
                Object object = jsonObj.get("userinfo");

                // If userinfo is present but is not a JSON object, such as an array or a string,
                // it is ignored and every profile field keeps its constructor default.
                if (object != null) {
                    if (object instanceof JSONObject) {
                        JSONObject userinfo = (JSONObject) object;
                        response.userId = JsonUtil.optInt(userinfo, "userid",
                                0);
                        response.userKey = JsonUtil.optString(userinfo,
                                "userkey", "");
                        response.userName = JsonUtil.optString(userinfo,
                                "name", "");
                        response.headUrl = JsonUtil.optString(userinfo,
                                "head", "");
                        response.gender = JsonUtil.optInt(userinfo, "gender",
                                0);
                        // Boolean flags arrive as integers; only 1 counts as true, so 2 or a
                        // missing key gives false.
                        response.newUser = JsonUtil.optInt(userinfo, "newuser",
                                0) == 1;
                        response.nameConflict = JsonUtil.optInt(userinfo, "nameconflict",
                                0) == 1;
                        response.area = JsonUtil.optString(userinfo,
                                "area", "");
                        response.birthday = JsonUtil.optString(userinfo,
                                "birthday", "");
                        response.intro = JsonUtil.optString(userinfo,
                                "intro", "");
                        response.mask = JsonUtil.optInt(userinfo,
                                "mask", 0);
                        response.bannerUrl = JsonUtil.optString(userinfo,
                                "banner", "");
                        JSONObject vipObject = JsonUtil.optJSONObject(userinfo, "vip");
                        if (vipObject != null) {
                            response.vipStatus = JsonUtil.optInt(vipObject, "status", 0);
                            response.vipActor = JsonUtil.optString(vipObject, "actor", "");
                        }
                        response.topicImageNum = JsonUtil.optInt(userinfo, "topic_image_num", 0);
                        response.replyImageNum = JsonUtil.optInt(userinfo, "reply_image_num", 0);
                        // last_signin is multiplied by 1000, so 1500 becomes 1500000; a missing
                        // key gives 0, which stays 0.
                        response.lastSignin = JsonUtil.optLong(userinfo, "last_signin", 0L) * 1000L;
                    }
                }
            }

        } catch (JSONException e) {
            response = null;
        }
        return response;
    }

    @Override
    public String toString() {
        // The labels use other names for the fields, such as m_userAcmeId for userId and m_from
        // for area, and the VIP, banner, image-count and sign-in fields are left out.
        return "RequestData_UserInfo [m_userAcmeId=" + userId + ", m_userAcmeKey=" + userKey + ", m_userName=" + userName
                + ", m_proImageUrl=" + headUrl + ", m_gender=" + gender + ", m_isUserNameConflict=" + nameConflict + ", m_isNewuser=" + newUser
                + ", m_from=" + area + ", m_birthday=" + birthday + ", m_signature=" + intro + ", m_mask=" + mask + "]";
    }

}
