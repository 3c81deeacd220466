package cn.elvetro.manga.logic;

/**
 * A cover of the recommendation after reading (HomeResponse "covers"): its expand action and
 * its landscape and portrait pictures.
 */
public class RecomCover {
	public int id;
	public String text = "";
	public int ctrlType;
	public String ctrlParam = "";
	public String bootParam = "";
	public String downUrl = "";
	public String downText = "";
	public String packageName = "";
	public int landscapeWidth;
	public int landscapeHeight;
	public String landscapePic = "";
	public int portraitWidth;
	public int portraitHeight;
	public String portraitPic = "";
}
