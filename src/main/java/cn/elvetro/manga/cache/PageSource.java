/*
 * Identifies a page by url and lists sources to download it from.
 */
package cn.elvetro.manga.cache;

import java.util.ArrayList;

public class PageSource {
    public String url = "";
    public ArrayList<PageUrl> sources = new ArrayList<PageUrl>();
}
