/*
 * Shows another user's public profile for the uid extra and finishes at once when it is 0.
 * onCreate binds the views and starts UserInfoTask, which shows a loading box, fetches the profile
 * through ApiClient off the main thread, and on a result with code 0 fills in the header, counts,
 * location, birthday, signature and vip text. Any other result shows a retry message, whose button
 * calls onRetry to start a fresh task. The collection and comment rows become clickable only when
 * their mask bit is clear and their count is nonzero, and they open the user's collection or
 * comment screens.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserInfoResult;
import cn.elvetro.manga.util.BaseAsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityOtherUserInfo extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.RetryListener {
    private int userId;
    private UserInfoResult userInfo;

    private Toolbar toolbar;

    private ImageView headImage;
    private TextView nameText;
    private TextView collectionText;
    private TextView commentText;
    private TextView fromText;
    private TextView birthdayText;
    private TextView signText;
    private TextView vipText;

    /**
     * Only the latest task is tracked; loadUserInfo cancels the previous one before starting
     * another, and onDestroy cancels the last one.
     */
    private UserInfoTask userInfoTask;

    private ViewDownloadStatusBox downloadStatusBox;

    class UserInfoTask extends BaseAsyncTask<Void, Void, UserInfoResult> {
        private int userId;

        public UserInfoTask(int userId) {
            this.userId = userId;
        }

        /**
         * A null result is treated as a failure in onPostExecute, just like a nonzero code.
         */
        protected UserInfoResult doInBackground(Void... v) {
            return new ApiClient().getUserInfo(userId);
        }

        @Override
        protected void onPreExecute() {
            downloadStatusBox.showDefaultLoading();
        }

        protected void onPostExecute(UserInfoResult result) {
            if (downloadStatusBox != null) {
                downloadStatusBox.hide();
            }
            // The result is stored even on failure, so userInfo always reflects the latest
            // attempt.
            userInfo = result;
            if (userInfo != null && userInfo.code == 0) {
                bindUserInfo(userInfo);
            } else {
                if (downloadStatusBox != null) {
                    downloadStatusBox.showErrorRes(R.string.requestRetryTips, R.string.listReBtnText, 0);
                }
            }
        }
    }

    private void setCollectionInfo(int mask, int favorCount, String subject) {
        String display;
        String setNak = subject;
        // Bit 0 of mask hides the collection: the row then shows the not-open message with the
        // pronoun filled in twice and gets no click handler.
        if ((mask & 1) == 1) {
            display = getString(R.string.userNotOpenCollection, setNak, setNak);
        } else {
            // A count of 0 or more is shown as a number, and a negative count shows a prompt
            // instead.
            if (favorCount >= 0) {
                display = String.format(getString(R.string.userCollectionContent), favorCount);
            } else {
                display = getString(R.string.clickForCollection, setNak);
            }
            // Any nonzero count, negative ones included, makes the row clickable and adds an
            // arrow; a count of 0 leaves it inert.
            if (favorCount != 0) {
                findViewById(R.id.user_collection_layout).setOnClickListener(this);
                collectionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_go), null);
            }
        }
        collectionText.setText(display);
    }

    private void bindUserInfo(UserInfoResult userInfo) {
        // The toolbar shows the numeric user id from the result, not the name.
        setTitleText(Integer.toString(userInfo.userId));
        setHeadImage(userInfo.head);
        setNameText(userInfo.name);
        setGenderIcon(userInfo.gender);
        // Only gender 2 picks the she pronoun; 1, 0 and any other value use he.
        String subject = getString(userInfo.gender == 2 ? R.string.she : R.string.he);
        setCollectionInfo(userInfo.mask, userInfo.favorCount, subject);
        setCommentInfo(userInfo.mask, userInfo.discount, subject);
        setFromText(userInfo.area);
        setBirthday(userInfo.birthday);
        setSign(userInfo.intro);
        // The vip row stays hidden unless the result carries a version string, which is rendered
        // as HTML.
        if (!TextUtils.isEmpty(userInfo.version)) {
            findViewById(R.id.user_vip_layout).setVisibility(View.VISIBLE);
            vipText.setText(Html.fromHtml(userInfo.version));
        }
    }

    private void setHeadImage(String head_portrait) {
        if (!TextUtils.isEmpty(head_portrait)) {
            headImage.setImageURI(Uri.parse(head_portrait));
        }
    }

    private void setGenderIcon(int gender) {
        int res = 0;
        // Gender 1 and 2 get an icon left of the name; any other value leaves the name without
        // one.
        switch (gender) {
            case 1:
                res = R.drawable.male;
                break;
            case 2:
                res = R.drawable.female;
                break;
        }
        if (res != 0) {
            nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(res), null, null, null);
        }
    }

    private void setCommentInfo(int mask, int commentCount, String setNak) {
        String showComment = "";
        // Bit 1 of mask hides comments the same way setCollectionInfo uses bit 0: mask 3 hides
        // both rows, and mask 2 hides only this one.
        if ((mask & 2) == 2) {
            showComment = getString(R.string.userNotOpenComment, setNak, setNak);
        } else {
            if (commentCount >= 0) {
                showComment = String.format(getString(R.string.userCommentContent), commentCount);
            } else {
                showComment = getString(R.string.clickForComment, setNak);
            }
            if (commentCount != 0) {
                findViewById(R.id.user_comment_layout).setOnClickListener(this);
                commentText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_go), null);
            }
        }
        commentText.setText(showComment);
    }

    private void setTitleText(String nickname) {
        if (!TextUtils.isEmpty(nickname)) {
            if (toolbar != null) {
                toolbar.setTitle(nickname);
            }
        }
    }

    private void setNameText(String name) {
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
    }

    private void setFromText(String fromText) {
        if (!TextUtils.isEmpty(fromText)) {
            this.fromText.setText(fromText);
        }
    }

    private void setBirthday(String birthday) {
        // Null, empty and the all-zero placeholder leave the birthday field untouched.
        if (birthday != null && !"".equals(birthday) && !"0000-00-00".equals(birthday)) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date birthdayDate = dateFormat.parse(birthday);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthdayDate);
                // Calendar.MONTH is zero-based, so one is added: a parsed MONTH of 2 is shown as
                // 3. Only month and day are displayed, never the year.
                int mouth = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);

                String set = String.format(getString(R.string.userBirthdayContent),mouth,date);
                this.birthdayText.setText(set);
            } catch (ParseException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void setSign(String intro) {
        if (!TextUtils.isEmpty(intro)) {
            signText.setText(intro);
        }
    }

    private void loadUserInfo() {
        // Any running task is cancelled before a new one starts, so a retry replaces rather than
        // adds a request.
        if (userInfoTask != null) {
            userInfoTask.cancel(true);
        }
        userInfoTask = new UserInfoTask(userId);
        userInfoTask.executeTask();
    }

    private void bindViews() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headImage = (ImageView) findViewById(R.id.user_head);
        nameText = (TextView) findViewById(R.id.user_name);
        collectionText = (TextView) findViewById(R.id.user_collection);
        commentText = (TextView) findViewById(R.id.user_comment);
        fromText = (TextView) findViewById(R.id.user_from);
        birthdayText = (TextView) findViewById(R.id.user_birthday);
        signText = (TextView) findViewById(R.id.user_sign);
        vipText = (TextView) findViewById(R.id.user_vip);

        //下载状态盒子
        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        // The status box is registered so its retry button reaches onRetry, and it is reset before
        // the first load.
        if (downloadStatusBox != null) {
            downloadStatusBox.setIDownloadStatusBoxBtn(this);
            downloadStatusBox.reset();
        }
    }

    @Override
    public void onRetry(int downloadStatus) {
        loadUserInfo();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_collection_layout:
                openCollection();
                break;
            case R.id.user_comment_layout:
                openComments();
                break;
            default:
                break;
        }
    }

    private void openCollection() {
        // userInfo is set before either row can be clicked, because click handlers are attached
        // only in bindUserInfo; the screen title comes from its name.
        if (userId != 0) {
            Intent intent = new Intent(this, ActivityOtherUserCollection.class);
            intent.putExtra("uid", userId);
            intent.putExtra("title", userInfo.name);
            startActivity(intent);
        }
    }

    private void openComments() {
        if (userId != 0) {
            Intent intent = new Intent(this, ActivityComments.class);
            intent.putExtra("intent_key_userid", userId);
            intent.putExtra("intent_key_name", userInfo.name);
            intent.putExtra("refer", "refer");
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_other_user_info);
        userId = getIntent().getIntExtra("uid", 0);
        // A missing or zero uid closes the screen before any view is bound or any request is made.
        if (userId == 0) {
            finish();
            return;
        }
        bindViews();
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending task is cancelled and the reference dropped when the screen is destroyed.
        if (userInfoTask != null) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }
    }

    @Override
    protected void onPause() {
        // StatReporter is told before the superclass call on both pause and resume.
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }
}
