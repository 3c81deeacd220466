/*
 * Opens a link target through LinkRouter.dispatch, tagging it with where the open came from. Each
 * method builds the same extras (refer set to a source value, refer_param null, title empty,
 * support_sort 0) and differs only in that refer value.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.os.Bundle;

import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.logic.ReferConstants;

public class MangaLauncher {
    /**
     * Unlike the other methods, the caller chooses the refer value as type, and the third dispatch
     * argument is the refer string instead of a title.
     */
    public static void startWithTypeRefer(Context context, int type, int id, String refer) {
        Bundle extras = new Bundle();
        extras.putInt("refer", type);
        extras.putString("refer_param", null);
        extras.putString("title", "");
        extras.putInt("support_sort", 0);

        LinkRouter.dispatch(context, id, refer, extras);
    }

    public static void startWithRefer(Context context, int comicId, String comicTitle) {
        Bundle extras = new Bundle();
        // Source value for an ordinary link; the push, banner and notice variants below differ
        // only in this constant.
        extras.putInt("refer", ReferConstants.REFER_LINK);
        extras.putString("refer_param", null);
        extras.putString("title", "");
        extras.putInt("support_sort", 0);

        // The title given here goes to dispatch, while the title extra stays empty.
        LinkRouter.dispatch(context, comicId, comicTitle, extras);
    }

    public static void startWithPushRefer(Context context, int comicId, String comicTitle) {
        Bundle extras = new Bundle();
        extras.putInt("refer", ReferConstants.REFER_PUSH_LINK);
        extras.putString("refer_param", null);
        extras.putString("title", "");
        extras.putInt("support_sort", 0);

        LinkRouter.dispatch(context, comicId, comicTitle, extras);
    }

    public static void startWithBannerRefer(Context context, int comicId, String comicTitle) {
        Bundle extras = new Bundle();
        extras.putInt("refer", ReferConstants.REFER_BANNER_LINK);
        extras.putString("refer_param", null);
        extras.putString("title", "");
        extras.putInt("support_sort", 0);

        LinkRouter.dispatch(context, comicId, comicTitle, extras);
    }

    public static void startWithNoticeRefer(Context context, int comicId, String comicTitle) {
        Bundle extras = new Bundle();
        extras.putInt("refer", ReferConstants.REFER_NOTICE_LINK);
        extras.putString("refer_param", null);
        extras.putString("title", "");
        extras.putInt("support_sort", 0);

        LinkRouter.dispatch(context, comicId, comicTitle, extras);
    }
}
