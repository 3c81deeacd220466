package cn.elvetro.manga.md.image;

import android.app.AlertDialog;
import android.content.Context;

import cn.elvetro.wbk.ui.R;

/**
 * Small dialogs shared by the screens.
 */
public class DialogUtil {
	/**
	 * A message with one button that closes it.
	 */
	public static void showTip(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.btnOk, null).show();
	}
}
