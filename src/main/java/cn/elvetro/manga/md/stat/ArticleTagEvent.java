/*
 * Reports an "article_tag" stat event with the tag, the refer code as a decimal string, and the
 * refer parameter.
 */
package cn.elvetro.manga.md.stat;

public class ArticleTagEvent extends BaseEvent {
    public ArticleTagEvent(String tag, int refer, String referParam) {
        putString("tag", tag);
        putString("refer", Integer.toString(refer));
        putString("refer_param", referParam);
    }

    @Override
    public String getName() {
        return "article_tag";
    }
}
