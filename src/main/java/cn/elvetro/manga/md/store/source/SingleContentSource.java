/*
 * Fetches each home recommendation page directly with the user's saved recommendation settings,
 * gender and age, and keeps page 0 in the local store.
 */
package cn.elvetro.manga.md.store.source;

import android.content.Context;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.model.k.b.FeedPage;

public class SingleContentSource implements ContentSource {

    private Context context;
    private LocalContentSource store;

    public SingleContentSource(Context context, LocalContentSource store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public FeedPage load(int pageIndex, boolean clearCache) {
        int refSource = SettingsPrefs.getInstance().getMainUserRecommendPage(context);
        int gender = SettingsPrefs.getInstance().getUserGuideGender(context);
        String ageRange = SettingsPrefs.getInstance().getUserGuideAge(context);
        ApiClient client = new ApiClient();
        // clearCache is ignored; the one-based page number sent is pageIndex plus 1.
        FeedPage page = client.getRecommendHomeV3(pageIndex + 1, refSource, gender, ageRange);
        if (pageIndex == 0) {
            // store.save itself skips null, failed or empty pages.
            store.save(page);
        }
        return page;
    }
}
