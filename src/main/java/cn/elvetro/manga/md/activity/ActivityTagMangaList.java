/*
 * Shows the manga list for one tag: start puts the tag into the intent, and onCreate closes the
 * screen when the tag is empty, otherwise titles the toolbar with it and hosts a
 * FragmentTagMangaList built from it.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.md.fragment.FragmentTagMangaList;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

/**
 * 标签相关的漫画列表界面
 */
public class ActivityTagMangaList extends BukaTranslucentFragmentActivity {

    private String tag;

    public static void start(Context context, String tag) {
        Intent intent = new Intent(context, ActivityTagMangaList.class);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_related_tag_manga);

        Bundle extras = getIntent().getExtras();
        // An empty or missing tag finishes the activity before any views or fragment are set up.
        tag = extras.getString("tag");
        if (TextUtils.isEmpty(tag)) {
            finish();
            return;
        }

        initViews();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding it again would put a duplicate in the container.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = FragmentTagMangaList
                    .newInstance(tag, 52, "");
            manager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

}
