/*
 * Runs a network connection test inside a ViewNetConnectTest for the ids in the extra_mid and
 * extra_cid extras, both defaulting to 0. The test starts in onCreate right after the view's init,
 * and onDestroy stops it and then releases the view. StatReporter is told of each resume and pause
 * after the superclass call.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.common.widget.ViewNetConnectTest;
import cn.elvetro.manga.logic.StatReporter;

/**
 * 网络性能测试活动
 */
public class ActivityNetConnectTest extends BukaTranslucentActivity {

    private ViewNetConnectTest connectTestView;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_net_connect_test);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        connectTestView = (ViewNetConnectTest)findViewById(R.id.network_connect_test);
        // The view is initialised before startTest receives the two ids.
        connectTestView.init();

        int mid = getIntent().getIntExtra("extra_mid",0);
        int cid = getIntent().getIntExtra("extra_cid",0);
        connectTestView.startTest(mid, cid);
    }

    @Override
    protected void onDestroy() {
        if(connectTestView != null){
            // The test is stopped before the view is released, and both steps are skipped if the
            // view was never found.
            connectTestView.stopTest();
            connectTestView.release();
        }
        super.onDestroy();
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
