/*
 * Writes a PNG copy of a bitmap to the given path, scaled so its longer side is at most 1024
 * pixels, with a logo and the share text drawn near the bottom-left corner. It returns false when
 * the bitmap is null, the parent directory cannot be made, or the file cannot be opened or
 * written. On success both the source and the scaled bitmap are recycled, so the caller must not
 * use the passed bitmap afterwards.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.elvetro.manga.util.FileUtils;

abstract class ImageWatermark {

	public static boolean saveWatermarkedImage(Context context, String shareUrl, Bitmap bitmap,
			String path) {
		if (bitmap == null)
			return false;

		int bmpH = bitmap.getHeight();
		int bmpW = bitmap.getWidth();
		int hilc = Math.max(bmpH, bmpW);
		// Example: a 2048x1536 image gives a factor of 0.5 and a 1024x768 output. Images whose
		// longer side is at most 1024 keep their size. The multiplication truncates to int.
		if (hilc > 1024) {
			float scaleFactor = 1024f / hilc;
			bmpW *= scaleFactor;
			bmpH *= scaleFactor;
		}

		// 创建操作图片用的bitmap对象
		Bitmap paintBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.RGB_565);

		// 创建新的bitmap的画布
		Canvas canvas = new Canvas(paintBmp);

		// 设置画布过滤方式
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// 定义画笔
		Paint paint = new Paint();

		paint.setFilterBitmap(true);

		// 画组里面的图片
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0,
				0, paintBmp.getWidth(), paintBmp.getHeight()), paint);

		Bitmap logoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
		// The logo sits at fixed pixel offsets, 10 from the left edge and 48 above the bottom,
		// whatever the scaled size is.
		canvas.drawBitmap(logoBmp, 10, bmpH - 48, paint);

		// 设置文字和相关属性
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(14);
		textPaint.setColor(Color.BLACK);
		// The text wraps at 240 pixels. It is drawn first in black at (54, bmpH-45), then again in
		// white moved one pixel up and left, which leaves a dark edge below the white text.
		StaticLayout sl = new StaticLayout(shareUrl, textPaint, 240, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		// 重定义画布的位置,并偏移文字的位置
		canvas.translate(54, bmpH - 45);
		// 显示文字
		sl.draw(canvas);

		textPaint.setColor(Color.WHITE);
		canvas.translate(-1, -1);
		sl.draw(canvas);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		if (!FileUtils.ensureParentDirExists(path)) {
			return false;
		}

		try {
			FileOutputStream fos = new FileOutputStream(path);
			if (fos != null) {
				try {
					// PNG is lossless, so the quality value 80 does not change the output.
					paintBmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}

		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		bitmap.recycle();
		paintBmp.recycle();

		return true;
	}
}
