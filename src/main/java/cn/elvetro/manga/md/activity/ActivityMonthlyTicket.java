/*
 * Hosts FragmentMonthlyTicket for a logged-in user and closes at once otherwise. The toolbar's
 * back arrow finishes the activity, and the usage-record view opens ActivityUsedMonthlyTicket. The
 * fragment is added only when none is found under its tag, so after recreation the restored one is
 * reused instead of being stacked twice.
 */
package cn.elvetro.manga.md.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentMonthlyTicket;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityMonthlyTicket extends BukaTranslucentFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSession mSession = UserSession.getInstance();
        if (!mSession.isLoggedIn()) {
            // Returning after finish matters: without it, setContentView and the rest of setup
            // would still run for a logged-out user.
            finish();
            return;
        }

        setContentView(R.layout.act_monthly_ticket);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.usage_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMonthlyTicket.this, ActivityUsedMonthlyTicket
                        .class);
                startActivity(intent);
            }
        });

        FragmentMonthlyTicket fragment = (FragmentMonthlyTicket) getSupportFragmentManager()
                .findFragmentByTag(FragmentMonthlyTicket.TAG);

        if (fragment == null) {
            fragment = FragmentMonthlyTicket.newInstance(this);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment,
                    FragmentMonthlyTicket.TAG).commit();
        }

        // Runs only on the logged-in path, after the layout and fragment are set up.
        UnreadCount.getInstance().disableNotify();
    }
}
