/*
 * Static helpers that open share screens. Each packs a Bundle with a refer code, a null
 * refer_param, a title and support_sort 0, then passes it with the subtype and a title string to
 * LinkRouter.dispatch.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Bundle;

public class ShareLauncher {

	public static void openSharePage(Context context, int subtype,
			String initialTitle) {
		Bundle param = new Bundle();
		param.putInt("refer", ReferConstants.REFER_SHARE_PAGE);
		param.putString("refer_param", null);
		param.putString("title", "");
		param.putInt("support_sort", 0);

		LinkRouter.dispatch(context, subtype, initialTitle, param);
	}

	/**
	 * Unlike openSharePage, this puts the given title into the bundle, while initialTitle is still
	 * passed to dispatch separately.
	 */
	public static void openSharePageTitled(Context context, int subtype,
			String initialTitle, String title) {
		Bundle param = new Bundle();
		param.putInt("refer", ReferConstants.REFER_SHARE_PAGE_TITLED);
		param.putString("refer_param", null);
		param.putString("title", title);
		param.putInt("support_sort", 0);

		LinkRouter.dispatch(context, subtype, initialTitle, param);
	}

	public static void openShareList(Context context, int subtype, String title) {
		Bundle params = new Bundle();
		params.putInt("refer", ReferConstants.REFER_SHARE_LIST);
		params.putString("refer_param", null);
		params.putString("title", "");
		params.putInt("support_sort", 0);

		LinkRouter.dispatch(context, subtype, title, params);
	}
}
