/*
 * Turns a link in the app's own scheme into a screen: the host names the action, and the query
 * parameters carry its arguments to one ActivityLauncher method. route is the entry point and
 * dispatches to a helper per action, or calls ActivityLauncher directly when no arguments are
 * needed. Most helpers check that their required parameters are non-empty and convert numeric ones
 * with Integer.valueOf. Where they parse, a NumberFormatException is caught, so a malformed link
 * opens nothing instead of crashing. An optional Bundle passed to route supplies referral info, a
 * title and a picture list that route hands to the helpers.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.md.activity.ActivityUserLogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class DeepLinkRouter {
    /**
     * Returns without effect on a null context, an empty url, a scheme other than the app's own,
     * or an empty host. Otherwise the host is the action: a link with host "manga" and query
     * "id=42" reaches openMangaLink, which opens manga 42. Both comparisons are exact, so a scheme
     * or host in another letter case matches nothing.
     */
    public static void route(Context context, String url, Bundle data) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String action = uri.getHost();

        if (TextUtils.isEmpty(scheme) ||
                !scheme.equals("buka")) {
            return;
        }
        // The empty-host check also guards the switch below, since switching on a null String
        // throws NullPointerException.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        int refer = 0;
        String refParam = "";
        String title = "";
        String[] pics = null;
        // Without a bundle the defaults stand: refer 0, empty refParam and title, and no pictures.
        // Bundle.getString with a default also returns that default when the stored value is null,
        // so a null referParam from LinkOpener arrives as "".
        if (data != null) {
            refer = data.getInt("refer", 0);
            refParam = data.getString("refer_param", "");
            title = data.getString("title", "");
            pics = data.getStringArray("pics");
        }

        switch (action) {
            case "manga":
                openMangaLink(context, uri, refer, refParam);
                break;
            case "app":
                openAppLink(context, uri, refer, refParam);
                break;
            case "gift":
                openGiftLink(context, uri, refer, refParam);
                break;
            case "h5":
                openWebPageLink(context, uri, refer, refParam);
                break;
            case "search":
                ActivityLauncher.openSearch(context);
                break;
            case "recommendmore":
                openRecommendMoreLink(context, uri, refer, refParam);
                break;
            case "group":
                openCategoryLink(context, uri, refer, refParam);
                break;
            case "topic":
                openTopicLink(context, uri, refer, refParam);
                break;
            case "register":
                registerLink(context, uri);
                break;
            case "url":
                openUrlLink(context, uri, refer, refParam);
                break;
            case "gallery":
                openGalleryLink(context, uri, refer, refParam, title, pics);
                break;
            case "share":
                openShareLink(context, uri, refer, refParam);
                break;
            case "gamecenter":
                ActivityLauncher.openGameCenter(context);
                break;
            case "articlecenter":
                ActivityLauncher.openArticleCenter(context);
                break;
            case "article":
                openArticleLink(context, uri, refer, refParam);
                break;
            case "articlelist":
                openArticleListLink(context, uri, refer, refParam);
                break;
            case "applist":
                openAppListLink(context, uri, refer, refParam);
                break;
            case "goods":
                openGoodsLink(context, uri, refer, refParam);
                break;
            case "goodscenter":
                ActivityLauncher.openGoodsCenter(context);
                break;
            case "animated":
                openAnimatedLink(context, uri, refer, refParam);
                break;
            case "sysmsgcenter":
                ActivityLauncher.openSystemMessages(context);
                break;
            case "downloadfile":
                downloadLink(context, uri);
                break;
            case "sendnotification":
                notificationLink(context, uri);
                break;
            case "viptasks":
                openVipTasksLink(context, uri);
                break;
            case "vip":
                openVipLink(context, uri);
                break;
            case "wallet":
                ActivityLauncher.openWallet(context);
                break;
            // Hosts not listed above fall here, and only "detail" does anything. A path of
            // /manga/123 gives the segments ["manga", "123"] and opens manga 123. Fewer than two
            // segments, a first segment other than "manga", or a non-numeric id opens nothing.
            default:
                if (action.equals("detail")) {
                    List<String> segments = uri.getPathSegments();
                    if (segments.size() >= 2) {
                        if (segments.get(0).equals("manga")) {
                            try {
                                int mid = Integer.valueOf(segments.get(1));
                                ActivityLauncher.openMangaDetail(context, mid, refer, refParam);
                            } catch (NumberFormatException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Both id and title are required. A missing one opens nothing, and so does an id such as "12a"
     * or one beyond int range, whose parse failure is only logged.
     */
    public static void openTopicLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        String title = uri.getQueryParameter("title");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            return;
        }
        try {
            ActivityLauncher.openTopicDetail(context, Integer.valueOf(id), title);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Only the url is required; the title may be null and is passed through as is.
     */
    public static void openWebPageLink(Context context, Uri uri, int refer, String referParam) {
        String url = uri.getQueryParameter("url");
        String title = uri.getQueryParameter("title");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            ActivityLauncher.openWebPage(context, url, title);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Acts only when no user is logged in, opening the login screen in register mode; a logged-in
     * user gets no screen at all.
     */
    public static void registerLink(Context context, Uri uri) {
        boolean loggedIn = UserSession.getInstance().isLoggedIn();
        if (!loggedIn) {
            Intent intent = new Intent(context, ActivityUserLogin.class);
            intent.putExtra("key_start_for_register", true);
            context.startActivity(intent);
        }
    }

    /**
     * Hands the url to openUrl, so the external-open marker inside it decides between an outside
     * app and the in-app web view.
     */
    public static void openUrlLink(Context context, Uri uri, int refer, String referParam) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            ActivityLauncher.openUrl(context, url);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The func value is read from the query key "fun". All four parameters must be non-empty, and
     * func and supportsort must parse as ints. The catch also covers openCategory itself, which
     * parses param as an int when func is 102.
     */
    public static void openCategoryLink(Context context, Uri uri, int refer, String referParam) {
        String func = uri.getQueryParameter("fun");
        String param = uri.getQueryParameter("param");
        String title = uri.getQueryParameter("title");
        String supportSort = uri.getQueryParameter("supportsort");
        if (TextUtils.isEmpty(func)) {
            return;
        }
        if (TextUtils.isEmpty(param)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (TextUtils.isEmpty(supportSort)) {
            return;
        }
        try {
            ActivityLauncher.openCategory(context, Integer.valueOf(func), param, title, Integer.valueOf(supportSort));
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The id is not checked for emptiness. A missing id makes Integer.valueOf(null) throw
     * NumberFormatException, which is caught and logged, so nothing opens.
     */
    public static void openVipTasksLink(Context context, Uri uri) {
        String id = uri.getQueryParameter("id");
        try {
            ActivityLauncher.openVipTasks(context, Integer.valueOf(id));
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * As in openVipTasksLink, a missing or non-numeric id is logged and ignored.
     */
    public static void openVipLink(Context context, Uri uri) {
        String id = uri.getQueryParameter("id");
        try {
            ActivityLauncher.openVip(context, Integer.valueOf(id));
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The url and name go to the download unchecked and are null when absent from the query.
     */
    public static void downloadLink(Context context, Uri uri) {
        String url = uri.getQueryParameter("url");
        String name = uri.getQueryParameter("name");
        ActivityLauncher.downloadFile(context, url, name);
    }

    /**
     * The "data" parameter carries the notification as a JSON string; openNotification drops it
     * when JsonUtil does not return an object.
     */
    public static void notificationLink(Context context, Uri uri) {
        String value = uri.getQueryParameter("data");
        ActivityLauncher.openNotification(context, value);
    }

    /**
     * The id is enforced only by parsing: a missing id throws NumberFormatException, which is
     * caught, while a missing title is passed on as null.
     */
    public static void openRecommendMoreLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        String title = uri.getQueryParameter("title");
        try {
            ActivityLauncher.openRecommendMore(context, Integer.valueOf(id), title, refer, refParam);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A non-numeric id here is dropped without any logging, unlike most other handlers.
     */
    public static void openAnimatedLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openAnimatedManga(context, Integer.valueOf(id), refer, refParam);
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Both clsid and gid must be present and numeric; they reach openComicDetail as the class id
     * and the item id.
     */
    public static void openGoodsLink(Context context, Uri uri, int refer, String refParam) {
        String clsid = uri.getQueryParameter("clsid");
        String gid = uri.getQueryParameter("gid");
        if (TextUtils.isEmpty(clsid) || TextUtils.isEmpty(gid)) {
            return;
        }
        try {
            ActivityLauncher.openComicDetail(context, Integer.valueOf(clsid), Integer.valueOf(gid), refer, refParam);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The tag is passed on as text, so no parsing or catch is needed.
     */
    public static void openArticleListLink(Context context, Uri uri, int refer, String refParam) {
        String tag = uri.getQueryParameter("tag");
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        ActivityLauncher.openTagList(context, tag, refer, refParam);
    }

    /**
     * The id is parsed and handed on as the app category's class id.
     */
    public static void openAppListLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openAppCategory(context, Integer.valueOf(id));
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void openArticleLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openArticleDetail(context, Integer.valueOf(id), refer, refParam);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void openGiftLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openGift(context, Integer.valueOf(id));
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A non-numeric id is discarded silently here, as in openAnimatedLink.
     */
    public static void openMangaLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openMangaDetail(context, Integer.valueOf(id), refer, refParam);
        } catch (NumberFormatException e) {

        }
    }


    public static void openAppLink(Context context, Uri uri, int refer, String refParam) {
        String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            ActivityLauncher.openApp(context, Integer.valueOf(id), refer, refParam);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The id is parsed before any images are gathered, so a bad id aborts first. Pictures from the
     * bundle win: with pics ["a", "b"] the gallery gets both and src is ignored. Only when pics is
     * null or empty is the single src used, and if src is empty too, nothing opens.
     */
    public static void openGalleryLink(Context context, Uri uri, int refer, String refParam, String title, String[] pics) {
        String id = uri.getQueryParameter("id");
        String src = uri.getQueryParameter("src");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            int galleryId = Integer.valueOf(id);
            ArrayList<String> images = new ArrayList<String>();
            if (pics != null && pics.length > 0) {
                Collections.addAll(images, pics);
            } else {
                if (TextUtils.isEmpty(src)) {
                    return;
                }
                images.add(src);
            }
            ActivityLauncher.openGallery(context, galleryId, images, title, refer, refParam);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * All four query values may be null and are passed on unchecked; the share way is the fixed
     * value 63.
     */
    public static void openShareLink(Context context, Uri uri, int refer, String refParam) {
        String title = uri.getQueryParameter("title");
        String text = uri.getQueryParameter("text");
        String url = uri.getQueryParameter("url");
        String image = uri.getQueryParameter("image");
        ActivityLauncher.openShare(context, 63, title, text, url, image);
    }

}
