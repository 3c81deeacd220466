/*
 * Plain holder for one picture row, tied to a draft by articleId, which is the value
 * ArticleDataBaseDao uses to find and delete pictures.
 */
package cn.elvetro.manga.md.db.editor;

/**
 * Row of ARTICLE_PIC: a local picture of an article draft; remoteId is the id the upload returned.
 */
public class ArticlePic {
    private Long id;
    private String path;
    /**
     * A primitive long, so every picture carries some article id; it is 0 on a new ArticlePic().
     */
    private long articleId;
    /**
     * Boxed, and null until setRemoteId or the constructor gives it a value.
     */
    private Integer remoteId;
    /**
     * Set only by the constructor, as are path and picThumb.
     */
    private String picUrl;
    private String picThumb;

    public ArticlePic() {
    }

    public ArticlePic(Long id, String path, long articleId, Integer remoteId, String picUrl, String picThumb) {
        this.id = id;
        this.path = path;
        this.articleId = articleId;
        this.remoteId = remoteId;
        this.picUrl = picUrl;
        this.picThumb = picThumb;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public long getArticleId() {
        return articleId;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Integer remoteId) {
        this.remoteId = remoteId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPicThumb() {
        return picThumb;
    }
}
