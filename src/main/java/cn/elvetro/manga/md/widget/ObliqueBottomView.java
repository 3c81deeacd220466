/*
 * Draws a Fresco image, then paints a white right triangle along its bottom edge so that the
 * picture looks cut on a slope. The slope angle comes from the styleable attribute or from
 * setCorner. When mask is on, the area above the slope also gets a translucent black fill. Both
 * shapes reuse one Path and are rebuilt on every onDraw from the current width and height.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import cn.elvetro.manga.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 底边带一个三角形的图布局
 */
public class ObliqueBottomView extends SimpleDraweeView{
    private float corner;
    private Path path;
    private Paint fillPaint;

    private boolean mask = false;
    private Paint maskPaint;

    public ObliqueBottomView(Context context){
        this(context, null);
    }

    public ObliqueBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObliqueBottomView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.ObliqueBottomView, defStyle, 0);

        // The angle is in degrees. Values outside 0 to 90 fall back to 0, which gives a triangle
        // of zero height.
        corner = styleAttrs.getFloat(0, 0);
        if (corner < 0 || corner > 90)
            corner = 0;

        styleAttrs.recycle();

        path = new Path();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.BLACK);
        // An alpha of 33 out of 255 is about 13% black over the image.
        maskPaint.setAlpha(33);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // The triangle's height is the view height times tan(corner). For example, corner 30 on a
        // 300 px tall view gives 0.577 × 300 ≈ 173 px after the int cast.
        int height = (int)(Math.tan(Math.PI * corner / 180.0) * getHeight());

        // 在底部绘制一个三角形
        path.reset();
        // The triangle goes from the bottom right to the bottom left and then up the left edge by
        // that height, so the slope rises from right to left.
        path.moveTo(getWidth(), getHeight());
        path.lineTo(0, getHeight());
        path.lineTo(0, getHeight() - height);
        path.close();

        canvas.drawPath(path, fillPaint);

        if(mask){
            // The mask fills the shape above the slope: bottom right, the top of the triangle's
            // left edge, top left, top right.
            path.reset();
            path.moveTo(getWidth(), getHeight());
            path.lineTo(0, getHeight() - height);
            path.lineTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.close();
            canvas.drawPath(path, maskPaint);
        }
    }

    /**
     * The new angle is used at the next onDraw; no redraw is requested here.
     */
    public void setCorner(int corner){
        this.corner = corner;
    }

    public void setMask(boolean mask){
        this.mask = mask;
    }

    public void setMaskAlpha(int alpha){
        if(maskPaint != null) {
            maskPaint.setAlpha(alpha);
        }
    }
}
