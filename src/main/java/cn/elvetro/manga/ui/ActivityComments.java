/*
 * Shows one user's comments in a ViewCommentList. The user id comes from the intent, or from the
 * logged-in session when the intent gives none. Load callbacks show or hide an empty view, and
 * scroll reports fade a shadow view. finish() is overridden so that, when no refer extra was
 * passed, ActivityMain is started with NEW_TASK and CLEAR_TOP before the activity closes; the back
 * key goes through the same path.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityMain;

public class ActivityComments extends BukaTranslucentActivity {

    private ViewCommentList commentList;
    private EmptyView emptyView;
    private View shadowView;
    private TextView titleView;
    private int userId = 0;
    private String userName = null;

    private void initViews() {
        Intent intent = getIntent();
        userId = intent.getIntExtra("intent_key_userid", 0);
        // A userId of 0 means the current user. If nobody is logged in, the activity finishes
        // (which still opens ActivityMain when refer is absent) and view setup is skipped. The
        // name extra is read only for another user's id, so the current user's screen keeps its
        // existing title.
        if (userId == 0) {
            UserSession session = UserSession.getInstance();
            if (!session.isLoggedIn()) {
                finish();
                return;
            } else {
                userId = session.getUserInfo().getUserId();
            }
        } else {
            userName = intent.getStringExtra("intent_key_name");
        }

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title);

        if (userName != null && !userName.equals("")) {
            titleView.setText(userName);
        }

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        shadowView = findViewById(R.id.view_shadow);
        commentList = (ViewCommentList) findViewById(R.id.commentList);
        commentList.initList(null);
        commentList.setUid(userId);
        commentList.setIViewUserCommentList(new ViewNetListBase.ItemListener() {
            @Override
            public void onLoadSucceeded() {
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed() {
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onItemsEmpty() {
            }
        });
        commentList.setDisplayShadowListener(new ViewNetListBase.DisplayShadowListener() {
            @Override
            public void onShadowChanged(boolean visiable, int top) {
                if (visiable) {
                    // Alpha fades linearly over the first 210 px of top: top 0 gives alpha 1, 105
                    // gives 0.5 and 210 gives 0. A negative top counts as 0.
                    float percent = top < 0 ? 0 : (float) ((top * 1.0) / 210);
                    shadowView.setAlpha(1 - percent);
                } else {
                    shadowView.setAlpha(1);
                }
            }
        });
        commentList.refresh();
    }

    @Override
    public void finish() {
        String refer = getIntent().getStringExtra("refer");
        if (refer == null) {
            Intent intent = new Intent(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);//重置栈
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comments);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // commentList can still be null here if initViews returned early for a logged-out user.
        if (commentList != null) {
            commentList.release();
        }
        super.onDestroy();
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
