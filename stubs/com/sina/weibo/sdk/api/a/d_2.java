// Stand-in for the old Weibo share SDK's IWeiboShareAPI, under the shortened names the code uses
// (not served by any registry).
package com.sina.weibo.sdk.api.a;

import android.app.Activity;

public interface d_2 {
    /** registerApp */
    boolean b();

    /** isWeiboAppInstalled */
    boolean a();

    /** sendRequest */
    boolean a(Activity activity, e_2 request);
}
