package cn.elvetro.manga.md.db.buka;

/**
 * Row of ARTICLE_LIKE: the like state (1 liked, 0 not) the user last left on an article.
 */
public class ArticleLike {
    private long articleId;
    private Integer state;

    public ArticleLike() {
    }

    public ArticleLike(long articleId, Integer state) {
        this.articleId = articleId;
        this.state = state;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public Integer getState() {
        return state;
    }
}
