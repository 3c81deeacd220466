/*
 * Reports an "article_detail" stat event with the article id and refer code as decimal strings,
 * plus the refer parameter as given.
 */
package cn.elvetro.manga.md.stat;

public class ArticleDetailEvent extends BaseEvent {
    public ArticleDetailEvent(int aid, int refer, String referParam) {
        putString("aid", Integer.toString(aid));
        putString("refer", Integer.toString(refer));
        putString("refer_param", referParam);
    }

    @Override
    public String getName() {
        return "article_detail";
    }
}
