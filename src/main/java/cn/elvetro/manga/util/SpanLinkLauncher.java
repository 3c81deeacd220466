package cn.elvetro.manga.util;

import android.content.Context;

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.ReferConstants;

/**
 * Opens what a tapped link in a comment or topic text points to: the span's link type and
 * parameter, routed like any other link.
 */
public class SpanLinkLauncher {

	public static void open(Context context, int type, String param) {
		LinkLauncher.launchWithBundle(context, type, param, ReferConstants.REFER_LINK, "", "", 0);
	}
}
