/*
 * Blurred dialog fragment whose dismiss passes through createBlurredBackground and captureContent
 * before reaching the inherited dismiss, and which closes the same way on the back key.
 */
package cn.elvetro.manga.md.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.elvetro.manga.md.image.ClickThrottle;
import cn.elvetro.manga.util.DisplayUtil;

/**
 * 模糊加动画
 *
 */
public class FragmentAnimationBlur extends FragmentBlur {
    /**
     * Set in onCreate to the screen height reported by DisplayUtil.
     */
    protected int animStyle;


    public void createBlurredBackground() {
        captureContent();
    }

    public void captureContent() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Goes to createBlurredBackground, then captureContent, which calls super.dismiss;
        // overriding either step in a subclass changes what dismiss does.
        createBlurredBackground();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //监听返回键退出按钮
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key is consumed whether or not it dismisses; while ClickThrottle
                    // reports a rapid click, it does nothing.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (!ClickThrottle.isRapidClick()) {
                            createBlurredBackground();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animStyle = DisplayUtil.getScreenHeight(getActivity());
    }
}
