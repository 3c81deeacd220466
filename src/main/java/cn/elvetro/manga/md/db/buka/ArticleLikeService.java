package cn.elvetro.manga.md.db.buka;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The like state the user last left on each article, so a reopened article shows it.
 */
public class ArticleLikeService {
    private ArticleLikeDao dao;

    public ArticleLikeService() {
        dao = new DaoMaster(BukaDatabaseHelper.getInstance().getWritableDatabase())
                .newSession(IdentityScopeType.None).getArticleLikeDao();
    }

    public boolean hasRecord(long articleId) {
        return dao.load(articleId) != null;
    }

    public boolean isLiked(long articleId) {
        ArticleLike like = dao.load(articleId);
        return like != null && like.getState() != null && like.getState() == 1;
    }

    public void save(ArticleLike like) {
        dao.insertOrReplace(like);
    }

    /**
     * After a login the server's like flags are the ones to show: the records left from before go.
     */
    public void sync() {
        deleteAll();
    }

    public void deleteAll() {
        dao.deleteAll();
    }
}
