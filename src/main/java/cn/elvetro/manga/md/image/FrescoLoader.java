package cn.elvetro.manga.md.image;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows pictures in Fresco views.
 */
public class FrescoLoader {
	/**
	 * Shows the picture at url in the view; an empty url clears it.
	 */
	public static void display(SimpleDraweeView view, String url) {
		if (view == null) {
			return;
		}
		view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
	}
}
