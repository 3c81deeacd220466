/*
 * Packs referral info, title and pictures into a Bundle under the keys DeepLinkRouter.route reads,
 * then hands the link to it.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Bundle;

public class LinkOpener {
    public static void openLink(Context context, String url, int refer, String referParam, String title, String[] pics) {
        Bundle bundle = new Bundle();
        bundle.putInt("refer", refer);
        bundle.putString("refer_param", referParam);
        bundle.putString("title", title);
        bundle.putStringArray("pics", pics);
        DeepLinkRouter.route(context, url, bundle);
    }
}
