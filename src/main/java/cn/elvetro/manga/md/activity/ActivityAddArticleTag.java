/*
 * Lets the user pick up to five tags for a locally saved article draft before moving on to the
 * recommendation step. The article row is loaded from the local database by the id in the launch
 * intent. A background request then sends the title and content to the server, which returns
 * suggested tags, preselected tags and recommended manga. The selected tags live in one list
 * shared by the selected-tag adapter, the recommended layout's select listener and the manual add
 * button. The recommended layout's selection cap is recomputed from that list after changes. Going
 * back, the toolbar arrow and the next button each save the joined tags to the row before leaving.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.logic.RecomManga;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RecommendResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the retry listener of the status box, so a failed tag request can be run again from
 * the error view.
 */
public class ActivityAddArticleTag extends BukaTranslucentActivity implements View.OnClickListener,
        ViewDownloadStatusBox.RetryListener {

    private ViewDownloadStatusBox downloadStatusBox;

    private Toolbar toolbar;

    private TextView nextButton;

    private LinearLayout selectedLayout;

    private FlowTagLayout selectedTagLayout;
    private FlowTagLayout recomTagLayout;

    private EditText tagEditText;
    private ImageView addTagButton;

    private TextView tagCountView;

    /**
     * Must be non-zero, or initArticle ends the activity; it is passed on to the recommendation
     * screen.
     */
    private int uid;

    private String articleTitle;
    private String articleContent;
    private long articleId;
    /**
     * Row for articleId, loaded in initArticle and reloaded when the recommendation screen returns
     * without success; saveArticle writes the tags, status and time into it.
     */
    private Article article;

    /**
     * Null until the first successful tag response. Once set, the selected adapter shows this same
     * list, so adds and removes here appear after notifyDataSetChanged.
     */
    private ArrayList<String> selectedTags;
    /**
     * Server-suggested tags shown in recomTagLayout; positions in this list are the item positions
     * used by setSelectItem and by the select listener.
     */
    private ArrayList<String> recomTags;
    /**
     * Recommended manga from the same response, handed to the next screen.
     */
    private ArrayList<RecomManga> recomMangas;


    private ArticleDataBaseDao articleDao;

    private TagAdapter selectedAdapter;
    private TagAdapter recomAdapter;

    private LoadTagsTask loadTagsTask;
    /**
     * Upper bound on selected tags, counting typed and recommended ones together.
     */
    private final int maxTagCount = 5;

    /**
     * Launches for a result; the extras use the keys read back in initArticle.
     */
    public static void start(Activity sourceActivity, int requestCode, int uid,
                             String articleTitle, String articleContent, long articleId) {
        Intent intent = new Intent(sourceActivity, ActivityAddArticleTag.class);
        intent.putExtra("uid", uid);
        intent.putExtra("articleTitle", articleTitle);
        intent.putExtra("articleContent", articleContent);
        intent.putExtra("articleId", articleId);
        sourceActivity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_add_article_tag);

        // initArticle may call finish(); returning here keeps the views and the network request
        // from starting for a screen that is closing.
        initArticle();
        if (isFinishing()) {
            return;
        }

        initViews();

        loadTags();
    }

    /**
     * Ends the activity when the uid is zero, when the id is negative or missing (default -1), or
     * when the query does not return exactly one row.
     */
    private void initArticle() {
        uid = getIntent().getIntExtra("uid", 0);
        if (uid == 0) {
            finish();
        }
        articleTitle = getIntent().getStringExtra("articleTitle");
        articleContent = getIntent().getStringExtra("articleContent");
        articleId = getIntent().getLongExtra("articleId", -1L);
        if (articleId < 0) {
            finish();
        }
        articleDao = new ArticleDataBaseDao();
        List<Article> articleList = articleDao.queryArticle(articleId);
        if (null != articleList && articleList.size() == 1) {
            article = articleList.get(0);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code passed to ActivityEditArticleRecom in onClick. On success this
        // screen also reports OK and closes. Otherwise the row is re-read, so later saves start
        // from what the next screen stored.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                List<Article> articleList = articleDao.queryArticle(articleId);
                article = articleList.get(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Saves with status 0 before the default back handling finishes the activity.
        saveArticle(0);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                // The next button stays disabled until tags load, so selectedTags is set by the
                // time this runs.
                if (selectedTags.isEmpty()) {
                    Toast.makeText(ActivityAddArticleTag.this, getString(R.string.add_tag_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                saveArticle(0);
                ActivityEditArticleRecom.start(ActivityAddArticleTag.this, uid, articleId, recomMangas,
                        12);
                break;
            case R.id.iv_add:
                String tag = tagEditText.getText().toString();
                // selectedTags is null until the tags load.
                if (!TextUtils.isEmpty(tag) && null != selectedTags) {
                    if (selectedTags.size() < maxTagCount) {
                        // Semicolons are stripped because saved tags are joined with ';' and split
                        // on it again in getPreselectedIndexes; the duplicate check below sees the
                        // stripped text.
                        tag = tag.replace(";", "");
                        if (selectedTags.contains(tag)) {
                            Toast.makeText(ActivityAddArticleTag.this, getString(R.string.tag_custom_contian), Toast.LENGTH_SHORT).show();
                        } else {
                            // A typed tag that matches a suggestion is also selected in the
                            // recommended layout. If that selection reports back through
                            // onTagSelected, the contains check there keeps it from being added
                            // twice. Any other typed tag only lowers the cap. Example: 2 selected
                            // with 1 recommended becomes 3 selected, so the cap is 5 - 3 + 1 = 3,
                            // leaving room for 2 more recommended chips.
                            if (recomTags.contains(tag)) {
                                selectedTags.add(tag);
                                selectedAdapter.notifyDataSetChanged();
                                recomTagLayout.setSelectItem(recomTags.indexOf(tag));
                            } else {
                                selectedTags.add(tag);
                                selectedAdapter.notifyDataSetChanged();
                                recomTagLayout.setSelectCountMax(maxTagCount - selectedTags.size() + recomTagLayout.getSelectCount());
                            }
                        }
                        if (null != selectedTags && selectedTags.size() > 0) {
                            selectedLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(ActivityAddArticleTag.this, getString(R.string.tag_count_tips), Toast.LENGTH_SHORT).show();
                    }
                    // The input is cleared in every case, including a duplicate or a full list.
                    tagEditText.setText("");
                    updateTagCount(null == selectedTags ? 0 : selectedTags.size());
                }
                break;
        }
    }

    private void loadTags() {
        startLoadTags();
    }

    /**
     * Cancels any running request so that only the newest response updates the views.
     */
    private void startLoadTags() {
        if (null != loadTagsTask) {
            loadTagsTask.cancel(true);
        }
        loadTagsTask = new LoadTagsTask(articleTitle, articleContent);
        loadTagsTask.executeTask(new Void[0]);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports cancel but still saves the current tags before closing.
                setResult(Activity.RESULT_CANCELED);
                saveArticle(0);
                finish();
            }
        });

        nextButton = (TextView) findViewById(R.id.tv_next);
        // Stays disabled until a successful response, when selectedTags and recomMangas exist.
        nextButton.setEnabled(false);
        selectedLayout = (LinearLayout) findViewById(R.id.ll_select);

        tagEditText = (EditText) findViewById(R.id.et_tag);
        addTagButton = (ImageView) findViewById(R.id.iv_add);
        tagCountView = (TextView) findViewById(R.id.tv_count);

        selectedTagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout_selected);
        recomTagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout_recom);

        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        downloadStatusBox.reset();
        // Routes the error view's retry button to onRetry.
        downloadStatusBox.setIDownloadStatusBoxBtn(this);

        TextView tagTitleView = (TextView) findViewById(R.id.tag_title);
        tagTitleView.setText(Html.fromHtml(getString(R.string.tag_recom)));

        nextButton.setOnClickListener(this);
        addTagButton.setOnClickListener(this);

        recomTagLayout.setOnTagSelectListener(new FlowTagLayout.OnTagSelectListener() {
            @Override
            public void onTagSelected(int position, boolean selected) {
                if (selected) {
                    if (!selectedTags.contains(recomTags.get(position))) {
                        selectedTags.add(recomTags.get(position));
                    }
                } else {
                    if (selectedTags.contains(recomTags.get(position))) {
                        selectedTags.remove(recomTags.get(position));
                    }
                }
                if (null != selectedTags && selectedTags.size() > 0) {
                    selectedLayout.setVisibility(View.VISIBLE);
                } else if (null != selectedTags && selectedTags.size() == 0) {
                    selectedLayout.setVisibility(View.GONE);
                }
                selectedAdapter.notifyDataSetChanged();
                updateTagCount(selectedTags == null ? 0 : selectedTags.size());
            }

            @Override
            public void onSelectLimitExceeded() {
                Toast.makeText(ActivityAddArticleTag.this, getString(R.string.tag_count_tips), Toast.LENGTH_SHORT).show();
            }
        });

        tagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != s && !TextUtils.isEmpty(s.toString())) {
                    addTagButton.setImageResource(R.drawable.ic_add_tag_pressed);
                } else {
                    addTagButton.setImageResource(R.drawable.ic_add_tag_unpressed);
                }
            }
        });
    }

    /**
     * Runs the tag request off the UI thread and applies the result on it; title and content are
     * captured when the task is created.
     */
    private class LoadTagsTask extends BaseAsyncTask {

        private String title;
        private String content;

        public LoadTagsTask(String title, String content) {
            this.title = title;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (downloadStatusBox != null) {
                downloadStatusBox.showDefaultLoading();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestTags((Void[]) params);
        }

        protected RecommendResponse requestTags(Void... voids) {
            ApiClient apiClient = new ApiClient();
            // Uses the current session token, so a user info object must be present.
            return apiClient.requestArticleTags(UserSession.getInstance().getUserInfo().getToken(), title, content);
        }

        @Override
        protected void onPostExecute(Object recommendResponse) {
            onTagsLoaded((RecommendResponse) recommendResponse);
        }

        /**
         * On code 0, the lists from the response are normalized: null becomes empty and tags
         * beyond five are trimmed. Stored tags are merged in, the adapters are rebuilt and the cap
         * is set. Any other result, including null, shows the error view with a retry button. Both
         * outcomes then pass through the login-expiry handler.
         */
        protected void onTagsLoaded(RecommendResponse recommendResponse) {
            super.onPostExecute(recommendResponse);
            if (downloadStatusBox != null) {
                downloadStatusBox.hide();
            }
            if (recommendResponse != null && recommendResponse.code == 0){
                nextButton.setEnabled(true);
                // 可用标签
                recomTags = recommendResponse.availableTags;
                // 标签
                selectedTags = recommendResponse.tags;
                if (selectedTags == null) {
                    selectedTags = new ArrayList<String>();
                } else if (selectedTags.size() > maxTagCount) {
                    // Removing index 5 once per extra element trims the tail: with 7 tags the loop
                    // runs twice and leaves the first 5.
                    for (int i = maxTagCount, size = selectedTags.size(); i < size; i++) {
                        selectedTags.remove(maxTagCount);
                    }
                }
                if (recomTags == null) {
                    recomTags = new ArrayList<String>();
                }
                // 推荐漫画
                recomMangas = recommendResponse.mangas;
                if (null == recomMangas) {
                    recomMangas = new ArrayList<>();
                }

                // Must run before the adapters are built, because it also merges the article's
                // stored tags into selectedTags.
                int[] preSelectedIndexes = getPreselectedIndexes();
                selectedAdapter = new TagAdapter(selectedTags, true);
                selectedTagLayout.setAdapter(selectedAdapter);
                recomAdapter = new TagAdapter(recomTags);
                recomTagLayout.setAdapter(recomAdapter);
                if (preSelectedIndexes != null && preSelectedIndexes.length > 0) {
                    recomTagLayout.setSelectItem(preSelectedIndexes);
                }
                // The cap for the recommended layout is the free slots plus the slots already
                // taken by recommended chips. Example: 3 selected, 2 of them preselected
                // suggestions, gives 5 - 3 + 2 = 4.
                recomTagLayout.setSelectCountMax(maxTagCount - selectedTags.size() + recomTagLayout.getSelectCount());
                if (selectedTags.size() > 0) {
                    selectedLayout.setVisibility(View.VISIBLE);
                } else {
                    selectedLayout.setVisibility(View.GONE);
                }
                updateTagCount(selectedTags == null ? 0 : selectedTags.size());
                nextButton.setEnabled(true);
            } else {
                if (downloadStatusBox != null) {
                    downloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
                }
            }
            LoginExpiredHandler.handleErrorResult(baseContext, recommendResponse);
        }
    }

    /**
     * 获取选中之前标签索引
     */
    private int[] getPreselectedIndexes() {
        // Splits the stored tag string on ';' and adds each stored tag not already present to
        // selectedTags. It returns the recomTags positions of those stored tags that are also
        // suggestions. If server tags plus stored tags would exceed five, the server tags are
        // dropped first so the stored ones win. Example: server [x,y,z] with stored "a;b;c" gives
        // 6 > 5, so the list becomes [a,b,c].
        List<Integer> indexes = new ArrayList<>();
        String preSelectedTags = article.getTags();
        if (!TextUtils.isEmpty(preSelectedTags)) {
            String[] tags = preSelectedTags.split(";");
            if (selectedTags.size() + tags.length > maxTagCount) {
                selectedTags.clear();
            }
            for (int i = 0; i < tags.length; i++) {
                if (recomTags.contains(tags[i])) {
                    indexes.add(recomTags.indexOf(tags[i]));
                }
                if (!selectedTags.contains(tags[i])) {
                    selectedTags.add(tags[i]);
                }
            }
        }
        int[] selectedIndexes = new int[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            selectedIndexes[i] = indexes.get(i);
        }
        return selectedIndexes;
    }

    /**
     * Joins the selected tags with ';' (["a","b"] becomes "a;b"), sets the given status and the
     * update time, and saves the row. An empty list stores an empty tag string; before the tags
     * have loaded (null list) the stored tags are kept.
     */
    private void saveArticle(int saveDB) {
        StringBuilder sb = new StringBuilder();
        if (null != selectedTags && selectedTags.size() > 0) {
            int i = 0;
            for (String tag : selectedTags) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(tag);
                i++;
            }
            sb.subSequence(0, sb.length() - 1);
        }

        if (null != selectedTags) {
            article.setTags(sb.toString());
        }
        // Each caller in this class passes 0.
        article.setStatus(saveDB);
        article.setUpdateTime(new Date());
        articleDao.updateArticle(article);
    }

    @Override
    public void onRetry(int loaderId) {
        // Reuses the title and content read at start; any pending task is cancelled first.
        startLoadTags();
    }

    /**
     * Hides the counter at zero. Otherwise it formats the count into the tag_count string and
     * colors the character at index 1 green, so the formatted text must be at least two characters
     * long.
     */
    private void updateTagCount(int tagCount) {
        if (tagCount == 0) {
            tagCountView.setVisibility(View.GONE);
        } else {
            tagCountView.setText(getString(R.string.tag_count, tagCount));
            SpannableString ss = new SpannableString(tagCountView.getText().toString());
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_green)), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagCountView.setText(ss);
            tagCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps a reference to the given list, so changes to selectedTags or recomTags show after
     * notifyDataSetChanged. Delete mode builds removable chips for the selected list; the plain
     * mode is used for suggestions.
     */
    private class TagAdapter extends BaseAdapter {

        private List<String> tags = null;
        private boolean deleteMode = false;

        public TagAdapter(List<String> tags) {
            this.tags = tags;
            this.deleteMode = false;
        }

        public TagAdapter(List<String> tags, boolean deleteMode) {
            this.tags = tags;
            this.deleteMode = deleteMode;
        }

        @Override
        public int getCount() {
            return tags == null ? 0 : tags.size();
        }

        @Override
        public Object getItem(int i) {
            return tags == null ? null : tags.get(i);
        }

        @Override
        public long getItemId(int i) {
            return tags == null ? 0 : i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Plain mode inflates a fresh view on every call and ignores convertView.
            if (!deleteMode) {
                view = LayoutInflater.from(ActivityAddArticleTag.this).inflate(R.layout.item_article_tag, null);
                TextView tagText = (TextView) view.findViewById(R.id.tv_tag);
                tagText.setBackgroundResource(R.drawable.shape_tag_item);
                tagText.setText(tags.get(position));
            } else {
                ViewHolder viewHolder;
                if (convertView == null) {
                    view = LayoutInflater.from(ActivityAddArticleTag.this).inflate(R.layout.item_article_tag_delmode, null);
                    viewHolder = new ViewHolder();
                    viewHolder.tagText = (TextView) view.findViewById(R.id.tv_tag);
                    viewHolder.addIcon = (ImageView) view.findViewById(R.id.iv_add_tag);
                    viewHolder.deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                viewHolder.tagText.setVisibility(View.VISIBLE);
                viewHolder.addIcon.setVisibility(View.GONE);
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                final String tag = tags.get(position);
                viewHolder.tagText.setText(tag);
                // The listener captures the position and tag at bind time.
                viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes from the adapter's list, which is selectedTags itself, then
                        // unselects the matching suggestion. For a suggested tag the method
                        // returns after unselecting, so the cap line below is not reached; for a
                        // typed tag the cap grows by the freed slot.
                        tags.remove(position);
                        notifyDataSetChanged();
                        updateTagCount(selectedTags == null ? 0 : selectedTags.size());
                        if (null == selectedTags || selectedTags.size() == 0) {
                            selectedLayout.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < recomTags.size(); i ++ ) {
                            if (recomTags.get(i).equals(tag)) {
                                recomTagLayout.setUnSelectItem(i);
                                return;
                            }
                        }
                        recomTagLayout.setSelectCountMax(maxTagCount - tags.size() + recomTagLayout.getSelectCount());
                    }
                });
            }
            return view;
        }

        private class ViewHolder {
            TextView tagText;
            ImageView deleteIcon;
            ImageView addIcon;
        }
    }
}
