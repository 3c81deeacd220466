/*
 * Reacts to server error codes. Code 108 logs the user out and shows a blocking dialog that leads
 * back to the main screen, while any other code only shows its message as a tip. The return value
 * tells the caller whether the error was fully handled, which is true only for 108.
 */
package cn.elvetro.manga.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.md.image.DialogUtil;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.wbk.ui.R;

public class LoginExpiredHandler {
    public static boolean handleErrorCode(final Context context, int code, String message) {
        boolean handled = false;

        // Any code other than 108 leaves handled false, even when a tip is shown.
        switch (code) {
            // token expired
            case 108: {
                handled = showTokenExpiredDialog(context, code, message);
            } break;

            default: {
                if (!TextUtils.isEmpty(message)) {
                    DialogUtil.showTip(context, message);
                }
            } break;
        }

        return handled;
    }

    /**
     * A null result is ignored and reported as not handled.
     */
    public static boolean handleErrorResult(Context context, BaseResponse result) {
        boolean handled = false;

        if (result != null) {
            handled = handleErrorCode(context, result.code, result.message);
        }

        return handled;
    }

    public static boolean showTokenExpiredDialog(final Context context, int code, String message) {
        // An empty server message falls back to the built-in expired-token text.
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.error_token_expired_tips);
        }

        // Logout happens before the dialog is shown, so the session is already cleared whichever
        // button is pressed.
        UserSession.getInstance().logout(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The official build returns to HDActivityMain and other builds to ActivityMain.
                // CLEAR_TOP removes the activities above it, and extra_task 101 is passed only
                // from this OK button.
                if (VersionType.isOfficialVersion()) {
                    Intent intent = new Intent(context, HDActivityMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_task", 101);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_task", 101);
                    context.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (VersionType.isOfficialVersion()) {
                    Intent intent = new Intent(context, HDActivityMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        // Neither the back key nor an outside touch can dismiss the dialog, so one of the two
        // buttons must be chosen, and both lead to the main screen.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return true;
    }
}
