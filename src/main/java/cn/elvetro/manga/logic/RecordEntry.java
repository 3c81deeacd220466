/*
 * Holds one reading-progress record: comic id, name, chapter, page and an extra value.
 */
package cn.elvetro.manga.logic;

public class RecordEntry {
    public int id;       // 漫画id
    public String name;  // 漫画名
    public int chapter;  // 当前章节
    public int page;     // 阅读页码
    public int extra;    // 额外数据

    public RecordEntry() {  }

    public RecordEntry(int id, String name, int chapter, int page, int extra) {
        this.id = id;
        // A null name becomes "", since RecordStore calls name.replace when writing; the no-arg
        // constructor leaves name null.
        this.name = name == null ? "" : name;
        this.chapter = chapter;
        this.page = page;
        this.extra = extra;
    }
}
