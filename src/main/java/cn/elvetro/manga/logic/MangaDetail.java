/*
 * Holds the detail of one manga and converts between its JSON form and its fields. parse reads a
 * detail response into fields and nested Link, OutsideSite and Unlockable objects. It then keeps
 * the JSON, as modified during parsing, in rawJson. parseStream and loadFromFile feed text into
 * parse from a stream or a file. saveToFile and saveChapterOrder write rawJson back out, adding
 * the two colour fields so that a later loadFromFile restores them. A parse failure yields null
 * instead of a partly built object.
 */
package cn.elvetro.manga.logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.model.TopicInfo;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;

public class MangaDetail extends BaseResponse implements Serializable {
    public String logoDir;
    public int type;
    public String pic;
    public String playcountText;
    /**
     * JSON text this object was parsed from; saveToFile writes it. It stays empty for an object
     * built with the constructor alone. In that case the re-parse in saveToFile throws, and the
     * empty text is written as it is.
     */
    private String rawJson = "";
    public String logoPath;
    public String name;
    public String author;
    public int rate;
    /**
     * -1 means the response gave no delivercount; discount below uses the same -1 sentinel for an
     * absent key.
     */
    public int deliverCount = -1;
    public String lastUpdate;
    public String intro;
    public int readMode3;
    public int lastUpdateCid;
    public int upNo;
    public String lastUpdateTime;
    public String lastUpdateTimeEx;
    public int popular;
    public int finish;
    public int recomCtrlType;
    public String ticketNumber;
    public String discountText;
    public String recomCtrlParam;
    public OutsideSite[] outsideSites;
    public String recomWords;
    public String recomEnter;
    public int recomDelay;
    public int outsideFlag;
    public String outsideNotice = "";
    public String outsideTip = "";
    public String populars = "";
    public int resUpNo;
    public String shareUrl = "";
    public String detailShareUrl = "";
    public String topTitle = "";
    public boolean commentClosed = false;
    public String commentTips = "";
    public int discount = -1;
    public Link[] links = null;
    public List<String> tags;
    public int vipStatus;
            public double vipDiscount;
            public boolean superManga;
            public int balance;
            public String missionText;
            public int missionCtrlType;
            public String missionCtrlParam;
    public List<String> availableTags;
    public Unlockable unlockable;
    /**
     * accentColor and vibrantColor are read from accent_color and vibrant_color. saveToFile adds
     * those keys to the saved JSON, so the colours survive a save and reload.
     */
    public int accentColor;
    public int vibrantColor;
    public List<TopicInfo> articles;
    public ComicItem[] recomMangas;

    public String noticeIcon;
    public String noticeText;
    public int noticeCtrlType;
    public String noticeCtrlParam;

    public int reverse;
    public int paymentType;
    public int paymentChapNum;
    /**
     * Chapter ids from paid_chapters. parse removes that key before storing rawJson, so a copy
     * written by saveToFile and loaded again has this list empty.
     */
    public List<Integer> paidChapters;
    /**
     * Name and url pairs from the urls array. This stays null when the key is absent or holds
     * something other than an array.
     */
    public KeyValue[] urls;

    /**
     * The lists start empty so parse can append to them without null checks; links and
     * outsideSites stay null until parse assigns them. reverse starts at 1 here, but parse
     * overwrites it with -1 when the response has no reverse key.
     */
    public MangaDetail() {
        pic = null;
        playcountText = null;
        paidChapters = new ArrayList<Integer>();
        links = null;
        outsideSites = null;
        tags = new ArrayList<String>();
        availableTags = new ArrayList<String>();
        articles = new ArrayList<TopicInfo>();
        reverse = 1;
        unlockable = null;
    }

    /**
     * Reads the whole stream line by line into one string and hands it to parse. readLine drops
     * line endings and the lines are joined with nothing between them. This keeps JSON valid,
     * because a line break can only sit between tokens or appear escaped inside a string.
     * InputStreamReader without a charset decodes with the platform default. A null stream or an
     * IOException gives null, and the reader is closed in both the normal and the failing case.
     */
    public static MangaDetail parseStream(InputStream is) {
        MangaDetail result = null;

        if (is != null) {
            StringBuffer buf = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line);
                }
            } catch (IOException e) {
                return result;
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }

            result = parse(buf.toString());
        }
        return result;
    }

    /**
     * Writes this detail as chaporder.dat in a folder chosen by id. With download true the file
     * always goes into the download folder. Otherwise it still goes there when that folder exists,
     * and falls back to the cache folder only when it does not. The folder path and the file name
     * are joined with no separator added, and the result is whatever saveToFile returns.
     */
    public static boolean saveChapterOrder(int id, boolean download, MangaDetail ui) {
        boolean result;
        String fileName = String.format("%s%s", AppPaths.getDownloadDirById(id), "chaporder.dat");
        if (download) {
            result = saveToFile(ui, fileName);
        } else {
            if (!FileUtils.fileExists(AppPaths.getDownloadDirById(id))) {
                fileName = String.format("%s%s", AppPaths.getCacheDirById(id), "chaporder.dat");
            }
            result = saveToFile(ui, fileName);
        }
        return result;
    }

    /**
     * Re-parses rawJson so the current accentColor and vibrantColor can be put under accent_color
     * and vibrant_color, replacing any stored values, then writes the text. If rawJson is not
     * valid JSON, the text is written unchanged without the colours. The return value is what
     * FileUtils.writeTextFile reports.
     */
    public static boolean saveToFile(MangaDetail ui, String fileName) {
        boolean result;
        try {
            JSONObject json = new JSONObject(ui.rawJson);
            json.put("accent_color", ui.accentColor);
            json.put("vibrant_color", ui.vibrantColor);
            result = FileUtils.writeTextFile(fileName, json.toString());
        } catch (JSONException e) {
            result = FileUtils.writeTextFile(fileName, ui.rawJson);
        }
        return result;
    }

    /**
     * Fills a new MangaDetail from response text in one pass. Missing keys take a fallback: an
     * empty string, 0, or -1 for discount, deliverCount, reverse, vipStatus and the unlockable's
     * daysRemaining. A missing ret, malformed text or a value of the wrong type throws
     * JSONException, and the method returns null.
     */
    public static MangaDetail parse(String v) {
        MangaDetail result;
        try {
            result = new MangaDetail();
            // Assigned before parsing, then replaced at the end by o.toString(), which reflects
            // the keys removed below.
            result.rawJson = v;

            JSONObject o = new JSONObject(v);
            result.code = o.getInt("ret");
            result.message = JsonUtil.optString(o, "msg", "");

            String logo = o.has("logo") ? o.getString("logo") : "";
            String logoDir = JsonUtil.optString(o, "logodir", "");
            // The directory returned by ensureTrailingSlash is stored alone in logoDir and joined
            // with the logo file name into logoPath.
            logoDir = ImagePathUtil.ensureTrailingSlash(logoDir);
            result.logoPath = ImagePathUtil.appendImageName(logoDir, logo);
            result.logoDir = logoDir;

            result.name = o.has("name") ? o.getString("name") : "";
            result.author = o.has("author") ? o.getString("author") : "";
            result.rate = o.has("rate") ? o.getInt("rate") : 0;
            result.lastUpdate = o.has("lastup") ? o.getString("lastup") : "";
            result.intro = o.has("intro") ? o.getString("intro") : "";
            result.readMode3 = o.has("readmode3") ? o.getInt("readmode3") : 0;
            result.lastUpdateCid = o.has("lastupcid") ? o.getInt("lastupcid") : 0;
            result.upNo = o.has("upno") ? o.getInt("upno") : 0;
            result.lastUpdateTime = o.has("lastuptime") ? o.getString("lastuptime") : "";
            // lastuptimeex falls back to lastuptime, so a response with only lastuptime gives both
            // fields the same value.
            result.lastUpdateTimeEx = o.has("lastuptimeex") ? o.getString("lastuptimeex") : result.lastUpdateTime;
            result.popular = o.has("popular") ? o.getInt("popular") : 0;
            result.finish = o.has("finish") ? o.getInt("finish") : 0;
            result.recomCtrlType = o.has("recomctrltype") ? o.getInt("recomctrltype") : 0;
            result.discount = o.has("discount") ? o.getInt("discount") : -1;
            result.deliverCount = o.has("delivercount") ? o.getInt("delivercount") : -1;
            result.ticketNumber = JsonUtil.optString(o, "ticket_number", "");
            result.discountText = JsonUtil.optString(o, "discount_text", "");
            result.recomCtrlParam = o.has("recomctrlparam") ? o.getString("recomctrlparam") : "";
            result.recomWords = o.has("recomwords") ? o.getString("recomwords") : "";
            result.recomEnter = o.has("recomenter") ? o.getString("recomenter") : "";
            result.recomDelay = JsonUtil.optInt(o, "recomdelay", 0);
            result.outsideFlag = JsonUtil.optInt(o, "outsideflag", 0);
            result.outsideNotice = JsonUtil.optString(o, "outsidenotice", "");
            result.outsideTip = JsonUtil.optString(o, "outsidetip", "");
            result.populars = JsonUtil.optString(o, "populars", "");
            result.resUpNo = JsonUtil.optInt(o, "resupno", 0);
            result.shareUrl = JsonUtil.optString(o, "shareurl", "");
            result.detailShareUrl = JsonUtil.optString(o, "detail_shareurl", "");
            result.topTitle = JsonUtil.optString(o, "toptitle", "");
            // commentclosed must equal exactly 1 to close comments; super_manga below follows the
            // same rule.
            result.commentClosed = JsonUtil.optInt(o, "commentclosed", 0) == 1;
            result.commentTips = JsonUtil.optString(o, "commenttips", "");
            result.type = JsonUtil.optInt(o, "type", 0);
            result.pic = JsonUtil.optString(o, "pic", "");
            result.playcountText = JsonUtil.optString(o, "playcount_text", "");
            result.accentColor = JsonUtil.optInt(o, "accent_color", 0);
            result.vibrantColor = JsonUtil.optInt(o, "vibrant_color", 0);
            // -1 marks an absent reverse key and replaces the 1 set by the constructor.
            result.reverse = JsonUtil.optInt(o, "reverse", -1);
            result.balance = JsonUtil.optInt(o, "balance", 0);
            result.vipStatus = JsonUtil.optInt(o, "vip_status", -1);
            result.vipDiscount = JsonUtil.optDouble(o, "vip_discount", 0.0);
            result.superManga = JsonUtil.optInt(o, "super_manga", 0) == 1;

            // The mission fields are set only when optJSONObject finds a mission_url object.
            // Otherwise the strings stay null and missionCtrlType stays 0.
            JSONObject missionObj = JsonUtil.optJSONObject(o, "mission_url");
            if (missionObj != null) {
                result.missionText = JsonUtil.optString(missionObj, "text", "");
                result.missionCtrlType = JsonUtil.optInt(missionObj, "ctrltype", 0);
                result.missionCtrlParam = JsonUtil.optString(missionObj, "ctrlparam", "");
            }

            result.paymentType = JsonUtil.optInt(o, "payment_type", 0);
            result.paymentChapNum = JsonUtil.optInt(o, "payment_chap_num", 0);

            if (o.has("paid_chapters")) {
                JSONArray a = o.getJSONArray("paid_chapters");
                int pcount = a.length();
                for (int i = 0; i < pcount; ++i) {
                    result.paidChapters.add(a.getInt(i));
                }
                // The key is taken out of o, so the rawJson stored at the end no longer contains
                // the paid chapter list.
                o.remove("paid_chapters");
            }

            // group resource entries by chapter id
            JSONObject restypeobj = null;
            // restypeobj maps each cid, as a string key, to its res entries, so each link below
            // looks up its entries by key instead of scanning the whole array. For example, res
            // [{cid:5,restype:2,csize:100},{cid:5,restype:3,csize:200}] becomes
            // {"5":[{restype:2,csize:100},{restype:3,csize:200}]}. Entries with no cid are
            // skipped.
            if (o.has("res")) {
                restypeobj = new JSONObject();
                JSONArray ar = o.getJSONArray("res");
                int j, acount = ar.length();
                for (j = 0; j < acount; ++j) {
                    JSONObject ro = ar.getJSONObject(j);
                    if (ro.has("cid")) {
                        String key = String.valueOf(ro.getInt("cid"));
                        // The cid is removed from the entry object held inside o's res array, so
                        // the stored rawJson keeps the res entries without their cid.
                        ro.remove("cid");
                        if (!restypeobj.has(key))
                            restypeobj.put(key, new JSONArray());
                        restypeobj.getJSONArray(key).put(ro);
                    }
                }
            }

            // Each link first takes its own size as resource type 1, then any res entries for its
            // cid add further types. Continuing the example, a link with cid 5 and size 50 ends
            // with sizes {1:50, 2:100, 3:200}. An entry whose restype is 1 would replace the 50,
            // because it is applied later.
            if (o.has("links")) {
                JSONArray a = o.getJSONArray("links");
                int acount = a.length();
                result.links = new MangaDetail.Link[acount];
                for (int i = 0; i < acount; ++i) {
                    // Link is an inner class, so it is created through result and keeps a
                    // reference to it.
                    result.links[i] = result.new Link();
                    JSONObject lo = a.getJSONObject(i);
                    result.links[i].chapterId = lo.has("cid") ? lo.getInt("cid") : 0;
                    // String form of the cid, matching the keys built in restypeobj; a link
                    // without a cid looks up the key "0".
                    String myCid = String.valueOf(result.links[i].chapterId);
                    result.links[i].index = lo.has("idx") ? lo.getInt("idx") : 0;
                    result.links[i].type = lo.has("type") ? lo.getInt("type") : 0;
                    result.links[i].title = lo.has("title") ? lo.getString("title") : "";
                    result.links[i].resSizes.setSize(1, lo.has("size") ? lo.getInt("size") : 0);
                    result.links[i].resSupport = lo.has("ressupport") ? lo.getInt("ressupport") : 0;
                    result.links[i].unlockable = lo.has("unlockable") ? lo.getInt("unlockable") : 0;

                    if (restypeobj != null) {
                        if (restypeobj.has(myCid)) {
                            JSONArray ar = restypeobj.getJSONArray(myCid);
                            int j, acount2 = ar.length();
                            for (j = 0; j < acount2; ++j) {
                                JSONObject ro = ar.getJSONObject(j);
                                // Entries lacking restype or csize are ignored rather than stored
                                // as 0.
                                if (ro.has("restype") && ro.has("csize")) {
                                    result.links[i].resSizes.setSize(ro.getInt("restype"), ro.getInt("csize"));
                                }
                            }
                        }
                    }

                    result.links[i].price = JsonUtil.optInt(lo, "price", 0);
                    result.links[i].originalPrice = JsonUtil.optInt(lo, "original_price", 0);
                    result.links[i].reducedPrice = JsonUtil.optInt(lo, "reduced_price", 0);
                    result.links[i].originalReducedPrice = JsonUtil.optInt(lo, "original_reduced_price", 0);
                }
            } else {
                // An absent links key yields an empty array, so links is non-null after a
                // successful parse.
                result.links = new MangaDetail.Link[0];
            }

            // Outside sites are read only when outsideflag is 1. For any other flag outsideSites
            // stays null even if the response lists sites, while flag 1 without the key gives an
            // empty array.
            if (result.outsideFlag == 1) {
                if (o.has("outsidesites")) {
                    JSONArray ar = o.getJSONArray("outsidesites");
                    int acount = ar.length();
                    result.outsideSites = new OutsideSite[acount];
                    for (int i = 0; i < acount; ++i) {
                        result.outsideSites[i] = result.new OutsideSite();
                        JSONObject osobj = ar.getJSONObject(i);
                        result.outsideSites[i].siteId = JsonUtil.optInt(osobj, "siteid", 0);
                        result.outsideSites[i].logo = JsonUtil.optString(osobj, "logo", "");
                        result.outsideSites[i].name = JsonUtil.optString(osobj, "name", "");
                    }
                } else {
                    result.outsideSites = new OutsideSite[0];
                }
            }

            if (o.has("urls")) {
                Object obj = o.get("urls");
                // Only an array is accepted; a urls value of any other type leaves urls null.
                if (obj != null && obj instanceof JSONArray) {
                    JSONArray ar = (JSONArray) obj;
                    int j, acount = ar.length();
                    result.urls = new KeyValue[acount];
                    for (j = 0; j < acount; ++j) {
                        JSONObject ro = ar.getJSONObject(j);
                        result.urls[j] = new KeyValue();
                        result.urls[j].key = JsonUtil.optString(ro, "name", "");
                        result.urls[j].value = JsonUtil.optString(ro, "url", "");
                    }
                }
            }

            // items fills tags and available fills availableTags, both appended to the lists
            // created by the constructor. Either key may be missing on its own.
            JSONObject tagObj = JsonUtil.optJSONObject(o, "tags");
            if (tagObj != null) {
                if (tagObj.has("items")) {
                    JSONArray ar = tagObj.getJSONArray("items");
                    int j, acount = ar.length();
                    for (j = 0; j < acount; ++j) {
                        result.tags.add(ar.getString(j));
                    }
                }

                if (tagObj.has("available")) {
                    JSONArray ar = tagObj.getJSONArray("available");
                    int j, acount = ar.length();
                    for (j = 0; j < acount; ++j) {
                        result.availableTags.add(ar.getString(j));
                    }
                }
            }

            if (o.has("articles")) {
                JSONArray ar = o.getJSONArray("articles");
                int j, acount = ar.length();
                for (j = 0; j < acount; ++j) {
                    // Each article object is converted by TopicInfo.fromJson and added in response
                    // order.
                    TopicInfo topic = TopicInfo.fromJson(ar.getJSONObject(j));
                    result.articles.add(topic);
                }
            }

            // recomMangas stays null when recom_mangas is absent, unlike links, which becomes an
            // empty array.
            JSONArray recomMangasArr = JsonUtil.optJSONArray(o, "recom_mangas");
            if (recomMangasArr != null) {
                int j, acount = recomMangasArr.length();
                result.recomMangas = new ComicItem[acount];
                for (j = 0; j < acount; ++j) {
                    result.recomMangas[j] = new ComicItem(recomMangasArr.getJSONObject(j));
                }
            }

            // Without a notice object the notice strings stay null and noticeCtrlType stays 0.
            JSONObject noticeObj = JsonUtil.optJSONObject(o, "notice");
            if (noticeObj != null) {
                result.noticeIcon = JsonUtil.optString(noticeObj, "icon", "");
                result.noticeText = JsonUtil.optString(noticeObj, "text", "");
                result.noticeCtrlType = JsonUtil.optInt(noticeObj, "ctrl_type", 0);
                result.noticeCtrlParam = JsonUtil.optString(noticeObj, "ctrl_param", "");
            }

            // unlockable is created only for an unlockables object. days_remaining falls back to
            // -1, so an absent value reads as -1 rather than 0 days.
            JSONObject unlockableObj = JsonUtil.optJSONObject(o, "unlockables");
            if (unlockableObj != null) {
                result.unlockable = result.new Unlockable();
                result.unlockable.days = JsonUtil.optInt(unlockableObj, "days", 0);
                result.unlockable.daysRemaining = JsonUtil.optInt(unlockableObj, "days_remaining", -1);
                result.unlockable.lastChap = JsonUtil.optInt(unlockableObj, "last_chap", 0);
            }

            // Stores the JSON after the removals above rather than the text passed in; saveToFile
            // later writes this form.
            result.rawJson = o.toString();
        } catch (JSONException ignored) {
            result = null;
        }
        return result;
    }

    /**
     * Reads the file as text and parses it. Empty text returns null without calling parse, and
     * unparsable text gets null from parse.
     */
    public static MangaDetail loadFromFile(String fileName) {
        String content = FileUtils.readFileText(fileName);
        return content.equals("") ? null : parse(content);
    }

    /**
     * One chapter entry from links, with its prices and its sizes per resource type.
     */
    public class Link implements Serializable {
        public int index;

        public int chapterId;

        public int type;

        public String title;

        public ResourceSizes resSizes;
        public int resSupport;
        public int unlockable;

        public int price;
        public int originalPrice;
        public int reducedPrice;
        public int originalReducedPrice;

        public Link() {
            resSizes = new ResourceSizes();
        }
    }

    /**
     * Maps a resource type to a size. A type that was never set reads as 0, so getSize(7) on a
     * link that only has type 1 returns 0.
     */
    public class ResourceSizes implements Serializable {

        private Map<Integer, Integer> sizes;

        public ResourceSizes() {
            sizes = new HashMap<Integer, Integer>();
        }

        public int getSize(int resType) {
            return sizes.containsKey(resType) ? sizes.get(resType) : 0;
        }

        public void setSize(int resType, int size) {
            sizes.put(resType, size);
        }
    }

    /**
     * One entry of outsidesites; for an object built outside parse, the fields default to 0 and
     * empty strings.
     */
    public class OutsideSite implements Serializable {
        public int siteId = 0;
        public String name = "";
        public String logo = "";
    }

    /**
     * Unlock settings from the unlockables object; daysRemaining is -1 when parse found no
     * days_remaining.
     */
    public class Unlockable implements Serializable {
        public int days;
        public int daysRemaining;
        public int lastChap;
    }
}
