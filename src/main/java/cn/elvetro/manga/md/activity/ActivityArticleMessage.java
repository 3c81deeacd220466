/*
 * Sets up the article-message screen. It clears the download error notification through
 * DownloadNotifier, makes the toolbar arrow close the screen, and lets the all_article view open
 * the user center for the signed-in user. The list itself comes from FragmentArticleMessage, which
 * is added to the container once.
 */
package cn.elvetro.manga.md.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentArticleMessage;
import cn.elvetro.manga.service.DownloadNotifier;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityArticleMessage extends BukaTranslucentFragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_article_message);

        new DownloadNotifier(this).cancelError();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.all_article).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is read from the session at click time, so it matches whoever is
                // signed in when the view is tapped.
                int userId = UserSession.getInstance().getUserInfo().getUserId();
                ActivityUserCenter.start(ActivityArticleMessage.this, userId, 2);
            }
        });
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentArticleMessage.newInstance(this))
                    .commit();
        }
    }
}
