/*
 * App list screen that fills ActivityAppList with hot games, prefixes each title with its rank,
 * and tags stats and detail launches with REF_HOT_APP.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.AppListResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatEvents;

public class ActivityHotAppList extends ActivityAppList {

	@Override
	protected void onItemAction(int position, int appId) {
		StatEvents.reportAppAction(appId, position, ReferConstants.REF_HOT_APP,
				ReferConstants.REF_HOT_APP, "");
	}

	@Override
	protected void onAppClick(int appId) {
		Intent intent = new Intent(this, ActivityApp.class);
		intent.putExtra("appid", appId);
		intent.putExtra("ref", ReferConstants.REF_HOT_APP);
		startActivity(intent);
	}

	@Override
	protected AppListResponse loadAppList() {
		ApiClient client = new ApiClient();
		AppListResponse list = client.getHotGames();
		// A response without items is returned as null. Otherwise titles are rewritten in place
		// with a 1-based rank, e.g. the third item "Foo" becomes "3.Foo".
		if(list != null && list.items != null){
			int appCount = list.items.length;
			for(int i=0; i<appCount; i++){
				AppInfo appInfo = list.items[i];
				appInfo.title = String.format("%d.%s", i+1, appInfo.title);
			}
		}else{
			list = null;
		}
		return list;
	}
}
