/*
 * Lists the apps of one category, whose id comes from the clsid extra. Taps open ActivityApp with
 * the category referrer, and item actions are reported under it.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppListResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatEvents;

public class
        ActivityAppCategory extends ActivityAppList {
    private int clsId;

    @Override
    protected void onItemAction(int action, int appId) {
        StatEvents.reportAppAction(appId, action, ReferConstants.REF_APP_CATEGORY, ReferConstants.REF_APP_CATEGORY, "");
    }

    @Override
    protected void onAppClick(int appId) {
        // autodownload is left unset, so ActivityApp opens without starting a download.
        Intent intent = new Intent(this, ActivityApp.class);
        intent.putExtra("appid", appId);
        intent.putExtra("ref", ReferConstants.REF_APP_CATEGORY);
        startActivity(intent);
    }

    @Override
    protected AppListResponse loadAppList() {
        return new ApiClient().getAppItems(clsId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing or non-positive id finishes the activity, and super.onCreate still runs after
        // that.
        clsId = getIntent().getIntExtra("clsid", 0);
        if (clsId <= 0) {
            finish();
        }
        super.onCreate(savedInstanceState);
    }
}
