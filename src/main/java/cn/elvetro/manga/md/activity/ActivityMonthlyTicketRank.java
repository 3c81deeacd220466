/*
 * Opens a monthly-ticket ranking screen. start packs a function type and a parameter string into
 * the intent under "func" and "param"; onCreate reads them back and passes them to
 * FragmentMonthlyTicketRank.newInstance. The fragment is created only when no fragment with its
 * tag exists, so one restored after recreation keeps its own arguments.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.manga.md.fragment.FragmentMonthlyTicketRank;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityMonthlyTicketRank extends BukaTranslucentFragmentActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private int funcType;
    private String paramValue;

    /**
     * The "func" and "param" keys must match the ones onCreate reads.
     */
    public static void start(Context context, int funcType, String paramValue) {
        Bundle bundle = new Bundle();
        bundle.putInt("func", funcType);
        bundle.putString("param", paramValue);

        Intent intent = new Intent(context, ActivityMonthlyTicketRank.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_monthly_ticket_rank);
        // Binding has to follow setContentView because it looks the toolbar up in the inflated
        // layout.
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();

        // Without extras, funcType stays 0 and paramValue stays null, and both are passed to the
        // fragment as they are.
        if (bundle != null) {
            funcType = bundle.getInt("func");
            paramValue = bundle.getString("param");
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentMonthlyTicketRank fragment = (FragmentMonthlyTicketRank) getSupportFragmentManager().findFragmentByTag(FragmentMonthlyTicketRank.TAG);

        if (fragment == null) {
            fragment = FragmentMonthlyTicketRank.newInstance(funcType, paramValue);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, FragmentMonthlyTicketRank.TAG).commit();
        }
    }
}
