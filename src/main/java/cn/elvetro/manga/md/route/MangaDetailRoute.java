/*
 * Opens a manga detail page for the id in data, using HDActivityMangaDetail on the official
 * version and ActivityMangaDetail otherwise.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.hd.HDActivityMangaDetail;

public class MangaDetailRoute extends Route {
    public MangaDetailRoute(String data, JsonMap params) {
        super(data, params);

        // Needed only so the opt lookups below work without params; the base constructor has
        // already copied the extras.
        if (this.params == null) {
            this.params = new JsonMap();
        }
        int mangaId = 0;
        try {
            // "123" gives mangaId 123; null or non-numeric data gives 0, and the route stays
            // available.
            mangaId = data == null ? 0 : Integer.valueOf(data);
        } catch (NumberFormatException e) {
            mangaId = 0;
        }
        int ref = this.params.optInt("refer", 0);
        String refParam = this.params.optString("refer_param", "");
        putInt("mangaId", mangaId);
        putInt("ref", ref);
        putString("ref_param", refParam);
    }

    @Override
    protected Class<?> getActivityClass() {
        return VersionType.isOfficialVersion() ? HDActivityMangaDetail.class : ActivityMangaDetail.class;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
