/*
 * Estimates how many display lines text needs at a given pixel width; empty text or a null paint
 * gives 0.
 */
package cn.elvetro.manga.util;

import android.graphics.Paint;
import android.text.TextUtils;

public class TextMeasure {
	public static int countLines(String text, Paint paint, int width) {
		int lineNum = 0;
		if (!TextUtils.isEmpty(text) && paint != null) {
			if (width == 0) {
				// Zero width gives Integer.MAX_VALUE rather than dividing by zero.
				lineNum = Integer.MAX_VALUE;
			} else {
				String[] lines = text.split("\n");
				int size = lines.length;
				for (int i = 0; i < size; i++) {
					String line = lines[i];
					// Example: a 250 px line at width 100 gives ceil(2.5) = 3; an empty line
					// measures 0 but still counts as 1.
					int lnCount = (int) Math.ceil(paint.measureText(line) / width);
					if (lnCount <= 0)
						lnCount = 1;
					lineNum += lnCount;
				}
			}
		}

		return lineNum;
	}
}
