package cn.elvetro.manga.md.widget.presenter;

import android.content.Context;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.md.activity.ActivityArticleDetail;
import cn.elvetro.manga.md.widget.ArticleItemView;

/**
 * What a tap on an article row opens: the article itself, or its author's page. refer is the
 * list the row belongs to and tag its parameter.
 */
public class ArticlePresenter implements ArticleItemView.ArticleActionListener {
    private final Context context;
    private final int authorId;
    private final int articleId;
    private final int refer;
    private final String tag;

    public ArticlePresenter(Context context, int authorId, int articleId, int refer, String tag) {
        this.context = context;
        this.authorId = authorId;
        this.articleId = articleId;
        this.refer = refer;
        this.tag = tag;
    }

    @Override
    public void onContentClick() {
        ActivityArticleDetail.start(context, articleId, refer, tag);
    }

    @Override
    public void onAvatarClick() {
        ActivityLauncher.openUserCenter(context, authorId);
    }
}
