/*
 * Plain holder for one manga's id, title, cover, count and note.
 */
package cn.elvetro.manga.logic;

public class MangaItem {
    public int id;
    public String title;
    public String cover;
    public int count;
    public String note;
}
