/*
 * Packs the referral data, title and sort flag into a Bundle under the same keys that
 * LinkRouter.dispatch reads back, then passes the Bundle on with the link type and parameter.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Bundle;

public class LinkLauncher {

	public static void launchWithBundle(Context context, int linkType, String linkParam, int refer, String refParam, String title, int supportSort){
		Bundle bundle = new Bundle();
		bundle.putInt("refer", refer);
		bundle.putString("refer_param", refParam);
		bundle.putString("title", title);
		bundle.putInt("support_sort", supportSort);
		
		LinkRouter.dispatch(context, linkType, linkParam, bundle);
	}
}
