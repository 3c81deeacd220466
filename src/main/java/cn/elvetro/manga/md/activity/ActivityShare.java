/*
 * Hosts a share dialog without a layout of its own: start packs the share way, title, text, image
 * and link into extras, onCreate reads them and opens the dialog, and the activity finishes 300 ms
 * after the dialog is dismissed.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.md.dialog.ShareDialog;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.ui.BukaBaseActivity;

public class ActivityShare extends BukaBaseActivity {

    private int way;
    private String title;
    private String text;
    private String image;
    private String url;


    public static void start(Context context, int way, String title, String text, String image, String url) {
        Bundle args = new Bundle();
        args.putInt("way", way);
        args.putString("title", title);
        args.putString("text", text);
        args.putString("image", image);
        args.putString("url", url);

        Intent intent = new Intent(context, ActivityShare.class);
        intent.putExtras(args);

        // The activity opens without a transition animation, so only the dialog appears to the
        // user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    private void readExtras() {
        Bundle args = getIntent().getExtras();
        // Without extras every field stays at its default of 0 or null; a missing key inside the
        // bundle falls back to 0 or an empty string.
        if (args != null) {
            way = args.getInt("way", 0);
            title = args.getString("title", "");
            text = args.getString("text", "");
            image = args.getString("image", "");
            url = args.getString("url", "");
        }
    }

    private void showShareDialog() {
        ShareDialog dlg = new ShareDialog(baseContext, way, 59, "");
        dlg.setShareContent(title, text, url, image);
        dlg.show();
        // The dismiss listener is attached after show and is the only path that finishes the
        // activity.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishing is deferred by 300 ms on the main thread rather than done inside the
                // dismiss callback.
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300L);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readExtras();

        showShareDialog();
    }
}
