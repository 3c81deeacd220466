package cn.elvetro.manga.md.model.j;

import cn.elvetro.manga.logic.AppInfo;

/**
 * Ranked app section of the home page, filled by HomeData.parse; text and control fields come
 * from its "expand" object.
 */
public class RankSection {
    public String title;
    public String text;
    public int ctrlType;
    public String ctrlParam;
    public AppInfo[] items;
}
