/*
 * Dialog in the no-frame style whose window resizes for the keyboard, has a padded background and
 * takes a width that DialogSizer adapts from 300. Its height wraps the content.
 */
package cn.elvetro.manga.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.elvetro.manga.util.DialogSizer;

public class NoFrameDialog extends Dialog {

    public NoFrameDialog(Context context) {
        this(context,R.style.dialogNoFrame);
    }

    public NoFrameDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Resize mode makes the keyboard shrink the window rather than cover it, and the
        // keyboard's shown or hidden state is left as it was.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        View root = window.getDecorView();
        root.setBackgroundResource(R.drawable.bg_padding_dp10);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DialogSizer.getAdaptiveWidth(getContext(), 300);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


}
