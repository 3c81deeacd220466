/*
 * Starts the app's screens, web views, file downloads and notifications through static methods
 * that hold no state, so each call stands alone and needs only a Context that can start
 * activities. Four methods (openMangaDetail, openCategory, openUrl and openWebPage) check
 * VersionType.isOfficialVersion() and open an HD activity when it returns true, otherwise the
 * regular one. The rest either build an Intent with named extras or forward to a static start or
 * launch method on the target activity. DeepLinkRouter calls into these methods after turning a
 * link's query parameters into typed values.
 */
package cn.elvetro.manga.logic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityArticleCenter;
import cn.elvetro.manga.md.activity.ActivityArticleDetail;
import cn.elvetro.manga.md.activity.ActivityBukaWallet;
import cn.elvetro.manga.md.activity.ActivityGallery;
import cn.elvetro.manga.md.activity.ActivityGameCenter;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.activity.ActivityMonthlyTicketRank;
import cn.elvetro.manga.md.activity.ActivityRecommendMore;
import cn.elvetro.manga.md.activity.ActivitySearch;
import cn.elvetro.manga.md.activity.ActivityShare;
import cn.elvetro.manga.md.activity.ActivitySystemMessage;
import cn.elvetro.manga.md.activity.ActivityTagList;
import cn.elvetro.manga.md.activity.ActivityTopicDetail;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.manga.md.activity.ActivityVipTasks;
import cn.elvetro.manga.md.activity.ActivityWebDialog;
import cn.elvetro.manga.md.download.ApkDownloader;
import cn.elvetro.manga.md.model.notification.HandlerFactory;
import cn.elvetro.manga.md.model.notification.NotificationRequest;
import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.ui.ActivityApp;
import cn.elvetro.manga.ui.ActivityAppCategory;
import cn.elvetro.manga.ui.ActivityCategory;
import cn.elvetro.manga.ui.ActivityGameGift;
import cn.elvetro.manga.ui.ActivityGoodsList;
import cn.elvetro.manga.ui.ActivityHotAppList;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.hd.HDActivityMangaCategoryGrid;
import cn.elvetro.manga.ui.hd.HDActivityMangaDetail;
import cn.elvetro.manga.ui.hd.HDActivityWebView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityLauncher {
    public static void openSearch(Context context) {
        ActivitySearch.launch(context);
    }

    /**
     * Puts the id under the "giftid" extra without any validation, so any int, including 0 or a
     * negative value, is passed through.
     */
    public static void openGift(Context context, int itemid) {
        Intent i = new Intent(context, ActivityGameGift.class);
        i.putExtra("giftid", itemid);
        context.startActivity(i);
    }

    /**
     * Leaves the choice of screen to ActivityNavigator.dispatch, which receives the class id, item
     * id and referral values unchanged.
     */
    public static void openComicDetail(Context context, int clsid, int itemid, int ref, String refParam) {
        new ActivityNavigator(context).dispatch(clsid, itemid, ref, refParam);
    }

    /**
     * In the official build the HD detail screen is started directly with the extras "refer", an
     * optional "refer_param" and "mid". Otherwise ActivityMangaDetail.start receives the same four
     * values.
     */
    public static void openMangaDetail(Context context, int mangaId, int ref, String refParam) {
        if (VersionType.isOfficialVersion()) {
            Intent i = new Intent();
            i.setClass(context, HDActivityMangaDetail.class);
            i.putExtra("refer", ref);
            // The referral parameter is added only when it is non-empty, so for null or "" the
            // extra is absent rather than empty.
            if (!TextUtils.isEmpty(refParam)) {
                i.putExtra("refer_param", refParam);
            }
            i.putExtra("mid", mangaId);
            context.startActivity(i);

        } else {
            ActivityMangaDetail.start(context, mangaId, ref, refParam);
        }
    }

    public static void openTopicDetail(Context context, int topicId, String title) {
        ActivityTopicDetail.start(context, topicId, title);
    }

    public static void openRecommendMore(Context context, int type, String title, int refer, String refParam) {
        ActivityRecommendMore.launch(context, type, title, refer, refParam);
    }

    /**
     * In the official build every func value goes to the HD category grid, with all four values as
     * extras. Otherwise func selects the screen: any value up to 100 opens ActivityCategory, and
     * 102, 103, 104, 107, 108 and 109 each open their own screen. Any other value, such as 101,
     * 105 or 110, opens nothing.
     */
    public static void openCategory(Context context, int func, String param, String title, int supportSort) {
        if (VersionType.isOfficialVersion()) {
            Intent i = new Intent();
            i.setClass(context, HDActivityMangaCategoryGrid.class);
            i.putExtra("func", func);
            i.putExtra("param", param);
            i.putExtra("title", title);
            // Each target gets its own key for the sort flag: the HD grid receives "supportsort",
            // while ActivityCategory below receives "support_sort".
            i.putExtra("supportsort", supportSort);
            context.startActivity(i);
        } else {
            // Example: func 5 with title "Hot" starts ActivityCategory carrying func 5, that
            // title, param and the sort flag.
            if (func <= 100) {
                Intent i = new Intent(context, ActivityCategory.class);
                i.putExtra("func", func);
                i.putExtra("title", title);
                i.putExtra("param", param);
                i.putExtra("support_sort", supportSort);
                context.startActivity(i);
            } else if (func == 102) {
                Intent i = new Intent(context, ActivityTopicDetail.class);
                // Here param must hold a decimal integer. For anything else Integer.valueOf throws
                // NumberFormatException, which propagates to the caller; openCategoryLink catches
                // it.
                i.putExtra("key_pid", Integer.valueOf(param));
                i.putExtra("key_title", title);
                context.startActivity(i);
            } else if (func == 103) {
                Intent i = new Intent(context, ActivityHotAppList.class);
                i.putExtra("title", title);
                context.startActivity(i);
            } else if (func == 104) {
                Intent i = new Intent(context, ActivityGoodsList.class);
                i.putExtra("title", title);
                i.putExtra("func", func);
                i.putExtra("param", param);
                context.startActivity(i);
            } else if (func == 107) {
                ActivityGameCenter.start(context);
            } else if (func == 108) {
                ActivityMonthlyTicketRank.start(context, func, param);
            } else if (func == 109) {
                ActivityArticleCenter.start(context);
            }
        }
    }

    public static void openShare(Context context, int way, String title, String message, String shareUrl, String imageUrl) {
        ActivityShare.start(context, way, title, message, imageUrl, shareUrl);
    }

    public static void openGallery(Context context, int itemid, ArrayList<String> images, String title, int ref, String refParam) {
        ActivityGallery.start(context, itemid, images, title);
    }

    /**
     * Every occurrence of the marker "_open_mode=_external" is stripped from the url, which is
     * then handed to any app that handles ACTION_VIEW. replaceAll reads the marker as a regex, but
     * the marker has no special characters. For example "...?a=1&_open_mode=_external" becomes
     * "...?a=1&". Other urls open in the in-app web view with only the "key_url" extra.
     */
    public static void openUrl(Context context, String url) {
        if (url.contains("_open_mode=_external")) {
            String sUrl = url.replaceAll("_open_mode=_external", "");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        } else {
            if (VersionType.isOfficialVersion()) {
                Intent intent = new Intent(context, HDActivityWebView.class);
                intent.putExtra("key_url", url);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, ActivityWebView.class);
                intent.putExtra("key_url", url);
                context.startActivity(intent);
            }
        }
    }

    public static void openTagList(Context context, String tag, int refer, String referParam) {
        ActivityTagList.start(context, tag, refer, referParam);
    }

    /**
     * Unlike openUrl, this never looks for the external-open marker and always stays in the in-app
     * web view. It also sends the title and a "key_flag" of 0.
     */
    public static void openWebPage(Context context, String url, String title) {
        if (VersionType.isOfficialVersion()) {
            Intent intent = new Intent(context, HDActivityWebView.class);
            intent.putExtra("key_title", title);
            intent.putExtra("key_url", url);
            intent.putExtra("key_flag", 0);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ActivityWebView.class);
            intent.putExtra("key_title", title);
            intent.putExtra("key_url", url);
            intent.putExtra("key_flag", 0);

            context.startActivity(intent);
        }
    }

    public static void openGoodsCenter(Context context) {
        ActivityGoodsList.start(context);
    }

    public static void openAppCategory(Context context, int clsid) {
        Intent i = new Intent(context, ActivityAppCategory.class);
        i.putExtra("clsid", clsid);
        context.startActivity(i);
    }
    
    public static void openAnimatedManga(Context context, int mangaId, int refer, String refParam) {
    	ActivityAnimatedManga.launch(context, mangaId, refer, refParam);
	}

	/**
	 * Parses content as a JSON object and returns quietly when JsonUtil yields null. The request's
	 * type field picks the handler from HandlerFactory, and the notification built from the
	 * request and that handler is shown at once.
	 */
	public static void openNotification(Context context, String content) {
        JSONObject json = JsonUtil.parseJSONObject(content);
        if (json == null)
            return;
        NotificationRequest request = new NotificationRequest(json);
        request.createNotification(context, HandlerFactory.createHandler(request.type)).show();
    }

    /**
     * Creates a fresh ApkDownloader for each call and starts it immediately; url and name are
     * passed through unchecked.
     */
    public static void downloadFile(Context context, String url, String name) {
        ApkDownloader task = new ApkDownloader(context, url, name);
        task.startDownload();
    }

    public static void openGameCenter(Context context) {
        ActivityGameCenter.start(context);
    }

    public static void openVipTasks(Context context, int mustLevel) {
        ActivityVipTasks.start(context, mustLevel);
    }

    /**
     * Uses the keys "ref" and "ref_param", not the "refer" keys that openMangaDetail uses. As
     * there, the referral parameter goes in only when it is non-empty.
     */
    public static void openApp(Context context, int appid, int ref, String refParam) {
        try {
            Intent i = new Intent(context, ActivityApp.class);
            i.putExtra("appid", appid);
            i.putExtra("ref", ref);
            if (!TextUtils.isEmpty(refParam)) {
                i.putExtra("ref_param", refParam);
            }
            context.startActivity(i);
        } catch (NumberFormatException nfe) {
        }

    }

    public static void openArticleCenter(Context context) {
        ActivityArticleCenter.start(context);
    }

    public static void openVip(Context context, int viptype) {
        ActivityVip.startWithId(context, viptype);
    }

    public static void openArticleDetail(Context context, int articleId, int ref, String refParam) {
        ActivityArticleDetail.start(context, articleId, ref, refParam);
    }

    public static void openSystemMessages(Context context) {
        ActivitySystemMessage.start(context);
    }

    public static void openUserCenter(Context context, int uid) {
        Intent intent = new Intent(context, ActivityUserCenter.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    public static void openWallet(Context context) {
        ActivityBukaWallet.start(context);
    }

    /**
     * For a logged-in user, opens the sign-in page in a web dialog, stamps the current time as the
     * sign-in time and then calls saveUserCoin. For anyone else it opens the login screen with
     * "key_start_for_register" set to true.
     */
    public static void openSignIn(Context context) {
        if (UserSession.getInstance().isLoggedIn()) {
            ActivityWebDialog.start(context, AppPaths.onLocal("https://api.example:8443/signin/index.php"));
            // The time is taken as soon as the dialog is requested; startActivity returns before
            // the dialog itself runs.
            UserSession.getInstance().getUserInfo().setSignInTime(System.currentTimeMillis());
            UserSession.getInstance().saveUserCoin(context);
        } else {
            Intent intent = new Intent(context, ActivityUserLogin.class);
            intent.putExtra("key_start_for_register", true);
            context.startActivity(intent);
        }
    }

}
