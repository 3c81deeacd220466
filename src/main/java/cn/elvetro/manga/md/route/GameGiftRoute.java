/*
 * Opens ActivityGameGift for a gift id taken from the second comma-separated field of data; the
 * first field is ignored.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityGameGift;

public class GameGiftRoute extends Route {
    private int giftId = 0;

    public GameGiftRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data) && data.contains(",")) {
            // With the -1 limit, "5," still has a second field. It is empty, fails to parse and
            // gives id 0, which isAvailable rejects.
            String[] s = data.split(",", -1);

            try {
                giftId = Integer.valueOf(s[1]);
            } catch (NumberFormatException e) {
                giftId = 0;
            }

            putInt("giftid", giftId);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityGameGift.class;
    }

    @Override
    public boolean isAvailable() {
        return giftId > 0;
    }
}
