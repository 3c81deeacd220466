/*
 * Maps an integer login platform code to its login handler and to the string resource holding its
 * display name. Both switches cover the same codes: 5, 2, 3 and 9. Any other code gives null from
 * createOauthHandler and 0 from getOauthNameRes, so those values mean the code is not supported.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.ui.FacebookLogin;
import cn.elvetro.manga.ui.MeizuLoginHelper;
import cn.elvetro.manga.ui.QqLoginHelper;
import cn.elvetro.manga.ui.WeiboLoginHelper;
import cn.elvetro.wbk.ui.R;

public class OauthHelper {
	
	public static ThirdPartyLogin createOauthHandler(int oauthPlatform) {
		ThirdPartyLogin oauthHandler = null;
		switch (oauthPlatform){
		case 5:
			oauthHandler = new FacebookLogin();
			break;
		case 2:
			oauthHandler = new WeiboLoginHelper();
			break;
		case 3:
			oauthHandler = new QqLoginHelper();
			break;
		case 9:
			oauthHandler = new MeizuLoginHelper();
			break;
		default:
			break;
		}
		return oauthHandler;
	}
	
	public static int getOauthNameRes(int oauthPlatform) {
		int ret = 0;
		switch (oauthPlatform){
		case 5:
			ret = R.string.oauthFacebook;
			break;
		case 2:
			ret = R.string.oauthSina;
			break;
		case 3:
			ret = R.string.oauthQQ;
			break;
		case 9:
			ret = R.string.oauthMeizu;
			break;
		default:
			break;
		}
		return ret;
	}
}
