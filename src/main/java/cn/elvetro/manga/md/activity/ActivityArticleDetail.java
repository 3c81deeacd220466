/*
 * Shows one article: it fetches the article, then fills a RecyclerView whose first row hosts a web
 * view of the article body, followed by an optional recommendation row, separators and a paged
 * comment list. onCreate reads the intent, binds views and starts ArticleLoadTask. On success,
 * setupAdapter installs ArticleAdapter, requests the first comment page through DetailLoadTask and
 * wires the bottom bar. Later pages load as the list nears its end, and posting a comment reloads
 * from offset 0. Like taps only change local state; onDestroy sends a like request when the tap
 * count is odd and stores the final state locally.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ReplyInfo;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.buka.ArticleLike;
import cn.elvetro.manga.md.db.buka.ArticleLikeService;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.dialog.ShareDialog;
import cn.elvetro.manga.md.stat.ActionNameEvent;
import cn.elvetro.manga.md.stat.ArticleDetailEvent;
import cn.elvetro.manga.md.model.PostDetail;
import cn.elvetro.manga.md.model.misc.StringPair;
import cn.elvetro.manga.md.widget.ArticleDetailBottomOptionLayout;
import cn.elvetro.manga.md.widget.ArticleDetailNullCommentView;
import cn.elvetro.manga.md.widget.ArticleDetailRecommendLayout;
import cn.elvetro.manga.md.widget.ArticleDetailRecyclerView;
import cn.elvetro.manga.md.widget.ArticleDetailTagFlowLayout;
import cn.elvetro.manga.md.widget.ArticleDetailTitleLayout;
import cn.elvetro.manga.md.widget.BaseViewHolderAdapter;
import cn.elvetro.manga.md.widget.CommentUniversalItemView;
import cn.elvetro.manga.md.widget.SmoothLinearLayoutManager;
import cn.elvetro.manga.md.widget.UserCenterSeriesItemView;
import cn.elvetro.manga.md.widget.web.BukaWebView;
import cn.elvetro.manga.ui.ActivityPostComment;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 专栏详情页面
 */
public class ActivityArticleDetail extends BukaTranslucentFragmentActivity {
    /**
     * Page size for every comment request; onDetailLoaded also uses it as the threshold for
     * jumping back after a post.
     */
    protected static int pageSize = 50;
    /**
     * Read from the "article_id" extra, 0 if missing; used for the article fetch, like records,
     * the report link and the toolbar title.
     */
    private int articleId;
    //评论查询用的ID
    private int articleQueryId;
    /**
     * Latest comment-page response; openCommentEditor does nothing while it is null and reads its
     * locked, postRestrict and image flags.
     */
    private TopicResponse detailResult;
    /**
     * Null until ArticleLoadTask accepts a result; the adapter and bottom bar are set up only
     * after that, so their callbacks read it without null checks.
     */
    private PostDetail articleInfo;
    private String referParam;
    private int referFrom;

    private PopupWindow menuPopup;
    /**
     * Set each time the adapter creates a title row; as a weak reference it does not keep that
     * view reachable, so every reader checks get() for null.
     */
    WeakReference<ArticleDetailTitleLayout> titleLayoutRef;

    private ArticleDetailRecyclerView recyclerView;
    private ArticleLayoutManager layoutManager;
    private ArticleAdapter adapter;
    private ArticleDetailBottomOptionLayout bottomOptionLayout;

    private Toolbar toolbar;
    private TextView titleText;
    private ImageButton menuButton;
    private ViewDownloadStatusBox downloadStatusBox;

    /**
     * Applied as the recycler's bottom padding so the last rows can scroll clear of the bottom
     * option bar.
     */
    private int bottomHeight;
    /**
     * Height in pixels of the plain spacer rows (view type 0x06), 10dp converted in setupRecycler.
     */
    private int spacerHeight;

    private DeleteCommentTask commentDeleteTask;
    private RecyclerView.OnScrollListener scrollListener = new ArticleScrollListener();
    private View.OnClickListener shareClickListener = new ShareClickListener();
    private View.OnClickListener likeClickListener = new LikeClickListener();
    /**
     * The bottom bar's comment button scrolls between article and comments (ScrollButtonListener);
     * opening the editor is done by EditClickListener instead.
     */
    private View.OnClickListener commentClickListener = new ScrollButtonListener();
    //菜单监听
    private final MenuClickListener menuClickListener = new MenuClickListener();
    private FollowClickListener followClickListener = new FollowClickListener();
    private ArticleDetailTagFlowLayout.OnTagListener tagClickListener = new TagClickListener();
    private BukaWebView.LoadListener webLoadListener = new WebLoadListener();
    private BukaWebView.JsCallbackListener webJsListener = new ArticleJsListener();
    private UserCenterSeriesItemView.OnSeriesClickListener seriesClickListener = new SeriesClickListener();
    /**
     * Despite its name this opens the comment editor; it is attached to the empty-comments row.
     */
    private View.OnClickListener reloadClickListener = new CommentClickListener();


    //点赞相关
    private int likeNum;
    private boolean isLiked;
    /**
     * Number of like taps this session; only its parity matters, e.g. two taps return to the
     * original state and onDestroy sends nothing.
     */
    private int likeActionCount;
    private ArticleLikeService likeService;
    /**
     * True from loadComments until onDetailLoaded runs, so scroll callbacks don't start
     * overlapping page requests.
     */
    private boolean isLoadingComments = false;
    /**
     * Copied from each response's hasNext; while true the adapter appends a load-more row and
     * shouldLoadMore may fetch the next page.
     */
    private boolean hasMoreComments = false;
    /**
     * Comments in display order; pages are appended at offset comments.size() and entries equal to
     * one already held are skipped.
     */
    private List<ChatMessage> comments = new ArrayList<>();

    /**
     * Which way the next ambiguous comment-button tap goes; ScrollButtonListener flips it.
     */
    private boolean scrollToBottomNext = true;
    /**
     * Set when a posted comment comes back; consumed once by the next onDetailLoaded.
     */
    private boolean needScrollAfterPost = false;

    private CommentRemovedListener commentRemovedListener = new CommentRemovedListener();

    /**
     * Extra names here must match the ones readIntent reads.
     */
    public static void start(Context context, int articleId, int referFrom, String param) {
        Intent intent = new Intent(context, ActivityArticleDetail.class);
        intent.putExtra("article_id", articleId);
        intent.putExtra("refer", referFrom);
        intent.putExtra("refer_param", param);
        context.startActivity(intent);
    }

    /**
     * Only updates local state; the server hears about the final like state in onDestroy, and only
     * if likeActionCount ends odd.
     */
    private class LikeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isLiked) {
                likeNum--;
                // Keeps the count from going negative, e.g. when the server marks the article
                // liked but reports 0 likes.
                if (likeNum < 0) {
                    likeNum = 0;
                }
            } else {
                likeNum++;
            }
            bottomOptionLayout.setLikeNum(likeNum);

            //取反
            isLiked = !isLiked;
            bottomOptionLayout.setIsLike(isLiked);
            likeActionCount++;
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads articleInfo without a null check; share, like and comment listeners are
            // attached only in setupBottomBar, after articleInfo is set.
            ShareDialog dialog = new ShareDialog(ActivityArticleDetail.this, 40, "");
            dialog.setShareTitle(getString(R.string.article_shart));
            dialog.setShareContent(articleInfo.title, articleInfo.summary, articleInfo.share, "");
            dialog.show();
        }
    }

    /**
     * onScrolled runs on every scroll step; shouldLoadMore gates it, and the next page starts at
     * the number of comments already held.
     */
    private class ArticleScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (shouldLoadMore()) {
                loadComments(comments.size());
            }
        }
    }

    /**
     * Adds to SmoothLinearLayoutManager only a guard around layout.
     */
    class ArticleLayoutManager extends SmoothLinearLayoutManager {

        public ArticleLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException thrown during layout is logged and swallowed, so that
            // layout pass is abandoned instead of crashing the activity.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Rows: 0 title/web body, then a recommendation row when mangas is non-empty, a spacer, the
     * comment separator (at headerCount - 1), the comments, and finally either a load-more row or
     * the empty-comments view.
     */
    private class ArticleAdapter extends BaseViewHolderAdapter {
        private final int loadMoreType = 0x04;

        protected int headerCount;

        @Override
        public int getItemCount() {
            // Worked count: no recommendations gives headerCount 3; 5 comments with
            // hasMoreComments gives 3 + 5 + 1 = 9 rows, and 0 comments gives 4 rows, the last
            // being the empty view. Before articleInfo loads the list has 0 rows.
            int size = comments.size();
            int count = 0;
            if (articleInfo != null) {
                if (articleInfo.mangas.isEmpty()) {
                    //标题，主文，头尾分割
                    headerCount = 3;
                } else {
                    //标题，主文，推荐，头尾分割
                    headerCount = 4;
                }
                if (size == 0) {
                    count = 1 + headerCount;
                } else if (!hasMoreComments) {
                    count = headerCount + size;
                } else {
                    count = headerCount + size + 1;
                }
            }
            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final View view = holder.itemView;
            // Runs on every rebind of row 0, including after each notifyDataSetChanged, so the
            // page is loaded again each time.
            if (view instanceof ArticleDetailTitleLayout) {
                ArticleDetailTitleLayout titleLayout = (ArticleDetailTitleLayout) view;
                if (isOwnArticle()) {
                    titleLayout.hideFollowedButton();
                }
                titleLayout.setModel(articleInfo.userInfo);
                // A single follow listener is shared; rebinding points it at the title view
                // currently bound.
                followClickListener.bindTitleRef(new WeakReference<>(titleLayout));
                titleLayout.setFollowedListener(followClickListener);
                titleLayout.setOnTagListener(tagClickListener);

                BukaWebView bukaWebView = titleLayout.getWebAv();
                StringPair urlInfo = new StringPair();
                urlInfo.value = articleInfo.url;
                urlInfo.key = articleInfo.title;
                bukaWebView.setLoadListener(webLoadListener);
                bukaWebView.setJavaScriptInterfaceListener(webJsListener);
                bukaWebView.loadPage(urlInfo.value, urlInfo.key);
            } else if (view instanceof ArticleDetailRecommendLayout) {
                ArticleDetailRecommendLayout recommendLayout = (ArticleDetailRecommendLayout) view;
                recommendLayout.setSeriesListener(seriesClickListener);
                if (articleInfo.mangas.isEmpty()) {
                    //没有推荐，隐藏起来
                    recommendLayout.setVisibility(View.GONE);
                } else {
                    recommendLayout.setVisibility(View.VISIBLE);
                    recommendLayout.setDataSource(articleInfo.mangas);
                }
            } else if (view instanceof CommentUniversalItemView) {
                // Comment rows start right after the headers, e.g. headerCount 4 and position 4
                // gives comment 0.
                final int index = position - headerCount;
                CommentUniversalItemView commentItemView = (CommentUniversalItemView) view;
                final ChatMessage message = comments.get(index);
                commentItemView.setUpUid(articleInfo.userInfo.id);
                commentItemView.bind(message, true);
                // The divider is hidden only when the comment is the final row, i.e. no load-more
                // row follows it.
                if (position == getItemCount() - 1) {
                    commentItemView.setDividerVisible(false);
                } else {
                    commentItemView.setDividerVisible(true);
                }
                // The index is captured at bind time; deletions call notifyDataSetChanged, which
                // rebinds rows with fresh indexes.
                commentItemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showCommentMenu(index);
                        return true;
                    }
                });
            } else if (view instanceof ArticleDetailNullCommentView) {
                view.setOnClickListener(reloadClickListener);
            }
        }

        @Override
        public int getItemViewType(int position) {
            //标题
            if (position == 0) {
                return 0x00;
            }
            //为评论头尾分割和空列表预留位置，所以是当前的size-1
            final int count = getItemCount() - 1;
            //第一个评论的位置（没有评论时候的分割线位置）
            final int firstCommentIndex = headerCount;
            //评论之后的位置
            final int lastCommentIndex = firstCommentIndex + comments.size();
            // The getItemCount() call just above also sets headerCount, which firstCommentIndex and
            // lastCommentIndex read, so that call must stay first. With 0 comments and 3 headers,
            // getItemCount() is 4 and position 3 is the empty-comment view.
            if (comments.size() == 0 && position == count) {
                return 0x05;
            } else if (articleInfo.mangas.isEmpty()) {
                if (position == 1) {
                    //分割线
                    return 0x06;
                } else if (position == 2) {
                    //第一个评论的分割线
                    return 0x02;
                } else if (position == lastCommentIndex) {
                    //加载更多显示
                    return 0x04;
                } else {
                    return 0x03;
                }
            } else {
                // With recommendations every row shifts down by one: 1 recommendation, 2 spacer, 3
                // separator, comments from 4.
                if (position == 1) {
                    //推荐
                    return 0x01;
                } else if (position == 2) {
                    //分割线
                    return 0x06;
                } else if (position == 3) {
                    //第一个评论的分割线
                    return 0x02;
                } else if (position == lastCommentIndex) {
                    //加载更多显示
                    return 0x04;
                } else {
                    return 0x03;
                }
            }
        }

        /**
         * View type numbers here must match those returned by getItemViewType; an unlisted type
         * yields a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0x00:
                    ArticleDetailTitleLayout titleLayout = new ArticleDetailTitleLayout(ActivityArticleDetail.this, null);
                    titleLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Replaced whenever a new title row is created, so it tracks the latest one.
                    titleLayoutRef = new WeakReference<ArticleDetailTitleLayout>(titleLayout);
                    holder = createViewHolder(titleLayout);
                    break;
                case 0x01:
                    ArticleDetailRecommendLayout recommendLayout = new ArticleDetailRecommendLayout(ActivityArticleDetail.this, null);
                    holder = createViewHolder(recommendLayout);
                    break;
                case 0x02:
                    View spacerView = LayoutInflater.from(ActivityArticleDetail.this).inflate(R.layout.view_article_separation, parent,
                            false);
                    holder = createViewHolder(spacerView);
                    break;
                case 0x03:
                    CommentUniversalItemView commentItemView = new CommentUniversalItemView(ActivityArticleDetail.this, null);
                    holder = createViewHolder(commentItemView);
                    break;
                case 0x04:
                    View loadView = LayoutInflater.from(ActivityArticleDetail.this).inflate(R.layout.item_user_detail_load_more, parent, false);
                    holder = createViewHolder(loadView);
                    break;
                case 0x05:
                    ArticleDetailNullCommentView nullCommentView = new ArticleDetailNullCommentView(ActivityArticleDetail.this, null);
                    nullCommentView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = createViewHolder(nullCommentView);
                    break;
                case 0x06:
                    View spacer = new View(ActivityArticleDetail.this, null);
                    // Spacer rows are plain views of fixed height spacerHeight with the base
                    // background colour.
                    spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight));
                    spacer.setBackgroundColor(getResources().getColor(R.color.bg_base));
                    holder = createViewHolder(spacer);
                    break;
            }
            return holder;
        }

    }

    /**
     * Must run before bindViews, since setupToolbar shows articleId and setupBottomBar later needs
     * likeService.
     */
    private void readIntent() {
        Intent intent = getIntent();
        articleId = intent.getIntExtra("article_id", 0);
        //专栏ID+600W作为评论查询的ID
        articleQueryId = articleId + 6000000;

        Bundle extras = getIntent().getExtras();
        // Without extras, referFrom stays 0 and referParam stays null for the analytics event.
        if (extras != null) {
            referFrom = extras.getInt("refer", 0);
            referParam = extras.getString("refer_param", "");
        }

        likeService = new ArticleLikeService();
    }

    /**
     * The setup helpers use the fields found here, so the lookups come first.
     */
    private void bindViews() {
        recyclerView = (ArticleDetailRecyclerView) findViewById(R.id.detail_rcy);
        bottomOptionLayout = (ArticleDetailBottomOptionLayout) findViewById(R.id.article_adbol);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.title);
        menuButton = (ImageButton) findViewById(R.id.menu);
        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.appDetailDownloadStatusBox);

        setupRecycler();
        setupToolbar();
        setupDownloadBox();
    }

    /**
     * The scroll listener is attached before any adapter exists; shouldLoadMore returns early
     * because hasMoreComments stays false until a page has loaded.
     */
    private void setupRecycler() {
        layoutManager = new ArticleLayoutManager(ActivityArticleDetail.this);
        //纵向
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        spacerHeight = DisplayUtil.dipToPx(10.0F, this);
        recyclerView.addOnScrollListener(scrollListener);
        // With clipping off, rows draw inside the bottom padding area instead of being cut at it.
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        bottomHeight = getResources().getDimensionPixelSize(R.dimen.article_detail_bottom_height);
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                bottomHeight);
    }

    /**
     * Loads when fewer than 3 rows remain past the last visible one, e.g. 60 rows with row 58
     * visible gives 2 and triggers a load.
     */
    private boolean shouldLoadMore() {
        if (!hasMoreComments || isLoadingComments) {
            return false;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        return adapter.getItemCount() - lastVisible < 3;
    }

    /**
     * Callbacks from script in the article page: onFinish returns the result to the caller and
     * closes, onReply opens the comment composer with request code 501.
     */
    private class ArticleJsListener implements BukaWebView.JsCallbackListener {

        @Override
        public void onFinish(String result) {
            Intent intent = new Intent();
            intent.putExtra("key_result", result);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onReply(ReplyInfo replyInfo) {
            // onActivityResult reacts only to request code 0, so a result from this request causes
            // no reload.
            ActivityPostComment.startForResult(ActivityArticleDetail.this, 501, replyInfo.mangaId, replyInfo.title, replyInfo.postId, replyInfo.replyDiscussId, replyInfo.replyUserId);
        }
    }

    private class WebLoadListener implements BukaWebView.LoadListener {
        @Override
        public void onLoadStarted(BukaWebView webView) {

        }

        /**
         * Error code 0 hides the status box; any other code shows an error whose retry code 2
         * makes setupDownloadBox reload just the web page.
         */
        @Override
        public void onLoadFinished(BukaWebView webView, int errorCode) {
            if (errorCode == 0) {
                downloadStatusBox.hide();
            } else {
                downloadStatusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 2);
            }
        }
    }

    private class TagClickListener implements ArticleDetailTagFlowLayout.OnTagListener {

        @Override
        public void onTagClick(String tag) {
            ActivityTagList.start(ActivityArticleDetail.this, tag, ReferConstants.ARTICLE_DETAIL, "");
        }
    }

    /**
     * Logged in with a bound title view: sends a follow request using the button's current state
     * and logs action 2 if it reads as followed, 1 otherwise. In every other case the login screen
     * opens.
     */
    private class FollowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (UserSession.getInstance().isLoggedIn() && titleLayoutRef != null && titleLayoutRef.get() != null) {
                boolean isFans = titleLayoutRef.get().getFollowedBtState();
                new FollowTask(titleLayoutRef).executeTask(new Boolean[]{isFans});
                int actionType = isFans ? 2 : 1;
                new ActionNameEvent(articleInfo.userInfo.id, actionType, ReferConstants.ARTICLE_DETAIL).send();
            } else {
                Intent intent = new Intent(ActivityArticleDetail.this, ActivityUserLogin.class);
                startActivity(intent);
            }
        }

        private WeakReference<ArticleDetailTitleLayout> titleLayoutRef;

        public void bindTitleRef(WeakReference<ArticleDetailTitleLayout> titleLayoutRef) {
            this.titleLayoutRef = titleLayoutRef;
        }
    }

    /**
     * Runs followUser off the main thread, then on success flips userInfo.enabled and toggles the
     * button through the weak reference.
     */
    private class FollowTask extends BaseAsyncTask {
        private WeakReference<ArticleDetailTitleLayout> titleLayoutRef;

        BaseResponse requestFollow(Boolean... params) {
            return (new ApiClient()).followUser(articleInfo.userInfo.id,
                    UserSession.getInstance().getUserInfo().getToken(), params[0]);
        }

        void onFollowResult(BaseResponse result) {
            // Only code 0 changes state; LoginExpiredHandler then sees every result, including
            // null.
            if (result != null && result.code == 0) {
                articleInfo.userInfo.enabled = !articleInfo.userInfo.enabled;
                if (titleLayoutRef.get() != null) {
                    titleLayoutRef.get().toggleFollowed();
                }
            }
            LoginExpiredHandler.handleErrorResult(ActivityArticleDetail.this, result);
        }

        public FollowTask(WeakReference<ArticleDetailTitleLayout> titleLayoutRef) {
            this.titleLayoutRef = titleLayoutRef;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFollow((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFollowResult((BaseResponse) result);
        }
    }

    private class SeriesClickListener implements UserCenterSeriesItemView.OnSeriesClickListener {
        @Override
        public void onSeriesClick(int id, int mangaId) {
            MangaLauncher.openManga(ActivityArticleDetail.this, mangaId, id, ReferConstants.ARTICLE_DETAIL, null);
        }
    }

    private class CommentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openCommentEditor();
        }
    }

    /**
     * Removes every comment whose disId matches, refreshing the adapter after each removal;
     * failures change nothing.
     */
    class CommentRemovedListener implements DeleteCommentTask.DeleteCommentListener {
        @Override
        public void onDeleteSuccess(int commentId, int status, String message) {
            Iterator iterator = comments.iterator();
            while (iterator.hasNext()) {
                ChatMessage msg = (ChatMessage) iterator.next();
                if (msg.disId == commentId) {
                    iterator.remove();
                    notifyAdapterChanged();
                }
            }
        }

        @Override
        public void onDeleteFailure(int commentId, int status, String message) {
        }
    }

    /**
     * Offers one item: delete for the comment's own author, report for everyone else; choosing it
     * calls deleteOrReportComment.
     */
    private void showCommentMenu(int i) {
        final ChatMessage message = comments.get(i);
        if (message != null) {
            final String[] options = new String[1];
            if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == message.userId) {
                options[0] = getString(R.string.mangaCommentDelete);
            } else {
                options[0] = getString(R.string.mangaCommentTipoff);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArticleDetail.this);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            deleteOrReportComment(message);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    /**
     * Ownership is checked again at tap time. Reporting starts TicketUpdateTask with the comment's
     * mangaId and disId and shows the toast at once without waiting for its result.
     */
    private void deleteOrReportComment(final ChatMessage message) {
        if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == message.userId) {
            deleteComment(message.disId);
        } else {
            //举报
            new TicketUpdateTask(1, message.mangaId, message.disId).executeTask(new Void[0]);
            Toast.makeText(ActivityArticleDetail.this, R.string.mangaCommentTipoffTips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call replaces commentDeleteTask with a new task whose listener removes the comment from
     * the list on success.
     */
    private void deleteComment(int commentId) {
        if (commentDeleteTask != null && commentDeleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            commentDeleteTask.cancel(true);
        }
        commentDeleteTask = new DeleteCommentTask(ActivityArticleDetail.this, commentId);
        commentDeleteTask.setListener(commentRemovedListener);
        commentDeleteTask.executeTask(new Void[0]);
    }

    /**
     * Linear scan using ChatMessage.equals, so merging a page costs about page size times list
     * size comparisons.
     */
    private boolean containsComment(ChatMessage msg) {
        for (ChatMessage c : comments) {
            if (c.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the loading flag before starting so scroll callbacks arriving meanwhile don't start a
     * second request.
     */
    private void loadComments(int startIndex) {
        DetailLoadTask mangaDetailTask = new DetailLoadTask();
        isLoadingComments = true;
        mangaDetailTask.executeTask(new Integer[]{startIndex});
    }

    /**
     * startIndex is stored during the background call and read again on the main thread in
     * onDetailLoaded.
     */
    private class DetailLoadTask extends BaseAsyncTask {

        private int startIndex;

        //请求评论
        TopicResponse requestDetail(Integer... params) {
            startIndex = params[0];
            //请求
            isLoadingComments = true;
            return (new ApiClient()).queryDiscussByMid(articleQueryId, startIndex, pageSize);
        }

        void onDetailLoaded(TopicResponse result) {
            isLoadingComments = false;
            if (result != null) {
                detailResult = result;
                // Offset 0 means a full refresh (first load or after posting), so the old list is
                // dropped before merging.
                if (startIndex == 0) {
                    comments.clear();
                }
                hasMoreComments = result.hasNext;
                for (ChatMessage c : result.contents) {
                    if (!containsComment(c)) {
                        comments.add(c);
                    }
                }
                notifyAdapterChanged();

                // After a post, if the view sits more than a page beyond the headers, e.g.
                // headerCount 3 and last visible row 60 against 53, it jumps to the comment
                // separator.
                if (needScrollAfterPost) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    if (lastPosition > adapter.headerCount + pageSize) {
                        recyclerView.scrollToPosition(adapter.headerCount - 1);
                    }
                    needScrollAfterPost = false;
                }
            } else {
                hasMoreComments = false;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDetail((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDetailLoaded((TopicResponse) result);
        }
    }

    /**
     * Fetches the article with the plain execute(); a result is accepted only if it has both user
     * info and a non-empty URL, otherwise the error box offers retry code 1.
     */
    private class ArticleLoadTask extends AsyncTask {

        PostDetail requestArticleInfo(Integer... params) {
            // Uses the session token whether or not the user is logged in.
            return (new ApiClient()).getArticleDetail(params[0], UserSession.getInstance().getUserInfo().getToken());
        }

        void onArticleLoaded(PostDetail result) {
            super.onPostExecute(result);
            if (result != null && result.userInfo != null && !TextUtils.isEmpty(result.url)) {
                articleInfo = result;
                setupAdapter();
            } else {
                // The loading state from onPreExecute stays until the web page reports its own
                // load result.
                downloadStatusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 1);
            }
            LoginExpiredHandler.handleErrorResult(ActivityArticleDetail.this, result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestArticleInfo((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onArticleLoaded((PostDetail) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadStatusBox.showDefaultLoading();
        }
    }

    /**
     * The toolbar title shows the numeric article ID.
     */
    private void setupToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });


        titleText.setText(String.valueOf(articleId));
        menuButton.setOnClickListener(menuClickListener);
    }

    /**
     * Shared by the toolbar menu button and the popup's report item, told apart by view ID.
     */
    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.report:
                    if (articleInfo != null && !TextUtils.isEmpty(articleInfo.reportUrl)) {
                        int userId = UserSession.getInstance().getUserInfo().getUserId();
                        // Builds e.g. reportUrl + "?aid=123&uid=45"; the popup is dismissed even
                        // when no report URL exists.
                        String link = String.format(Locale.getDefault(), "%s?aid=%d&uid=%d", articleInfo.reportUrl, articleId, userId);
                        ActivityWebView.start(ActivityArticleDetail.this, link, getString(R.string.report_article));
                    }
                    if (menuPopup != null) {
                        menuPopup.dismiss();
                    }
                    break;
                case R.id.menu:
                    showMenu();
                    break;
            }
        }
    }

    /**
     * Retry code 1 reloads the whole article; code 2 reloads only the web page in the title row.
     */
    private void setupDownloadBox() {
        downloadStatusBox.reset();
        downloadStatusBox.setIDownloadStatusBoxBtn(new ViewDownloadStatusBox.RetryListener() {
            @Override
            public void onRetry(int errorCode) {
                if (errorCode == 1) {
                    //重新加载文章
                    loadArticle();
                } else if (errorCode == 2) {
                    //重新加载文章
                    RecyclerView.ViewHolder titleHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    View child = titleHolder != null ? titleHolder.itemView : null;
                    if (child instanceof ArticleDetailTitleLayout && articleInfo != null) {
                        ((ArticleDetailTitleLayout) child).getWebAv().loadPage(articleInfo.url, articleInfo.title);
                        downloadStatusBox.showDefaultLoading();
                    }
                }
            }
        });
    }

    /**
     * Runs again on each retry with code 1, and each success builds a new adapter.
     */
    private void loadArticle() {
        ArticleLoadTask task = new ArticleLoadTask();
        task.execute(new Integer[]{articleId});
    }

    /**
     * The adapter is set before loadComments because onDetailLoaded notifies it; with an empty
     * list the first page starts at offset 0.
     */
    private void setupAdapter() {
        adapter = new ArticleAdapter();
        recyclerView.setAdapter(adapter);
        loadComments(comments.size());
        setupBottomBar();
    }

    /**
     * Requires articleInfo to be set; callers only reach it after the article has loaded.
     */
    private boolean isOwnArticle() {
        return UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == articleInfo.userInfo.id;
    }

    /**
     * A locally saved like state wins over the server's flag, while the shown count always starts
     * from the server's total.
     */
    private void setupBottomBar() {
        bottomOptionLayout.setShareListener(shareClickListener);

        if (likeService.hasRecord(articleId)) {
            isLiked = likeService.isLiked(articleId);
        } else {
            isLiked = articleInfo.liked;
        }

        bottomOptionLayout.setIsLike(isLiked);

        likeNum = articleInfo.likes;
        bottomOptionLayout.setLikeNum(likeNum);
        bottomOptionLayout.setLikeListener(likeClickListener);
        bottomOptionLayout.setCommentListener(commentClickListener);
        bottomOptionLayout.setCommentNum(articleInfo.comments);
        bottomOptionLayout.setEditListener(new EditClickListener());
    }

    private class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openCommentEditor();
        }
    }

    /**
     * The popup is built once and reused; report clicks go through menuClickListener, which
     * dismisses it.
     */
    private void showMenu() {
        if (menuPopup == null) {
            LayoutInflater inflater = getLayoutInflater();
            View menuLayout = inflater.inflate(R.layout.menu_article_detail, null);
            View btnReport = menuLayout.findViewById(R.id.report);
            btnReport.setOnClickListener(menuClickListener);
            menuPopup = new PopupWindow(ActivityArticleDetail.this, null, android.R.attr.listPopupWindowStyle, 0);
            menuPopup.setContentView(menuLayout);
            menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setFocusable(true);
            menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_suggestions));
            menuPopup.setTouchable(true);
            menuPopup.setOutsideTouchable(true);
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Lifts the popup 14dp over the button, e.g. density 3 gives -42 pixels.
        int dp14 = (int) (-14 * displayMetrics.density);

        menuPopup.showAsDropDown(menuButton, 0, dp14);
    }

    /**
     * Scrolls back to the article top; the rendered web height (content height times scale)
     * decides the smooth-scroll duration.
     */
    private void scrollToWebTop() {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float minScroll = 100;
        float webHeight = 0;
        int screenHeight = outMetrics.heightPixels;

        int firstItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        if (titleLayoutRef != null && titleLayoutRef.get() != null) {
            ArticleDetailTitleLayout parent = titleLayoutRef.get();
            BukaWebView webView = parent.getWebAv();
            webHeight = webView.getContentHeight();
            float scale = webView.getScale();
            webHeight *= scale;
        }

        float duration;
        if (webHeight > screenHeight) {
            //滚到0
            if (firstItem != 0 || -recyclerView.getChildAt(0).getTop() > screenHeight) {
                //距离较远时先直接跳转
                layoutManager.scrollToPositionWithOffset(0, screenHeight);
            }
            duration = 0.5f;
        } else {
            // Short articles scroll at a rate tied to their height, e.g. webHeight 800 and density
            // 2 give 100 / 800 * 2 = 0.25.
            duration = minScroll / webHeight * outMetrics.density;
        }
        if (duration < 0.01) {
            duration = 0.01f;
        }
        layoutManager.scrollToPositionSmoothly(recyclerView, 0, duration, null);
    }

    /**
     * headerCount - 1 is the comment separator row; the immediate jump comes first so the smooth
     * scroll starts close by.
     */
    private void scrollToCommentsStart() {
        layoutManager.scrollToPosition(adapter.headerCount - 1);
        layoutManager.scrollToPositionSmoothly(recyclerView, adapter.headerCount - 1, 0.5f, null);
    }

    /**
     * If only row 0 is visible (a long article), it goes to the comments; if the top row is
     * already a comment, it goes back to the article; otherwise it alternates using
     * scrollToBottomNext.
     */
    private class ScrollButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int firstVisible = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            View lastView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            int lastVisible = recyclerView.getChildAdapterPosition(lastView);

            if (firstVisible == 0 && lastVisible == 0) {
                scrollToCommentsStart();
                scrollToBottomNext = true;
            } else if (firstVisible >= adapter.headerCount) {
                //文章底部（或评论底部）,上滑
                scrollToWebTop();
                scrollToBottomNext = true;
            } else {
                if (scrollToBottomNext) {
                    scrollToWebTop();
                } else {
                    //评论开始
                    scrollToCommentsStart();
                }
                scrollToBottomNext = !scrollToBottomNext;
            }
        }
    }

    /**
     * Locked comments show a notice with OK; postRestrict 1 without login offers the login screen;
     * otherwise the composer opens with request code 0 and articleQueryId, which onActivityResult
     * checks.
     */
    private void openCommentEditor() {
        if (detailResult != null) {
            boolean noLogin = (detailResult.postRestrict == 1) && (!UserSession.getInstance().isLoggedIn());
            AlertDialog.Builder builder = null;
            // The builder exists only in these two cases, which also decides below between showing
            // a dialog and opening the composer.
            if (detailResult.locked || noLogin) {
                builder = new AlertDialog.Builder(ActivityArticleDetail.this);
                builder.setCancelable(false);
            }
            if (detailResult.locked) {
                String message = detailResult.lockedMessage;
                if (message == null || message.equals("")) {
                    message = getString(R.string.commentLockedTips);
                }
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.btnOk), null);
            } else if (noLogin) {
                builder.setMessage(R.string.commentLoginArticleTips);
                builder.setPositiveButton(getString(R.string.homeUserLogin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ActivityArticleDetail.this, ActivityUserLogin.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.btnCancel), null);
            }
            if (builder != null) {
                builder.show();
            } else {
                String title = getString(R.string.commentSomething, articleInfo.title);
                ActivityPostComment.startNewPost(ActivityArticleDetail.this,
                        0,
                        articleQueryId,
                        title,
                        detailResult.allowImage,
                        detailResult.allowImageTip);
            }
        }
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Request 0 with result code 8 comes from the composer opened in openCommentEditor: the shown
     * comment count goes up by one and comments reload from offset 0 with the post-scroll flag
     * set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == 8) {
            articleInfo.comments++;
            bottomOptionLayout.setCommentNum(articleInfo.comments);
            needScrollAfterPost = true;
            loadComments(0);
        }
    }

    /**
     * Back first closes an open menu popup; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        //如果popupwindow在显示，先关闭
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * readIntent must precede bindViews (the toolbar shows articleId), and loadArticle follows
     * bindViews because its task updates the status box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_article_detail);

        readIntent();
        bindViews();
        loadArticle();

        (new ArticleDetailEvent(articleId, referFrom, referParam)).send();

        // Marks this article's messages as read for the logged-in user.
        if (UserSession.getInstance().isLoggedIn()) {
            int userId = UserSession.getInstance().getUserInfo().getUserId();
            new ArticleMessageService().markRead(userId, articleId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An odd tap count means the final state differs from the loaded one, so the like request
        // is sent on a background thread that outlives the activity.
        if ((likeActionCount & 1) == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ApiClient().likeArticle(articleId, UserSession.getInstance().getUserInfo().getToken(), isLiked);
                }
            }).start();
        }

        // Once the article has loaded, the local record is written whatever the parity. On the
        // next open, setupBottomBar prefers it over the server's isLiked flag.
        if (articleInfo != null) {
            likeService.save(new ArticleLike(articleId, isLiked ? 1 : 0));
        }

        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /**
     * Hides the follow button when the user returns logged in as the author, e.g. after logging in
     * from this screen; titleLayoutRef exists only after the article has loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (titleLayoutRef != null && titleLayoutRef.get() != null && isOwnArticle()) {
            titleLayoutRef.get().hideFollowedButton();
        }
    }
}
