/*
 * Plain public-field record of text, image strings and three integer identifiers.
 */
package cn.elvetro.manga.logic;

public class GoodsItem {
	public String title;
	public String logo;
	public String text;
	public String imageUrl;
	public int goodsId;
	public int status;
	public int classId;
}
