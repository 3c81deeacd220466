/*
 * Hosts a FragmentUserCollection for the user id in the uid extra, shows the title extra on the
 * toolbar and closes the screen from the navigation icon; StatReporter is told of each pause and
 * resume.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.fragment.FragmentUserCollection;

public class ActivityOtherUserCollection extends BukaTranslucentFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_other_user_collection);

        //初始化
        int uid = getIntent().getIntExtra("uid", 0);
        String title = getIntent().getStringExtra("title");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added only on first creation; when the activity is recreated the
        // fragment manager restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentUserCollection.newInstance(uid, ReferConstants.USER_PROFILE,"")).commit();
        }
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }
}
