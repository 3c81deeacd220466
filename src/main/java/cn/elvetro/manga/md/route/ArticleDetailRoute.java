/*
 * Opens ActivityArticleDetail for the article id in data. Unlike most routes here, it stores the
 * refer fields under the keys "refer" and "refer_param" rather than "ref".
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityArticleDetail;
import cn.elvetro.manga.md.model.json.JsonMap;

public class ArticleDetailRoute extends Route {
    private int articleId = 0;

    public ArticleDetailRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            try {
                articleId = Integer.valueOf(data);
            } catch (NumberFormatException e) {
                articleId = 0;
            }
            // Set only for non-empty data; a non-number yields 0, which isAvailable rejects, as it
            // does the official version.
            putInt("article_id", articleId);
            if (params != null) {
                putInt("refer", params.optInt("refer", 0));
                putString("refer_param", params.optString("refer_param", ""));
            }
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityArticleDetail.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion() && articleId > 0;
    }
}
