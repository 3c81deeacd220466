/*
 * Chooses the WeChat app id for the build and checks whether WeChat can take requests. Official
 * builds use one id. Other builds pick one by exact channel name, google, google2 or google3, and
 * any other channel gets the default id.
 */
package cn.elvetro.manga.util;

import android.content.Context;

import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.VersionType;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatConfig {

    public static boolean isWeChatInstalled(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WeChatConfig.getAppId(), false);
        // Being installed is not enough: the installed app's API level must be at least the SDK's
        // Build.SDK_INT.
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT;
    }

    public static String getAppId() {
        if (VersionType.isOfficialVersion()) {
            return "YOUR_WECHAT_APP_ID_OFFICIAL";
        } else {
            if (ChannelInfo.getChannel().equals("google")) {
                return "YOUR_WECHAT_APP_ID_GOOGLE";
            } else if (ChannelInfo.getChannel().equals("google2")) {
                return "YOUR_WECHAT_APP_ID_GOOGLE2";
            } else if (ChannelInfo.getChannel().equals("google3")) {
                return "YOUR_WECHAT_APP_ID_GOOGLE3";
            } else {
                return "YOUR_WECHAT_APP_ID_DEFAULT";
            }
        }
    }
}
