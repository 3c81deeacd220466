/*
 * Plain holder for one article row: the all-fields constructor takes every column in declared
 * order, and the getters and setters carry values to and from ArticleDataBaseDao. Boxed fields may
 * hold null while the int fields cannot, so a new Article() starts with userId 0 and status 0,
 * which is a draft.
 */
package cn.elvetro.manga.md.db.editor;

import java.util.Date;

/**
 * Row of ARTICLE: an article draft of the editor. status: 0 draft, 1 ready, 2 publishing, 3 failed.
 * type is the chosen category, tags the ';'-separated tags, recomJson the recommended manga as a
 * JSON array, source 1 when original, sourceText and sourceUrl where it comes from otherwise.
 */
public class Article {
    /**
     * A Long so a new draft can carry no id at all; insertArticle returns the row id that the
     * insert produced.
     */
    private Long id;
    /**
     * Set only by the all-fields constructor, with no setter, so it stays fixed for the object's
     * life.
     */
    private int userId;
    private String title;
    private String content;
    private int status;
    /**
     * Boxed, so a row can hold no error code at all, unlike status.
     */
    private Integer errorCode;
    /**
     * Written only by the constructor or setUpdateTime.
     */
    private Date time;
    private String type;
    private String tags;
    private String recomJson;
    private Integer source;
    private String sourceText;
    /**
     * Set only by the constructor; it has a getter but no setter.
     */
    private String sourceUrl;

    public Article() {
    }

    public Article(Long id, int userId, String title, String content, int status, Integer errorCode, Date time,
                   String type, String tags, String recomJson, Integer source, String sourceText, String sourceUrl) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.content = content;
        this.status = status;
        this.errorCode = errorCode;
        this.time = time;
        this.type = type;
        this.tags = tags;
        this.recomJson = recomJson;
        this.source = source;
        this.sourceText = sourceText;
        this.sourceUrl = sourceUrl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Date getTime() {
        return time;
    }

    public void setUpdateTime(Date time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getRecomJson() {
        return recomJson;
    }

    public void setRecomJson(String recomJson) {
        this.recomJson = recomJson;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
