/*
 * Routes a numeric link type and a string parameter to a call that opens a screen. dispatch reads
 * optional referral, title and sort values from a Bundle and picks a handler by type. Each handler
 * parses its parameter, usually as an int or as a comma-separated list, before calling
 * ActivityLauncher or an activity's start method. Most handlers swallow a NumberFormatException,
 * so a malformed parameter opens nothing. The class holds no state, and every method is static.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.md.activity.ActivityMangaDownloads;
import cn.elvetro.manga.md.activity.ActivityMangaHistory;
import cn.elvetro.manga.md.activity.ActivityNewFavorites;
import cn.elvetro.manga.md.activity.ActivityPreviewManga;
import cn.elvetro.manga.md.activity.ActivityShare;
import cn.elvetro.manga.md.activity.ActivityTagMangaList;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class LinkRouter {

    /**
     * Used for link type 13. It takes no parameter and only passes the context to
     * ActivityLauncher.openGoodsCenter.
     */
    public static void init(Context app_context) {
        ActivityLauncher.openGoodsCenter(app_context);
    }

    /**
     * Reads the four optional extras with defaults, so a null bundle or a missing key gives refer
     * 0 and empty strings. It then switches on link_type. A type with no case, for example 8, 9 or
     * 18, matches nothing and nothing is opened.
     */
    public static void dispatch(Context app_context, int link_type, String link_param, Bundle bundle) {
        int refer = 0;
        String refer_param = "";
        String title = "";
        int support_sort = 0;
        if (bundle != null) {
            refer = bundle.getInt("refer", 0);
            refer_param = bundle.getString("refer_param", "");
            title = bundle.getString("title", "");
            support_sort = bundle.getInt("support_sort", 0);
        }
        // The switch decides which extras each handler gets. Only types 1, 4, 5, 12, 16, 22 and 27
        // pass the refer data. Only 2, 10 and 16 pass the title, and only 2 passes support_sort.
        switch (link_type) {
            case 1:
                openMangaWithRefer(app_context, link_param, refer, refer_param);
                break;
            case 2:
                openSortedList(app_context, link_param, title, support_sort);
                break;
            case 3:
                openMangaDetail(app_context, link_param);
                break;
            case 4:
                openTopicList(app_context, link_param, refer, refer_param);
                break;
            case 5:
                openCategoryList(app_context, link_param, refer, refer_param);
                break;
            case 6:
                openChapter(app_context, link_param);
                break;
            case 7:
                openChapterList(app_context, link_param);
                break;
            case 10:
                openMangaWithTitle(app_context, link_param, title);
                break;
            case 11:
                openUrl(app_context, link_param);
                break;
            case 12:
                openReader(app_context, link_param, refer, refer_param);
                break;
            case 13:
                init(app_context);
                break;
            case 14:
                openRanking(app_context);
                break;
            case 15:
                openUpdates(app_context);
                break;
            case 16:
                openMangaTitled(app_context, link_param, title, refer, refer_param);
                break;
            case 17:
                openUserCenter(app_context);
                break;
            case 19:
                openComment(app_context, link_param);
                break;
            case 20:
                openPreview(app_context, link_param);
                break;
            case 21:
                openPosts(app_context, link_param);
                break;
            case 22:
                openCommentList(app_context, link_param, refer, refer_param);
                break;
            case 23:
                openAccount(app_context, link_param);
                break;
            case 24:
                openSettings(app_context, link_param);
                break;
            case 25:
                openWebUrl(app_context, link_param);
                break;
            case 26:
                openShare(app_context, link_param);
                break;
            case 27:
                openPreviewWithRefer(app_context, link_param, refer, refer_param);
                break;
            case 28:
                openTagList(app_context, link_param);
                break;
            case 29:
                openHistory(app_context, link_param);
                break;
            case 30:
                openDownloads(app_context, link_param);
                break;
            case 31:
                openNewFavorites(app_context, link_param);
                break;
        }
    }

    /**
     * Treats the whole parameter as an integer id, so "42" passes 42. A null or non-numeric
     * parameter makes Integer.valueOf throw, and the catch means nothing opens.
     */
    public static void openMangaWithRefer(Context app_context, String link_param, int refer, String refer_param) {
        try {
            ActivityLauncher.openMangaDetail(app_context, Integer.valueOf(link_param), refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Expects "id,second[,title[,sort]]", and params[0] must parse as an int or nothing opens.
     * Trace for "5,abc,,1" with an empty incoming title: the third element is empty, so the title
     * falls back to "abc"; support_sort becomes 1; openCategory gets 5 and "abc".
     */
    public static void openSortedList(Context app_context, String link_param, String title, int support_sort) {
        // The comma check rejects single values before splitting. String.split drops trailing
        // empty strings, so "5,," splits into one element and the length check below returns as
        // well.
        if (link_param == null || link_param.equals("") || !link_param.contains(","))
            return;
        String[] params = link_param.split(",");
        if (params.length < 2) return;

        // a non-empty third element replaces the title, a non-empty fourth one the sort flag
        if (params.length >= 3 && !TextUtils.isEmpty(params[2])) {
            title = params[2];
        } else if (TextUtils.isEmpty(title)) {
            title = params[1];
        }
        if (params.length >= 4 && !TextUtils.isEmpty(params[3])) {
            // A non-numeric fourth element is only logged, and the support_sort passed in by
            // dispatch is kept.
            try {
                support_sort = Integer.valueOf(params[3]);
            } catch (NumberFormatException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        try {
            ActivityLauncher.openCategory(app_context, Integer.valueOf(params[0]), params[1], title, support_sort);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The whole parameter must be an int id. The title and refer values pass through unchanged to
     * ActivityLauncher.openRecommendMore.
     */
    public static void openMangaTitled(Context app_context, String link_param, String title, int refer, String refer_param) {
        try {
            ActivityLauncher.openRecommendMore(app_context, Integer.valueOf(link_param), title, refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The integer parameter and the refer data go to ActivityLauncher.openApp. A non-numeric
     * parameter opens nothing.
     */
    public static void openTopicList(Context app_context, String link_param, int refer, String refer_param) {
        try {
            ActivityLauncher.openApp(app_context, Integer.valueOf(link_param), refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Expects two comma-separated integers and passes them in reverse order. For "3,7",
     * openComicDetail gets 7 first and 3 second. If either element fails to parse, the call is
     * cancelled.
     */
    public static void openCategoryList(Context app_context, String link_param, int refer, String refer_param) {
        if (link_param == null || link_param.equals("") || !link_param.contains(","))
            return;
        String[] params = link_param.split(",");
        if (params.length < 2) return;

        try {
            ActivityLauncher.openComicDetail(app_context, Integer.valueOf(params[1]), Integer.valueOf(params[0]), refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Only the first comma-separated element is used, so "9,extra" and "9" both pass 9.
     */
    public static void openChapterList(final Context app_context, String link_param) {
        if (TextUtils.isEmpty(link_param)) return;
        String[] params = link_param.split(",");

        try {
            ActivityLauncher.openAppCategory(app_context, Integer.valueOf(params[0]));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void openUpdates(Context app_context) {
        ActivityLauncher.openArticleCenter(app_context);
    }

    public static void openRanking(Context app_context) {
        ActivityLauncher.openGameCenter(app_context);
    }

    /**
     * The user id is read from UserSession.getInstance() at call time. No link parameter is
     * involved.
     */
    public static void openUserCenter(Context app_context) {
        ActivityLauncher.openUserCenter(app_context, UserSession.getInstance().getUserInfo().getUserId());
    }

    /**
     * Passes the raw parameter, unparsed, to ActivityLauncher.openUrl once it is non-empty.
     */
    public static void openMangaDetail(Context app_context, String link_param) {
        if (TextUtils.isEmpty(link_param)) return;
        ActivityLauncher.openUrl(app_context, link_param);
    }

    /**
     * The emptiness check runs before parsing; the title from the bundle is passed unchanged.
     */
    public static void openMangaWithTitle(Context app_context, String link_param, String title) {
        if (TextUtils.isEmpty(link_param)) return;

        try {
            ActivityLauncher.openTopicDetail(app_context, Integer.valueOf(link_param), title);
        } catch (NumberFormatException ignored) {
        }
    }

    public static void openReader(Context app_context, String link_param, int refer, String refer_param) {
        try {
            ActivityLauncher.openAnimatedManga(app_context, Integer.valueOf(link_param), refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Needs at least two elements and uses only the second: "4,15" passes 15 to openGift. The
     * first element is never parsed.
     */
    public static void openChapter(final Context app_context, String link_param) {
        if (link_param == null || link_param.equals("") || !link_param.contains(","))
            return;
        String[] params = link_param.split(",");
        if (params.length < 2) return;

        try {
            ActivityLauncher.openGift(app_context, Integer.valueOf(params[1]));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Uses at most the first two elements. "a,b" passes "a" and "b", and a value with no comma
     * passes itself and an empty string.
     */
    public static void openUrl(final Context app_context, String link_param) {
        if (TextUtils.isEmpty(link_param)) return;
        String[] params = link_param.split(",");
        ActivityLauncher.openWebPage(app_context, params[0], params.length >= 2 ? params[1] : "");
    }

    public static void openComment(final Context app_context, String link_param) {
        try {
            ActivityLauncher.openVipTasks(app_context, Integer.valueOf(link_param));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void openCommentList(final Context app_context, String link_param, int refer, String refer_param) {
        try {
            ActivityLauncher.openArticleDetail(app_context, Integer.valueOf(link_param), refer, refer_param);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * A parse failure does not cancel this call, unlike most integer handlers. mangaId stays 0 and
     * openVip is still called with 0.
     */
    public static void openPreview(Context app_context, String link_param) {
        int mangaId = 0;
        try {
            mangaId = Integer.valueOf(link_param);
        } catch (NumberFormatException ignored) {
        }
        ActivityLauncher.openVip(app_context, mangaId);
    }

    /**
     * Returns early on a null context or an empty parameter. A bad number is logged rather than
     * silently ignored. The activity is started directly instead of through ActivityLauncher.
     */
    public static void openPreviewWithRefer(Context app_context, String link_param, int refer, String refer_param) {
        if (app_context == null || TextUtils.isEmpty(link_param)) return;

        try {
            ActivityPreviewManga.start(app_context, Integer.valueOf(link_param), refer, refer_param);
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The second element is optional. When it is absent, null is passed, whereas openUrl passes an
     * empty string.
     */
    public static void openPosts(Context app_context, String link_param) {
        if (TextUtils.isEmpty(link_param)) return;
        String[] params = link_param.split(",");
        ActivityLauncher.downloadFile(app_context, params[0], params.length > 1 ? params[1] : null);
    }

    /**
     * link_param is ignored here, as it is in openSettings, openHistory, openDownloads and
     * openNewFavorites.
     */
    public static void openAccount(Context app_context, String link_param) {
        ActivityLauncher.openSystemMessages(app_context);
    }

    public static void openSettings(Context app_context, String link_param) {
        ActivityLauncher.openWallet(app_context);
    }

    public static void openWebUrl(Context app_context, String link_param) {
        if (TextUtils.isEmpty(link_param)) return;
        ActivityLauncher.openNotification(app_context, link_param);
    }

    /**
     * ShareInfo.parse supplies all five share fields. A null result means no activity is started.
     */
    public static void openShare(Context app_context, String link_param) {
        if (app_context == null || TextUtils.isEmpty(link_param)) return;

        ShareInfo shareInfo = ShareInfo.parse(link_param);
        if (shareInfo != null) {
            ActivityShare.start(app_context, shareInfo.way, shareInfo.title, shareInfo.text, shareInfo.image, shareInfo.url);
        }
    }

    /**
     * The whole non-empty parameter goes unparsed to ActivityTagMangaList.start.
     */
    public static void openTagList(Context app_context, String link_param) {
        if (app_context == null || TextUtils.isEmpty(link_param)) return;
        ActivityTagMangaList.start(app_context, link_param);
    }

    public static void openHistory(Context app_context, String link_param) {
        ActivityMangaHistory.start(app_context);
    }

    public static void openDownloads(Context app_context, String link_param) {
        ActivityMangaDownloads.start(app_context);
    }

    public static void openNewFavorites(Context app_context, String link_param) {
        ActivityNewFavorites.start(app_context);
    }
}
