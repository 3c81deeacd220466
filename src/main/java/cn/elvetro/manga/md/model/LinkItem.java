package cn.elvetro.manga.md.model;

/**
 * A text link under a manga's detail: its label and the web page it opens.
 */
public class LinkItem {
    public String title;
    public String url;
}
