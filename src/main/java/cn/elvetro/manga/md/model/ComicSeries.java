/*
 * Holds a manga's id, title, author, cover URL, update text, type and chapter id. Only the
 * six-argument constructor sets updateInfo, and several setter names differ from their getters.
 */
package cn.elvetro.manga.md.model;

/**
 * A manga shown as a card: in an article (PostDetail) and in the user centre's series lists.
 */
public class ComicSeries {
    private int id;
    private String title;
    private String author;
    private String coverUrl;
    private String updateInfo;
    private int type;
    private int chapterId;

    public ComicSeries() {
    }

    public ComicSeries(int id, String title, String author, String coverUrl, String updateInfo, int type) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.coverUrl = coverUrl;
        this.updateInfo = updateInfo;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    /**
     * Sets the value getId returns.
     */
    public void setMid(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets the value getTitle returns.
     */
    public void setName(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Sets the value getCoverUrl returns.
     */
    public void setLogo(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * No constructor or setter here assigns chapterId, so it keeps its default of 0.
     */
    public int getChapterId() {
        return chapterId;
    }
}
