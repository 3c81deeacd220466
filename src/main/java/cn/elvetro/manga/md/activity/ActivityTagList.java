/*
 * Shows articles for one tag: the tag string from the intent becomes the toolbar title and the
 * argument of a FragmentTagList, and each onCreate sends an ArticleTagEvent with the tag and the
 * refer values that start put into the intent.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.md.fragment.FragmentTagList;
import cn.elvetro.manga.md.stat.ArticleTagEvent;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityTagList extends BukaTranslucentFragmentActivity {
    private String tag;
    private FragmentTagList tagListFragment;
    private Toolbar toolbar;
    /**
     * Source of the navigation, 0 when the intent has no extras bundle; only forwarded to
     * ArticleTagEvent.
     */
    private int refer;
    private String referParam;

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(tag);

        FragmentManager fm = getSupportFragmentManager();
        // Looked up under the "taglist" tag so a recreated activity keeps the restored instance
        // rather than adding another one.
        tagListFragment = (FragmentTagList) fm.findFragmentByTag("taglist");
        if (tagListFragment == null) {
            tagListFragment = new FragmentTagList();
            Bundle arguments = FragmentTagList.newArguments(tag);
            tagListFragment.setArguments(arguments);
            fm.beginTransaction().add(R.id.tag_list_fragment_container, tagListFragment, "taglist").commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tag_list);

        tag = getIntent().getStringExtra("tag");
        // getExtras can return null; refer then stays 0 and referParam null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            refer = bundle.getInt("refer");
            referParam = bundle.getString("refer_param");
        }

        // Runs after tag is read, since both the title and the fragment arguments use it.
        initViews();

        // Sent on every onCreate, including a recreation after a configuration change.
        ArticleTagEvent event = new ArticleTagEvent(tag, refer, referParam);
        event.send();
    }

    public static void start(Context context, String tag, int refer, String referParam) {
        Intent intent = new Intent(context, ActivityTagList.class);
        intent.putExtra("tag", tag);
        intent.putExtra("refer", refer);
        intent.putExtra("refer_param", referParam);
        context.startActivity(intent);
    }

}
