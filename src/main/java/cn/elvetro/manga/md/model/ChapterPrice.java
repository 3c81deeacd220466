/*
 * Reads one chapter's id and its current, original and reduced prices from a JSON object,
 * defaulting each missing key to 0.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class ChapterPrice {
	
	public int chapterId;
	public int price;
	public int originalPrice;
	public int reducedPrice;
	public int originalReducedPrice;
	
	public static ChapterPrice parse(JSONObject object) {
		// Always returns a new object; the argument goes to JsonUtil without a null check.
		ChapterPrice chapterPrice = new ChapterPrice();
		chapterPrice.chapterId = JsonUtil.optInt(object, "cid", 0);
		chapterPrice.price = JsonUtil.optInt(object, "price", 0);
		chapterPrice.originalPrice = JsonUtil.optInt(object, "original_price", 0);
		chapterPrice.reducedPrice = JsonUtil.optInt(object, "reduced_price", 0);
		chapterPrice.originalReducedPrice = JsonUtil.optInt(object, "original_reduced_price", 0);
		return chapterPrice;
	}
}
