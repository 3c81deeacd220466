/*
 * Shows a coupon list screen. launch packs a title and an argument bundle into the intent, and
 * onCreate reads them back to set the title, decide whether a history link appears, and host a
 * FragmentUserCoupons built from that same bundle. The history link reopens this same activity
 * with a copy of the bundle whose type is 2.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.md.fragment.FragmentUserCoupons;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityUserCoupons extends BukaTranslucentFragmentActivity
{
    /**
     * Callers must pass a non-null args bundle, because onCreate reads ints from it directly
     * without a null check.
     */
    public static void launch(Context context,String title,Bundle args){
        Intent intent=new Intent(context,ActivityUserCoupons.class);
        intent.putExtra("args",args);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_coupon);

        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        String title=getIntent().getStringExtra("title");
        // An empty or missing title leaves whatever text the layout already shows.
        if(!TextUtils.isEmpty(title)){
            TextView titleView=(TextView) findViewById(R.id.title);
            titleView.setText(title);
        }

        Bundle args=getIntent().getBundleExtra("args");
        int type=args.getInt("type");
        args.getInt("cls");
        boolean isSelectMode=args.getBoolean("select_mode");
        final Bundle finalArgs=args;

        TextView historyView=(TextView) findViewById(R.id.history);
        // Only a type-1 list outside select mode offers history. INVISIBLE rather than GONE keeps
        // the link's space in the layout.
        if(type==1 && !isSelectMode){
            historyView.setVisibility(View.VISIBLE);
            historyView.setOnClickListener(v -> {
                // open the same list again with type 2 (history)
                Bundle newArgs=new Bundle();
                // Copying every key means the history list gets the same settings as this one,
                // except for type.
                newArgs.putAll(finalArgs);
                newArgs.putInt("type",2);
                launch(baseContext,getString(R.string.coupon_history),newArgs);
            });
        }else{
            historyView.setVisibility(View.INVISIBLE);
        }

        // After recreation the fragment manager restores the existing fragment under TAG, so
        // adding one only when none is found avoids stacking a second copy.
        if(getSupportFragmentManager().findFragmentByTag(FragmentUserCoupons.TAG)==null){
            FragmentUserCoupons frag=FragmentUserCoupons.newInstance(this,args);
            getSupportFragmentManager().beginTransaction().add(R.id.container,frag,FragmentUserCoupons.TAG).commit();
        }
    }
}
