/*
 * Opens a recommendation list screen. launch packs the recommend type, title and referral source
 * into extras, and onCreate reads them back, sets the title and hosts a FragmentRecommendMore
 * built from them. The fragment is looked up by its tag first, so an activity recreated from saved
 * state keeps the restored fragment instead of adding a second one.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendMore;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

/*推荐列表页*/
public class ActivityRecommendMore extends BukaTranslucentFragmentActivity {

    /**
     * @param refer         来源
     * @param referParam    来源参数
     */
    public static void launch(Context context, int recommendType, String title, int refer, String referParam) {
        Intent intent = new Intent(context, ActivityRecommendMore.class);
        intent.putExtra("sid", recommendType);
        intent.putExtra("title", title);
        intent.putExtra("refer", refer);
        intent.putExtra("refer_param", referParam);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recommend_more);
        Bundle bundle = getIntent().getExtras();
        String title = null;
        // These defaults of 0 and null apply when the intent has no extras.
        int recNum = 0;
        int refer = 0;
        String referParam = null;
        if (bundle != null) {
            // The recommend type travels under the "sid" key, matching launch.
            recNum = bundle.getInt("sid");
            title = bundle.getString("title");
            refer = bundle.getInt("refer");
            referParam = bundle.getString("refer_param");
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // An empty or missing title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        FragmentRecommendMore fragment = (FragmentRecommendMore) getSupportFragmentManager().findFragmentByTag(FragmentRecommendMore.TAG);
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentRecommendMore.newInstance(recNum, refer, referParam), FragmentRecommendMore.TAG)
                    .commit();
        }
    }
}
