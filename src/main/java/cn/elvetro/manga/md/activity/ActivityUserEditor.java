/*
 * Runs the profile editor screen. onClick routes each row to a dialog, an editor activity or the
 * picture picker, and onActivityResult carries picked images through a system crop step into an
 * upload task. The four task kinds (profile field, switch, head, background) each keep their live
 * instance in a field, so a new request can cancel the old one, and onDestroy cancels them all.
 * refreshUserInfo draws every view from UserSession's user and is rerun by the registered
 * listener, so server results appear only after they are written into the session. Temporary image
 * files under AppPaths.getTempDir are deleted after each upload or cancelled crop.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.UrlResponse;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.image.FileUtil;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.ui.ActivityChangePassword;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Edits the signed-in user's profile. Each change goes to the server in a task. On success the
 * value is written into UserSession's user info, saved, and notifyLogout is called, which makes
 * the listener below redraw every field.
 */
public class ActivityUserEditor extends BukaTranslucentActivity implements View.OnClickListener {
    /**
     * These fixed temp paths are shared by the crop intent and the upload tasks. The crop writes
     * its output to the jpg path and the upload reads that same path, so both steps must agree on
     * it.
     */
    private static final String headTempJpgPath = AppPaths.getTempDir() + "headTemp.jpg";
    private static final String headTempGifPath = AppPaths.getTempDir() + "headTemp.gif";
    private static final String backgroundTempJpgPath = AppPaths.getTempDir() + "backgroundTemp.jpg";
    private static final String backgroundProcessTempJpgPath = AppPaths.getTempDir()
            + "backgroundProcessTemp.jpg";


    private SimpleDraweeView headView;
    private TextView titleView;
    private TextView nickView;
    private TextView genderView;
    private TextView birthdayView;
    private TextView fromView;
    private TextView signView;
    private TextView passwordView;
    private TextView vipTitleView;
    private Button openVipButton;
    private RadioButton collectionSwitch;
    private RadioButton commentSwitch;

    /**
     * Snapshot taken in refreshUserInfo. The gender and birthday dialogs compare the new choice
     * against it so that an unchanged value sends no request.
     */
    private SessionUser currentUser;
    /**
     * Created on first use and then reused by showProgress.
     */
    private ProgressDialog progressDialog;
    private AccountChangeListener accountListener = new AccountChangeListener();

    /**
     * Each running task is held in its own field, so a newer request can cancel it and onDestroy
     * can cancel it.
     */
    private ProfileFieldTask profileFieldTask;
    private SwitchUpdateTask commentTask;
    private SwitchUpdateTask collectionTask;
    private HeadUploadTask headUploadTask;
    private BackgroundUploadTask backgroundUploadTask;


    private class AccountChangeListener implements UserSession.LogoutListener {

        @Override
        public void onLogout() {
            refreshUserInfo();
        }
    }

    /**
     * switchType is the score bit that this task flips: the toggle methods pass 1 for collection
     * and 2 for comment.
     */
    class SwitchUpdateTask extends BaseAsyncTask {
        private int switchType;

        public SwitchUpdateTask(int switchType) {
            super();
            this.switchType = switchType;
        }

        /**
         * Runs on the background thread through doInBackground. The actual flip and save happen in
         * applySwitchFlag.
         */
        protected MessageResponse requestSwitch(Void... params) {
            return applySwitchFlag(switchType);
        }

        /**
         * On success only the notify is needed, since the listener redraws the switches. On
         * any failure, refreshSwitches restores both switches from the stored
         * score, undoing the optimistic toggle.
         */
        protected void handleSwitchResult(MessageResponse response) {
            super.onPostExecute(response);

            if (response != null && response.code == 0) {
                UserSession.getInstance().notifyLogout();
            } else if (response != null && !TextUtils.isEmpty(response.message3)) {
                showErrorDialog(response.message3);
                refreshSwitches();
            } else {
                String hd_updateFailed = getString(R.string.hd_update_failed);
                Toast toast = Toast.makeText(ActivityUserEditor.this, hd_updateFailed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                refreshSwitches();
            }
        }

        protected Object doInBackground(Object[] params) {
            return requestSwitch((Void[]) params);
        }

        protected void onPostExecute(Object result) {
            handleSwitchResult((MessageResponse) result);
        }
    }

    /**
     * Reads the stored score, flips the switch bit with XOR, sends the whole mask, and stores it
     * locally only when the code is 0. Example: a score of 3 with type 2 gives 3 ^ 2 = 1, so bit 1
     * stays set and bit 2 is cleared. Synchronizing on the activity makes concurrent collection
     * and comment tasks take turns, so one does not start from a score the other is about to
     * replace.
     */
    private synchronized MessageResponse applySwitchFlag(int switchType) {
        int initScore = UserSession.getInstance().getUserInfo().getScore();
        int newScore = switchType ^ initScore;
        ApiClient apiClient = new ApiClient();

        MessageResponse response = apiClient.setMask(UserSession
                        .getInstance().getUserInfo().getNickname(),
                newScore);
        if (response != null && response.code == 0) {
            UserSession.getInstance().getUserInfo().setScore(newScore);
            UserSession.getInstance().saveUserPoint(this);
        }

        return response;
    }

    // -------------------------头像---------------------------//
    private void handlePickedHead(String path) {
        File headFile = new File(path);
        // Only an existing GIF file smaller than 5248000 bytes skips cropping; anything else,
        // including a missing file, goes to the crop, which returns with code 1001. Example: a 2
        // MB .gif is uploaded as it is, while a 6 MB .gif or any .png is cropped to JPEG first.
        if (!headFile.exists() || !headFile.isFile() || headFile.length() >= 5248000L
                || !"gif".equalsIgnoreCase(FileUtil.getExtension(path))) {
            cropImage(path, headTempJpgPath);
        } else {
            if (headUploadTask != null)
                headUploadTask.cancel(true);

            // The upload works on a copy, so the deletion after the upload removes the temp file
            // and not the picked original.
            FileUtils.copyFile(path, headTempGifPath);
            headUploadTask = new HeadUploadTask(UserSession.getInstance().getUserInfo().getNickname(), headTempGifPath);
            headUploadTask.executeTask(new Void[0]);
        }
    }

    /**
     * Asks a system crop activity for a square 400×400 JPEG written to destPath. Both files are
     * shared through the app's FileProvider authority because the crop runs in another app.
     */
    private void cropImage(String srcPath, String destPath) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data = FileProvider.getUriForFile(this, "cn.elvetro.manga.ui.provider", new File(srcPath));
        intent.setDataAndType(data, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);

        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", false);

        // The output file must exist before getUriForFile can hand its URI to the crop app.
        FileUtils.createFileIfMissing(destPath);
        Uri uriForFile = FileProvider.getUriForFile(this, "cn.elvetro.manga.ui.provider", new File(destPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // The intent flags cover the data URI but not the EXTRA_OUTPUT URI, so access to the
        // output file is granted separately here.
        IntentUtil.grantUriToActivities(this, intent, uriForFile);
        startActivityForResult(intent, 1001);
    }

    /**
     * Uploads filePath. A non-empty URL is stored with setCity, saved, announced and shown, and
     * the file is deleted whatever the outcome.
     */
    class HeadUploadTask extends BaseAsyncTask {
        private String token;
        private String filePath;

        public HeadUploadTask(String token, String filePath) {
            super();
            this.token = token;
            this.filePath = filePath;
        }

        protected String requestHeadUpload(Void... params) {
            String url = null;
            // A missing or empty file returns null without any request, which ends in the failure
            // toast.
            if (FileUtils.hasContent(filePath)) {
                ApiClient apiClient = new ApiClient();
                url = apiClient.uploadUserHead(token, filePath);
            }
            return url;
        }

        protected void handleHeadResult(String url) {
            hideProgress();
            if (url != null && !url.equals("")) {
                // The session is written before notifyLogout so that the listener's
                // refreshUserInfo reads the new head URL.
                UserSession.getInstance().getUserInfo().setCity(url);
                UserSession.getInstance().saveUserName(ActivityUserEditor.this);
                UserSession.getInstance().notifyLogout();
                FrescoLoader.display(headView, url);
            } else {
                Toast.makeText(ActivityUserEditor.this, R.string.updateFailed, Toast.LENGTH_SHORT).show();
            }

            FileUtils.deletePath(filePath);
        }

        protected Object doInBackground(Object[] params) {
            return requestHeadUpload((Void[]) params);
        }

        protected void onPostExecute(Object result) {
            handleHeadResult((String) result);
        }

        /**
         * The progress dialog goes up before the request, and handleHeadResult hides it first.
         */
        protected void onPreExecute() {
            showProgress();
        }
    }

    // ---------------背景图---------------------------//
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    /**
     * Always uploads the fixed crop output backgroundTempJpgPath, so it must start only after a
     * successful 1006 crop.
     */
    private class BackgroundUploadTask extends BaseAsyncTask {
        private String token;

        public BackgroundUploadTask(String token) {
            super();
            this.token = token;
        }

        protected String requestBackgroundUpload(Void... params) {
            String responseStr = null;
            if (!FileUtils.hasContent(backgroundTempJpgPath))
                return null;

            ApiClient apiClient = new ApiClient();
            responseStr = apiClient.uploadBanner(token, backgroundTempJpgPath, "backgroundPic");

            return responseStr;
        }

        protected void handleBackgroundResult(String result) {
            hideProgress();

            // An empty string, a parse failure or a nonzero code shows the failure toast. Code 0
            // with a URL stores it via setSessionKey, saves it, notifies and shows success. Code 0
            // with an empty URL changes nothing and shows no toast.
            if (!TextUtils.isEmpty(result)) {
                UrlResponse urlResult = UrlResponse.parse(result);
                if (urlResult == null || urlResult.code != 0) {
                    Toast.makeText(ActivityUserEditor.this, R.string.updateFailed, Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(urlResult.url)) {
                    UserSession.getInstance().getUserInfo().setSessionKey(urlResult.url);
                    UserSession.getInstance().saveUserEmail(ActivityUserEditor.this);
                    UserSession.getInstance().notifyLogout();

                    Toast.makeText(ActivityUserEditor.this, getString(R.string.update_success), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(ActivityUserEditor.this, R.string.updateFailed, Toast.LENGTH_SHORT).show();
            }

            // Both temp files are removed whatever the outcome, so the next crop starts from a
            // fresh file.
            FileUtils.deletePath(backgroundTempJpgPath);
            FileUtils.deletePath(backgroundProcessTempJpgPath);

            return;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestBackgroundUpload((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleBackgroundResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Follows the same crop flow as cropImage, but at 2:1 and 1080×540 with face detection off.
     * The result returns with code 1006.
     */
    private void cropBackground(String srcPath, String destPath) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data = FileProvider.getUriForFile(this, "cn.elvetro.manga.ui.provider", new File(srcPath));
        intent.setDataAndType(data, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 540);

        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);

        FileUtils.createFileIfMissing(destPath);
        Uri uriForFile = FileProvider.getUriForFile(this, "cn.elvetro.manga.ui.provider", new File(destPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        IntentUtil.grantUriToActivities(this, intent, uriForFile);
        startActivityForResult(intent, 1006);
    }

    // --------------------昵称------------------------//
    private void openNickEditor() {
        Intent intent = new Intent(this, ActivityEditNickName.class);
        ActivityUserEditor.this.startActivityForResult(intent, 1002);
    }

    // -----------------性别--------------------------//
    private void showGenderDialog() {
        // A stored gender of 1 or 2 becomes list index 0 or 1; any other stored value is used as
        // the checked index unchanged. A choice maps back by adding 1, so picking index 1 sends
        // "2".
        int genderIndex = currentUser.getAge();
        if (genderIndex == 2 || genderIndex == 1)
            genderIndex = genderIndex - 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.selectGender);
        builder.setSingleChoiceItems(R.array.user_genders, genderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int genderValue = which + 1;
                // Picking the value already stored sends nothing.
                if (currentUser.getAge() != genderValue) {
                    if (profileFieldTask != null) {
                        profileFieldTask.cancel(true);
                    }

                    profileFieldTask = new ProfileFieldTask("gender", String.valueOf((which + 1)));
                    profileFieldTask.executeTask(new Void[0]);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    // -------------生日--------------------------------//
    private void showBirthdayDialog() {
        // The picker opens at 1 January 2000 (Calendar months start at 0) when getSchool holds
        // "0000-00-00" or cannot be parsed.
        int year = 2000;
        int monthOfYear = 0;
        int dayOfMonth = 1;

        String birthdayStr = currentUser.getSchool();
        if (!"0000-00-00".equals(birthdayStr)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                java.util.Date m_date = dateFormat.parse(birthdayStr);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(m_date.getTime());
                year = cal.get(Calendar.YEAR);
                monthOfYear = cal.get(Calendar.MONTH);
                dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {

            }
        }

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            // A new listener is made for each dialog, and this flag lets only its first onDateSet
            // call act; any later calls return at once.
            private boolean dateSetHandled = false;

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (dateSetHandled)
                    return;

                dateSetHandled = true;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // Date's deprecated constructor takes years since 1900 and a 0-based month.
                // Picking 1995, month 5, day 10 formats as "1995-06-10", the same form the stored
                // value is compared against.
                String curTimeStr = dateFormat.format(new Date(year - 1900, monthOfYear, dayOfMonth));
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                // A date later than now shows a toast and sends no request.
                if (System.currentTimeMillis() < cal.getTime().getTime())
                    Toast.makeText(ActivityUserEditor.this, "生日不能大于当前日期", Toast.LENGTH_SHORT).show();
                else if (!currentUser.getSchool().equals(curTimeStr)) {
                    if (profileFieldTask != null) {
                        profileFieldTask.cancel(true);
                    }

                    profileFieldTask = new ProfileFieldTask("birthday", curTimeStr);
                    profileFieldTask.executeTask(new Void[0]);
                }
            }
        };

        DatePickerDialog pickerDialog = new DatePickerDialog(this, dateSetListener, year, monthOfYear, dayOfMonth);
        pickerDialog.show();
    }

    private void openFromEditor() {
        Intent intent = new Intent(this, ActivityEditFrom.class);
        ActivityUserEditor.this.startActivityForResult(intent, 1003);
    }

    private void openIntroductionEditor() {
        Intent intent = new Intent(this, ActivityEditIntroduction.class);
        ActivityUserEditor.this.startActivityForResult(intent, 1004);
    }

    /**
     * Sends one named field with its value. Only "gender" and "birthday" are written into the
     * session on success, each with its own save call before the listener is notified.
     */
    private class ProfileFieldTask extends BaseAsyncTask {
        private String fieldName;
        private String fieldValue;

        public ProfileFieldTask(String fieldName, String fieldValue) {
            super();
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        protected MessageResponse requestProfileUpdate(Void... params) {
            ApiClient apiClient = new ApiClient();
            return apiClient.setUserInfoField(UserSession.getInstance().getUserInfo().getNickname(), fieldName,
                    fieldValue);
        }

        protected void handleProfileResult(MessageResponse response) {
            super.onPostExecute(response);
            hideProgress();
            if (response != null && response.code == 0) {
                if ("gender".equals(fieldName)) {
                    // fieldValue was built from which + 1 in the gender dialog, so parsing it as
                    // an integer succeeds.
                    UserSession.getInstance().getUserInfo().setAge(Integer.valueOf(fieldValue.toString()));
                    UserSession.getInstance().saveUserNick(ActivityUserEditor.this);
                    UserSession.getInstance().notifyLogout();
                } else if ("birthday".equals(fieldName)) {
                    UserSession.getInstance().getUserInfo().setSchool(fieldValue.toString());
                    UserSession.getInstance().saveUserBirthday(ActivityUserEditor.this);
                    UserSession.getInstance().notifyLogout();
                }
                Toast.makeText(ActivityUserEditor.this, R.string.update_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityUserEditor.this, R.string.update_failed, Toast.LENGTH_LONG).show();
            }
            // Called on both success and failure, and receives the response even when it is null.
            LoginExpiredHandler.handleErrorResult(ActivityUserEditor.this, response);
        }

        protected Object doInBackground(Object[] params) {
            return requestProfileUpdate((Void[]) params);
        }

        protected void onPostExecute(Object result) {
            handleProfileResult((MessageResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Flips the switch at once, before the server answers; handleSwitchResult restores it from the
     * stored score on failure. Any unfinished earlier task for the same switch is cancelled first.
     */
    private void toggleCollectionSwitch() {
        collectionSwitch.setChecked(!collectionSwitch.isChecked());

        if (collectionTask != null && collectionTask.getStatus() != AsyncTask.Status.FINISHED)
            collectionTask.cancel(true);

        collectionTask = new SwitchUpdateTask(1);
        collectionTask.executeTask(new Void[0]);
    }

    private void toggleCommentSwitch() {
        commentSwitch.setChecked(!commentSwitch.isChecked());
        if (commentTask != null && commentTask.getStatus() != AsyncTask.Status.FINISHED)
            commentTask.cancel(true);

        commentTask = new SwitchUpdateTask(2);
        commentTask.executeTask(new Void[0]);
    }

    /**
     * Rebinds currentUser and every view from the session user. onCreate calls it once, and the
     * listener calls it after each update.
     */
    private void refreshUserInfo() {
        currentUser = UserSession.getInstance().getUserInfo();
        titleView.setText(String.valueOf(currentUser.getUserId()));
        FrescoLoader.display(headView, currentUser.getCity());
        nickView.setText(currentUser.getAvatarUrl());
        genderView.setText(SessionUser.getGenderRes(currentUser.getAge()));
        birthdayView.setText(currentUser.getSchool());
        fromView.setText(currentUser.getProvince());
        signView.setText(currentUser.getBirthday());
        // The change-password row shows only when getLevel returns 1.
        passwordView.setVisibility(
                currentUser.getLevel() == 1 ? View.VISIBLE : View.GONE);

        // When getRegType is 1, the editable title row is enabled and the open button is hidden.
        // Otherwise the button is active and the row loses its click listener, so onClick's
        // vip_title_layout case is reachable only in the first branch.
        if (UserSession.getInstance().getUserInfo().getRegType() == 1) {
            findViewById(R.id.vip_title_layout).setOnClickListener(this);
            openVipButton.setOnClickListener(null);
            vipTitleView.setVisibility(View.VISIBLE);
            openVipButton.setVisibility(View.GONE);
            String tileString = UserSession.getInstance().getUserInfo().getTicket();
            // An empty ticket shows the not_filled text instead.
            if (TextUtils.isEmpty(tileString)) {
                vipTitleView.setText(R.string.not_filled);
            } else {
                vipTitleView.setText(tileString);
            }
        } else {
            findViewById(R.id.vip_title_layout).setOnClickListener(null);
            openVipButton.setOnClickListener(this);
            vipTitleView.setVisibility(View.GONE);
            openVipButton.setVisibility(View.VISIBLE);
        }

        refreshSwitches();
    }

    /**
     * A single dialog is shared by the profile, head and background tasks, so whichever task
     * finishes first hides it for all of them.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.updating), true);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * A switch shows as checked when its bit is clear. Example: a score of 1 leaves collection
     * unchecked and comment checked, and a score of 0 checks both.
     */
    private void refreshSwitches() {
        int score = UserSession.getInstance().getUserInfo().getScore();

        boolean collectionChecked = (score & 1) != 1; // 0收藏，1不收藏
        collectionSwitch.setChecked(collectionChecked);

        boolean commentChecked = (score & 2) != 2; // 0评论，2不评论
        commentSwitch.setChecked(commentChecked);
    }

    /**
     * Codes 1000 and 1005 come from the picture picker, and 1001 and 1006 from the crop. A pick is
     * used only when exactly one non-empty path comes back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {// 本地头像
            if (resultCode == RESULT_OK) {
                ArrayList<String> pickedPics = data.getStringArrayListExtra("select_pic_item");
                if (pickedPics != null && pickedPics.size() == 1 && !TextUtils.isEmpty(pickedPics.get(0))) {
                    handlePickedHead(pickedPics.get(0));
                }
            }
        } else if (requestCode == 1001) {// 系统裁剪头像后结果
            if (resultCode == RESULT_OK) {
                // A successful crop means headTempJpgPath now holds the output. A cancelled crop
                // deletes that file instead.
                if (headUploadTask != null)
                    headUploadTask.cancel(true);

                headUploadTask = new HeadUploadTask(UserSession.getInstance().getUserInfo().getNickname(),
                        headTempJpgPath);
                headUploadTask.executeTask(new Void[0]);
            } else {
                FileUtils.deletePath(headTempJpgPath);
            }
        } else if (requestCode == 1005) {// 本地背景图
            if (resultCode == RESULT_OK) {
                ArrayList<String> pickedPics = data.getStringArrayListExtra("select_pic_item");
                if (pickedPics != null && pickedPics.size() == 1 && !TextUtils.isEmpty(pickedPics.get(0))) {
                    cropBackground(pickedPics.get(0), backgroundTempJpgPath);
                }
            }
        } else if (requestCode == 1006) {// 系统裁剪背景图后结果

            if (resultCode == RESULT_OK) {
                if (backgroundUploadTask != null)
                    backgroundUploadTask.cancel(true);

                backgroundUploadTask = new BackgroundUploadTask(UserSession.getInstance().getUserInfo().getNickname());
                backgroundUploadTask.executeTask(new Void[0]);
            } else {
                FileUtils.deletePath(backgroundTempJpgPath);
                FileUtils.deletePath(backgroundProcessTempJpgPath);
            }
        }
    }

    /**
     * Every row listener set in onCreate and refreshUserInfo routes here by view id. The head and
     * background rows both open ActivitySelectPic and differ only in request code, 1000 or 1005.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_head_layout: {// 头像
                Intent intent = new Intent(this, ActivitySelectPic.class);
                startActivityForResult(intent, 1000);
                break;
            }
            case R.id.user_nick_layout: {// 单击昵称
                openNickEditor();
                break;
            }
            case R.id.user_birthday_layout: {// 生日
                showBirthdayDialog();
                break;
            }
            case R.id.user_from_layout: {// 来源
                openFromEditor();
                break;
            }
            case R.id.user_sign_layout: {// 签名
                openIntroductionEditor();
                break;
            }
            case R.id.change_password: {// 修改密码
                startActivity(new Intent(this, ActivityChangePassword.class));
                break;
            }
            case R.id.user_gender_layout: {// 性别
                showGenderDialog();
                break;
            }
            case R.id.collection_Layout: {// 收藏开关
                toggleCollectionSwitch();
                break;
            }
            case R.id.comment_layout: {// 评论开关
                toggleCommentSwitch();
                break;
            }
            case R.id.change_bg_layout: {// 更换背景图
                Intent intent = new Intent(this, ActivitySelectPic.class);
                startActivityForResult(intent, 1005);
                break;
            }
            case R.id.vip_title_layout: {
                Intent intent = new Intent(this, ActivityEditVipTitle.class);
                startActivity(intent);
                break;
            }
            case R.id.open_vip: {
                Intent intent = new Intent(this, ActivityVip.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_editor);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Views are looked up before refreshUserInfo because it writes to all of them.
        titleView = (TextView) this.findViewById(R.id.title);
        headView = (SimpleDraweeView) this.findViewById(R.id.user_head);
        nickView = (TextView) this.findViewById(R.id.user_nick);
        genderView = (TextView) this.findViewById(R.id.user_gender);
        birthdayView = (TextView) this.findViewById(R.id.user_birthday);
        fromView = (TextView) this.findViewById(R.id.user_from);
        signView = (TextView) this.findViewById(R.id.user_sign);
        passwordView = (TextView)this.findViewById(R.id.change_password);
        vipTitleView = (TextView) findViewById(R.id.vip_title);
        openVipButton = (Button)findViewById(R.id.open_vip);

        this.findViewById(R.id.user_head_layout).setOnClickListener(this);
        this.findViewById(R.id.user_nick_layout).setOnClickListener(this);
        this.findViewById(R.id.user_gender_layout).setOnClickListener(this);
        this.findViewById(R.id.user_birthday_layout).setOnClickListener(this);
        this.findViewById(R.id.user_from_layout).setOnClickListener(this);
        this.findViewById(R.id.user_sign_layout).setOnClickListener(this);
        this.findViewById(R.id.change_password).setOnClickListener(this);
        this.findViewById(R.id.change_bg_layout).setOnClickListener(this);
        this.findViewById(R.id.vip_title_layout).setOnClickListener(this);
        this.findViewById(R.id.open_vip).setOnClickListener(this);

        collectionSwitch = (RadioButton) findViewById(R.id.switch_collection);
        commentSwitch = (RadioButton) findViewById(R.id.switch_comment);
        this.findViewById(R.id.collection_Layout).setOnClickListener(this);
        this.findViewById(R.id.comment_layout).setOnClickListener(this);

        refreshUserInfo();
        // The listener is registered after the first fill, so later session notifications redraw
        // the views.
        UserSession.getInstance().addListener(accountListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each task is cancelled and cleared so its result handler does not run against this
        // finished activity. The listener is then removed from the session singleton, which would
        // otherwise keep calling refreshUserInfo.
        if (profileFieldTask != null) {
            profileFieldTask.cancel(true);
            profileFieldTask = null;
        }

        if (headUploadTask != null) {
            headUploadTask.cancel(true);
            headUploadTask = null;
        }

        if (backgroundUploadTask != null) {
            backgroundUploadTask.cancel(true);
            backgroundUploadTask = null;
        }

        if (collectionTask != null) {
            collectionTask.cancel(true);
            collectionTask = null;
        }

        if (commentTask != null) {
            commentTask.cancel(true);
            commentTask = null;
        }

        hideProgress();

        UserSession.getInstance().removeListener(accountListener);
    }
}
