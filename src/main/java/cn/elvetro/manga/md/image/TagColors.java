/*
 * Chooses a tag background color from the given color and a substance level. Levels 0 to 2 keep
 * the color's RGB, while other levels use a fixed resource color.
 */
package cn.elvetro.manga.md.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import cn.elvetro.wbk.ui.R;

public class TagColors {

	public static int tagBackgroundColor(Context context, int substance, int color) {
		Resources res = context.getResources();
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		// 0 keeps the color unchanged, including its alpha. 1 sets alpha to 221 of 255 (about 87%
		// opaque), and 2 sets it to 187 (about 73%).
		switch (substance) {
		case 0:
			break;
		case 1:
			color = Color.argb(221, red, green, blue);
			break;
		case 2:
			color = Color.argb(187, red, green, blue);
			break;
		default:
			color = res.getColor(R.color.article_tag_other_bg);
			break;
		}

		return color;
	}
}
