/*
 * Shows the used monthly ticket list in a fragment, under a toolbar whose navigation button
 * finishes the activity.
 */
package cn.elvetro.manga.md.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.md.fragment.FragmentUsedMonthlyTicket;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityUsedMonthlyTicket extends BukaTranslucentFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_used_monthly_ticket);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first keeps a restored fragment from being added a second
        // time after the activity is recreated.
        FragmentUsedMonthlyTicket fragment = (FragmentUsedMonthlyTicket) fm.findFragmentByTag(FragmentUsedMonthlyTicket.TAG);
        if(fragment == null){
            fm.beginTransaction().add(R.id.container, FragmentUsedMonthlyTicket.newInstance(this),
                    FragmentUsedMonthlyTicket.TAG).commit();
        }
    }
}
