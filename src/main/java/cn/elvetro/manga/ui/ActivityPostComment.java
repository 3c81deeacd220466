/*
 * Lets the user write a comment, a new post or a reply, attach pictures, and send it. The static
 * start methods put the target ids, the title and the picture options into intent extras, and
 * initViews reads them back into fields. sendComment checks length, repeated content, posting rate
 * and spam before it starts a SendTask. The task uploads each picture in the background, then
 * posts the text with the picture ids it got back. On success it stores the content and a
 * per-minute post count in SettingsPrefs, which the next sendComment reads. The picker result, the
 * grid adapter, the delete button and the task all share selectedPics; the task takes its own copy
 * when it is created.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.PostCommentResponse;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.activity.ActivitySelectPic;
import cn.elvetro.manga.md.image.ImageCompressor;
import cn.elvetro.manga.md.image.ImageFormat;
import cn.elvetro.manga.md.image.ImageFormatDetector;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.image.ViewUtils;
import cn.elvetro.manga.md.model.ImageUploadResponse;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.LoginExpiredHandler;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityPostComment extends BukaTranslucentActivity implements View.OnClickListener {
    /**
     * One temp file is shared by every picture upload. doInBackground deletes it before it handles
     * each picture, and onPostExecute deletes it again when the task ends.
     */
    public final static String tempPicPath = AppPaths.getTempDir() + "commentPicTemp.jpg";

    /**
     * These four ids are read from the intent extras and passed unchanged to postDiscuss. When
     * parentPostId is 0 the screen counts as a new comment rather than a reply, which changes the
     * picture limit and the messages shown.
     */
    private int commentId;
    private int parentPostId;
    private int replyDisId;
    private int replyUserId;
    private String imageTips;
    /**
     * This comes from the "post_image_num" extra, which holds a boolean despite its name. When it
     * is false, the picture grid and the select button are hidden.
     */
    private boolean allowImages;
    private TextView textNum;
    private EditText contentEdit;
    private ImageView actButton;
    private Button replyTips;
    private ProgressDialog progressDialog;

    private Toolbar toolbar;

    /**
     * setSending sets this to true while a SendTask is running and back to false when the task
     * finishes or is cancelled.
     */
    private boolean sending = false;
    private RecyclerView picGrid;
    private PicAdapter picAdapter;
    private SendTask sendTask;

    /**
     * Holds the file paths of the chosen pictures in display order, with no repeats. Its size
     * decides what the grid shows and how many more pictures the picker may return.
     */
    private ArrayList<String> selectedPics = new ArrayList<>();
    private ImageView selectPicButton;
    private TextView addPicText;

    /**
     * The counter shows the raw length of the text before trimming against the 140 limit that
     * ContentWatcher enforces.
     */
    private void updateCountText(int textLength) {
        textNum.setText(String.format(Locale.getDefault(), "%d/140", textLength));
    }

    /**
     * A message from the server is shown unchanged. Without one, the error code picks the text,
     * and the picture is named by its 1-based number: a 1002 error on index 2 reads as a size
     * error on picture 3. The method is called from doInBackground, which works because showToast
     * posts the toast to the UI thread.
     */
    private void showPicError(int index, int errorCode, String message) {
        if (TextUtils.isEmpty(message)) {
            switch (errorCode) {
                case 702:
                case 1009:
                    message = getResources().getString(R.string.comment_pic_error_illegal, index + 1);
                    break;
                case 1002:
                    message = getString(R.string.comment_pic_error_size, index + 1);
                    break;
                default:
                    message = getString(R.string.comment_pic_error);
                    break;
            }
        }
        showToast(message);
    }

    /**
     * An empty or null message is replaced by the generic failure text formatted with the error
     * code, so a null result shows code -1. The retry button calls sendComment again, which runs
     * every check again and starts a new task.
     */
    private void showSendFailDialog(int errorCode, String errorMsg, boolean retryButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.TipsTitle));
        if (errorMsg == null || errorMsg.equals(""))
            errorMsg = getString(R.string.commentSFail, errorCode);
        builder.setMessage(errorMsg);
        builder.setCancelable(false);
        if (retryButton) {
            builder.setPositiveButton(getString(R.string.btnRetry), (dialog, which) -> sendComment());
        }

        builder.setNegativeButton(getString(R.string.btnCancel), null);
        builder.show();
    }

    /**
     * Every start variant goes through this method except startReply. The extra keys used here
     * must match the ones initViews reads.
     */
    public static void startForResultWithTips(Activity activity, int requestcode, int commentId, String title,
                                              int parentPostId, int replyDisId, int replyUserId, boolean allowImages, String imageTips) {
        Intent intent = new Intent(activity, ActivityPostComment.class);
        intent.putExtra("id", commentId);
        intent.putExtra("title", title);
        intent.putExtra("pid", parentPostId);
        intent.putExtra("r_disid", replyDisId);
        intent.putExtra("r_userid", replyUserId);
        intent.putExtra("post_image_num", allowImages);
        intent.putExtra("post_image_tips", imageTips);
        activity.startActivityForResult(intent, requestcode);
    }

    /**
     * Opens the screen for a reply with pictures allowed and no custom picture hint.
     */
    public static void startForResult(Activity activity, int requestcode, int commentId, String title,
                                      int parentPostId, int replyDisId, int replyUserId) {
        startForResultWithTips(activity, requestcode, commentId, title,
                parentPostId, replyDisId, replyUserId, true, null);
    }

    /**
     * Opens the screen for a new comment: the parent post, the replied floor and the replied user
     * are all 0, so initViews shows the title and hides the reply hint.
     */
    public static void startNewPost(Activity activity, int requestcode, int commentId, String title,
                                    boolean allowImages, String imageTips) {
        startForResultWithTips(activity, requestcode, commentId, title,
                0, 0, 0, allowImages, imageTips);
    }

    /**
     * Starts the screen without asking for a result and without an "id" extra, so commentId is 0.
     * The picture options fall back to the defaults in initViews: pictures allowed and no hint.
     */
    public static void startReply(Context context, int parentPostId, int replyDisId, int replyUserId, String replyUserName) {
        Intent intent = new Intent(context, ActivityPostComment.class);
        intent.putExtra("title", context.getString(R.string.replySomething, replyUserName));
        intent.putExtra("pid", parentPostId);
        intent.putExtra("r_disid", replyDisId);
        intent.putExtra("r_userid", replyUserId);
        context.startActivity(intent);
    }

    /**
     * When finishActivity is true, OK closes the screen; this is how a confirmed cancel ends the
     * screen. Otherwise OK only dismisses the dialog.
     */
    private void showConfirmDialog(String title, String message, final boolean finishActivity,
                                   boolean showCancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finishActivity) {
                    finish();
                }
            }
        });
        if (showCancelButton) {
            builder.setNegativeButton(getString(R.string.btnCancel), null);
        }
        builder.show();
    }

    /**
     * Locks the text box and the send button and shows the progress dialog while sending. It also
     * unlocks and hides them again when sending ends.
     */
    private void setSending(boolean b) {
        sending = b;
        showProgress(b);
        if (contentEdit != null) {
            contentEdit.setEnabled(!sending);
        }
        if (actButton != null) {
            actButton.setEnabled(!sending);
        }
    }

    /**
     * The progress dialog is built once and reused for later sends. It cannot be cancelled by the
     * user, so only setSending(false) closes it.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.sendingTips));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Compares the trimmed text with the content saved after the last successful send. Sending
     * exactly the same text again is therefore blocked.
     */
    private boolean isDuplicateContent(String content) {
        String lastContent = SettingsPrefs.getInstance().getLastCommentContent(this);
        return lastContent.equals(content);
    }

    // 帖子内容有太多换行的认为是垃圾内容
    private boolean isSpamContent(String content) {
        // The text is treated as spam if it has three newlines in a row after its first character,
        // or more than 15 newlines in total. With 6 to 15 newlines, it is spam when the number of
        // non-newline characters divided by the number of newlines is below 3. Example: 8 newlines
        // and 20 other characters gives 20 / 8 = 2 in integer division, so the text is spam.
        if (content.indexOf("\n\n\n") > 0) {
            return true;
        } else {
            int i = content.replaceAll("\n", "").length();
            int j = content.length() - i;
            if (j > 15) {
                return true;
            } else if (j > 5) {
                float f = 1.0f * (i / j);
                return !(f >= 3);
            }
        }
        return false;
    }

    private void showToast(String message) {
        // Posts the toast to the UI thread, so callers on the background thread can use this
        // method.
        runOnUiThread(() -> Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Only changes the text while the dialog is showing. Progress updates that arrive after it
     * closes are ignored.
     */
    private void updateProgressMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Wires the toolbar, the send button, the text watcher and the three-column picture grid. It
     * then applies the intent extras. A reply (replyDisId not 0) shows the floor hint instead of
     * the title. The picture controls are hidden when pictures are not allowed or the user's limit
     * is 0.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onCancelRequested());
        actButton = findViewById(R.id.iv_act);
        actButton.setOnClickListener(v -> sendComment());
        contentEdit = findViewById(R.id.editText);
        contentEdit.addTextChangedListener(new ContentWatcher());
        replyTips = findViewById(R.id.replyTips);

        textNum = findViewById(R.id.text_num);
        updateCountText(0);

        picGrid = findViewById(R.id.pic_grid);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        picGrid.setLayoutManager(gridLayoutManager);
        picAdapter = new PicAdapter();
        picGrid.setAdapter(picAdapter);

        selectPicButton = findViewById(R.id.select_pic);
        selectPicButton.setOnClickListener(this);
        addPicText = findViewById(R.id.add_pic_text);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
        }
        commentId = bundle.getInt("id", 0);
        parentPostId = bundle.getInt("pid", 0);
        replyDisId = bundle.getInt("r_disid", 0);
        replyUserId = bundle.getInt("r_userid", 0);
        allowImages = bundle.getBoolean("post_image_num", true);
        imageTips = bundle.getString("post_image_tips", "");
        if (replyDisId == 0) {
            String titleString = "";
            if (bundle.getString("title") != null) {
                titleString = bundle.getString("title");
            }
            ((TextView) findViewById(R.id.title)).setText(titleString);
            replyTips.setVisibility(View.GONE);
        } else {
            replyTips.setVisibility(View.VISIBLE);
            replyTips.setText(getString(R.string.replyToNFloor, replyDisId));
        }
        if (!allowImages || getMaxPicCount() == 0) {
            picGrid.setVisibility(View.GONE);
            selectPicButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(imageTips)) {
            addPicText.setText(imageTips);
        }
    }

    /**
     * Called from onDestroy so a running upload does not outlive the screen. Cancelling triggers
     * onCancelled, which calls setSending(false).
     */
    private void cancelSendTask() {
        if (sendTask != null) {
            sendTask.cancel(true);
        }
    }

    /**
     * The checks run in a fixed order: at least 5 trimmed characters, then repeated text or too
     * many posts, then spam. Spam gets the same success toast as a real post and the screen closes
     * without sending. Only text that passes all the checks starts a new task, after any earlier
     * task has been cancelled.
     */
    private void sendComment() {
        if (contentEdit != null) {
            String content = contentEdit.getText().toString().trim();
            if (content.length() < 5) {
                showConfirmDialog(getString(R.string.TipsTitle),
                        getString(R.string.mangaCommentMinLengthTips), false, false);
            } else if (isDuplicateContent(content) || isPostingTooFrequent()) {
                showConfirmDialog(getString(R.string.TipsTitle),
                        getString(R.string.duplicateContentTips), false, false);
            } else if (isSpamContent(content)) {
                Toast.makeText(this, parentPostId == 0 ? R.string.commentSuccess : R.string.replySuccess,
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (sendTask != null) {
                    sendTask.cancel(true);
                }
                sendTask = new SendTask(content, selectedPics);
                sendTask.executeTask(new Void[0]);
            }
        }
    }

    /**
     * The time window starts at the stored last-comment time. Less than one full minute later, a
     * fifth post is refused once four have been counted. Example: posts at 0s, 20s, 40s and 50s
     * bring the count to 4, so a post at 55s is refused. At 61s the minute count is 1 and the
     * check passes.
     */
    private boolean isPostingTooFrequent() {
        long lasttime = SettingsPrefs.getInstance().getLastCommentTime(this);
        long mtime = System.currentTimeMillis();
        long min = Math.abs((mtime - lasttime) / (60 * 1000));
        if (min < 1) {
            int count = SettingsPrefs.getInstance().getCommentCount(this);
            return count >= 4;
        }
        return false;
    }

    private void hideKeyboard() {
        if (contentEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Closes at once when there is less than 5 characters of trimmed text and no picture.
     * Otherwise it asks for confirmation, with the message chosen by whether this is a comment or
     * a reply. Both the toolbar back arrow and the back button come here.
     */
    private void onCancelRequested() {
        int textLength = contentEdit.getText().toString().trim().length();
        if (textLength < 5 && selectedPics.size() <= 0) {
            finish();
        } else {
            showConfirmDialog(getString(R.string.TipsTitle), getString(parentPostId == 0 ?
                    R.string.cancelMangaComment : R.string.cancelReply), true, true);
        }
    }

    /**
     * Reads the user's limit from the current session: the comment limit when parentPostId is 0,
     * otherwise the reply limit.
     */
    private int getMaxPicCount() {
        return parentPostId == 0 ? UserSession.getInstance().getUserInfo().getMaxCommentPicCount()
                : UserSession.getInstance().getUserInfo().getMaxReplyPicCount();
    }

    /**
     * Asks the picker only for the slots left. With a limit of 9 and 3 pictures chosen, it asks
     * for up to 6. Nothing opens when the list is already full.
     */
    private void pickPictures() {
        int maxCount = getMaxPicCount();
        int selectLen = selectedPics.size();
        if (selectLen < maxCount) {
            ActivitySelectPic.start(this, 101, 1, maxCount - selectLen);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 matches the one pickPictures uses.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> pics = data.getStringArrayListExtra("select_pic_item");
            if (pics != null) {
                // Files over 5 MB (5,242,880 bytes) are refused with a toast. Paths already in the
                // list are skipped, so picking the same file twice does not add it twice.
                for (String item : pics) {
                    File pic = new File(item);
                    if (pic.length() > 5 * 1024 * 1024) {
                        showToast(getString(R.string.add_comment_pic_size_exceed));
                    } else if (!selectedPics.contains(item)) {
                        selectedPics.add(item);
                    }
                }
                picAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        onCancelRequested();
    }

    @Override
    public void onClick(View v) {
        // The add tile inside the grid and the separate select button both lead here. The check is
        // repeated in case the user has no picture slots.
        switch (v.getId()) {
            case R.id.add_pic:
            case R.id.select_pic:
                if (allowImages && getMaxPicCount() > 0) {
                    pickPictures();
                } else {
                    showToast(getString(R.string.can_note_post_image_tips));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_postcomment);

        initViews();
        // The keyboard height watcher is attached after the views are set up.
        KeyboardHeightWatcher.watch(this);
    }

    @Override
    protected void onDestroy() {
        cancelSendTask();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focuses the text box and raises the keyboard each time the screen comes back to the
        // front.
        contentEdit.requestFocus();
        ViewUtils.showSoftInput(contentEdit);
    }

    /**
     * Uploads the pictures and then the text, off the UI thread. The constructor copies the path
     * list, so adding or deleting pictures during the upload does not change what is sent.
     */
    private class SendTask extends BaseAsyncTask<Void, Integer, PostCommentResponse> {
        private List<String> picPaths = new ArrayList<>();
        private String content;

        public SendTask(String content, List<String> picPaths) {
            this.content = content;
            this.picPaths.addAll(picPaths);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideKeyboard();
            setSending(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setSending(false);
        }

        @Override
        protected PostCommentResponse doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            String sessionId = "";
            if (UserSession.getInstance().isLoggedIn()) {
                sessionId = UserSession.getInstance().getUserInfo().getToken();
            }
            SparseArray<String> pics = new SparseArray<>();
            int count = picPaths.size();
            for (int i = 0; i < count; i++) {
                // The progress update is sent before each picture so the dialog shows "picture i+1
                // of count".
                publishProgress(i, count);
                String picPath = picPaths.get(i);
                // First tries fetchDiscussPic with the original file. A response with code 0 and a
                // nonzero pid counts as done and moves on to the next picture.
                ImageUploadResponse info = apiClient.fetchDiscussPic(sessionId, picPath);
                if (info != null && info.code == 0 && info.pid != 0) {
                    pics.put(info.pid, info.md5);
                    continue;
                }

                boolean isSuccess = false;
                // Clears the shared temp file so no data from the previous picture is left in it.
                FileUtils.deleteTreeChecked(new File(tempPicPath));
                // A GIF is copied unchanged and goes straight to the upload attempts. Any other
                // image is compressed into the temp file with the limits 2073600 and 5 MB, then
                // fetchDiscussPic is tried again on the result.
                if (ImageFormatDetector.detect(picPath) == ImageFormat.GIF) {
                    FileUtils.copyFile(picPath, tempPicPath);
                } else if (ImageCompressor.compress(picPath, tempPicPath, 2073600, 5 * 1024 * 1024)) {
                    info = apiClient.fetchDiscussPic(sessionId, tempPicPath);
                    if (info != null && info.code == 0 && info.pid != 0) {
                        pics.put(info.pid, info.md5);
                        continue;
                    }
                }

                // 上传失败时最多重试两次
                for (int j = 0; j < 2; j++) {
                    info = apiClient.uploadDiscussImage(sessionId, tempPicPath);
                    if (info != null && info.code == 0 && info.pid != 0) {
                        pics.put(info.pid, info.md5);
                        isSuccess = true;
                        break;
                    }
                }

                // A failed picture shows its error and stops the loop. The later pictures are not
                // tried, and the post below is skipped.
                if (!isSuccess) {
                    if (info != null) {
                        showPicError(i, info.code, info.message);
                    }
                    break;
                }
            }

            PostCommentResponse mdResp = null;
            // The text is only posted when every picture produced an entry; otherwise the result
            // is null. The -1 progress value tells onProgressUpdate that the text is being
            // uploaded.
            if (picPaths.size() == pics.size()) {
                publishProgress(-1, count);
                mdResp = apiClient.postDiscuss(commentId, parentPostId, replyDisId, replyUserId, sessionId, content, pics);
            }
            return mdResp;
        }

        @Override
        protected void onPostExecute(PostCommentResponse result) {
            super.onPostExecute(result);
            setSending(false);
            // Result code 8 tells the calling screen that the post went through.
            if (result != null && result.code == 0) {
                setResult(8);
                Toast.makeText(ActivityPostComment.this, parentPostId == 0 ? R.string.commentSuccess : R.string.replySuccess,
                        Toast.LENGTH_LONG).show();

                // 本地记录最近发帖/评论的内容，防止重复提交
                SettingsPrefs.getInstance().setLastCommentContent(ActivityPostComment.this,
                        contentEdit.getText().toString().trim());
                // If less than a minute has passed since the window started, the count goes up.
                // Otherwise the window restarts now with a count of 1. isPostingTooFrequent reads
                // these values.
                long lasttime = SettingsPrefs.getInstance().getLastCommentTime(ActivityPostComment.this);
                long mtime = System.currentTimeMillis();
                long min = Math.abs((mtime - lasttime) / (60 * 1000));
                if (min < 1) {
                    int count = SettingsPrefs.getInstance().getCommentCount(ActivityPostComment.this);
                    SettingsPrefs.getInstance().setCommentCount(ActivityPostComment.this, count + 1);
                } else {
                    SettingsPrefs.getInstance().setLastCommentTime(ActivityPostComment.this, mtime);
                    SettingsPrefs.getInstance().setCommentCount(ActivityPostComment.this, 1);
                }

                finish();
            } else {
                // A null result means a picture failed or the post call returned nothing. It gets
                // code -1 with retry offered; server errors use the server's message and retry
                // flag.
                if (result == null) {
                    showSendFailDialog(-1, "", true);
                } else {
                    showSendFailDialog(result.code, result.message2, result.retry);
                }
            }

            // The temp file is removed whether the task succeeded or not. The result is then
            // passed to the login-expiry handler, including a null result.
            FileUtils.deleteTreeChecked(new File(tempPicPath));
            LoginExpiredHandler.handleErrorResult(ActivityPostComment.this, result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the 0-based picture index, or -1 for the text step. values[1] is the
            // total number of pictures.
            int index = values[0];
            int count = values[1];
            if (index >= 0) {
                updateProgressMessage(getString(R.string.uploading_comment_pic, index + 1, count));
            } else {
                updateProgressMessage(getString(R.string.uploading_comment_content));
            }
        }
    }

    /**
     * Positions below the number of selected pictures show thumbnails (view type 1). One trailing
     * position, when there is one, shows the add tile (view type 2).
     */
    private class PicAdapter extends RecyclerView.Adapter<PicAdapter.BaseHolder> {
        @Override
        public int getItemViewType(int position) {
            if (position < selectedPics.size()) {
                return 1;
            }
            return 2;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case 1:
                    holder = new PicHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_post_comment_picture, parent, false));
                    break;
                case 2:
                    holder = new AddPicHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_post_comment_add_picture, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            int total = selectedPics.size();
            if (total == 0) {
                return 0;
            } else {
                int max = getMaxPicCount();
                if (total < max) {
                    return total + 1;
                }
                return max;
            }
        }

        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }

            /**
             * The base bind does nothing, so the add tile needs no binding.
             */
            public void bind(int position) {
            }
        }

        class PicHolder extends BaseHolder implements View.OnClickListener {
            SimpleDraweeView thumb;
            ImageView deleteButton;

            PicHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.pic);
                thumb.setOnClickListener(this);
                deleteButton = itemView.findViewById(R.id.delete);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void bind(int position) {
                // Fresco is given a file URI built from the stored path.
                String uriString = Uri.fromFile(new File(selectedPics.get(position))).toString();
                FrescoLoader.display(thumb, uriString);
            }

            @Override
            public void onClick(View v) {
                // The position is looked up at click time because earlier deletions may have moved
                // this holder. Clicks on a holder that is no longer in the grid are ignored.
                int position = picGrid.getChildAdapterPosition(this.itemView);

                if (position != RecyclerView.NO_POSITION) {
                    switch (v.getId()) {
                        case R.id.pic:
                            // All the selected paths are turned into file URIs and the gallery
                            // opens at the tapped picture.
                            ArrayList<String> paths = new ArrayList<>();
                            for (String path : selectedPics) {
                                String uriString = Uri.fromFile(new File(path)).toString();
                                paths.add(uriString);
                            }

                            ActivityLauncher.openGallery(baseContext, position, paths, "", 0, "");
                            break;
                        case R.id.delete:
                            // The item count is read before removing. If the list is now empty,
                            // every item is removed. If the count is unchanged, a full list lost
                            // one thumbnail and gained the add tile, for example 3 of 3 becoming 2
                            // plus the tile, so the whole grid is refreshed. Otherwise only the
                            // one item is removed.
                            int totalCount = picGrid.getAdapter().getItemCount();
                            selectedPics.remove(position);
                            if (selectedPics.size() == 0) {
                                picAdapter.notifyItemRangeRemoved(0, totalCount);
                            } else if (picAdapter.getItemCount() == totalCount) {
                                picAdapter.notifyDataSetChanged();
                            } else {
                                picAdapter.notifyItemRemoved(position);
                            }
                            break;
                    }
                }
            }
        }

        class AddPicHolder extends BaseHolder {
            AddPicHolder(View itemView) {
                super(itemView);
                // The tile's click goes to the activity's onClick, the same path as the select
                // button.
                itemView.findViewById(R.id.add_pic).setOnClickListener(ActivityPostComment.this);
            }
        }
    }

    private class ContentWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is turned off when the text is over 140 characters. The counter
            // shows the length before trimming.
            int textLength = contentEdit.getText().length();
            if (actButton != null) {
                actButton.setEnabled(textLength <= 140);
            }
            updateCountText(textLength);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
