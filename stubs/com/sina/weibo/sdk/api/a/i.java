// Stand-in for the old Weibo share SDK's WeiboShareSDK factory, under the shortened name the code
// uses (not served by any registry). The Weibo app is not here: the API reports it missing and
// sends nothing, so nothing is ever shared.
package com.sina.weibo.sdk.api.a;

import android.app.Activity;
import android.content.Context;

public class i {
    /** createWeiboAPI */
    public static d_2 a(Context context, String appKey) {
        return new d_2() {
            @Override
            public boolean b() {
                return false;
            }

            @Override
            public boolean a() {
                return false;
            }

            @Override
            public boolean a(Activity activity, e_2 request) {
                return false;
            }
        };
    }
}
