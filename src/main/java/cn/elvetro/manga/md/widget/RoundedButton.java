/*
 * Button whose background is wrapped in a RoundedDrawable that gets the corner radius, border
 * width, border colour and oval flag from the RoundedButton styleable. Each background passed to
 * setBackground or setBackgroundDrawable is wrapped again and given these settings before it
 * reaches the platform. The border and oval setters reapply the settings to the current wrapper
 * without wrapping again. For a LayerDrawable background, each layer gets the settings.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;

import cn.elvetro.manga.ui.R;

import com.makeramen.roundedimageview.RoundedDrawable;

/**
 * 支持圆角的Button
 */
public class RoundedButton extends Button {

    /**
     * Holds one radius per corner, all four set to the same styleable value, and passed to
     * setCornerRadius in this order.
     */
    private final float[] corners = new float[] {0, 0, 0, 0};
    private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
    private float borderWidth;
    private boolean oval;

    private Drawable background;

    public RoundedButton(Context context) {
        // This constructor reads no attributes, so the default border settings apply once a
        // background is set.
        super(context);
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The indices are used as 0 border colour, 1 border width, 2 corner radius and 3 oval, as
        // the assignments below show.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedButton, defStyle, 0);
        float cornerRadius = a.getDimensionPixelSize(2, 0);
        for (int i = 0, len = corners.length; i < len; i++) {
            corners[i] = cornerRadius;
        }

        // A missing width comes back as -1 and is clamped to 0, meaning no border.
        borderWidth = a.getDimensionPixelSize(1, -1);
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColor = a.getColorStateList(0);
        if (borderColor == null) {
            borderColor = ColorStateList.valueOf(Color.BLACK);
        }

        oval = a.getBoolean(3, false);

        // background still holds whatever the override stored during the superclass constructor,
        // because this field has no initializer to reset it. It is wrapped again here with the
        // attribute values read above.
        updateBackground(true);

        a.recycle();
    }

    private void applyRounding(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof RoundedDrawable) {
                ((RoundedDrawable) drawable)
                        .setScaleType(ImageView.ScaleType.FIT_XY)
                        .setBorderWidth(borderWidth)
                        .setBorderColor(borderColor)
                        .setOval(oval);
                // corners is null if this runs from the superclass constructor, because field
                // initializers have not run at that point.
                if (corners != null) {
                    ((RoundedDrawable) drawable)
                            .setCornerRadius(corners[0], corners[1], corners[2],
                                    corners[3]);
                }
            } else if (drawable instanceof LayerDrawable) {
                // loop through layers to and set drawable/bitmapShader
                // individually
                LayerDrawable ld = (LayerDrawable) drawable;
                // Recurses so that nested layers also get rounded; drawables of any other type are
                // left as they are.
                for (int i = 0, layers = ld.getNumberOfLayers(); i < layers; i++) {
                    applyRounding(ld.getDrawable(i));
                }
            }
        }
    }

    private void updateBackground(boolean recreate) {
        // Only a newly arriving drawable passes true; the setters pass false to adjust the
        // existing wrapper in place.
        if (recreate) {
            // wrap the background as a RoundedDrawable
            background = RoundedDrawable.fromDrawable(background);
        }
        applyRounding(background);
    }

    /**
     * 设置圆角背景
     */
    @Override
    public void setBackground(Drawable background) {
        // Routed through setBackgroundDrawable so that both entry points wrap the drawable the
        // same way.
        setBackgroundDrawable(background);
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        this.background = background;

        updateBackground(true);

        // The platform receives the wrapped drawable, not the argument.
        super.setBackgroundDrawable(this.background);
    }

    /**
     * 设置边框颜色
     */
    public void setBorderColor(int color) {
        // The int is treated as a colour resource id, not as a colour value.
        setBorderColor(getResources().getColorStateList(color));
    }

    /**
     * 设置边框颜色
     */
    public void setBorderColor(ColorStateList colors) {
        // This is a reference comparison: the same ColorStateList object is skipped, but an equal,
        // different object is applied again.
        if (borderColor == colors) {
            return;
        }

        borderColor = colors;
        updateBackground(false);
    }

    /**
     * 设置边框宽度
     *
     * @param width   0为不显示
     */
    public void setBorderWidth(float width) {
        if (borderWidth == width) {
            return;
        }

        borderWidth = width;
        updateBackground(false);
    }

    /**
     * 是否采用椭圆方式
     */
    public void setIsOval(boolean isOval) {
        if (oval == isOval) {
            return;
        }

        oval = isOval;
        updateBackground(false);
    }
}
