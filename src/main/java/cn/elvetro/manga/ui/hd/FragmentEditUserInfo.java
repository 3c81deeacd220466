/*
 * Lets a logged-in user edit the profile held by UserSession. Five EditItem rows (nickname,
 * location, birthday, gender, signature) are filled from the session user, and edits mark the form
 * dirty so the finish button turns on. Saving compares the fields with the session. If anything
 * differs, UpdateUserInfoTask sends them in the background; on success it writes the values back
 * to the session, saves it and calls notifyLogout, and the UserInfoListener registered in
 * onCreateView refills the rows whenever its onLogout runs. Tapping the head image starts a pick,
 * and for media documents a crop, into one fixed temp file, which UploadHeadTask posts and then
 * deletes.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.HttpHelper;
import cn.elvetro.manga.logic.HttpResponse;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DeviceUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.ui.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentEditUserInfo extends BukaHDBaseFragment implements View.OnClickListener {
    /**
     * One fixed path in the app temp dir, shared by the picker output, the crop output and the
     * upload; createHeadTempFile clears it before each use and UploadHeadTask deletes it
     * afterwards.
     */
    private static final String headTempPath = AppPaths.getTempDir() + "headTemp.jpg";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * pick result from a crop result.
     */
    public static int REQUEST_PICK_HEAD = 100;
    public static int REQUEST_CROP_HEAD = 102;

    private HDViewLoadingBox loadingBox;

    private AlertDialog backDialog;
    private AlertDialog logoutDialog;

    private AlertDialog birthdayDialog;

    private EditItem nickItem;
    private EditItem fromItem;
    private EditItem birthdayItem;
    private EditItem genderItem;
    private EditItem signItem;

    /**
     * Same order as layoutIds; initViews pairs editItems[i] with layoutIds[i], so both arrays must
     * change together.
     */
    private EditItem[] editItems;

    /**
     * Views of one input row, all found inside the row's layout; hasError drives the error line
     * and visible tip in updateItemState and is cleared by the first edit after it is set.
     */
    class EditItem {
        public ViewGroup layout;
        public EditText editText;
        public View bottomLine;
        public TextView errorTips;
        public boolean hasError;
    }

    private int[] layoutIds;

    private UserInfoListener userInfoListener = new UserInfoListener();

    private Button finishButton;
    private ImageView headImage;

    private UrlBitmapLoader imageLoader;

    /**
     * Set by markDirty on edits and cleared when the rows are refilled or a save finds nothing
     * changed; it tracks the enabled state of finishButton.
     */
    private boolean dirty = false;

    /**
     * At most one of each task is kept; starting a new one cancels the previous one if it has not
     * finished.
     */
    private UploadHeadTask uploadHeadTask;
    private UpdateUserInfoTask updateUserInfoTask;

    /**
     * Maps a server error code to a tip: 1 is the length limit, 2 the name conflict, 3 the empty
     * name, anything else the generic failure text; a non-empty message overrides the mapped
     * string. For example showNameError(4, null) shows setUserNameTipsFail. The nickname row is
     * then flagged and redrawn as unfocused.
     */
    private void showNameError(int errorCode, String message) {
        int stringId = 0;
        switch (errorCode) {
            case 2:
                stringId = R.string.hd_name_conflict;
                break;
            case 1:
                stringId = R.string.hd_name_length_limited;
                break;
            case 3:
                stringId = R.string.hd_name_is_null;
                break;
            default:
                stringId = R.string.setUserNameTipsFail;
                break;
        }

        if (TextUtils.isEmpty(message)) {
            nickItem.errorTips.setText(stringId);
        } else {
            nickItem.errorTips.setText(message);
        }

        nickItem.hasError = true;
        updateItemState(nickItem, false);
    }

    /**
     * Gender code to label: 1 male, 2 female, and any other value, including 0, the unknown label.
     */
    private String genderText(int gender) {
        int stringId = 0;
        switch (gender) {
            case 1:
                stringId = R.string.userGenderMale;
                break;
            case 2:
                stringId = R.string.userGenderFemale;
                break;
            default:
                stringId = R.string.userGenderUnknown;
                break;
        }

        return getActivity().getString(stringId);
    }

    /**
     * Asks the system crop activity for a square 1:1 crop scaled to 200 by 200 and written as JPEG
     * to outputUri; the result arrives in onActivityResult under REQUEST_CROP_HEAD.
     */
    private void cropImage(Uri inputUri, Uri outputUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CROP_HEAD);
    }

    private void initViews(View view) {
        loadingBox = (HDViewLoadingBox) view.findViewById(R.id.loading_box);

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);

        finishButton = (Button) view.findViewById(R.id.user_finish_edit);
        finishButton.setOnClickListener(this);

        headImage = (ImageView) view.findViewById(R.id.user_head);
        headImage.setOnClickListener(this);

        nickItem = new EditItem();
        fromItem = new EditItem();
        birthdayItem = new EditItem();
        genderItem = new EditItem();
        signItem = new EditItem();

        editItems = new EditItem[] { nickItem, fromItem, birthdayItem, genderItem, signItem };
        layoutIds = new int[] {
            R.id.layout_nick,
            R.id.layout_from,
            R.id.layout_birthday,
            R.id.layout_gender,
            R.id.layout_sign
        };

        // Each row layout holds the same child ids, so the edit text, line and tip are looked up
        // inside that row rather than in the whole view.
        for (int i = 0; i < editItems.length; i++) {
            EditItem item = editItems[i];
            item.layout = (ViewGroup) view.findViewById(layoutIds[i]);
            item.editText = (EditText) item.layout.findViewById(R.id.edit_text);
            item.bottomLine = item.layout.findViewById(R.id.bottom_line);
            item.errorTips = (TextView) item.layout.findViewById(R.id.err_tips);
        }

        // Gender and birthday are chosen from dialogs instead of typed, so they get click
        // listeners and no text watcher; their pickers call markDirty themselves.
        genderItem.editText.setOnClickListener(new GenderClickListener());
        birthdayItem.editText.setOnClickListener(new BirthdayClickListener());

        nickItem.editText.setOnFocusChangeListener(new ItemFocusListener(nickItem));
        fromItem.editText.setOnFocusChangeListener(new ItemFocusListener(fromItem));
        signItem.editText.setOnFocusChangeListener(new ItemFocusListener(signItem));

        // Watchers are attached before fillUserInfo runs, so its setText calls fire them too;
        // fillUserInfo resets dirty afterwards for that reason.
        nickItem.editText.addTextChangedListener(new ItemTextWatcher(nickItem));
        fromItem.editText.addTextChangedListener(new ItemTextWatcher(fromItem));
        signItem.editText.addTextChangedListener(new ItemTextWatcher(signItem));
    }

    /**
     * An error wins over focus: the error drawable is used and the line stays selected while
     * hasError is set, even after focus leaves. The tip is INVISIBLE rather than GONE, so the row
     * keeps its height when the tip hides.
     */
    private void updateItemState(EditItem item, boolean focus) {
        int lineIndicator = R.drawable.hd_edit_line;
        if (item.hasError) {
            lineIndicator = R.drawable.hd_edit_line_err;
        }
        item.bottomLine.setBackgroundResource(lineIndicator);

        item.bottomLine.setSelected(focus || item.hasError);

        item.errorTips.setVisibility(item.hasError ? View.VISIBLE : View.INVISIBLE);
    }

    private void showToast(String tips) {
        Toast toast = Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showToastResource(int stringId) {
        showToast(getActivity().getString(stringId));
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    /**
     * Copies the session user into the rows: the getAvatarUrl value into the nickname row,
     * getProvince into location, getSchool into birthday, the label for getAge into gender and
     * getBirthday into signature. It also queues the getCity value in the image loader.
     */
    private void fillUserInfo() {
        SessionUser user = UserSession.getInstance().getUserInfo();
        imageLoader.enqueue(0, user.getCity());

        nickItem.editText.setText(user.getAvatarUrl());
        fromItem.editText.setText(user.getProvince());
        birthdayItem.editText.setText(user.getSchool());
        genderItem.editText.setText(genderText(user.getAge()));
        signItem.editText.setText(user.getBirthday());

        // The setText calls above fired the text watchers and marked the form dirty, so the flag
        // and button are reset after the fill.
        dirty = false;
        finishButton.setEnabled(false);
    }

    /**
     * Pops the back stack if anything is on it; when nothing was popped it removes itself directly
     * so the editor still closes.
     */
    private void closeEditor() {
        hideKeyboard();

        if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Built once and reused on later calls; OK closes the editor and drops unsaved edits, while
     * Cancel only dismisses.
     */
    private void showBackDialog() {
        if (backDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.TipsTitle);
            builder.setMessage(R.string.hd_edit_user_info_back_tips);
            builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeEditor();
                }
            });
            builder.setNegativeButton(R.string.btnCancel, null);

            backDialog = builder.create();
        }
        backDialog.show();
    }

    /**
     * Called from the finish button; when nothing differs from the session it just disables the
     * button instead of sending a request.
     */
    private void saveUserInfo() {
        if (hasChanges()) {
            submitUserInfo();
        } else {
            dirty = false;
            finishButton.setEnabled(false);
        }
    }

    /**
     * The five field values are read at click time into the task, so edits made while it runs are
     * not sent. Gender comes from getSelectedGender, which is the picker's tag or else the session
     * value.
     */
    private void submitUserInfo() {
        if (updateUserInfoTask != null && updateUserInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateUserInfoTask.cancel(true);
        }

        String nickname = nickItem.editText.getText().toString();
        String applocation = fromItem.editText.getText().toString();
        String birthday = birthdayItem.editText.getText().toString();
        int gender = getSelectedGender();
        String signature = signItem.editText.getText().toString();

        updateUserInfoTask = new UpdateUserInfoTask(nickname, applocation, birthday, gender, signature);
        updateUserInfoTask.executeTask();
    }

    /**
     * True when any of the five fields differs from the session user, with strings compared
     * exactly and gender compared by code; unlike dirty, it ignores edits that were typed back to
     * the original value.
     */
    private boolean hasChanges() {
        SessionUser user = UserSession.getInstance().getUserInfo();
        return (user.getAvatarUrl().equals(nickItem.editText.getText().toString())
            && user.getProvince().equals(fromItem.editText.getText().toString())
            && user.getSchool().equals(birthdayItem.editText.getText().toString())
            && user.getAge() == getSelectedGender()
            && user.getBirthday().equals(signItem.editText.getText().toString())
            ) == false;
    }

    /**
     * Built once and reused; OK logs out through UserSession and finishes the whole activity, not
     * just this fragment.
     */
    private void showLogoutDialog() {
        if (logoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.TipsTitle);
            builder.setMessage(R.string.logoutTips);
            builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    UserSession.getInstance().logout(getActivity());
                    getActivity().finish();
                }
            });
            builder.setNegativeButton(R.string.btnCancel, null);

            logoutDialog = builder.create();
        }

        logoutDialog.show();
    }

    /**
     * Opens a content picker for any image, asking pickers that honour the crop extras for a 1:1,
     * 400 by 400 JPEG written to the temp file rather than returned as data; the output URI is
     * granted to the matching activities first.
     */
    private void pickHeadImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        Uri outputUri = Uri.fromFile(createHeadTempFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        IntentUtil.grantUriToActivities(getContext(), intent, outputUri);

        startActivityForResult(intent, REQUEST_PICK_HEAD);
    }

    /**
     * Deletes any earlier temp file, makes sure its parent directory exists and creates an empty
     * file. A failed create is ignored, so the returned File may not exist; the upload then finds
     * no content and reports failure.
     */
    private File createHeadTempFile() {
        FileUtils.deletePath(headTempPath);
        FileUtils.ensureParentDirExists(headTempPath);

        File headTempFile = new File(headTempPath);
        try {
            headTempFile.createNewFile();
        } catch (IOException e) {
            // ignore exception
        }
        return headTempFile;
    }

    /**
     * Shows a loaded bitmap in the head view; a null bitmap or a missing view is skipped, so the
     * current image stays.
     */
    class HeadBitmapListener implements UrlBitmapLoader.OnBitmapListener {
        @Override
        public void onBitmapLoaded(int id, Bitmap bitmap) {
            if (headImage != null && bitmap != null) {
                headImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Refills every row from the session whenever onLogout runs, which also discards unsaved
     * edits; registered in onCreateView and removed in onDestroyView.
     */
    class UserInfoListener implements UserSession.LogoutListener {
        @Override
        public void onLogout() {
            fillUserInfo();
        }
    }

    class ItemFocusListener implements View.OnFocusChangeListener {
        private EditItem item;

        private ItemFocusListener(EditItem item) {
            this.item = item;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            updateItemState(item, hasFocus);
        }
    }

    class ItemTextWatcher implements TextWatcher {
        private EditItem item;

        public ItemTextWatcher(EditItem item) {
            this.item = item;
        }

        /**
         * Any edit clears an error on its row and redraws the row as focused, then marks the form
         * dirty without checking whether the text really differs from the session.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (item.hasError) {
                item.hasError = false;
                updateItemState(item, true);
            }
            markDirty();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    class GenderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showGenderPicker();
        }
    }

    class BirthdayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showBirthdayPicker();
        }
    }

    /**
     * Pattern for the birthday string read via getSchool, used both to parse the stored value and,
     * in matching form, to write the picked date.
     */
    private static final SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Opens a date picker at the stored birthday; an unparsable string or the all-zero date starts
     * it on January 1 twenty years before the current year.
     */
    private void showBirthdayPicker() {
        if (birthdayDialog == null) {
            Calendar calendar = Calendar.getInstance();

            String birthdayString = UserSession.getInstance().getUserInfo().getSchool();
            Date birthday = null;
            try {
                birthday = birthdayFormat.parse(birthdayString);
            } catch (ParseException ignore) {}

            if (birthday == null || "0000-00-00".equals(birthdayString)) {
                calendar.set(Calendar.getInstance().get(Calendar.YEAR) - 20, Calendar.JANUARY, 1);
            } else {
                calendar.setTime(birthday);
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months are zero-based, so one is added: picking the 5th of March
                    // in year Y gives monthOfYear 2 and the text Y-03-05.
                    String value = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    birthdayItem.editText.setText(value);

                    String birthdayString = UserSession.getInstance().getUserInfo().getSchool();
                    // Only a date that differs from the session value marks the form dirty;
                    // picking the stored date again leaves the button as it was.
                    if (!birthdayString.equals(value)) {
                        markDirty();
                    }
                }
            }, year, month, dayOfMonth);
            // The positive button forwards to DatePickerDialog's own onClick so the chosen date
            // still reaches onDateSet.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.btnOk),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DatePickerDialog) dialog).onClick(dialog, which);
                    }
                });
            // The negative button does nothing, so cancelling leaves the row text unchanged.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getText(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
            dialog.show();
        }
    }

    // List order is male, female, unknown; gender codes are 1 male, 2 female, 0 unknown
    private void showGenderPicker() {
        // Maps the stored gender code to its list index: 0 to index 2, 1 to index 0, 2 to index 1;
        // any other code leaves -1, so no item starts checked.
        int selected = -1;
        switch (UserSession.getInstance().getUserInfo().getAge()) {
            case 0:
                selected = 2;
                break;
            case 1:
                selected = 0;
                break;
            case 2:
                selected = 1;
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectGender);
        builder.setSingleChoiceItems(R.array.hd_user_genders, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Reverse mapping: index 0 gives code 1, index 1 gives 2, and index 2 falls
                // through to 0.
                int gender = 0;
                switch (index) {
                    case 0:
                        gender = 1;
                        break;
                    case 1:
                        gender = 2;
                        break;
                }
                // The chosen code is kept in the tag because the row only shows a label;
                // getSelectedGender reads it back.
                genderItem.editText.setTag(Integer.valueOf(gender));
                genderItem.editText.setText(genderText(gender));
                dialog.dismiss();

                int oldGender = UserSession.getInstance().getUserInfo().getAge();
                if (gender != oldGender) {
                    markDirty();
                }
            }
        });
        builder.setNegativeButton(R.string.btnCancel, null);
        builder.show();
    }

    /**
     * Returns the picker's last choice if one was made on this view, otherwise the session's
     * stored code.
     */
    private int getSelectedGender() {
        Object tag = genderItem.editText.getTag();
        if (tag != null && tag instanceof Integer) {
            return ((Integer) tag).intValue();
        } else {
            return UserSession.getInstance().getUserInfo().getAge();
        }
    }

    private void showLoading() {
        if (loadingBox != null) {
            loadingBox.hideAfterDelay(1000L);
        }
    }

    private void hideLoading() {
        if (loadingBox != null) {
            loadingBox.hide();
        }
    }

    private void markDirty() {
        dirty = true;
        finishButton.setEnabled(true);
    }

    /**
     * Any view attached to the window gives a usable token; the nickname field is used here.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nickItem.editText.getWindowToken(), 0);
    }

    /**
     * Shows the discard confirmation only when fields differ from the session and returns true in
     * that case, so a caller can skip its own back handling; otherwise it returns false and closes
     * nothing.
     */
    public boolean confirmBackIfChanged() {
        boolean showing = false;

        if (hasChanges()) {
            showBackDialog();
            showing = true;
        }

        return showing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_HEAD) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // On KitKat and later a picker may return a documents-provider URI; for the media
                // provider the image is resolved to a file path and sent through the crop step. A
                // URI that is not a document is taken as already written to the temp file and
                // uploaded directly.
                if (uri != null && DeviceUtil.isKitKat() && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                    String authority = uri.getHost();
                    if ("com.android.providers.media.documents".equals(authority)) {
                        // Resolve the picked media document to a file path so it can be cropped
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // Media document ids have the form type:id, so the part after the colon is
                        // the row id queried in the images table.
                        String[] imageIds = documentId.split(":");
                        String image = imageIds[1];

                        String[] columns = new String[] { MediaStore.Images.Media.DATA };
                        String selection = MediaStore.Images.Media._ID + " = " + image;

                        Cursor cr = getActivity().getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                columns, selection, null, null);

                        int columnIndex = cr.getColumnIndex(columns[0]);

                        // If no row matches or the path is empty, nothing is cropped or uploaded.
                        if (cr.moveToFirst()) {
                            String path = cr.getString(columnIndex);

                            if (!TextUtils.isEmpty(path)) {
                                Uri inputUri = Uri.fromFile(new File(path));
                                Uri outputUri = Uri.fromFile(createHeadTempFile());
                                cropImage(inputUri, outputUri);
                            }
                        }
                        cr.close();
                    }
                } else {
                    uploadHeadImage();
                }
            }
        } else if (requestCode == REQUEST_CROP_HEAD) {
            // The crop wrote into the temp file, so the upload reads it from there.
            if (resultCode == Activity.RESULT_OK) {
                uploadHeadImage();
            }
        }
    }

    /**
     * Sends the five profile values captured at submit time; doInBackground uses the session token
     * as the user key and passes -1 as the last argument.
     */
    class UpdateUserInfoTask extends BaseAsyncTask<Void, Integer, MessageResponse> {
        private String nickname;
        private String location;
        private String birthday;
        private int gender;
        private String signature;

        public UpdateUserInfoTask(String nickname, String applocation, String birthday, int gender, String signature) {
            this.nickname = nickname;
            this.location = applocation;
            this.birthday = birthday;
            this.gender = gender;
            this.signature = signature;
        }

        @Override
        protected MessageResponse doInBackground(Void... params) {
            ApiClient client = new ApiClient();

            String userKey = UserSession.getInstance().getUserInfo().getToken();
            MessageResponse result = client.updateUserInfo(userKey, nickname, location, birthday, gender,
                signature, -1);

            return result;
        }

        @Override
        protected void onPostExecute(MessageResponse result) {
            super.onPostExecute(result);

            hideLoading();

            String showMessage = null;

            // Code 0 stores the sent values in the session, skipping an empty nickname, null
            // strings and a negative gender, then saves the user and notifies the session
            // listeners. Code 102 flags the nickname row as a name conflict, with message3 as its
            // text.
            if (result != null) {
                if (result.code == 0) {
                    if (!TextUtils.isEmpty(nickname)) {
                        UserSession.getInstance().getUserInfo().setAvatarUrl(nickname);
                    }
                    if (location != null) {
                        UserSession.getInstance().getUserInfo().setProvince(location);
                    }
                    if (birthday != null) {
                        UserSession.getInstance().getUserInfo().setSchool(birthday);
                    }
                    if (gender >= 0) {
                        UserSession.getInstance().getUserInfo().setAge(gender);
                    }
                    if (signature != null) {
                        UserSession.getInstance().getUserInfo().setBirthday(signature);
                    }

                    UserSession.getInstance().saveUser(getActivity());
                    UserSession.getInstance().notifyLogout();
                } else if (result.code == 102) {
                    showNameError(2, result.message3);
                }

                // A non-empty server message goes to a dialog and suppresses the toast; otherwise
                // a success or failure toast is chosen from the code. A null result flags the
                // nickname row with the generic tip and shows the failure toast.
                if (!TextUtils.isEmpty(result.message)) {
                    showMessageDialog(result.message);
                } else if (result.code == 0) {
                    showMessage = getActivity().getString(R.string.hd_update_user_info_success);
                } else {
                    showMessage = getActivity().getString(R.string.hd_update_user_info_failed);
                }
            } else {
                showNameError(4, null);
                showMessage = getActivity().getString(R.string.hd_update_user_info_failed);
            }

            if (!TextUtils.isEmpty(showMessage)) {
                showToast(showMessage);
            }

            // Every non-null result code, success included, is also passed to LoginExpiredHandler.
            if (result != null) {
                LoginExpiredHandler.handleErrorCode(getActivity(), result.code, result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

    /**
     * Uploads the temp head image and returns the server's trimmed reply as the new head image
     * value, or null when the file is empty or missing, the request fails or the status is not
     * 200.
     */
    class UploadHeadTask extends BaseAsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            String headImage = null;

            if (FileUtils.hasContent(headTempPath)) {
                String userKey = UserSession.getInstance().getUserInfo().getToken();
                // Request signature: the MD5 of the user key followed by a fixed suffix, in
                // lowercase, sent as field c beside userkey.
                String md5 = Md5Util.md5(userKey + ",SIGN_SALT_PLACEHOLDER").toLowerCase();

                List<KeyValue> extraFields = new ArrayList<KeyValue>();
                extraFields.add(new KeyValuePair("userkey", userKey));
                extraFields.add(new KeyValuePair("c", md5));

                HttpResponse resp = HttpHelper.uploadFile(AppPaths.onLocal("http://api.comics.example:8000/user_uploadhead.php"),
                    headTempPath, "file", "userHeadImage", "image/jpeg", extraFields);

                if (!resp.hasError && resp.statusCode == HttpURLConnection.HTTP_OK) {
                    headImage = resp.body.trim();
                }
            }

            return headImage;
        }

        @Override
        protected void onPostExecute(String headImage) {
            super.onPostExecute(headImage);
            hideLoading();

            // An empty or null reply shows the failure toast; otherwise the value is stored
            // through setCity, saved and announced to session listeners.
            if (TextUtils.isEmpty(headImage)) {
                showToastResource(R.string.updateFailed);
            } else {
                UserSession.getInstance().getUserInfo().setCity(headImage);
                UserSession.getInstance().saveUserName(getActivity());
                UserSession.getInstance().notifyLogout();
            }

            // The temp file is deleted after success and failure alike, so a later pick starts
            // from a fresh file.
            FileUtils.deletePath(headTempPath);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

    /**
     * Cancels an unfinished upload before starting a new one, so only the latest pick is sent.
     */
    private void uploadHeadImage() {
        if (uploadHeadTask != null && uploadHeadTask.getStatus() != AsyncTask.Status.FINISHED) {
            uploadHeadTask.cancel(true);
        }

        uploadHeadTask = new UploadHeadTask();
        uploadHeadTask.executeTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back asks for confirmation only when fields differ from the session; otherwise
                // it closes right away.
                if (hasChanges()) {
                    confirmBackIfChanged();
                } else {
                    closeEditor();
                }
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
            case R.id.user_finish_edit:
                saveUserInfo();
                break;
            case R.id.user_head:
                pickHeadImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a logged-in user no view is created, and the listener and image loader are not
        // set up.
        if (!UserSession.getInstance().isLoggedIn()) {
            return null;
        }

        // Registered before the first fill so later session changes refill the rows; onDestroyView
        // removes it.
        UserSession.getInstance().addListener(userInfoListener);

        imageLoader = new UrlBitmapLoader();
        imageLoader.setListener(1, new HeadBitmapListener());

        View view = inflater.inflate(R.layout.hd_fragment_edit_user_info, container, false);
        initViews(view);
        fillUserInfo();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UserSession.getInstance().removeListener(userInfoListener);
        imageLoader.release();
        imageLoader = null;

        // Unfinished tasks are cancelled so AsyncTask skips their onPostExecute, which would
        // otherwise touch the released views and loader.
        if (uploadHeadTask != null && uploadHeadTask.getStatus() != AsyncTask.Status.FINISHED) {
            uploadHeadTask.cancel(true);
        }
        uploadHeadTask = null;

        if (updateUserInfoTask != null && updateUserInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateUserInfoTask.cancel(true);
        }
        updateUserInfoTask = null;
    }
}
