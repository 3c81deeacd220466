/*
 * Full-screen dialog fragment whose background is a blurred snapshot of the activity content under
 * it, dimmed by a black overlay at 0.1 alpha. It consumes every touch, so nothing reaches the
 * screen below. The snapshot is taken in a posted runnable after layout, from the dialog's owner
 * activity when there is one and from the hosting activity otherwise.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.util.ImageBlur;
import cn.elvetro.wbk.ui.R;

public class FragmentBlur extends FullScreenDialogFragment {
    private Bitmap captureContent() {
        View contentView = null;
        if (getDialog() != null && getDialog().getOwnerActivity() != null) {
            contentView = getDialog().getOwnerActivity().getWindow().getDecorView()
                    .findViewById(android.R.id.content);
        } else {
            contentView = getActivity().getWindow().getDecorView()
                    .findViewById(android.R.id.content);
        }

        contentView.setDrawingCacheEnabled(true);
        // Destroying and rebuilding the drawing cache makes the snapshot show the current screen
        // rather than an earlier cached one.
        contentView.destroyDrawingCache();
        contentView.buildDrawingCache(true);

        return contentView.getDrawingCache(true);
    }

    private Bitmap createBlurredBackground() {
        Bitmap bitmap = captureContent();
        // The second argument is 100 divided by the snapshot width; for example, a 1080 px wide
        // snapshot gives about 0.093.
        return ImageBlur.blurBitmap(bitmap, 100.0f / bitmap.getWidth(), 20);
    }

    /* life cycle {{{ */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blur, container, false);
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ViewGroup container = (ViewGroup)view;
        View overlayView = new View(getActivity());
        overlayView.setBackgroundColor(Color.BLACK);
        overlayView.setAlpha(0.1f);
        // Index 0 places the overlay behind the layout's own children.
        container.addView(overlayView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Posted so it runs after layout, when the container's measured size is known for the
        // drawable bounds.
        container.post(new Runnable() {
            @Override
            public void run() {
                int w = container.getMeasuredWidth();
                int h = container.getMeasuredHeight();
                BitmapDrawable draw = new BitmapDrawable(createBlurredBackground());
                draw.setBounds(0, 0, w, h);
                container.setBackgroundDrawable(draw);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so nothing behind the dialog receives it.
                return true;
            }
        });
    }
    /* }}} */
}
