/*
 * Client for a JSON-over-HTTP API. A typical public method builds a JSONObject whose "f" field
 * names the server function, sends it through postJson, and hands a non-empty reply to a model
 * class's static parse method. postJson picks the normal or test-mode URL. postWithSessionRetry
 * URL-encodes the payload and, when the server answers ret 2, stores the new session key and
 * repeats the call once. postSigned signs the payload with that key, adds device and locale
 * parameters, and tries the backup hosts on failure. The file-upload methods skip this chain and
 * call HttpHelper directly with their own MD5 checks. Failure is usually shown by a null result,
 * and sometimes by an empty string or false.
 */
package cn.elvetro.manga.logic;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.elvetro.manga.md.model.ImageUploadResponse;
import cn.elvetro.manga.md.model.ItemListResult;
import cn.elvetro.manga.md.model.PostDetail;
import cn.elvetro.manga.md.model.RedirectResult;
import cn.elvetro.manga.md.model.menu.MenuConfig;
import cn.elvetro.manga.md.model.coupon.CouponListResponse;
import cn.elvetro.manga.md.model.k.b.FeedPage;
import cn.elvetro.manga.md.model.k.b.IdListResponse;
import cn.elvetro.manga.md.model.post.PostList;
import cn.elvetro.manga.md.model.i.FeedbackList;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.article.ArticleResponse;
import cn.elvetro.manga.md.model.seat.SeatMap;
import cn.elvetro.manga.md.model.task.TaskListResult;
import cn.elvetro.manga.md.model.d.RecommendResponse;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.md.model.d.ComicListResponse;
import cn.elvetro.manga.md.model.j.HomeData;
import cn.elvetro.manga.md.model.k.b.FeedSectionPage;
import cn.elvetro.manga.md.model.k.a.NavGroupList;
import cn.elvetro.manga.md.model.PayInfoResult;
import cn.elvetro.manga.md.model.AccountBalanceResult;
import cn.elvetro.manga.md.model.PagedListResult;
import cn.elvetro.manga.md.model.ChapterBuyInfo;
import cn.elvetro.manga.md.model.CouponResult;
import cn.elvetro.manga.md.model.DataResult;
import cn.elvetro.manga.md.model.TidListResult;
import cn.elvetro.manga.md.model.ItemsResult;
import cn.elvetro.manga.md.model.PayResult;
import cn.elvetro.manga.md.model.PayOrderResult;
import cn.elvetro.manga.md.model.TagListResult;
import cn.elvetro.manga.md.model.ContentResult;
import cn.elvetro.manga.md.model.seat.PlaceMap;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only per-instance state is the session key, so two ApiClient instances can hold different
 * keys after one of them receives a ret 2 reply.
 */
public class ApiClient {
    /**
     * Set from unscramble() when the instance is built. It is read as the signing secret for every
     * postSigned call and replaced through setSessionKey when the server sends a new key.
     */
    String sessionKey = unscramble();

    /**
     * Shared discussion query that asks for reverse ordering, because it passes true, which
     * becomes reverse 1.
     */
    private TopicResponse queryDiscussDefault(int queryType, boolean isReClear, int sidParent, int from, int count) {
        return queryDiscussOrdered(queryType, isReClear, sidParent, from, count, true);
    }

    /**
     * Builds a func_userdiscussm query. queryType picks the key that sidParent is sent under: 1 is
     * parent, 2 is uid, and any other value is mid. Returns null if the JSON cannot be built or if
     * postJson returns the empty failure string.
     */
    private TopicResponse queryDiscussOrdered(int queryType, boolean isReClear, int sidParent, int from, int count,
                                              boolean isOrderAsc) {
        TopicResponse result = null;
        String sendString;
        try {
            JSONObject request = new JSONObject();
            request.put("f", "func_userdiscussm");
            request.put("handle", "query");

            if (queryType == 1) {
                request.put("parent", sidParent);// /根据parent来获取
            } else if (queryType == 2) {
                request.put("uid", sidParent);// /根据uid来获取
            } else {
                request.put("mid", sidParent);// /根据mid来获取
            }

            // reset is sent only when it is 1. A false isReClear leaves the key out rather than
            // sending 0.
            if (isReClear) {
                request.put("reset", 1);
            }
            request.put("start", from);// /返回消息的起始位置
            request.put("count", count);
            request.put("ver", 2);
            // isOrderAsc true becomes reverse 1, and false becomes reverse 0.
            request.put("reverse", isOrderAsc ? 1 : 0);

            sendString = request.toString();

        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(sendString);
        if (!srcString.equals("")) {
            result = TopicResponse.parseTopics(srcString);
        }
        return result;
    }

    /**
     * Posts one signed, gzip-compressed form request. data must already be URL-encoded JSON,
     * because the signature and the error-reporting decode both work on that encoded form.
     * signUser is the session key. attachment, if given, is sent as the data field. Returns the
     * reply body of the last HTTP attempt, even when that attempt failed.
     */
    private String postSigned(String url, String data, String signUser,
                              String attachment) {
        // The check value c is the MD5 of the encoded payload with the session key appended, so
        // changing the encoding in postWithSessionRetry changes the signature.
        String checkString = cn.elvetro.manga.util.Md5Util.md5(data + signUser);
        List<KeyValue> params = new ArrayList<>();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("i", data));
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", checkString));
        {
            // Fixed device and app parameters added to every signed request. Their order in the
            // list is the order of the form fields.
            int protocolVer = 1;
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("z", Integer
                    .toString(protocolVer)));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("p", "android"));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("v",
                    Integer.toString(ServerTypeHelper.getServerType())));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("cv", Integer.toString(AppVersion
                    .getVersionCode())));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("chn", ChannelInfo.getChannel()));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("hd", Integer
                    .toString(VersionType.isOfficialVersion() ? 1 : 0)));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("uc", cn.elvetro.manga.util.DeviceId
                    .getDeviceId()));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("ml", Build.MODEL));
            // The raw UTC offset is converted from milliseconds to whole hours with integer
            // division. A +8h zone gives 28800000 / 3600 / 1000 = 8. A +5:30 zone gives 19800000
            // ms, which truncates to 5.
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("tzro",
                    Integer.toString(TimeZone.getDefault().getRawOffset() / 3600 / 1000)));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("llng", LocaleUtils.getLanguage()));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("lctry", LocaleUtils.getCountry()));
            params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("sctry", LocaleUtils.getSimCountry()));
            // myuid is sent only while a user session is logged in. Anonymous requests omit it.
            if (UserSession.getInstance().isLoggedIn()) {
                params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("myuid", String
                        .valueOf(UserSession.getInstance().getUserInfo().getUserId())));
            }
            // An empty or null attachment leaves out the data field entirely.
            if (!TextUtils.isEmpty(attachment)) {
                params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("data", attachment));
            }
        }
        HttpResponse httpResult = HttpHelper.postGzip(url, params);
        String result;
        // A transport error or any HTTP status other than 200 counts as a failure here. The host
        // fallback below checks only hasError.
        if (httpResult.hasError || httpResult.statusCode != HttpURLConnection.HTTP_OK) {
            // 有网络时，带接口名汇报错误
            if (NetworkState.getInstance().getNetworkType() > NetworkState.NETWORK_NONE) {
                try {
                    // The payload is URL-decoded back into JSON only to read its "f" function name
                    // for the error report. A decode or parse failure silently skips the report.
                    String rawString = URLDecoder.decode(data, "UTF8");
                    JSONObject item = new JSONObject(rawString);
                    String mf = item.getString("f");
                    StatEvents.reportApiError(mf);
                } catch (JSONException | UnsupportedEncodingException e) {
                }
            }
            // 有网络时，遍历备用地址
            if (NetworkState.getInstance().getNetworkType() != NetworkState.NETWORK_NONE) {
                // 所有备用地址都试一试
                String oldCsHost = AppPaths.getCsHost();
                // Tries each backup host except the current one. setCsHost is persistent, so the
                // last host tried stays selected after this call. Each retry posts to the request
                // URL for that host, not to the url argument. The loop stops at the first reply
                // without a transport error. If every host fails, the body of the last attempt is
                // returned.
                for (String host : AppPaths.csHosts) {
                    if (host.equals(oldCsHost)) {
                        continue;
                    }
                    AppPaths.setCsHost(host);
                    httpResult = HttpHelper.postGzip(AppPaths.getRequestUrl(), params);
                    if (!httpResult.hasError) {
                        break;
                    }
                }
            }
            // Both branches return the body as-is. An error body reaches postWithSessionRetry,
            // where anything that is not a JSON object with a ret field becomes the empty string.
            result = httpResult.body;
        } else {
            result = httpResult.body;
        }
        return result;
    }

    /**
     * Synchronized on the instance so that a key set by one thread after a ret 2 reply is seen by
     * others signing at the same time.
     */
    private void setSessionKey(String key) {
        synchronized (this) {
            sessionKey = key;
        }
    }

    private String getSessionKey() {
        synchronized (this) {
            return sessionKey;
        }
    }

    /**
     * Builds the starting session key from literal digits. One digit string is reversed and mapped
     * to a list of widths. Those widths cut consecutive slices out of a concatenated digit buffer.
     * Each slice's integer value becomes one character, and a fixed suffix is appended at the end.
     * The result depends only on the literals, so every instance starts with the same key.
     */
    private static String unscramble() {
        StringBuffer strBufReverse = new StringBuffer(String.valueOf(911111193))
                .reverse();
        StringBuffer strBufNew = new StringBuffer();
        // Every position except the last appends a number derived from that digit's character
        // code. The last position appends the digit character itself.
        for (int i = 0; i < strBufReverse.length(); i++) {
            if (i < strBufReverse.length() - 1) {
                strBufNew.append(String.valueOf("911111193").charAt(i) > 50 ? (String
                        .valueOf("911111193").charAt(i)) - 55 : 3);
            } else {
                strBufNew.append(String.valueOf("911111193").charAt(i));
            }
        }
        StringBuffer strBufSeed = new StringBuffer();
        StringBuffer strBufSalt = new StringBuffer();
        StringBuffer strBufRaw = strBufSeed.append(1129711511).append(511911111)
                .append(410032);
        int t1 = 0, t2 = 0, offset = 0;
        StringBuffer strBufSrc = strBufNew.reverse();
        // Each digit of the reversed buffer is a slice width. offset advances by that width, so
        // slices follow each other without overlapping. A width running past the buffer end would
        // throw StringIndexOutOfBoundsException.
        for (int i = 0; i < strBufSrc.length(); i++) {
            t1 = Integer.valueOf(String.valueOf(strBufSrc.charAt(i)));
            t2 = Integer.valueOf(strBufRaw.substring(offset, offset + t1));
            offset += t1;
            strBufSalt.append((char) t2);
        }
        // The fixed suffix is appended after all decoded characters.
        return strBufSalt.append("error!").toString();
    }

    /**
     * Group listing parsed into RequestData_Search. getGroupItemsList sends the same request but
     * parses it into ComicSortedListResponse.
     */
    public RequestData_Search getGroupItems(int groupId, String comicListType,
                                            int from, int count, int supportSort, int sort) {
        RequestData_Search result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgroupitems");

            obj.put("fn", groupId);
            obj.put("fp", comicListType);
            obj.put("start", from); //查询的起始位置
            obj.put("count", count); //查询的数量
            obj.put("supportsort", supportSort); //是否支持改变返回数据的排序顺序，0：不支持，1：支持
            // sortver 2 is added only when supportSort is 1. sort itself is sent in either case.
            if (supportSort == 1) {
                obj.put("sortver", 2);
            }
            obj.put("sort", sort);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = RequestData_Search.parseSearch(srcString);
        }
        return result;
    }

    /**
     * initialChar must not be null, because its length() is read before anything can catch a
     * NullPointerException. Only JSONException is caught here.
     */
    public RequestData_Search searchManga(String key, int order, int genre,
                                          String initialChar, int from, int count, boolean isBossOnly, int flagUser) {
        RequestData_Search result = null;
        String json;

        try {
            String initC = "";
            // Only the first character is kept: "Abc" becomes "A". An empty string stays empty and
            // is sent as "".
            if (initialChar.length() > 0) {
                initC = initialChar.substring(0, 1);
            }
            JSONObject obj = new JSONObject();

            obj.put("f", "func_search");

            obj.put("text", key);
            obj.put("order", order);
            obj.put("cate", genre);
            obj.put("initc", initC);
            obj.put("start", from);
            obj.put("count", count);
            // isBossOnly is encoded as recom 1 or 0.
            obj.put("recom", isBossOnly ? 1 : 0);
            obj.put("mask", flagUser);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = RequestData_Search.parseSearch(srcString);
        }
        return result;
    }

    /**
     * TextUtils.isEmpty also treats a null reply as failure, so the result is null in that case
     * too.
     */
    public BaseResponse completeMission(int userId, String userKey, int itemId, String s) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_mission_complete");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("itemid", itemId);
            obj.put("s", s);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }
        return result;
    }

    /**
     * A null mids array still sends tids, as an empty array.
     */
    public BaseResponse buyMonthlyTicket(int userId, String userKey, int type, int[] mids) {
        BaseResponse result = null;
        String json;

        try {
            JSONArray midList = new JSONArray();
            if (mids != null) {
                for (int i = 0; i < mids.length; ++i) {
                    midList.put(mids[i]);
                }
            }
            JSONObject obj = new JSONObject();

            obj.put("f", "func_monthly_ticket");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("act", 1);
            // The type argument is sent under the mid key, and the id array goes under tids.
            obj.put("mid", type);
            // tids is the array serialized to a string inside the JSON. getSimpleInfo instead
            // nests a real JSON array.
            obj.put("tids", midList.toString());

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }
        return result;
    }

    /**
     * A uid of 0 returns null without any request. The catch covers the whole request, postJson
     * included, so any exception also yields null.
     */
    public BaseResponse followUser(int uid, String userKey, boolean isFollow) {
        BaseResponse result = null;
        if (uid == 0) {
            return result;
        }
        String srcString;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_follow_user");
            obj.put("uid", uid);
            obj.put("userkey", userKey);
            // Follow sends act 0 and unfollow sends act 1.
            obj.put("act", isFollow ? 0 : 1);

            String json = obj.toString();

            srcString = postJson(json);
        } catch (Exception ex) {
            return result;
        }
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }
        return result;
    }

    /**
     * Deletes through func_userdiscussm, sending mid as pid and the discussion id as disid.
     * deleteComment uses the same handle with a cid key instead.
     */
    public BaseResponse deleteDiscuss(String userKey, int mid, int disid) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_userdiscussm");
            obj.put("handle", "delete");

            obj.put("userkey", userKey);
            obj.put("pid", mid);
            obj.put("disid", disid);
            obj.put("ver", 2);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The caller passes pics, tags and mids as strings already in the form the server expects.
     * Nothing here encodes them.
     */
    public BaseResponse publishArticle(String userKey, String title,
                                        String content, String pics, String tags, String mids, int original,
                                        String source, String source_url) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_article_publish");

            obj.put("userkey", userKey);
            obj.put("title", title);
            obj.put("content", content);
            obj.put("pics", pics);
            obj.put("tags", tags);
            obj.put("mids", mids);
            obj.put("original", original);
            obj.put("source", source);
            obj.put("source_url", source_url);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    public CategoryListResponse getArticleClassList() {
        CategoryListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_article_classlist");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!ret.equals("")) {
            result = CategoryListResponse.parseCategories(ret);
        }
        return result;
    }

    /**
     * If building the JSON fails, json stays "" and that is still posted. The reply, including the
     * empty failure string, always goes to LoginResponse.parseLogin, so that parser decides how
     * failures look.
     */
    public LoginResponse registerUser(int registerType, String userId,
                                      String userKey, String verifyCode) {
        String json = "";

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_userregister");

            obj.put("type", registerType);
            obj.put("username", userId);
            obj.put("password", userKey);
            obj.put("vcode", verifyCode);

            json = obj.toString();
        } catch (JSONException e) {
        }

        return LoginResponse.parseLogin(postJson(json));
    }

    /**
     * Same flow as registerUser: the reply is parsed without checking for an empty result.
     */
    public LoginResponse loginBuka(String userId, String userKey) {
        String json = "";

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_bukauserlogin");

            obj.put("username", userId);
            obj.put("password", userKey);

            json = obj.toString();
        } catch (JSONException e) {
        }

        return LoginResponse.parseLogin(postJson(json));
    }

    /**
     * Parent-based query (type 1) that asks for reverse ordering.
     */
    public TopicResponse queryDiscussByParent(int disid, boolean isReClear, int from, int count) {
        return queryDiscussDefault(1, isReClear, disid, from, count);
    }

    /**
     * Parent-based query where the caller chooses the ordering.
     */
    public TopicResponse queryDiscussByParentOrdered(int disid, boolean isReClear, int from, int count, boolean isOrderAsc) {
        return queryDiscussOrdered(1, isReClear, disid, from, count, isOrderAsc);
    }

    public UserListResult getFollowing(int userId, String userKey, int from, int count) {
        UserListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_user_following");

            obj.put("uid", userId);
            obj.put("userkey", userKey);
            obj.put("start", from);
            obj.put("count", count);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = UserListResult.parse(srcString);
        }
        return result;
    }

    /**
     * A userId of 0 returns null without any request. Only JSONException is caught while building.
     */
    @Deprecated
    public UserInfoResult getUserInfo(int userId) {
        UserInfoResult result = null;
        if (userId == 0) {
            return result;
        }
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("f", "func_usergetinfo");
            requestData.put("userid", userId);

        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(requestData.toString());
        if (srcString != null && !"".equals(srcString)) {
            result = UserInfoResult.parse(srcString);
        }
        return result;
    }

    /**
     * Looks the user up by userkey alone, unlike getUserInfo, which uses the numeric id.
     */
    public UserDetailResult getUserInfoEx(String userKey) {
        UserDetailResult result = null;
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("f", "func_usergetinfo_ex");
            requestData.put("userkey", userKey);

        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(requestData.toString());
        if (srcString != null && !"".equals(srcString)) {
            result = UserDetailResult.parse(srcString);
        }
        return result;
    }

    /**
     * Optional fields are left out when they are not set: extra when it is null or empty, and
     * couponid when it is not positive.
     */
    public PayWayResult placeOrder(int userId, int gid, String userKey, int number,
                                   int price, int totalPrice, String extra,
                                   String consignee, String telephone, String address,
                                   int couponId) {
        PayWayResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_shop_placeorder");
            obj.put("userid", userId);
            obj.put("goodsid", gid);
            obj.put("userkey", userKey);
            obj.put("number", number);
            obj.put("price", price);
            obj.put("totalprice", totalPrice);
            if (!TextUtils.isEmpty(extra)) {
                obj.put("extra", extra);
            }
            obj.put("consignee", consignee);
            obj.put("telephone", telephone);
            obj.put("address", address);
            if (couponId > 0) {
                obj.put("couponid", couponId);
            }

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = PayWayResult.parse(srcString);
        }
        return result;
    }

    /**
     * flag must not be null, because equals is called on it. An empty flag leaves out mask, and a
     * null from leaves out from. The second argument is sent under the userid key.
     */
    public MangaDetail getMangaDetail(int mid, int timestamp, String userKey, String flag, String from) {
        MangaDetail result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getdetail");

            obj.put("mid", mid);
            obj.put("userid", timestamp);
            obj.put("userkey", userKey);

            if (from != null) {
                obj.put("from", from);
            }

            if (!flag.equals("")) {
                obj.put("mask", flag);
            }

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = MangaDetail.parse(srcString);
        }

        return result;
    }

    /**
     * Anonymous detail request: userid 0 and an empty userkey.
     */
    public MangaDetail getMangaDetailSimple(int mid, String flag, String from) {
        return getMangaDetail(mid, 0, "", flag, from);
    }

    public PayInfo getPaidChapters(int timestamp, String userKey, int mid) {
        PayInfo result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getpaychapters");

            // The timestamp argument is sent under userid.
            obj.put("userid", timestamp);
            obj.put("userkey", userKey);
            obj.put("mid", mid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = PayInfo.parse(srcString);
        }

        return result;
    }

    /**
     * A null idList returns null without a request. An empty array still sends ids as [].
     */
    public Bookshelf getSimpleInfo(int[] idList) {
        Bookshelf result = null;

        if (idList == null) {
            return result;
        }

        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getsimpleinfo");

            JSONArray mids = new JSONArray();
            for (int i = 0; i < idList.length; ++i) {
                mids.put(idList[i]);
            }
            // ids is nested as a real JSON array, not a string.
            obj.put("ids", mids);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = Bookshelf.parse(srcString);
        }
        return result;
    }

    /**
     * editlist is sent only when idList is non-null. showList becomes 1 or 0.
     */
    public ItemListResponse getFavoriteList(String userKey, JSONArray idList, boolean showList) {
        ItemListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_userfavorlist2");

            obj.put("userkey", userKey);
            obj.put("showlist", showList ? 1 : 0);

            if (idList != null) {
                obj.put("editlist", idList);
            }

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ItemListResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Plain HTTP GET to the version-check URL. There is no signing, no session-key retry and no
     * host fallback, and the raw body goes straight to UpdateCheckResponse.parse.
     */
    public UpdateCheckResponse fetchConfig(boolean isReport) {
        HttpResponse http = HttpHelper.get(AppPaths.getVersionCheckUrl(isReport));

        return UpdateCheckResponse.parse(http.body);
    }

    /**
     * The seven arguments map in order to ncp, userkey, af_id, af_time, gc_v, gl_v and sys_msg.
     */
    public UnreadStatusResponse pollNotifications(int inited, String userKey,
                                                  int beginId, long beginTime, long categoryId, long afters, long beforeId) {
        String data = "";

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_notify2");

            obj.put("ncp", inited);
            obj.put("userkey", userKey);
            obj.put("af_id", beginId);
            obj.put("af_time", beginTime);
            obj.put("gc_v", categoryId);
            obj.put("gl_v", afters);
            obj.put("sys_msg", beforeId);

            data = obj.toString();
        } catch (JSONException e) {
            // On a JSON failure the stack trace is printed, data stays "", and that empty payload
            // is still posted.
            ThrowableExtension.printStackTrace(e);
        }

        UnreadStatusResponse result = null;

        String srcString = postJson(data);
        if (srcString.equals("")) {
            return result;
        } else {
            result = UnreadStatusResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Posts a comment or reply. On a JSON failure it returns a response with code -1 instead of
     * null. After a successful build, the reply is parsed even when it is the empty failure
     * string.
     */
    public PostCommentResponse postDiscuss(int mid, int parent, int disid,
                                       int replyUserid, String userKey, String content, SparseArray picList) {
        String json;
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_userdiscussm");
            obj.put("handle", "record");

            // mid and parent are sent only when they are positive, so a reply can be tied to
            // either one or both.
            if (mid > 0) {
                obj.put("mid", mid);
            }
            if (parent > 0) {
                obj.put("parent", parent);
            }
            // The reply target is sent only for a positive disid, and then always together with
            // replyUserid.
            if (disid > 0) {
                obj.put("r_disid", disid);
                obj.put("r_userid", replyUserid);
            }
            obj.put("userkey", userKey);
            obj.put("text", content);
            obj.put("ver", 2);

            // Each SparseArray entry becomes {pid: key, md5: value}. Entries 3→"x" and 7→"y" give
            // images "[{\"pid\":3,\"md5\":\"x\"},{\"pid\":7,\"md5\":\"y\"}]", sent as a string.
            if (picList != null && picList.size() > 0) {
                JSONArray rows = new JSONArray();

                for (int i = 0; i < picList.size(); ++i) {
                    JSONObject item = new JSONObject();
                    item.put("pid", picList.keyAt(i));
                    item.put("md5", picList.valueAt(i));

                    rows.put(item);
                }

                obj.put("images", rows.toString());
            }

            json = obj.toString();
        } catch (JSONException e) {
            PostCommentResponse result = new PostCommentResponse();
            result.code = -1;
            return result;
        }

        String ret = postJson(json);
        PostCommentResponse result = PostCommentResponse.parse(ret);

        return result;
    }

    /**
     * sum and plt go out as strings. For example, amount 600 is sent as "600", not as a number.
     */
    public RechargeResponse payRecharge(String userKey, int amount, int from,
                                    String act, String orderNo, String itemName, String callbackUrl) {
        RechargeResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_pay_recharge");

            obj.put("userkey", userKey);
            obj.put("sum", String.valueOf(amount));
            obj.put("plt", String.valueOf(from));
            obj.put("act", act);
            obj.put("args", orderNo);
            obj.put("body", itemName);
            obj.put("package", callbackUrl);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = RechargeResponse.parse(srcString);
        }

        return result;
    }

    /**
     * iv is fixed at "1". count2 is sent as topcount, and area as lcpl.
     */
    public PanelResponse getRecommendHome(int page, int from, int count, int count2, String area) {
        PanelResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome3");

            obj.put("iv", "1");
            obj.put("pid", page);
            obj.put("start", from);
            obj.put("count", count);
            obj.put("topcount", count2);
            obj.put("lcpl", area);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = PanelResponse.parse(srcString);
        }

        return result;
    }

    public HomeResponse getRecommend(int gid, int flagUser, String area) {
        HomeResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recom3");

            obj.put("mid", gid);
            obj.put("mask", flagUser);
            obj.put("lcpl", area);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = HomeResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The id argument goes under parent and the timestamp argument under disid.
     */
    public CommentDetailResponse queryReplies(int id, int timestamp) {
        CommentDetailResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_userdiscussm");
            obj.put("handle", "query");

            obj.put("parent", id);
            obj.put("disid", timestamp);
            obj.put("ver", 2);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = CommentDetailResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Stores the flag as a decimal string under the mask key.
     */
    public MessageResponse setMask(String userKey, int flagUser) {
        return setUserInfoField(userKey, "mask", Integer.toString(flagUser));
    }

    /**
     * fieldName becomes the JSON key, so any user-info field can be set as a string. A null
     * userKey, a JSON failure or an empty reply all give null.
     */
    public MessageResponse setUserInfoField(String userKey, String fieldName, String fieldValue) {
        MessageResponse result = null;

        if (userKey != null) {
            try {
                JSONObject obj = new JSONObject();

                obj.put("f", "func_usersetinfo");
                obj.put("userkey", userKey);
                obj.put(fieldName, fieldValue);

                String srcString = postJson(obj.toString());

                if (!srcString.equals("")) {
                    result = MessageResponse.parse(srcString);
                }
            } catch (JSONException e) {
            }
        }

        return result;
    }

    /**
     * Requires a non-empty userKey and a logged-in session, otherwise it returns null without a
     * request. The cached SessionUser supplies the old values to compare against.
     */
    public MessageResponse updateUserInfo(String userKey,
                                          String newNickName, String newGeo, String newSchool,
                                          int newGender, String newIntro, int newFlagUser) {
        MessageResponse result = null;

        if (TextUtils.isEmpty(userKey) || !UserSession.getInstance().isLoggedIn()) {
            return result;
        }

        SessionUser info = UserSession.getInstance().getUserInfo();
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_usersetinfo");
            obj.put("userkey", userKey);

            // A string field is sent only when it is non-null and differs from the value the
            // SessionUser getter on its line returns. A value equal to that getter's result is
            // left out.
            if (newNickName != null && !newNickName.equals(info.getAvatarUrl())) {
                obj.put("name", newNickName);
            }
            if (newGeo != null && !newGeo.equals(info.getProvince())) {
                obj.put("area", newGeo);
            }
            if (newSchool != null && !newSchool.equals(info.getSchool())) {
                obj.put("birthday", newSchool);
            }
            // Negative int arguments mean "leave unchanged". Zero or more is sent only when it
            // differs from the cached getter's value.
            if (newGender >= 0 && newGender != info.getAge()) {
                obj.put("gender", newGender);
            }
            if (newIntro != null && !newIntro.equals(info.getBirthday())) {
                obj.put("intro", newIntro);
            }
            if (newFlagUser >= 0 && newFlagUser != info.getScore()) {
                obj.put("mask", newFlagUser);
            }

            // If nothing differs, the request still goes out with only f and userkey.
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = MessageResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The arguments are sent under the keys shown, in order: plt, token, name, head, gender, city,
     * birthday, attach, e_plt, e_token and open_id.
     */
    public UserInfoResponse loginWithPlatform(int from, String userKey, String userId,
                                              String url, int gender, String address, String userName,
                                              int loginType, int thirdPartPlatform, String income,
                                              String loggedInUserKey) {
        UserInfoResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_userlogin2");
            obj.put("plt", from);
            obj.put("token", userKey);

            obj.put("name", userId);

            obj.put("head", url);
            obj.put("gender", gender);
            obj.put("city", address);
            obj.put("birthday", userName);
            obj.put("attach", loginType);

            obj.put("e_plt", thirdPartPlatform);
            obj.put("e_token", income);
            obj.put("open_id", loggedInUserKey);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = UserInfoResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Returns the model-package UserInfoResult, a separate type from the unqualified
     * UserInfoResult that getUserInfo returns.
     */
    public cn.elvetro.manga.md.model.UserInfoResult getUserDetail(int uid, String usrKey) {
        cn.elvetro.manga.md.model.UserInfoResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_usergetinfo");
            obj.put("userid", uid);
            obj.put("userkey", usrKey);

            json = obj.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return result;
        }

        String ret = postJson(json);
        if (!ret.equals("")) {
            result = cn.elvetro.manga.md.model.UserInfoResult.parse(ret);
        }

        return result;
    }

    /**
     * app and plt are fixed at 1. The uc, channel, phone and notifyToken arguments go under
     * deviceid, pushid, extra and contact.
     */
    public FeedbackList sendFeedback(String userKey, String uc, String channel,
                                     String content, int type, String phone, String notifyToken) {
        FeedbackList result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_user_feedback");
            obj.put("userkey", userKey);
            obj.put("deviceid", uc);
            obj.put("pushid", channel);
            obj.put("msg", content);
            obj.put("type", type);
            obj.put("extra", phone);
            obj.put("contact", notifyToken);
            obj.put("app", 1);
            obj.put("plt", 1);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!TextUtils.isEmpty(ret)) {
            result = FeedbackList.parse(ret);
        }

        return result;
    }

    /**
     * flagUserRaw is sent as a string under user_age.
     */
    public FeedPage getRecommendHomeV4(int page, int batchNum, int sex, String flagUserRaw) {
        FeedPage result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome_v4");
            obj.put("page", page);
            obj.put("batch_num", batchNum);
            obj.put("user_gender", sex);
            obj.put("user_age", flagUserRaw);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!ret.equals("")) {
            result = FeedPage.parse(ret);
        }

        return result;
    }

    /**
     * Same server function as getRecommendHomeV4. mids is left out when the array is null. An
     * empty array sends mids as [].
     */
    public FeedPage getRecommendHomeByMids(int page, int[] mids) {
        FeedPage result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome_v4");
            obj.put("page", page);

            JSONArray midList = new JSONArray();
            if (mids != null) {
                for (int mid : mids) {
                    midList.put(mid);
                }
                obj.put("mids", midList);
            }
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!ret.equals("")) {
            result = FeedPage.parse(ret);
        }

        return result;
    }

    /**
     * Posts straight to the recommendation URL through postWithSessionRetry. This skips postJson's
     * test-mode switch, but signing and the ret 2 session retry still apply.
     */
    public IdListResponse getRecommendBySexYear(int sex, int year, int[] idList) {
        IdListResponse result = null;

        String json;
        try {
            JSONArray selected = new JSONArray();
            // A null idList still sends mids, as an empty array.
            if (idList != null) {
                for (int id : idList) {
                    selected.put(id);
                }
            }

            JSONObject tmp = new JSONObject();
            tmp.put("f", "get_recom");

            tmp.put("sex", sex);
            tmp.put("year", year);
            tmp.put("mids", selected);

            json = tmp.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postWithSessionRetry(AppPaths.getRecomUrl(), json, null);
        if (!ret.equals("")) {
            result = IdListResponse.parse(ret);
        }

        return result;
    }

    /**
     * plt is fixed at 6 and sent as a string. package is the running app's package name.
     */
    public PayResult createPhoneChargeOrder(String userKey, int amount, String act,
                                                   String orderNo, String itemName, String phoneNo) {
        PayResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_phone_charge_order");
            obj.put("userkey", userKey);
            obj.put("sum", String.valueOf(amount));

            int plt = 6;
            obj.put("plt", String.valueOf(plt));

            obj.put("act", act);
            obj.put("args", orderNo);
            obj.put("body", itemName);
            obj.put("package", PackageNameHolder.getPackageName());
            obj.put("phonenumber", phoneNo);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = PayResult.parse(srcString);
        }

        return result;
    }

    /**
     * The request JSON carries only the function name. The map's entries are built into a separate
     * attachment object, which postWithSessionRetry Base64-encodes and postSigned sends as the
     * data field.
     */
    public DataResult sendNotify(Map<String, String> maps) {
        DataResult result = null;
        String json, attachment;
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_notify");
            json = obj.toString();

            JSONObject attachmentObj = new JSONObject();
            for (String key : maps.keySet()) {
                attachmentObj.put(key, maps.get(key));
            }
            attachment = attachmentObj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postWithSessionRetry(AppPaths.getApiUrl(), json, attachment);
        if (!TextUtils.isEmpty(srcString)) {
            result = DataResult.parse(srcString);
        }
        return result;
    }

    /**
     * Returns the raw reply text instead of a parsed model. The result is null only if an
     * exception stops it before postJson returns, and "" when postJson fails.
     */
    public String getArticleList(String userKey, int listTaoType, int start, int count) {
        String srcString = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_article_list");
            obj.put("userkey", userKey);
            obj.put("type", listTaoType);
            obj.put("start", start);
            obj.put("count", count);

            srcString = postJson(obj.toString());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return srcString;
    }

    /**
     * The request is fire-and-forget and its reply is discarded. A JSON failure still posts the
     * empty string.
     */
    public void reportMangaRate(int mid, int oldRate, int newRate) {
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_mangarate");
            obj.put("mid", mid);

            obj.put("handle", "record");
            obj.put("oldrate", oldRate);
            obj.put("newrate", newRate);

            json = obj.toString();
        } catch (JSONException e) {
        }

        postJson(json);
    }

    /**
     * orderId is sent as payid and payId as resultCode. The reply is ignored.
     */
    public void reportPayResult(String userkey, int from, String orderId, String payId) {
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_report_pay_result");
            obj.put("payid", orderId);
            obj.put("userkey", userkey);
            obj.put("plt", from);
            obj.put("resultCode", payId);
            json = obj.toString();
        } catch (JSONException e) {
        }

        postJson(json);
    }

    /**
     * Returns true only when the reply's ret is 0. A missing ret defaults to 1, which means false.
     * Any exception, including a null tags array, also gives false.
     */
    public boolean addMangaTags(String midStr, JSONArray tags, String userKey) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_manga_tag");
            obj.put("act", "add");
            obj.put("mid", midStr);
            // tags is sent as the array's string form.
            obj.put("tags", tags.toString());
            obj.put("userkey", userKey);

            String srcString = postJson(obj.toString());
            if (!srcString.equals("")) {
                int fnResult = cn.elvetro.manga.util.JsonUtil.optInt(new JSONObject(srcString), "ret", 1);
                return fnResult == 0;
            }

            return false;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            return false;
        }
    }

    /**
     * orderId is sent under the payid key.
     */
    public BaseResponse payByBuka(int userId, String userKey, String orderId) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_bkpay");
            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("payid", orderId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }
        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    public BaseResponse deleteComment(String userKey, int disid) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_userdiscussm");
            obj.put("handle", "delete");
            obj.put("userkey", userKey);
            obj.put("cid", disid);
            obj.put("ver", 2);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BaseResponse.parse(srcString);
        }
        return result;
    }

    /**
     * Returns the logic-package RecommendResponse, which is a different type from the imported
     * model RecommendResponse that searchMangaItems uses.
     */
    public cn.elvetro.manga.logic.RecommendResponse requestArticleTags(String userKey, String title,
                                        String content) {
        cn.elvetro.manga.logic.RecommendResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_article_analyze");
            obj.put("userkey", userKey);
            obj.put("title", title);
            obj.put("content", content);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = cn.elvetro.manga.logic.RecommendResponse.parseRecommend(srcString);
        }

        return result;
    }

    /**
     * Unofficial builds send a fixed list of ids in support. Official builds send an empty array.
     */
    public GroupsResponse getMangaGroups() {
        GroupsResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_getmangagroups");

            JSONArray support = new JSONArray();
            if (!VersionType.isOfficialVersion()) {
                support.put(102);
                support.put(101);
                support.put(103);
                support.put(104);
                support.put(105);
            }
            obj.put("support", support);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = GroupsResponse.parseGroups(srcString);
        }
        return result;
    }

    /**
     * Same request as getGoodsDetailV2, but the reply is parsed into ExhibitionResponse instead.
     */
    public ExhibitionResponse getGoodsDetail(int gid, int clsId) {
        ExhibitionResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_getgoodsdetail");
            obj.put("clsid", clsId);
            obj.put("goodsid", gid);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ExhibitionResponse.parseExhibition(srcString);
        }
        return result;
    }

    public UserListResult getFollowers(int uid, String userKey, int from, int count) {
        UserListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_user_followers");
            obj.put("uid", uid);
            obj.put("userkey", userKey);
            obj.put("start", from);
            obj.put("count", count);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = UserListResult.parse(srcString);
        }
        return result;
    }

    public ContributionList getContributionInfo(int mid) {
        ContributionList result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_contributioninfo");
            obj.put("mid", mid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ContributionList.parse(srcString);
        }

        return result;
    }

    public SearchTipsResponse getSearchTips(String key) {
        SearchTipsResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_searchtips");
            obj.put("key", key);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = SearchTipsResponse.parse(srcString);
        }

        return result;
    }

    /**
     * handle is fixed to unlock, and the reply goes to ChapterStatusResponse.
     */
    public ChapterStatusResponse unlockChapter(int mid, int cid, String userKey) {
        ChapterStatusResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_unlockables");
            obj.put("mid", mid);
            obj.put("cid", cid);
            obj.put("userkey", userKey);

            obj.put("handle", "unlock");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ChapterStatusResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Thin wrapper that sets the name field through setUserInfoField.
     */
    public MessageResponse setUserName(String userKey, String userName) {
        return setUserInfoField(userKey, "name", userName);
    }

    /**
     * Same payload as getGroupItems, with sortver added only for supportSort 1. The reply is
     * parsed into ComicSortedListResponse.
     */
    public ComicSortedListResponse getGroupItemsList(int fn, String fp, int start, int count, int supportSort, int sort) {
        ComicSortedListResponse result = null;

        String json;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgroupitems");

            obj.put("fn", fn);
            obj.put("fp", fp);
            obj.put("start", start); //查询的起始位置
            obj.put("count", count); //查询的数量
            obj.put("supportsort", supportSort); //是否支持改变返回数据的排序顺序，0：不支持，1：支持
            if (supportSort == 1) {
                obj.put("sortver", 2);
            }
            obj.put("sort", sort);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ComicSortedListResponse.parse(srcString);
        }
        return result;
    }

    /**
     * Shares func_manga_tag with addMangaTags. act get_items selects listing instead of adding.
     */
    public ComicSortedListResponse getTagItems(String tag, int start, int count) {
        ComicSortedListResponse result = null;

        String json;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_manga_tag");

            obj.put("act", "get_items");
            obj.put("tag", tag);
            obj.put("start", start);
            obj.put("count", count);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = ComicSortedListResponse.parse(srcString);
        }
        return result;
    }

    /**
     * Same search payload as searchManga, and likewise requires a non-null initialChar. The reply
     * is parsed into the model RecommendResponse.
     */
    public RecommendResponse searchMangaItems(String key, int order, int genre, String initialChar, int from, int count, boolean isBossOnly, int flagUser) {
        RecommendResponse result = null;
        String json;

        try {
            String initC = "";
            if (initialChar.length() > 0) {
                initC = initialChar.substring(0, 1);
            }
            JSONObject obj = new JSONObject();

            obj.put("f", "func_search");

            obj.put("text", key);
            obj.put("order", order);
            obj.put("cate", genre);
            obj.put("initc", initC);
            obj.put("start", from);
            obj.put("count", count);
            obj.put("recom", isBossOnly ? 1 : 0);
            obj.put("mask", flagUser);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = RecommendResponse.parse(srcString);
        }
        return result;
    }

    /**
     * The server function name is func_recomhome_v3. getRecomHomeV3BySid calls the same function
     * with a section id.
     */
    public FeedPage getRecommendHomeV3(int page, int batch_num, int user_gender, String user_age) {
        FeedPage result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome_v3");

            obj.put("page", page);
            obj.put("batch_num", batch_num);
            obj.put("user_gender", user_gender);
            obj.put("user_age", user_age);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = FeedPage.parse(srcString);
        }

        return result;
    }

    /**
     * All exceptions are caught and printed, so a failure during the request or the parse gives
     * null.
     */
    public PostDetail getArticleDetail(int id, String userKey) {
        PostDetail result = null;

        JSONObject obj = new JSONObject();
        try {
            obj.put("f", "func_article_detail");
            obj.put("id", id);
            obj.put("userkey", userKey);

            String srcString = postJson(obj.toString());
            if (!TextUtils.isEmpty(srcString)) {
                result = PostDetail.parse(srcString);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return result;
    }

    /**
     * Same payload shape as createPhoneChargeOrder, but with plt fixed at 9 and a different server
     * function.
     */
    public PayOrderResult createMmh5PayOrder(String userKey, int amount, String act,
                                         String orderNo, String itemName, String phoneNo) {
        PayOrderResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_mmh5_pay_order");
            obj.put("userkey", userKey);
            obj.put("sum", String.valueOf(amount));

            int plt = 9;
            obj.put("plt", String.valueOf(plt));

            obj.put("act", act);
            obj.put("args", orderNo);
            obj.put("body", itemName);
            obj.put("package", PackageNameHolder.getPackageName());
            obj.put("phonenumber", phoneNo);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = PayOrderResult.parse(srcString);
        }

        return result;
    }

    public ChapterBuyInfo getPayMangaInfo(int userId, String userKey, int mid) {
        ChapterBuyInfo result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getpaymangainfo");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("mid", mid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = ChapterBuyInfo.parse(srcString);
        }
        return result;
    }

    /**
     * Pages by cursor id instead of by start offset like getArticleList. It returns raw text under
     * the same null and "" rules.
     */
    public String getArticleListByCursor(String userKey, int listTabType, int cursor, int count) {
        String srcString = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_article_list");
            obj.put("userkey", userKey);
            obj.put("type", listTabType);
            obj.put("id", cursor);
            obj.put("count", count);

            srcString = postJson(obj.toString());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return srcString;
    }

    /**
     * cause is fixed at 1. The reply is ignored, and a JSON failure returns before anything is
     * sent.
     */
    public void reportUserTip(int type, int mid, int disid) {
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_usertipoff");
            obj.put("type", type);
            obj.put("parent", mid);
            obj.put("cid", disid);
            obj.put("cause", 1);

            String payload = obj.toString();
            postJson(payload);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * An articleId of 0 returns false without a request. isLike is sent as act 1 or 0.
     */
    public boolean likeArticle(int articleId, String userKey, boolean isLike) {
        boolean result = false;
        if (articleId == 0) {
            return result;
        }
        try {
            JSONObject obj = new JSONObject();

            String method = "func_article_likes";

            obj.put("f", method);
            obj.put("id", articleId);
            obj.put("act", isLike ? 1 : 0); // 1喜欢 and 0不喜欢
            obj.put("userkey", userKey);

            String jsonString = obj.toString();
            String jsonResult = postJson(jsonString);
            if (!TextUtils.isEmpty(jsonResult)) {
                JSONObject jsonObj = new JSONObject(jsonResult);
                // getInt throws when ret is missing. The broad catch turns that into false.
                int ret = jsonObj.getInt("ret");
                result = (ret == 0);
            }

        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * A userId of 0 returns null without a request. The same request in getUserCollectionItems is
     * parsed into ComicListResponse instead.
     */
    public RequestData_Search getUserFavorites(int userId, int from, int count) {
        RequestData_Search result = null;
        if (userId == 0) {
            return result;
        }
        JSONObject requestData = new JSONObject();
        try {
            String method = "func_userfavorlistr";
            requestData.put("f", method);
            requestData.put("uid", userId);
            requestData.put("start", from);
            requestData.put("count", count);
        } catch (Exception e) {
            return result;
        }

        String srcString = postJson(requestData.toString());
        if (srcString != null && !"".equals(srcString)) {
            result = RequestData_Search.parseSearch(srcString);
        }
        return result;
    }

    /**
     * The second argument is sent under author and also feeds the checksum.
     */
    public BaseResponse reportAction(int relatedId, int timestamp,
                                     int userId, String userSid) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_discuss_likes");

            obj.put("disid", relatedId);
            obj.put("author", timestamp);

            // The check is the lowercase MD5 of both ids written as decimal text, followed by the
            // literal "likes". Ids 12 and 34 hash the string "1234likes".
            String check = String.valueOf(relatedId) + String.valueOf(timestamp)
                    + "likes";
            String cValue = cn.elvetro.manga.util.Md5Util.md5(check).toLowerCase();
            obj.put("chk", cValue);
            obj.put("uid", userId);
            obj.put("userkey", userSid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    public BaseResponse cancelShopOrder(int userId, String userKey, int orderId) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_shop_cancelorder");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("orderid", orderId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    public BaseResponse getActivateUrl(String newEmail) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getactivateurl");
            obj.put("email", newEmail);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Any exception leaves jsonResult null. Null, the empty failure string or a real reply all go
     * to BaseResponse.parse.
     */
    public BaseResponse deleteArticle(String userKey, int id) {
        JSONObject obj = new JSONObject();
        String jsonResult = null;
        try {
            obj.put("f", "func_article_delete");
            obj.put("userkey", userKey);
            obj.put("id", id);

            jsonResult = postJson(obj.toString());
        } catch (Exception e) {
        }

        return BaseResponse.parse(jsonResult);
    }

    public AppDetailResponse getAppInfo(int appId) {
        AppDetailResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getappinfo");
            obj.put("appid", appId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = AppDetailResponse.parseDetail(srcString);
        }

        return result;
    }

    public AppListResponse getHotGames() {
        AppListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_hotgames");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = AppListResponse.parseList(srcString);
        }

        return result;
    }

    /**
     * The userId argument is sent under openid, with the old and new passwords under opw and npw.
     */
    public SimpleResponse changePassword(String userId, String oldPass, String newPass) {
        SimpleResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_usersetpassword");

            obj.put("openid", userId);
            obj.put("opw", oldPass);
            obj.put("npw", newPass);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = SimpleResponse.parseSimple(srcString);
        }

        return result;
    }

    /**
     * The timestamp argument is sent under userkey.
     */
    public GiftCodeResult getGift(int giftId, int userid, String timestamp) {
        GiftCodeResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_getgift");
            obj.put("giftid", giftId);
            obj.put("userid", userid);
            obj.put("userkey", timestamp);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = GiftCodeResult.parse(srcString);
        }

        return result;
    }

    public TicketListResult getUserTicket(int uid, String userKey) {
        TicketListResult result = null;
        String json;

        try {
            JSONObject requestData = new JSONObject();

            requestData.put("f", "func_getuserticket");

            requestData.put("userid", uid);
            requestData.put("userkey", userKey);

            json = requestData.toString();
        } catch (JSONException e1) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = TicketListResult.parse(srcString);
        }

        return result;
    }

    /**
     * Same request as getGoodsDetail, but parsed into GoodsDetailResponse.
     */
    public GoodsDetailResponse getGoodsDetailV2(int groupId, int gid) {
        GoodsDetailResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgoodsdetail");

            obj.put("clsid", groupId);
            obj.put("goodsid", gid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = GoodsDetailResponse.parse(srcString);
        }

        return result;
    }

    /**
     * A null userKey returns null without a request. The userId argument is sent under actor.
     */
    public MessageResponse setVipInfo(String userKey, String userId) {
        MessageResponse result = null;

        if (userKey != null) {
            try {
                JSONObject obj = new JSONObject();

                obj.put("f", "func_usersetvipinfo");
                obj.put("userkey", userKey);
                obj.put("actor", userId);

                String jsonString = obj.toString();

                String srcString = postJson(jsonString);
                if (!srcString.equals("")) {
                    result = MessageResponse.parse(srcString);
                }
            } catch (JSONException e) {
            }
        }

        return result;
    }

    public RedirectResult webOauth(int userId, String usrKey, String query) {
        RedirectResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_web_oauth");
            obj.put("userid", userId);
            obj.put("userkey", usrKey);
            obj.put("query", query);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = RedirectResult.parse(srcString);
        }

        return result;
    }

    /**
     * Parsed with CouponListResponse.parseGoods, while getMangaCoupons uses parse. The orderStatus
     * and payMethod arguments go under type and extratype.
     */
    public CouponListResponse getGoodsCoupons(int userId, String usrKey, int orderStatus, int clsId, int goodsId, int payMethod) {
        CouponListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_get_goods_coupons");
            obj.put("userid", userId);
            obj.put("userkey", usrKey);
            obj.put("type", orderStatus);
            obj.put("clsid", clsId);
            obj.put("goodsid", goodsId);
            obj.put("extratype", payMethod);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = CouponListResponse.parseGoods(srcString);
        }

        return result;
    }

    /**
     * Calls getGroupItemsList with supportSort 0, so sortver is left out, and sort is 0.
     */
    public ComicSortedListResponse getGroupItemsDefault(int groupId, String comicListType, int from, int count) {
        return getGroupItemsList(groupId, comicListType, from, count, 0, 0);
    }

    /**
     * Returns raw reply text, null only if an exception happens before postJson returns.
     */
    public String getArticleTagItems(String articleTag, int start, int count) {
        String srcString = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_article_tag_items");
            obj.put("tag", articleTag);
            obj.put("start", start);
            obj.put("count", count);

            srcString = postJson(obj.toString());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return srcString;
    }

    public BaseResponse confirmPhoneCharge(String userKey, String orderNo, String smsCode) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_phone_charge_confirm");

            obj.put("userkey", userKey);

            obj.put("payid", orderNo);

            obj.put("verifycode", smsCode);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }

        return result;
    }

    public AppListResponse getRecomApps() {
        AppListResponse result = null;

        String json;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getrecomapps");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = AppListResponse.parseList(srcString);
        }

        return result;
    }

    public InfoResult redeemCode(String userKey, String exchangeCode) {
        InfoResult result = null;

        String json;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_redeem");

            obj.put("userkey", userKey);
            obj.put("code", exchangeCode);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = InfoResult.parse(srcString);
        }
        return result;
    }

    /**
     * On a JSON failure the empty string is still posted. An empty reply gives null.
     */
    public ComicDetailResponse getOutsideDetail(int mid) {
        JSONObject obj = new JSONObject();
        String jsonResult = "";
        try {
            obj.put("f", "func_getdetail_outside");
            obj.put("osmid", mid);

            jsonResult = obj.toString();
        } catch (JSONException e) {
        }

        jsonResult = postJson(jsonResult);
        if (jsonResult.equals("")) {
            return null;
        } else {
            ComicDetailResponse result = ComicDetailResponse.parse(jsonResult);
            return result;
        }
    }

    public OrderListResponse getUserOrders(int userId, String userKey, int from, int count) {
        OrderListResponse result = null;
        String json;

        try {
            JSONObject requestData = new JSONObject();
            requestData.put("f", "func_getuserorder");

            requestData.put("userid", userId);
            requestData.put("userkey", userKey);
            requestData.put("start", from); // 起始位置
            requestData.put("count", count);

            json = requestData.toString();
        } catch (JSONException e1) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = OrderListResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The reply is parsed into RetryIntervalResponse.
     */
    public RetryIntervalResponse getVerifyCode(int type, String phoneNumber) {
        RetryIntervalResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_getvcode");
            obj.put("type", type);
            obj.put("phone_num", phoneNumber);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = RetryIntervalResponse.parse(srcString);
        }

        return result;
    }

    /**
     * A userId of 0 returns null without a request. The same server function as getUserFavorites,
     * parsed into ComicListResponse.
     */
    public ComicListResponse getUserCollectionItems(int userId, int from, int count) {
        ComicListResponse result = null;
        if (userId == 0) {
            return result;
        }

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("f", "func_userfavorlistr");

            requestData.put("uid", userId);
            requestData.put("start", from);
            requestData.put("count", count);
        } catch (Exception e) {
            return result;
        }

        String srcString = postJson(requestData.toString());
        if (srcString != null && !"".equals(srcString)) {
            result = ComicListResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The userType argument is sent under page.
     */
    public FeedSectionPage getRecomHomeV3BySid(int sid, int userType) {
        FeedSectionPage result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome_v3");
            obj.put("sid", sid);
            obj.put("page", userType);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = FeedSectionPage.parse(srcString);
        }

        return result;
    }

    public ItemsResult getMonthlyTickets(int userId, String userKey, int flagUser) {
        ItemsResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_get_monthly_tickets");
            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("type", flagUser);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = ItemsResult.parse(srcString);
        }
        return result;
    }

    /**
     * Single entry point for the JSON API. Test mode switches to the local request URL, and no
     * attachment is ever sent from here.
     */
    public String postJson(String json) {
        String url = TestMode.getInstance().isEnabled() ? AppPaths.getLocalRequestUrl() : AppPaths.getRequestUrl();

        return postWithSessionRetry(url, json, null);
    }

    public AppListResponse getAppItems(int clsid) {
        AppListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getappitems");
            obj.put("clsid", clsid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = AppListResponse.parseList(srcString);
        }

        return result;
    }

    public GroupBalanceResponse getRechargeTypes2(int userId, String userKey) {
        GroupBalanceResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recharge_types2");
            obj.put("userid", userId);
            obj.put("userkey", userKey);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = GroupBalanceResponse.parseGroupBalance(srcString);
        }

        return result;
    }

    /**
     * Fetches the user's discussions with from as the start offset, then clears unreadCount on
     * each returned ChatMessage. Only the local copy changes.
     */
    public TopicResponse queryDiscussCleared(int uid, int from, int count) {
        // 清除未读
        TopicResponse result = queryDiscussByUser(uid, from, count);
        if (result != null) {
            for (ChatMessage row : result.contents) {
                row.unreadCount = 0;
            }
        }
        return result;
    }

    public BalanceResponse getRechargeTypes(int userId, String userKey, int orderId, int count) {
        BalanceResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_recharge_types");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            // custom joins the two numbers with a comma. orderId 15 and count 3 give "15,3".
            obj.put("custom", orderId + "," + count);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BalanceResponse.parse(srcString);
        }

        return result;
    }

    /**
     * Despite the variable name, the ids go under support. Unofficial builds send a fixed pair,
     * and official builds send an empty array. sv is fixed at 2.
     */
    public NavGroupList getCategories() {
        NavGroupList result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getcategory");

            JSONArray exclude = new JSONArray();
            if (!VersionType.isOfficialVersion()) {
                exclude.put(104);
                exclude.put(108);
            }

            obj.put("support", exclude);

            obj.put("sv", 2);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = NavGroupList.parse(srcString);
        }

        return result;
    }

    public TaskListResult getMissions(int userId, String userKey, int groupItemId) {
        TaskListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_get_missions");
            obj.put("id", groupItemId);
            obj.put("userid", userId);
            obj.put("userkey", userKey);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = TaskListResult.parseTaskList(srcString);
        }
        return result;
    }

    /**
     * Any exception, or an empty reply, gives null.
     */
    public ContentResult previewArticle(String title, String content) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("f", "func_article_publish_preview");
            obj.put("title", title);
            obj.put("content", content);

            String jsonResult = postJson(obj.toString());
            if (!TextUtils.isEmpty(jsonResult)) {
                ContentResult res = ContentResult.parse(jsonResult);
                return res;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Encodes, signs and posts a request, and renews the session key when the server asks. The
     * empty string stands for failure: an encoding error, or a first reply that is not a JSON
     * object with a numeric ret field.
     */
    public String postWithSessionRetry(String url, String dataJson, String attachmentJson) {
        String ret;
        try {
            String data = URLEncoder.encode(dataJson, "UTF8");
            String attachment;
            if (!TextUtils.isEmpty(attachmentJson)) {
                // Base64 flag 0 is the default mode, which can insert line breaks. The Base64 text
                // is then URL-encoded again, because it contains characters such as '+' and '/'.
                attachment = android.util.Base64.encodeToString(attachmentJson.getBytes(), 0);
                attachment = URLEncoder.encode(attachment, "utf-8");
            } else {
                attachment = null;
            }

            // getSessionKey is read at call time, so a key replaced by another thread is used
            // immediately.
            ret = postSigned(url, data, getSessionKey(), attachment);
            JSONObject obj = new JSONObject(ret);
            // ret字段为2，代表服务器下发了新的sessionKey，需要用它重新请求
            int serverRet = obj.getInt("ret");
            // ret 2 means the server sent a new session key in code. The key is stored and the
            // same encoded payload is re-signed and sent once. That second reply is returned
            // without parsing, so a repeated ret 2 reaches the caller unchanged.
            if (serverRet == 2) {
                setSessionKey(obj.getString("code"));
                // An empty new key means no retry and returns the failure string.
                if (getSessionKey().equals("")) {
                    ret = "";
                } else {
                    ret = postSigned(url, data, getSessionKey(), attachment);
                }
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Sends a view count with act 1. The reply is discarded, and a JSON failure still posts "".
     */
    public void countMangaView(int mid, int cid) {
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_count");
            obj.put("act", 1);
            obj.put("mid", mid);
            obj.put("cid", cid);

            json = obj.toString();
        } catch (JSONException e) {
        }

        postJson(json);
    }

    public BaseResponse getMissionCount(int userId, String userKey, int taskId) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_mission_count");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("itemid", taskId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = BaseResponse.parse(srcString);
        }
        return result;
    }

    public BaseResponse payRechargeResult(String userKey, String orderNo) {
        BaseResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_pay_recharge_result");
            obj.put("userkey", userKey);
            obj.put("payid", orderNo);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!TextUtils.isEmpty(ret)) {
            result = BaseResponse.parse(ret);
        }

        return result;
    }

    /**
     * The second parameter is passed on as the start offset of a uid-based query (type 2) without
     * reset.
     */
    public TopicResponse queryDiscussByUser(int uid, int queryType, int count) {
        return queryDiscussDefault(2, false, uid, queryType, count);
    }

    public GiftInfoResult getGiftInfo(int giftId) {
        GiftInfoResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgiftinfo");
            obj.put("giftid", giftId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = GiftInfoResult.parse(srcString);
        }

        return result;
    }

    public PayInfoResult getVipPlans(int userId, String userKey) {
        PayInfoResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_get_vip_plans2");

            obj.put("userid", userId);
            obj.put("userkey", userKey);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = PayInfoResult.parse(srcString);
        }

        return result;
    }

    public CouponListResponse getMangaCoupons(int userId, String userKey, int orderType, int gid) {
        CouponListResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_get_manga_coupons");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("type", orderType);
            obj.put("mid", gid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = CouponListResponse.parse(srcString);
        }

        return result;
    }

    /**
     * The reply is parsed into MenuConfig.
     */
    public MenuConfig getCategoriesV2() {
        MenuConfig result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_get_categories_v2");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = MenuConfig.parse(srcString);
        }

        return result;
    }

    public PlaceMap getPlaceDetail(int gid, int groupId) {
        PlaceMap result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getplacedetail");
            obj.put("goodsid", gid);
            obj.put("clsid", groupId);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = PlaceMap.parse(srcString);
        }
        return result;
    }

    /**
     * Multipart upload of the file at filePath. It skips postSigned, so there are no common
     * parameters, no session key and no host fallback. Returns the trimmed body, or null on a
     * transport error.
     */
    public String uploadBanner(String userKey, String filePath, String type) {
        String fieldName = "file";
        List<KeyValue> params = new ArrayList<>();

        // The file is hashed and the hash lowercased, so it matches the lowercase md5 field sent
        // next to it.
        String md5 = cn.elvetro.manga.util.Md5Util.md5File(filePath).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("userkey", userKey));

        // The check is the lowercase MD5 of the lowercased userKey followed by the file's
        // lowercase MD5. A null userKey throws here.
        String check = cn.elvetro.manga.util.Md5Util.md5(userKey.toLowerCase() + md5).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", check));
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("md5", md5));

        String url = AppPaths.onLocal("http://res.example/user/upload_banner.php");

        HttpResponse response = HttpHelper.postWithField(url, params, fieldName, filePath);
        if (!response.hasError) {
            return response.body.trim();
        }

        return null;
    }

    /**
     * The queryType argument is sent as start.
     */
    public RequestData_Search getHdTop(int queryType, int count) {
        RequestData_Search result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_hd_top");

            obj.put("start", queryType);
            obj.put("count", count);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String ret = postJson(json);
        if (!ret.equals("")) {
            result = RequestData_Search.parseSearch(ret);
        }

        return result;
    }

    /**
     * An mid-based query (type 0 falls to the mid branch) without reset, where the second
     * parameter is the start offset.
     */
    public TopicResponse queryDiscussByMid(int mid, int queryType, int count) {
        return queryDiscussDefault(0, false, mid, queryType, count);
    }

    /**
     * The gender argument is sent under userid.
     */
    public AccountBalanceResult getUserWallet(int gender, String userKey) {
        AccountBalanceResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_user_wallet");
            obj.put("userid", gender);
            obj.put("userkey", userKey);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = AccountBalanceResult.parse(srcString);
        }
        return result;
    }

    public HomeData getGameCenter() {
        HomeData result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgamecenter");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = HomeData.parse(srcString);
        }
        return result;
    }

    public SeatMap getPlaceArea(int cid) {
        SeatMap result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getplacearea");

            obj.put("areaid", cid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = SeatMap.parse(srcString);
        }
        return result;
    }

    /**
     * Sends only the image's hash and check as a plain form post, with no file body. A null
     * response or a transport error gives null.
     */
    public ImageUploadResponse fetchDiscussPic(String userKey, String imgPath) {
        List<KeyValue> params = new ArrayList<>();

        String md5 = cn.elvetro.manga.util.Md5Util.md5File(imgPath).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("userkey", userKey));

        String check = cn.elvetro.manga.util.Md5Util.md5(userKey.toLowerCase() + md5).toLowerCase();

        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", check));
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("md5", md5));

        String url = AppPaths.onLocal("http://res.example/discuss/get_discuss_pic.php");

        HttpResponse response = HttpHelper.post(url, params);
        if (response != null && !response.hasError) {
            String body = response.body.trim();

            return ImageUploadResponse.parse(body);
        }

        return null;
    }

    public CouponResult getPayGoodsInfo(int userId, String userKey, int groupId, int gid) {
        CouponResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getpaygoodsinfo");

            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("clsid", groupId);
            obj.put("goodsid", gid);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = CouponResult.parse(srcString);
        }
        return result;
    }

    /**
     * type is always sent as "0". The articleType argument does not reach the request. The check
     * follows the same scheme as uploadBanner.
     */
    public String uploadArticleFile(String userKey, String articlePath, String articleType) {
        String fieldName = "file";
        List<KeyValue> params = new ArrayList<>();

        String md5 = cn.elvetro.manga.util.Md5Util.md5File(articlePath).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("userkey", userKey));

        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("type", "0"));

        String cValue = cn.elvetro.manga.util.Md5Util.md5(userKey.toLowerCase() + md5).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", cValue));
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("md5", md5));

        String url = AppPaths.onLocal("http://res.example/article/article_upload.php");

        HttpResponse response = HttpHelper.postWithField(url, params, fieldName, articlePath);
        if (!response.hasError) {
            return response.body.trim();
        }
        return null;
    }

    /**
     * Unlike queryDiscussOrdered, the offset goes under from, not start, and reply 1 is added.
     */
    public CommentResponse queryReplyToMe(int uid, int from, int count) {
        CommentResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_userdiscussm");
            obj.put("handle", "query");

            obj.put("uid", uid);
            obj.put("reply", 1);
            obj.put("from", from);
            obj.put("count", count);
            obj.put("ver", 2);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = CommentResponse.parseComments(srcString);
        }
        return result;
    }

    /**
     * act 0 reads ticket info. buyMonthlyTicket sends act 1 to the same function.
     */
    public TidListResult getMonthlyTicketInfo(int userId, String userKey) {
        TidListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_monthly_ticket");
            obj.put("userid", userId);
            obj.put("userkey", userKey);
            obj.put("act", 0);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = TidListResult.parse(srcString);
        }
        return result;
    }

    public ArticleResponse getUserRecom(int tabType) {
        ArticleResponse result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_user_recom");
            obj.put("id", tabType);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = ArticleResponse.parseResponse(srcString);
        }
        return result;
    }

    /**
     * Uploads the image under the multipart field file, signed with the same lowercase
     * userKey-plus-hash check as uploadBanner.
     */
    public ImageUploadResponse uploadDiscussImage(String userKey, String imgPath) {
        String fieldName = "file";
        List<KeyValue> params = new ArrayList<>();

        String md5 = cn.elvetro.manga.util.Md5Util.md5File(imgPath).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("userkey", userKey));

        String cValue = cn.elvetro.manga.util.Md5Util.md5(userKey.toLowerCase() + md5).toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", cValue));

        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("md5", md5));

        String url;
        try {
            String filename = imgPath.substring(
                    imgPath.lastIndexOf(File.separatorChar) + 1,
                    imgPath.lastIndexOf("."));

            url = AppPaths.onLocal("http://res.example/discuss/discuss_upload.php");
        } catch (IndexOutOfBoundsException ex) {
            url = AppPaths.onLocal("http://res.example/discuss/discuss_upload.php");
        }

        // A null response or a transport error gives null. Otherwise the trimmed body is parsed.
        HttpResponse response = HttpHelper.postWithField(url, params, fieldName, imgPath);
        if (response != null && !response.hasError) {
            return ImageUploadResponse.parse(response.body.trim());
        }

        return null;
    }

    public TagListResult getHotKeywords() {
        TagListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_search_hot_keyword");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = TagListResult.parse(srcString);
        }
        return result;
    }

    /**
     * Uses func_discuss with getreplyme. getMyReplies uses getmyreply with the same parameters.
     */
    public PostList getReplyMe(int uid, int start, int count) {
        PostList result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_discuss");
            obj.put("handle", "getreplyme");
            obj.put("uid", uid);
            obj.put("start", start);
            obj.put("count", count);
            obj.put("ver", 2);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = PostList.parse(srcString);
        }
        return result;
    }

    public ItemListResult getRecomCalendar() {
        ItemListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_recomhome_calendar");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!TextUtils.isEmpty(srcString)) {
            result = ItemListResult.parse(srcString);
        }

        return result;
    }

    /**
     * The check is the lowercase MD5 of usrKey with a fixed text suffix. Unlike the other uploads
     * there is no file hash and no md5 field.
     */
    public String uploadUserHead(String usrKey, String photopath) {
        String fieldName = "file";

        List<KeyValue> params = new ArrayList<>();

        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("userkey", usrKey));

        String check = cn.elvetro.manga.util.Md5Util.md5(usrKey + ",password error").toLowerCase();
        params.add(new cn.elvetro.manga.md.model.json.KeyValuePair("c", check));

        String url = AppPaths.onLocal("http://index.example:8000/user_uploadhead.php");

        HttpResponse response = HttpHelper.postWithField(url, params, fieldName, photopath);
        if (!response.hasError) {
            return response.body.trim();
        }
        return null;
    }

    public BannerListResult getHdRecom() {
        BannerListResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_hd_recom");

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = BannerListResult.parse(srcString);
        }

        return result;
    }

    public PostList getMyReplies(int uid, int from, int count) {
        PostList result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_discuss");
            obj.put("handle", "getmyreply");

            obj.put("uid", uid);
            obj.put("start", from);
            obj.put("count", count);
            obj.put("ver", 2);
            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = PostList.parse(srcString);
        }
        return result;
    }

    /**
     * gid is sent as mid and mid as cid. ver is fixed at 3, and quality goes under restype.
     */
    public DownloadResult getDownUrl(int gid, int mid, int quality) {
        DownloadResult result = null;
        String json;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_getdownurl3");

            obj.put("mid", gid);
            obj.put("cid", mid);
            obj.put("ver", 3);

            obj.put("restype", quality);

            json = obj.toString();
        } catch (JSONException e) {
            return result;
        }

        String srcString = postJson(json);
        if (!srcString.equals("")) {
            result = DownloadResult.parse(srcString);
        }
        return result;
    }

    /**
     * The reply is parsed without an empty check. Exceptions from building, posting or parsing are
     * printed, and the result stays null.
     */
    public PagedListResult getUserArticles(int uid, int from, int count) {
        PagedListResult result = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("f", "func_user_articles");
            obj.put("uid", uid);
            obj.put("start", from);
            obj.put("count", count);

            String srcString = postJson(obj.toString());

            result = PagedListResult.parse(srcString);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return result;
    }

    /**
     * A first argument of 0 returns null without a request. Otherwise it is sent as uid.
     */
    public RequestData_Search getUserDeliverSeries(int gender, int from, int count) {
        RequestData_Search result = null;

        if (gender == 0) {
            return result;
        }

        JSONObject requestData = new JSONObject();
        try {
            String method = "func_user_contributes";
            requestData.put("f", method);

            requestData.put("uid", gender);
            requestData.put("start", from);
            requestData.put("count", count);
        } catch (Exception ex) {
            return result;
        }

        String srcString = postJson(requestData.toString());
        if (srcString != null && !"".equals(srcString)) {
            result = RequestData_Search.parseSearch(srcString);
        }

        return result;
    }

    /**
     * The gid argument is sent under clsid.
     */
    public GoodsListResult getGoodsList(int gid, int from, int count) {
        GoodsListResult result = null;
        String jsonString;
        try {
            JSONObject obj = new JSONObject();

            obj.put("f", "func_getgoodslist");

            obj.put("clsid", gid);
            obj.put("start", from);
            obj.put("count", count);

            jsonString = obj.toString();
        } catch (JSONException ex) {
            return result;
        }

        String ret = postJson(jsonString);
        if (!ret.equals("")) {
            result = GoodsListResult.parse(ret);
        }

        return result;
    }
}
