/*
 * Opens the wallet activity with only the extras copied from params, and only when a user is
 * logged in and the build is not the official version.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityBukaWallet;
import cn.elvetro.manga.md.model.json.JsonMap;

public class WalletRoute extends Route {
    public WalletRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityBukaWallet.class;
    }

    @Override
    public boolean isAvailable() {
        return UserSession.getInstance().isLoggedIn() && !VersionType.isOfficialVersion();
    }
}
