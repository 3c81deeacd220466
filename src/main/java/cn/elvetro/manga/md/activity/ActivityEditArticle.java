/*
 * Runs the screen for writing a new article or editing a stored draft. A draft id from the intent
 * or saved state selects a row in the local database. Its text and [img]path[/img] markers are
 * rebuilt into the editor on a background task. Category tags are shown from a cached list first
 * and then replaced by the server list. Chosen pictures are copied or recompressed into picDir,
 * and pendingPicPaths tracks every file created here so that saving can delete the ones no image
 * span uses. The leavingPage and pickingPic flags decide whether onPause autosaves. Moving on to
 * the tag screen saves first and opens it with request code 12; an OK result there finishes this
 * screen.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.CategoryListResponse;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.UserPrefs;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.editor.ArticlePic;
import cn.elvetro.manga.md.fragment.FragmentDialogEditWarning;
import cn.elvetro.manga.md.image.DialogUtil;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.md.widget.FlowTagLayout.OnTagSelectListener;
import cn.elvetro.manga.md.widget.ViewPicAndTextEditor;
import cn.elvetro.manga.md.widget.web.BukaWebView;
import cn.elvetro.manga.ui.BukaBaseActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.ui.ViewDownloadStatusBox.IDownloadStatusBoxBtn;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles clicks on its own views through onClick, and retry taps from the status box through
 * onRetry.
 */
public class ActivityEditArticle extends BukaBaseActivity
        implements
            OnClickListener, IDownloadStatusBoxBtn {
    /**
     * newPicPath appends file names directly to this string, with no separator added in between.
     */
    public static final String picDir = AppPaths.getArticlePicDir();

    private Toolbar toolbar;
    private TextView nextButton;
    private FlowTagLayout tagLayout;
    private EditText titleEdit;
    private EditText sourceEdit;
    private LinearLayout originLayout;
    private ImageView originIcon;
    private TextView originText;
    private LinearLayout reproduceLayout;
    private TextView reproduceText;
    private ImageView reproduceIcon;
    private ViewPicAndTextEditor contentEditor;
    private FrameLayout addPicLayout;
    private FrameLayout previewLayout;

    /**
     * Category names shown in tagLayout through TagAdapter, by position. restoreTagCache fills it
     * from the cache, and LoadTagsTask clears it and refills it from the server.
     */
    private List<String> tagList = new ArrayList<String>();

    private TagAdapter tagAdapter = new TagAdapter();

    /**
     * Stays null for a new article until the first saveArticle call inserts one. From then on,
     * saves update that same object and row.
     */
    private Article article;
    /**
     * Is -1 when no draft was passed. saveArticle replaces it with the id returned by the insert,
     * and onSaveInstanceState keeps it across recreation.
     */
    private long articleId = -1;
    private ArticleDataBaseDao articleDao;

    // 本页新建的图片文件路径
    private List<String> pendingPicPaths = new ArrayList<String>();

    /**
     * Kept so that loadTags can cancel a running request before it starts another, for example
     * after a retry.
     */
    private LoadTagsTask loadTagsTask;

    /**
     * Created lazily by showLoading and shared by ContentLoadTask and PicUploadTask. It cannot be
     * cancelled by the user.
     */
    private ProgressDialog progressDialog;

    private ViewDownloadStatusBox statusBox;

    /**
     * A value of 0 means no user was passed, and loadArguments then finishes the activity.
     */
    private int userId;

    // 选中的分类
    private String articleType;

    private int topOffset;

    /**
     * Display width for every editor thumbnail. decodeThumb scales pictures to this width and
     * derives their height from it.
     */
    private int thumbWidth;

    // 来源(1原创0转载)
    private int articleSource = 1;

    // 是否离开页面(用于判断是否存草稿)
    private boolean leavingPage = false;

    // 是否正在选照片
    private boolean pickingPic = false;

    // 是否正在插入选择的图片
    private boolean uploadingPics = false;

    private TitleSpanCleaner titleSpanCleaner = new TitleSpanCleaner();

    /**
     * Matches against the whole source sequence, not only the start..end slice. One matching
     * character rejects the entire insertion, because returning "" replaces it with nothing.
     * Returning null keeps the input unchanged. Example: pasting "ok" followed by one matching
     * character inserts nothing at all.
     */
    private InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern
                .compile(
                        "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                return "";
            }
            return null;
        }
    };
    
    /**
     * Carries a decoded thumbnail, its display size and its file path from a background thread to
     * onProgressUpdate on the UI thread. Width and height are display sizes from decodeThumb, not
     * the size of the sampled bitmap.
     */
    private class PicInfo {
    	private Bitmap bitmap = null;
    	private String path = null;
    	private int width = 0;
    	private int height = 0;
    	
    	public PicInfo(Bitmap bitmap, int width, int height, String path) {
    		this.bitmap = bitmap;
    		this.width = width;
    		this.height = height;
    		this.path = path;
    	}
    	
    	public Bitmap getBitmap() {
    		return bitmap;
    	}
    	
    	public String getPath() {
    		return path;
    	}
    	
    	public int getWidth() {
    		return width;
    	}
    	
    	public int getHeight() {
    		return height;
    	}
    }

    /**
     * Strips every CharacterStyle span after each title change, so styled text pasted into the
     * title becomes plain.
     */
    private class TitleSpanCleaner implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            CharacterStyle[] spans = s.getSpans(0, s.length(),
                    CharacterStyle.class);
            for (CharacterStyle span : spans) {
                s.removeSpan(span);
            }
        }
    }

    // 加载一篇文章内容
    private class ContentLoadTask extends BaseAsyncTask<Void, Object, Void> {

        /**
         * Splits the stored content at each non-greedy [img]...[/img] match. The text before a
         * marker is published as a String, and the marker's picture as a PicInfo. Progress updates
         * run in order, so the editor receives the pieces in document order. Example:
         * "ab[img]/x.jpg[/img]cd" publishes "ab", the PicInfo for /x.jpg, then "cd". A marker
         * whose file cannot be decoded is dropped from the rebuilt text. A leading marker
         * publishes an empty string first.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!TextUtils.isEmpty(article.getContent())) {
                Pattern pattern = Pattern.compile("\\[img\\](.+?)\\[\\/img\\]");
                Matcher matcher = pattern.matcher(article.getContent());
                int sourcePos = 0;

                while (matcher.find()) {
                    int start = matcher.start();

                    publishProgress(article.getContent().subSequence(sourcePos, start)
                            .toString());
                    
                    PicInfo decodeThumb = decodeThumb(matcher.group(1));
                    if (decodeThumb != null && decodeThumb.bitmap != null) {
                        publishProgress(decodeThumb);
                    }
                    
                    sourcePos = matcher.end();
                }

                // A match always ends past position 0 because a marker is never empty. So
                // sourcePos is still 0 only when no marker was found, and the whole content is
                // then published once.
                if (sourcePos == 0) { // 没有图片
                    publishProgress(article.getContent());
                } else {
                    publishProgress(article.getContent()
                            .subSequence(sourcePos, article.getContent().length())
                            .toString());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getResources().getString(R.string.loading));
        }

        /**
         * Tells the pieces apart by type: a PicInfo becomes an image span, and anything else is
         * cast to String and appended. Pictures loaded from a draft go through insertImageSpan,
         * while newly picked ones in PicUploadTask go through insertImage.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                if (values[0] instanceof PicInfo) {
                    // 图片
                	PicInfo picInfo = (PicInfo) values[0];
                    contentEditor.insertImageSpan(picInfo.getPath(), picInfo.getBitmap(), picInfo.getWidth(), picInfo.getHeight());
                } else {
                    // 文本
                    String str = (String) values[0];
                    contentEditor.insertText(str);
                }
            }
        }
    }

    // 插入选择的图片(这个是选择图片后加入的, 不是从草稿加载时加入)
    private class PicUploadTask extends BaseAsyncTask<Void, PicInfo, Void> {

        /**
         * Holds its own copy of the selected paths, made at construction, so later changes to the
         * caller's list do not reach this task.
         */
        private ArrayList<String> pendingPaths = new ArrayList<String>();

        public PicUploadTask(ArrayList<String> paths) {
            pendingPaths.addAll(paths);
        }

        /**
         * For each non-empty path, compressPic writes a copy into picDir and the thumbnail is
         * decoded from that copy, not from the original. A picture is published only when both the
         * copy and the decode succeed. Failed pictures are skipped without notice.
         */
        @Override
        protected Void doInBackground(Void... params) {
            for (String path : pendingPaths) {
                if (path != null && path.length() > 0) {
                    String picPath = compressPic(path);
                    PicInfo decodeThumb = decodeThumb(picPath);

                    if (!TextUtils.isEmpty(picPath) && decodeThumb != null && decodeThumb.bitmap != null) {
                        publishProgress(decodeThumb);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            uploadingPics = false;
            dismissLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While this flag is true, deletePics called from a save keeps the unused pending
            // files. Copies made by this task may not have their spans in the editor yet.
            uploadingPics = true;
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        protected void onProgressUpdate(PicInfo... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                // 图片
            	PicInfo picInfo = values[0];
                if (picInfo != null) {
                	contentEditor.insertImage(picInfo.getPath(), picInfo.getBitmap(), picInfo.getWidth(), picInfo.getHeight());
                } else {
                    Toast.makeText(ActivityEditArticle.this,
                            getString(R.string.pic_found_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Adapter for FlowTagLayout. Every position maps directly to an index in tagList, and each
     * view shows that name.
     */
    private class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tagList == null ? 0 : tagList.size();
        }

        @Override
        public Object getItem(int position) {
            return tagList == null ? null : tagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return tagList == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_article_tag,
                    parent, false);

            TextView tv = (TextView) view.findViewById(R.id.tv_tag);
            tv.setBackgroundResource(R.drawable.shape_tag_item_nocorner);
            tv.setText(tagList.get(position));
            return view;
        }

    }

    // 加载可用分类
    private class LoadTagsTask extends BaseAsyncTask<Void, Void, CategoryListResponse> {

        /**
         * Runs the category request off the UI thread. A null result or a non-zero code is handled
         * in onPostExecute.
         */
        @Override
        protected CategoryListResponse doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            return client.getArticleClassList();
        }

        @Override
        protected void onPostExecute(CategoryListResponse result) {
            super.onPostExecute(result);
            // On success, tagList is replaced in server order and cached as one string joined by
            // ";" for restoreTagCache on the next visit. Example: names A, B and C are stored as
            // "A;B;C". Then the saved or single tag is reselected.
            if (result != null && result.code == 0
                    && result.categories != null) {
                tagList.clear();
                StringBuilder sb = new StringBuilder();

                for (int i = 0, N = result.categories.length; i < N; i++) {
                    if (i != 0) {
                        sb.append(";");
                    }
                    String className = result.categories[i].name;
                    sb.append(className);
                    tagList.add(className);
                }

                SettingsPrefs.getInstance().setArticleClassList(
                        ActivityEditArticle.this, sb.toString());

                tagAdapter.notifyDataSetChanged();
                selectCurrentTag();

                if (statusBox != null) {
                    statusBox.hide();
                }
            } else if (statusBox != null && tagList == null
                    || tagList.size() == 0) {
                // The retry button in the error state calls onRetry, which starts loadTags again.
                statusBox.showErrorRes(R.string.listLoadErrText,
                        R.string.listReBtnText, 0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner only when no cached tags exist, so cached tags stay usable while
            // the fresh list loads.
            if (statusBox != null
                    && (tagList == null || tagList.size() == 0)) {
                statusBox.showDefaultLoading();
            }
        }
    }

    /**
     * Files over 1 MiB are decoded with a bound of 3000000 and re-encoded as JPEG. Quality drops
     * 100, 80, 60, 40, 20 until the output fits in 1 MiB. After the pass at 20, quality becomes 0
     * and the loop stops, so the result may still be larger than 1 MiB. Smaller files are copied
     * byte for byte. Returns null when decoding gives no bitmap or the write fails. newPicPath
     * registers the path before writing, so a failed file stays tracked for later deletion.
     */
    private String compressPic(String sourcePath) {
        String outPath = null;

        if (FileUtils.getFileSize(sourcePath) > 1 * 1024 * 1024) {
            DecodedBitmap decoded = BitmapDecoder.decodeFileToSize(sourcePath,
                    3000000);
            if (decoded != null && decoded.bitmap != null) {
                int quality = 100;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                do {
                    bos.reset();
                    decoded.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    quality -= 20;
                } while (bos.size() > 1 * 1024 * 1024 && quality > 0);
                outPath = newPicPath();
                try {
                    File outfile = new File(outPath);
                    FileOutputStream fos = new FileOutputStream(outfile);
                    try {
                        fos.write(bos.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    outPath  = null;
                }
            }
        } else {
            outPath = newPicPath();
            FileUtils.copyFile(sourcePath, outPath);
        }

        return outPath;
    }

    /**
     * The hint is marked as read as soon as the dialog is shown, not when it is confirmed. So
     * closing the dialog without confirming still lets the next call open the editor directly.
     * Confirming opens the editor and then dismisses the dialog.
     */
    public static void openWithWarning(final Activity activity) {
        final SettingsPrefs prefManager = SettingsPrefs.getInstance();
        if (prefManager.hasReadEditHint(activity)) {
            openEditor(activity);
        } else {
            final FragmentDialogEditWarning dialog = new FragmentDialogEditWarning();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.setConfirmListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 进入编辑
                    openEditor(activity);
                    dialog.dismiss();
                }
            });
            dialog.show(activity.getFragmentManager(), "warning");
            prefManager.setHadReadEditHint(activity, true);
        }
    }

    /**
     * When article posting is locked, the stored lock message is shown and no screen opens.
     * Otherwise the current user id is passed as "uid". No "articleId" extra is given, so
     * loadArguments falls back to -1 and treats it as a new article.
     */
    private static void openEditor(Context context) {
        UserPrefs userPrefs = UserPrefs.getInstance();
        if (userPrefs.isDiscoveryArticleLocked(context)){
            final String lockReason = userPrefs.getDiscoveryArticleLockedMessage(context);
            DialogUtil.showTip(context, lockReason);

        } else {
            Intent intent = new Intent(context, ActivityEditArticle.class);
            UserSession userSession = UserSession.getInstance();
            intent.putExtra("uid",
                    userSession.getUserInfo().getUserId());
            context.startActivity(intent);
        }
    }

    /**
     * Saved state takes priority over the intent extras. This way an id assigned by an insert in
     * an earlier instance survives recreation, and the same draft row keeps being updated.
     * finish() does not return early, so the rest of onCreate still runs when userId is 0.
     */
    private void loadArguments(Bundle state) {
        userId = getIntent().getIntExtra("uid", 0);
        articleId = getIntent().getLongExtra(
                "articleId", -1);
        articleDao = new ArticleDataBaseDao();

        if (state != null) {
            userId = state.getInt("uid");
            articleId = state
                    .getLong("articleId");
        }

        if (userId == 0) {
            finish();
        }
        

        if (articleId > 0) {
            List<Article> articles = articleDao.queryArticle(articleId);
            // A draft is loaded only when exactly one row matches. Otherwise article stays null
            // and the first save inserts a new row with a new articleId.
            if (articles != null && articles.size() == 1) {
                article = articles.get(0);
                articleSource = article.getSource().intValue();
            }
        } else {
            articleSource = 1;
        }
        
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        topOffset = (int) (0.1f * screenWidth * screenHeight);

        // Example: a screen 1080 pixels wide gives thumbnails 360 pixels wide.
        thumbWidth = screenWidth / 3;
    }

    /**
     * Reuses one dialog and only replaces its message, so calling this twice never stacks two
     * dialogs.
     */
    private void showLoading(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tryExit();
            }
        });

        nextButton = (TextView) findViewById(R.id.tv_next);
        tagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout_type);
        tagLayout.setAdapter(tagAdapter);
        
        titleEdit = (EditText) findViewById(R.id.et_title);
        // Filters run in array order: the emoji check first, then a cap of 50 characters.
        titleEdit.setFilters(new InputFilter[] { emojiFilter,
                new InputFilter.LengthFilter(50) });

        titleEdit.addTextChangedListener(titleSpanCleaner);
        originLayout = (LinearLayout) findViewById(R.id.ll_origin);
        originIcon = (ImageView) findViewById(R.id.iv_origin);
        originText = (TextView) findViewById(R.id.tv_origin);
        reproduceLayout = (LinearLayout) findViewById(R.id.ll_reproduce);
        reproduceIcon = (ImageView) findViewById(R.id.iv_reproduce);
        reproduceText = (TextView) findViewById(R.id.tv_reproduce);
        sourceEdit = (EditText) findViewById(R.id.et_source);

        // Needs articleSource from loadArguments, so loadArguments must run before initViews.
        updateSourceTabs();

        contentEditor = (ViewPicAndTextEditor) findViewById(R.id.et_content);
        addPicLayout = (FrameLayout) findViewById(R.id.ll_add_pic);
        previewLayout = (FrameLayout) findViewById(R.id.ll_preview_article);

        nextButton.setOnClickListener(this);
        originLayout.setOnClickListener(this);
        reproduceLayout.setOnClickListener(this);
        addPicLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        // Selecting a tag stores its name, and deselecting clears articleType. checkInput then
        // refuses to continue until a tag is chosen again.
        tagLayout.setOnTagSelectListener(new OnTagSelectListener() {

            @Override
            public void onTagSelected(int position, boolean isSelected) {
                if (isSelected) {
                    articleType = tagList.get(position);
                } else {
                    articleType = null;
                }
            }

            @Override
            public void onSelectLimitExceeded() {
            }
        });

        // Routes the retry button to onRetry through IDownloadStatusBoxBtn.
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);
    }

    /**
     * A value of 1 means original: it highlights the origin tab and hides the source field. Any
     * other value is treated as a repost, which highlights that tab and shows the field.
     */
    private void updateSourceTabs() {
        if (articleSource == 1) {
            originIcon.setImageResource(R.drawable.ic_article_attr_selected);
            originText.setTextColor(getResources().getColor(R.color.text_emphasized));
            reproduceIcon.setImageResource(R.drawable.ic_article_attr_unselected);
            reproduceText.setTextColor(getResources().getColor(R.color.text_title));
            sourceEdit.setVisibility(View.GONE);
        } else {
            originIcon.setImageResource(R.drawable.ic_article_attr_unselected);
            originText.setTextColor(getResources().getColor(R.color.text_title));
            reproduceIcon.setImageResource(R.drawable.ic_article_attr_selected);
            reproduceText.setTextColor(getResources().getColor(R.color.text_emphasized));
            sourceEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is set at once, while the content loads asynchronously. articleType is set before
     * restoreTagCache so that selectCurrentTag can highlight the saved type. The cached tags
     * appear immediately, and then the server request refreshes them.
     */
    private void loadArticle() {
        if (article != null) {
            titleEdit.setText(article.getTitle());
            new ContentLoadTask().executeTask();

            if (article.getSource() == 0) { // 转载的
                sourceEdit.setText(article.getSourceText());
            }

            articleType = article.getType();
        }

        // 取缓存
        restoreTagCache();

        // 继续加载标签
        loadTags();
    }

    /**
     * Cancelling the previous task stops an older response from overwriting a newer list.
     */
    private void loadTags() {
        if (loadTagsTask != null) {
            loadTagsTask.cancel(true);
        }
        loadTagsTask = new LoadTagsTask();
        loadTagsTask.executeTask();
    }

    /**
     * Order matters: loadArguments sets the id, source and thumbWidth. initViews needs the source,
     * and loadArticle needs both the views and the loaded article.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_article);
        KeyboardHeightWatcher.watch(this);

        loadArguments(savedInstanceState);
        initViews();
        loadArticle();
    }

    /**
     * Widgets are not restored by the framework. The draft is reloaded from the database by the
     * articleId that onSaveInstanceState kept, and onPause has saved it already.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // 不调用super, 不恢复控件状态
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by loadArguments, where these values override the intent extras.
        outState.putInt("uid", userId);
        outState.putLong("articleId", articleId);
    }

    /**
     * leavingPage is set first so that the onPause caused by finishing does not save again.
     */
    private void tryExit() {
        // 标记正在退出
        leavingPage = true;
        String title = titleEdit.getText().toString().trim();
        String content = contentEditor.getText().toString();
        String source = sourceEdit.getText().toString().trim();

        // Leaves without a dialog in two cases. One is an existing draft whose title, content,
        // type and source all match what is stored, the source text counting only for reposts;
        // an empty type matches only an empty stored type. The
        // other is a new article with an empty title and blank content. && binds tighter than ||,
        // so these are the two cases.
        if (article != null && title.equals(article.getTitle())
                && content.equals(article.getContent())
                && (TextUtils.isEmpty(articleType) && TextUtils.isEmpty(article.getType()) || !TextUtils
                        .isEmpty(articleType) && articleType.equals(article.getType()))
                && articleSource == article.getSource().intValue()
                && (articleSource == 1 || TextUtils.equals(source, article.getSourceText()))
                || article == null && TextUtils.isEmpty(title)
                && TextUtils.isEmpty(content.trim())) {
            // 没输入任何东西或者没有作任何改变,不弹出对话框

            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                // 标题内容都不为空，提示已存草稿
                Toast.makeText(ActivityEditArticle.this,
                        R.string.article_saved_in_draft, Toast.LENGTH_SHORT)
                        .show();
            }

            // Calls the superclass directly, because this class's onBackPressed calls tryExit and
            // would loop forever.
            super.onBackPressed();

        } else {
            showExitDialog();
        }
    }

    /**
     * The message differs between a new article and an edited draft. Cancelling the dialog clears
     * leavingPage, so autosave in onPause works again.
     */
    private void showExitDialog() {
        Builder builder = new Builder(this);
        builder.setMessage(
                getString(article == null ? R.string.article_quit_tip_draft
                        : R.string.article_quit_tip_change)).setNegativeButton(
                getString(R.string.article_quit_not_save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes only the files created since the last save. Each save empties
                        // pendingPicPaths when no pick is running, so pictures of the stored draft
                        // remain on disk.
                        deletePics(null);
                        ActivityEditArticle.this.finish();
                    }
                }).setPositiveButton(getString(R.string.article_quit_save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean emptyContent = TextUtils
                                .isEmpty(contentEditor.getText().toString()
                                        .trim());
                        boolean empryTitle = TextUtils.isEmpty(titleEdit
                                .getText().toString().trim());

                        // Saves if either the title or the content is non-blank. A page with both
                        // blank closes without writing a row.
                        if (!emptyContent || !empryTitle) {
                            saveArticle(0);
                        }

                        ActivityEditArticle.this.finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                leavingPage = false;
            }
        });
        builder.show();
    }

    /**
     * Validates the input, saves the draft, then opens the tag screen with request code 12. The
     * untrimmed content is passed on. The articleId passed is read after the save, so a new
     * article sends its freshly inserted id. leavingPage stops onPause from saving once more.
     */
    private void goToAddTag() {
        String source = sourceEdit.getText().toString().trim();
        String title = titleEdit.getText().toString().trim();
        String content = contentEditor.getText().toString();

        // 检测输入
        if (checkInput(title, content.trim(), source)) {
            // 保存文章
            leavingPage = true;
            saveArticle(0);
            ActivityAddArticleTag.start(this, 12, userId, title, content, articleId);
        }
    }

    /**
     * Reads each image span's path from between its markers. Paths under the app directory are
     * rewritten to cache URLs the web view can load, and every occurrence is replaced. The
     * emptiness check runs on the rewritten content.
     */
    private void preview() {
        String title = titleEdit.getText().toString();
        Editable editable = contentEditor.getText();
        String content = editable.toString();
        ImageSpan[] spans = editable.getSpans(0, editable.length(),
                ImageSpan.class);
        if (spans != null && spans.length > 0) {
            for (ImageSpan span : spans) {
                String picPath = editable
                        .subSequence(editable.getSpanStart(span),
                                editable.getSpanEnd(span)).toString()
                        .replace("[img]", "").replace("[/img]", "").trim();
                if (picPath.startsWith(AppPaths.getElvetroDir())) {
                    // 本地图片替换成网页可读取的地址
                    content = content
                            .replace(picPath, BukaWebView.toCacheUrl(picPath));
                }
            }
        }
        
        if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(content.trim())) {
        	Toast.makeText(this, getString(R.string.article_preview_empty_title_and_content), Toast.LENGTH_SHORT).show();
        } else {
            ActivityArticlePreview.start(this, title, content);
        }
    }

    /**
     * At most 30 pictures are allowed per article, so the picker is limited to the remaining
     * slots. Example: with 26 images already in, the picker allows 4. pickingPic stops onPause
     * from saving while the picker covers this screen.
     */
    private void pickPics() {
        Editable editable = contentEditor.getEditableText();
        ImageSpan[] spans = editable.getSpans(0, editable.length(),
                ImageSpan.class);
        if (spans.length >= 30) {
            Toast.makeText(this, getString(R.string.article_pic_count_tips),
                    Toast.LENGTH_SHORT).show();
        } else {
            pickingPic = true;
            ActivitySelectPic.start(this, 11, 1,
                    30 - spans.length);
        }
    }

    /**
     * Creates an empty file with a UUID-based name and tracks it. The lock is needed because
     * PicUploadTask calls this from a background thread while deletePics may run on the UI thread.
     */
    private String newPicPath() {
        FileUtils.ensureParentDirExists(picDir);
        String path = picDir + "pic-" + UUID.randomUUID().toString();
        FileUtils.createFileIfMissing(path);
        synchronized (pendingPicPaths) {
            pendingPicPaths.add(path);
        }
        return path;
    }

    private void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Highlights the first tag equal to articleType. If no type is set and exactly one tag exists,
     * that tag is selected automatically. A saved type missing from the list stays in articleType
     * without any tag highlighted.
     */
    private void selectCurrentTag() {
        if (!TextUtils.isEmpty(articleType)) {
            for (int i = 0; i < tagList.size(); i++) {
                if (articleType.equals(tagList.get(i))) {
                    tagLayout.setSelectItem(i);
                    break;
                }
            }
        } else if (tagList.size() == 1) {
            articleType = tagList.get(0);
            tagLayout.setSelectItem(0);
        }
    }

    /**
     * Splits the cached string on ";" and appends the names to tagList. The list is refreshed only
     * when at least one name is present.
     */
    private void restoreTagCache() {
        String classList = SettingsPrefs.getInstance().getArticleClassList(this);
        if (!TextUtils.isEmpty(classList)) {
            for (String tag : classList.split(";")) {
                tagList.add(tag);
            }
        }

        if (tagList != null && tagList.size() > 0) {
            tagAdapter.notifyDataSetChanged();
            selectCurrentTag();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tv_next:
                goToAddTag();
                break;
            case R.id.ll_add_pic:
                contentEditor.requestFocus();
                pickPics();
                break;
            case R.id.ll_origin:
                // Switching tabs keeps whatever is in sourceEdit, and saveArticle stores that text
                // for either source.
                articleSource = 1;
                updateSourceTabs();
                break;
            case R.id.ll_reproduce:
                articleSource = 0;
                updateSourceTabs();
                break;
            case R.id.ll_preview_article:
                preview();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in order: type, then source (only for reposts), then title, then content.
     * Only the first failure shows a toast, and true is returned only when all checks pass.
     */
    private boolean checkInput(String title, String content, String source) {
        boolean result = false;

        if (TextUtils.isEmpty(articleType)) {
            Toast.makeText(this, getString(R.string.article_type_null_tips),
                    Toast.LENGTH_SHORT).show();
        } else if (articleSource == 0 && TextUtils.isEmpty(source)) {
            Toast.makeText(this,
                    getString(R.string.article_source_null_tips),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, getString(R.string.article_title_null_tips),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.article_content_null_tips),
                    Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Reads the bounds first, then decodes with a sample size of round(srcW / thumbWidth) for
     * wider pictures. Example: a 4000x3000 picture with thumbWidth 360 gives a sample size of
     * round(11.1) = 11 and a display size of 360x270. Narrower pictures are still given thumbWidth
     * as their display width. A PicInfo is always returned; its bitmap is null when the file
     * cannot be decoded, and callers check for that.
     */
    private PicInfo decodeThumb(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcW = options.outWidth;
        int srcH = options.outHeight;

        int inSampleSize = 1;
        if (srcW > thumbWidth) {
            inSampleSize = Math.round((float) srcW / thumbWidth);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int picWidth = thumbWidth;
        int picHeight = (int) (thumbWidth * ((float) srcH / srcW));
        
        return new PicInfo(bitmap, picWidth, picHeight, path);
    }

    /**
     * Does nothing when the title, content and source are all empty. An existing article is
     * updated in place; otherwise a new one is inserted and articleId takes the new id. The
     * picture rows are then rebuilt from the current image spans, and pending files that no span
     * uses are deleted.
     */
    private void saveArticle(int status) {
        String newTitle = titleEdit.getText().toString().trim();
        String newContent = contentEditor.getText().toString();
        String newSource = sourceEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(newTitle) || !TextUtils.isEmpty(newContent)
                || !TextUtils.isEmpty(newSource)) {
            Date currentDate = new Date();

            if (article != null) {
                article.setTitle(newTitle);
                article.setContent(newContent);
                article.setStatus(status);
                article.setType(articleType);
                article.setUpdateTime(currentDate);
                article.setSource(articleSource);
                article.setSourceText(newSource);
                articleDao.updateArticle(article);
            } else {
                article = new Article(null, userId, newTitle, newContent,
                        status, null, currentDate, articleType, null, null,
                        articleSource, newSource, null);
                articleId = articleDao.insertArticle(article);
            }

            // Removing the old rows first keeps images deleted from the text from leaving rows
            // behind, because every row is written again from the spans below.
            articleDao.deletePics(articleId);

            // 建立草稿图片相关信息
            Editable editable = contentEditor.getEditableText();
            ImageSpan[] spans = editable.getSpans(0, editable.length(),
                    ImageSpan.class);
            List<String> picPaths = new ArrayList<String>();
            if (spans != null && spans.length > 0) {
                for (ImageSpan span : spans) {
                    String picPath = editable
                            .subSequence(editable.getSpanStart(span),
                                    editable.getSpanEnd(span)).toString()
                            .replace("[img]", "").replace("[/img]", "");
                    ArticlePic articlePic = new ArticlePic(null, picPath,
                            articleId, null, null, null);
                    articleDao.insertArticlePic(articlePic);
                    picPaths.add(picPath);
                }
            }

            // 删除未使用的图片文件
            deletePics(picPaths);
        }
    }

    /**
     * With null, every pending file is deleted. With a list, used paths are dropped from tracking
     * and the rest are deleted. While PicUploadTask runs, the rest are kept for a later save. Each
     * path is removed as it is deleted, so each file is deleted once.
     */
    private void deletePics(List<String> usedPaths) {
        synchronized (pendingPicPaths) {
            if (usedPaths != null) {
                pendingPicPaths.removeAll(usedPaths);
            }
            // 插入图片期间保留未使用的文件, 下次保存时再删除
            if (usedPaths != null && uploadingPics) {
                return;
            }
            Iterator<String> iterator = pendingPicPaths.iterator();
            while (iterator.hasNext()) {
                FileUtils.deletePath(iterator.next());
                iterator.remove();
            }
        }
    }

    /**
     * The unread count is refreshed and posted on EventBus on every pause. The draft is autosaved
     * only when the page is not being left and the picker is not open. Example: pressing Home
     * while editing saves a draft.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 通知文章箱子新动态
        UnreadCount unreadCount = UnreadCount.getInstance();
        unreadCount.reloadArticleDataCount();
        EventBus.getDefault().post(unreadCount);

        if (!leavingPage && !pickingPic) {
            saveArticle(0);
        }
    }

    /**
     * Clears the flag, for example after returning from the tag screen without publishing, so
     * autosave works again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        leavingPage = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 11 is the picker. Its selected paths arrive under "select_pic_item" and are
        // copied and inserted by PicUploadTask.
        if (requestCode == 11) {
            pickingPic = false;

            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> pendingPaths = data
                        .getStringArrayListExtra("select_pic_item");
                if (pendingPaths != null && pendingPaths.size() > 0) {
                    new PicUploadTask(pendingPaths).executeTask();
                }
            }
        } else if (requestCode == 12) {
            boolean saveSuccessed = (resultCode == Activity.RESULT_OK);
            if (saveSuccessed) {
                finish(); // 文章发布，不再有草稿
            } else {
                // 重新加载文章
                List<Article> articles = articleDao.queryArticle(articleId);
                if (articles != null && !articles.isEmpty()) {
                    article = articles.get(0);
                }
            }
        }

    }

    /**
     * The status box's retry runs the tag request again.
     */
    @Override
    public void onRetry(int action) {
        loadTags();
    }

    /**
     * Back presses go through tryExit, which either leaves directly or asks whether to save.
     */
    @Override
    public void onBackPressed() {
        tryExit();
    }
}
