/*
 * Shows the user's order list by hosting FragmentUserOrder inside R.id.container, under a toolbar
 * whose navigation button finishes the activity. Each creation also turns off the physical goods
 * tip for the signed-in user, and resume and pause are reported to StatReporter.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;

public class ActivityUserOrder extends BukaTranslucentFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_order);

        // The tag lookup stops a fragment restored after recreation from being joined by a second
        // copy.
        if (getSupportFragmentManager().findFragmentByTag(FragmentUserOrder.TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentUserOrder(), FragmentUserOrder.TAG).commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs on every creation and writes false under the current user's id.
        SettingsPrefs.getInstance().setPhysicalGoodsTips(this, UserSession.getInstance().getUserInfo().getUserId(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }
}
