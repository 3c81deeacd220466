/*
 * Opens a goods page from data of the form "type,id", where only types 2 and 4 are accepted. Type
 * 2 goes to ActivityComicShow and type 4 to ActivityPhysicalGoods.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.md.activity.ActivityComicShow;
import cn.elvetro.manga.md.activity.ActivityPhysicalGoods;
import cn.elvetro.manga.md.model.json.JsonMap;

public class GoodsRoute extends Route {
    /**
     * Stays 0 unless data holds type 2 or 4.
     */
    private int goodsType = 0;
    private int goodsId = 0;

    public GoodsRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data) && data.contains(",")) {
            String[] s = data.split(",", -1);
            try {
                goodsType = Integer.valueOf(s[0]);
            } catch (NumberFormatException e) {
                goodsType = 0;
            }
            // Any other type is reset to 0 and no extras are added, so "3,17" is unavailable while
            // "4,17" opens goods 17.
            if (goodsType == 2 || goodsType == 4) {
                try {
                    goodsId = Integer.valueOf(s[1]);
                } catch (NumberFormatException e) {
                    goodsId = 0;
                }

                putInt("key_clsid", goodsType);
                putInt("key_gid", goodsId);

                if (params != null) {
                    putInt("ref", params.optInt("refer", 0));
                    putString("ref_param", params.optString("refer_param", ""));
                }
            } else {
                goodsType = 0;
            }
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        // Checks only for type 2, since isAvailable already limits every other launch to type 4.
        return goodsType == 2 ? ActivityComicShow.class : ActivityPhysicalGoods.class;
    }

    @Override
    public boolean isAvailable() {
        return goodsType > 0 && goodsId > 0;
    }
}
