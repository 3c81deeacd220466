/*
 * Opens ActivityAnimatedManga for the manga id in data, passing on the refer fields from params.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.model.json.JsonMap;

public class AnimatedMangaRoute extends Route {
    public AnimatedMangaRoute(String data, JsonMap params) {
        super(data, params);

        // Replaced only for the opt lookups below; fillExtras has already run, so the empty map
        // adds no extras.
        if (this.params == null) {
            this.params = new JsonMap();
        }
        int mangaId = 0;
        try {
            // Null or non-numeric data gives id 0, and the route still counts as available.
            mangaId = data == null ? 0 : Integer.valueOf(data);
        } catch (NumberFormatException e) {
            mangaId = 0;
        }
        int ref = this.params.optInt("refer", 0);
        String refParam = this.params.optString("refer_param", "");
        putInt("mid", mangaId);
        putInt("ref", ref);
        putString("ref_param", refParam);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityAnimatedManga.class;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
