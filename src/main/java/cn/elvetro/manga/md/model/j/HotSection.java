package cn.elvetro.manga.md.model.j;

/**
 * Hot section of the home page, filled by HomeData.parse; items use the banner format and text
 * fields come from "expand".
 */
public class HotSection {
    public String title;
    public String text;
    public int ctrlType;
    public String ctrlParam;
    public BannerItem[] items;
}
