/*
 * Shows the replies under one comment and lets the user post a reply. onCreate reads the parent,
 * media and user ids from the intent, sets up the list view, and enables the reply button once the
 * first page loads. Both the button and a reply target picked in the list go through
 * showReplyDialog. It either explains why replying is blocked or opens the post screen, and a
 * successful post comes back through onActivityResult to refresh the list.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserLogin;

public class ActivitySubComment extends BukaTranslucentActivity implements ViewSubCommentList.SubCommentCallback {

    private Toolbar toolbar;

    private View shadowView;

    private int parentId;

    private int mediaId;

    private int userId;

    private String limitTips;

    private String commentTitle;

    private ImageView actButton;

    /**
     * Starts without a title. The extras pid, mid, uid and upid are read back in onCreate, and a
     * pid of 0 closes the screen.
     */
    public static void start(Context from, int pid, int mid, int uid, int upid) {
        start(from, pid, mid, uid, upid, null);
    }

    public static void start(Context from, int pid, int mid, int uid, int upid, String title) {
        Intent intent = new Intent(from, ActivitySubComment.class);
        intent.putExtra("pid", pid);
        intent.putExtra("mid", mid);
        intent.putExtra("uid", uid);
        intent.putExtra("upid", upid);
        intent.putExtra("title", title);
        from.startActivity(intent);
    }


    /**
     * Blocking reasons are checked in a fixed order: a locked thread, then a limit message from
     * the intent, then a required login. Only when none applies is the post screen opened. The
     * dialog cannot be cancelled by tapping outside it.
     */
    private void showReplyDialog(final int replyUid, final int replyCid) {
        AlertDialog.Builder builder = null;

        final int kReasonLogin = 1;

        int failReason = 0;
        // The login prompt appears only when postRestrict equals 1 and no user is logged in.
        if (subCommentList.postRestrict == kReasonLogin && !UserSession.getInstance().isLoggedIn()) {
            failReason = kReasonLogin;
        }

        if (subCommentList.locked
                || failReason != 0
                || !TextUtils.isEmpty(limitTips)) {
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
        }

        // A locked thread shows the server's message, or a default text when that message is
        // empty.
        if (subCommentList.locked) {
            final String hint = subCommentList.lockedMessage;
            builder.setMessage((TextUtils.isEmpty(hint) ? getString(R.string.commentReplyLockedTips) : hint));
            builder.setPositiveButton(R.string.btnOk, null);
        } else if (!TextUtils.isEmpty(limitTips)) {
            builder.setMessage(limitTips);
            builder.setPositiveButton(R.string.btnOk, null);
        } else if (failReason != 0) {
            builder.setMessage(R.string.commentReplyLoginTips);
            builder.setPositiveButton(R.string.homeUserLogin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityUserLogin.start(ActivitySubComment.this);
                }
            });
            builder.setNegativeButton(R.string.btnCancel, null);
        }

        if (builder != null) {
            builder.show();
        } else {
            startPostComment(replyUid, replyCid);
        }
    }

    /**
     * Request code 101 and result code 8 must match the check in onActivityResult for the list to
     * refresh after posting. Nothing is opened when the list has no comment content yet.
     */
    private void startPostComment(final int replyUid, final int replyCid) {
        final ChatMessage chatMessage = subCommentList.getCommentContent();
        if (chatMessage != null) {
            final String hintText = getString(R.string.replySomething, chatMessage.name);
            ActivityPostComment.startForResultWithTips(ActivitySubComment.this, 101, mediaId,
                    hintText, chatMessage.disId, replyUid, replyCid, subCommentList.allowImage, subCommentList.allowImageTip);
        }
    }

    /**
     * Closes when the intent has no extras, and sets the title only when a non-empty one was
     * passed. The reply button starts disabled and the shadow view starts transparent.
     */
    private void initViews() {
        if (getIntent().getExtras() == null) {
            finish();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(commentTitle)) {
            title.setText(commentTitle);
        }

        actButton = (ImageView) findViewById(R.id.iv_act);
        actButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActButtonClick();
            }
        });
        actButton.setEnabled(false);
        shadowView = findViewById(R.id.view_shadow);
        shadowView.setAlpha(0);
    }

    /**
     * Releases the list and drops the references so the views are not held after destroy.
     */
    private void releaseList() {
        if (subCommentList != null) {
            subCommentList.release();
            subCommentList = null;
        }
        toolbar = null;
    }

    private void onActButtonClick() {
        showReplyDialog(0, 0);
    }

    private ViewSubCommentList subCommentList = null;

    /**
     * A reply to a specific user and comment from the list goes through the same checks as the
     * toolbar button, which passes 0 and 0.
     */
    @Override
    public void onReplyTarget(int replyUid, int replyCid) {
        showReplyDialog(replyUid, replyCid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 8 for the post request refreshes the list; any other code leaves it
        // unchanged.
        if (requestCode == 101) {
            if (resultCode == 8 && subCommentList != null) {
                subCommentList.refresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_subcomment);

        parentId = getIntent().getIntExtra("pid", 0);
        mediaId = getIntent().getIntExtra("mid", 0);
        userId = getIntent().getIntExtra("uid", 0);
        // The limit tips come only from callers that add this extra; the start methods above do
        // not set it.
        limitTips = getIntent().getStringExtra("comment_limit_tips");
        commentTitle = getIntent().getStringExtra("title");
        if (parentId == 0) {
            finish();
        }

        initViews();
        subCommentList = (ViewSubCommentList) findViewById(R.id.subCommentList);
        if (subCommentList != null) {
            subCommentList.initList(null);
            subCommentList.setParentCid(parentId);
            subCommentList.setmCommentCallback(this);

            // Both start methods set upid, so this key is present whenever the screen is opened
            // through them.
            if (getIntent().getExtras().containsKey("upid")) {
                int upid = getIntent().getExtras().getInt("upid");
                subCommentList.setUpUid(upid);
            }

            // setReset(true) is applied only when the logged-in user's id equals the uid extra.
            if (UserSession.getInstance().isLoggedIn()) {
                if (UserSession.getInstance().getUserInfo().getUserId() == userId) {
                    subCommentList.setReset(true);
                }
            }

            // The reply button is enabled after the first successful page load, so the toolbar
            // button cannot start the reply flow before the list has loaded its lock and
            // restriction flags.
            subCommentList.setIViewNetListItemListener(new ViewNetListBase.ItemListener() {
                @Override
                public void onLoadFailed() {
                }

                @Override
                public void onLoadSucceeded() {
                    if (actButton != null) {
                        actButton.setEnabled(true);
                    }
                }

                @Override
                public void onItemsEmpty() {
                }
            });

            subCommentList.setDisplayShadowListener(new ViewNetListBase.DisplayShadowListener() {
                @Override
                public void onShadowChanged(boolean showShadow, int offset) {

                }
            });
            subCommentList.loadNextPage();
        }
    }

    @Override
    protected void onDestroy() {
        releaseList();
        super.onDestroy();
    }

    /**
     * The statistics reporter is told the screen stopped before the base pause runs, and that it
     * started before the base resume runs.
     */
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
