/*
 * Wraps the article and picture DAOs in a few queries keyed by user id and article id. Every
 * method goes straight to the database, because the session keeps no identity cache.
 * ArticleDataBaseHelper.init must have run before the constructor, or getInstance yields null.
 */
package cn.elvetro.manga.md.db.editor;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.List;

/**
 * The article drafts and their pictures, over the editor schema that ArticleDataBaseHelper opens.
 */
public class ArticleDataBaseDao {
    private ArticleDao articleDao;
    private ArticlePicDao picDao;

    public ArticleDataBaseDao() {
        // With IdentityScopeType.None each query builds fresh objects, so two lists of the same
        // article hold distinct instances, and an edit to one is not seen by the other until
        // updateArticle stores it.
        DaoSession session = new DaoMaster(ArticleDataBaseHelper.getInstance().getWritableDatabase())
                .newSession(IdentityScopeType.None);
        articleDao = session.getArticleDao();
        picDao = session.getArticlePicDao();
    }

    public List<Article> queryArticle(long articleId) {
        return articleDao.queryBuilder().where(ArticleDao.Properties.Id.eq(articleId)).list();
    }

    /**
     * A user's drafts, the latest first.
     */
    public List<Article> queryDrafts(int uid) {
        return articleDao.queryBuilder().where(ArticleDao.Properties.Uid.eq(uid))
                .orderDesc(ArticleDao.Properties.Date).list();
    }

    /**
     * A user's articles still marked as being published (status 2).
     */
    public List<Article> queryUserArticles(int uid) {
        return articleDao.queryBuilder().where(ArticleDao.Properties.Uid.eq(uid),
                ArticleDao.Properties.Status.eq(2)).list();
    }

    /**
     * A user's articles whose publishing failed (status 3).
     */
    public long countFailed(int uid) {
        // Counts in SQL rather than loading the rows; for example, three failed drafts of uid 7
        // give 3.
        return articleDao.queryBuilder().where(ArticleDao.Properties.Uid.eq(uid),
                ArticleDao.Properties.Status.eq(3)).buildCount().count();
    }

    public long insertArticle(Article article) {
        return articleDao.insert(article);
    }

    public void updateArticle(Article article) {
        articleDao.update(article);
    }

    public void deleteArticle(long articleId) {
        // Removes only the article row; its pictures stay until deletePics is called with the same
        // id.
        articleDao.deleteByKey(articleId);
    }

    public List<ArticlePic> queryPics(long articleId) {
        return picDao.queryBuilder().where(ArticlePicDao.Properties.Aid.eq(articleId)).list();
    }

    public void insertArticlePic(ArticlePic pic) {
        picDao.insert(pic);
    }

    public void deletePics(long articleId) {
        // Loads the matching pictures first and deletes them in one transaction; when nothing
        // matches, nothing is deleted.
        picDao.deleteInTx(queryPics(articleId));
    }
}
