/*
 * App list screen that fills ActivityAppList with recommended apps from getRecomApps and tags both
 * item stats and app detail launches with REF_EXCHANGE as the referrer.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppListResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatEvents;

public class ActivityExchangeAppList extends ActivityAppList {

	@Override
	protected void onItemAction(int position, int appId) {
		StatEvents.reportAppAction(appId, position, ReferConstants.REF_EXCHANGE, ReferConstants.REF_EXCHANGE, "");
	}

	@Override
	protected void onAppClick(int appId) {
		// Passes the chosen app id and this list's referrer to the detail screen.
		Intent intent = new Intent(ActivityExchangeAppList.this, ActivityApp.class);
		intent.putExtra("appid", appId);
		intent.putExtra("ref", ReferConstants.REF_EXCHANGE);
		startActivity(intent);
	}

	@Override
	protected AppListResponse loadAppList() {
		ApiClient client = new ApiClient();
		return client.getRecomApps();
	}
}
