/*
 * Builds the screen shown after a manga is read: a recommendation banner, favorite, rate and share
 * buttons, a row of recommended manga and a list of comment topics. After bind inflates the layout
 * and looks up the views, loadRecom starts a DataLoadTask. Its callbacks drive the status box and
 * fill the shared fields for manga, banner, cover and topics. updateLayout then rebuilds every
 * section from those fields and the current orientation, and setScreenOrientation runs it again.
 * Button clicks go to the host through RecomAfterReadListener, while banner, manga, topic and
 * avatar taps open screens directly.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.background.BackgroundTaskRunner;
import cn.elvetro.manga.md.stat.RecomAfterReadMangaEvent;
import cn.elvetro.manga.md.store.CommentLikeStore;
import cn.elvetro.manga.md.widget.CommentThumbGridLayout;
import cn.elvetro.manga.logic.RecomCover;
import cn.elvetro.manga.logic.DataLoadTask;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.HomeResponse;
import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ShareParams;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.TopicInfo;
import cn.elvetro.manga.util.DeviceInfo;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanLinkLauncher;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 返回推荐界面
 */
public class RecomAfterReadView extends LinearLayout implements View.OnClickListener, DataLoadTask.LoadCallback,
        ViewDownloadStatusBox.RetryListener {

    /**
     * 用于与页面发生交互的Listener
     */
    public interface RecomAfterReadListener {

        /**
         * Called from onClick for a view with id bt_back, only when a listener is set.
         */
        void onBackClicked();

        /**
         * isAdd is true only when the favorite label currently reads the detailRemoveFav string,
         * which setTextFavorite(true) sets.
         */
        void onFavoriteClicked(boolean isAdd);

        void onRateClicked();

        void onShareClicked();

        /**
         * Called at the end of updateLayout, after the banner, action row, manga row and topics
         * have been rebuilt.
         */
        void onLayoutUpdated();
    }

    /**
     * Banner container; updateLayout shows it and sets its height from the chosen image ratio, or
     * hides it when there is neither a cover nor a banner.
     */
    private RelativeLayout mBannerLayout;
    private ImageView mRecomImage;
    /**
     * Button over the banner; onClick reports its click through StatEvents and then follows the
     * banner's link.
     */
    private Button mBannerMask;

    /**
     * Holds the favorite, rate and share texts; updateLayout gives it a fixed width in landscape
     * and side margins in portrait.
     */
    private RelativeLayout mClickLayout;
    private TextView mFavoriteText;
    private TextView mRateText;
    private TextView mShareText;

    private LinearLayout mMangaLineLayout;
    private TextView mMangaLineText;
    /**
     * Row of manga thumbnails, emptied and refilled on each updateLayout pass.
     */
    private LinearLayout mMangaListLayout;

    private LinearLayout mTopicLineLayout;
    private TextView mTopicLineText;
    /**
     * Topic items, emptied and refilled on each updateLayout pass.
     */
    private LinearLayout mTopicListLayout;

    private LinearLayout mMoreLayout;

    private ScrollView mScrollView;

    /**
     * Shows loading and error states for the recommendation request; its retry button calls back
     * into onRetry.
     */
    private ViewDownloadStatusBox mDownloadStatusBox;

    /**
     * Host callback; may be null, so each use checks it first.
     */
    private RecomAfterReadListener mListener;

    /**
     * Large cover picked from response.covers; it takes precedence over mNormalRecom whenever
     * mHaveDetailRecom is true.
     */
    private RecomCover mDetailRecom;
    /**
     * Small banner picked from response.banners; content holds its image URI, title its link
     * parameter and shareType its link type.
     */
    private ShareParams mNormalRecom;
    /**
     * Set in onResult to whether mDetailRecom is non-null; it selects the banner source in
     * updateLayout, onClick and both getters.
     */
    private boolean mHaveDetailRecom = false;

    /**
     * Configuration orientation constant from setScreenOrientation; it stays 0 until then, which
     * every branch treats as not landscape.
     */
    private int mScreenOrientation;

    /**
     * Screen size in px, read again at the start of each updateLayout.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * 推荐漫画列表
     */
    private ArrayList<MangaInfo> mMangaList;

    /**
     * Id of the manga being read, set by bind; it keys the load task, the stat events and the
     * comment screens.
     */
    private int mManga;
    /**
     * These three values from bind are passed unchanged to ActivityMangaComment when the More row
     * is tapped.
     */
    private String mCommentTitle;
    private boolean mCommentFlag;
    private String mCommentParam;

    /**
     * Topics copied from the last successful response; a response without topics leaves the
     * previous list in place.
     */
    private ArrayList<TopicInfo> mTopicList;
    /**
     * Last touch position seen by dispatchTouchEvent; zero means no gesture is in progress.
     */
    private float mXPos = 0;
    private float mYPos = 0;

    /**
     * Current load task; loadRecom checks its status so that no new request starts while this one
     * is running.
     */
    private DataLoadTask mRecomTask;

    /**
     * Builds only an empty layout; bind must be called before any method that touches child views,
     * because initViews is what looks them up.
     */
    public RecomAfterReadView(Context con) {
        super(con);
    }

    /**
     * Inflates mangaCount thumbnails from the first entries of mMangaList, so the caller must keep
     * mangaCount no larger than the list size. Each item after the first gets itemSpace as its
     * left margin, so n items use n-1 gaps.
     */
    private void addMangaItems(int mangaCount, int itemSpace) {
        for (int i = 0; i < mangaCount; ++i) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_recom_after_read_item, null);
            ImageView clickLogo = itemView.findViewById(R.id.manga_logo);
            TextView tvMangaName = itemView.findViewById(R.id.tv_manga_name);

            final MangaInfo manga = mMangaList.get(i);

            tvMangaName.setText(manga.name);
            // A null or empty logo path clears the image instead of parsing an empty URI.
            if (TextUtils.isEmpty(manga.logoPath)) {
                clickLogo.setImageURI(null);
            } else {
                clickLogo.setImageURI(Uri.parse(manga.logoPath));
            }
            clickLogo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the tapped manga with the after-read refer, then sends a stat event
                    // that pairs the source manga with the opened one.
                    MangaLauncher.openManga(getContext(), manga.type, manga.mid,
                            ReferConstants.REFER_RECOM_AFTER_READ, "");
                    new RecomAfterReadMangaEvent(mManga, manga.mid).send();
                }
            });

            // The item was inflated with a null root, so addView gives it default LinearLayout
            // params; the margin can therefore only be set after this call, and the cast below
            // depends on it.
            mMangaListLayout.addView(itemView);
            if (i != 0) {
                LayoutParams lpItem = (LayoutParams) itemView.getLayoutParams();
                lpItem.leftMargin = itemSpace;
                itemView.requestLayout();
            }
        }
    }

    /**
     * Shows the liked state that CommentLikeStore holds for topic.disId. When liked, the layout is
     * disabled so it cannot be liked again, and the count shows at least 1; otherwise it shows at
     * least 0. For example, a likeCount of -1 shows 0, or 1 once liked. A null topic leaves the
     * views unchanged.
     */
    private void updateLikeState(LinearLayout likeLayout, ImageView likeIcon, TextView likeNum, TopicInfo topic) {
        if (topic != null) {
            boolean liked = CommentLikeStore.getInstance().isLiked(topic.disId);
            likeLayout.setEnabled(!liked);
            likeIcon.setImageResource(liked ? R.drawable.ic_liked : R.drawable.ic_unlike);
            likeNum.setText(String.valueOf(liked ? Math.max(1, topic.likeCount) : Math.max(0, topic.likeCount)));
        }
    }

    /**
     * Called from bind; inflates the screen layout into this view, finds the children and
     * registers this view as their click listener.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_recom_after_read, this);

        mBannerLayout = findViewById(R.id.rl_banner);
        mRecomImage = findViewById(R.id.recom_banner);

        mBannerMask = findViewById(R.id.bt_banner_mask);

        mClickLayout = findViewById(R.id.rl_onClick);
        mFavoriteText = findViewById(R.id.tv_favorite);
        mRateText = findViewById(R.id.tv_rate);
        mShareText = findViewById(R.id.tv_share);

        mMangaLineLayout = findViewById(R.id.ll_mangaLine);
        mMangaLineText = findViewById(R.id.tv_mangaLine);
        mMangaListLayout = findViewById(R.id.ll_mangaList);

        mTopicLineLayout = findViewById(R.id.ll_topicLine);
        mTopicLineText = findViewById(R.id.tv_topicLine);
        mTopicListLayout = findViewById(R.id.ll_topicList);

        mMoreLayout = findViewById(R.id.ll_more);

        mDownloadStatusBox = findViewById(R.id.downloadStatusBox);
        // Registers this view for retries and puts the status box in its initial state before any
        // load runs.
        mDownloadStatusBox.setIDownloadStatusBoxBtn(this);
        mDownloadStatusBox.reset();

        // The boolean returned by DownloadSync.removeItem chooses the initial favorite label.
        boolean removed = DownloadSync.removeItem(getContext(), mManga);
        setTextFavorite(removed);

        mBannerMask.setOnClickListener(this);
        mFavoriteText.setOnClickListener(this);
        mRateText.setOnClickListener(this);
        mShareText.setOnClickListener(this);

        mScrollView = findViewById(R.id.scroll_view);
    }

    /**
     * Rebuilds the screen from the loaded fields and mScreenOrientation in this order: banner,
     * action row, manga row, topics, then the listener callback. It reads views found by
     * initViews, so bind must come first.
     */
    private void updateLayout() {
        // On a pad in immersive mode, getRealSize gives the full display including system
        // decoration areas; otherwise DisplayUtil supplies the size.
        if (DeviceInfo.isPad() && SettingsPrefs.getInstance().isUseImmersiveMode(getContext())) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            mScreenWidth = point.x;
            mScreenHeight = point.y;
        } else {
            mScreenHeight = DisplayUtil.getScreenHeight(getContext());
            mScreenWidth = DisplayUtil.getScreenWidth(getContext());
        }

        if (mHaveDetailRecom) {
            mBannerLayout.setVisibility(View.VISIBLE);
            float imgRatio;
            // Landscape uses the portrait-named size and picture, and portrait uses the
            // landscape-named ones; a null picture clears the image.
            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                imgRatio = (float) (mDetailRecom.portraitHeight) / (float) (mDetailRecom.portraitWidth);
                if (mDetailRecom.portraitPic != null) {
                    mRecomImage.setImageURI(Uri.parse(mDetailRecom.portraitPic));
                } else {
                    mRecomImage.setImageURI(null);
                }
            } else {
                imgRatio = (float) (mDetailRecom.landscapeHeight) / (float) (mDetailRecom.landscapeWidth);
                if (mDetailRecom.landscapePic != null) {
                    mRecomImage.setImageURI(Uri.parse(mDetailRecom.landscapePic));
                } else {
                    mRecomImage.setImageURI(null);
                }
            }
            // The height follows the picture's ratio at full screen width: a 1080x300 picture on a
            // 1080 px screen gives 300/1080 * 1080 = 300 px. The cast truncates.
            int newHeight = (int) (imgRatio * mScreenWidth);
            mBannerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, newHeight));
        } else if (mNormalRecom != null) {
            mBannerLayout.setVisibility(View.VISIBLE);
            // 小图高宽比固定为0.27
            float imgRatio = (float) 0.27;
            // For example, 0.27 * 1080 = 291.6, which truncates to 291 px.
            int newHeight = (int) (imgRatio * mScreenWidth);
            if (mNormalRecom.content != null) {
                mRecomImage.setImageURI(Uri.parse(mNormalRecom.content));
            } else {
                mRecomImage.setImageURI(null);
            }
            mBannerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, newHeight));
        } else {
            // With neither a cover nor a banner, the banner area takes no space.
            mBannerLayout.setVisibility(View.GONE);
        }

        int marginBottom = DisplayUtil.dipToPx(24f, getContext());
        int margin1 = DisplayUtil.dipToPx(48f, getContext());
        int fixWidth = DisplayUtil.dipToPx(332f, getContext());
        LayoutParams newParamLayout;

        // Landscape centres the action row at a fixed width of 332 dp; portrait wraps its content
        // with 48 dp side margins. Both get a 24 dp bottom margin.
        if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            newParamLayout = new LayoutParams(fixWidth, LayoutParams.WRAP_CONTENT);
            newParamLayout.gravity = Gravity.CENTER_HORIZONTAL;
            newParamLayout.bottomMargin = marginBottom;
        } else {
            newParamLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            newParamLayout.setMargins(margin1, 0, margin1, marginBottom);
            newParamLayout.gravity = Gravity.CENTER_HORIZONTAL;
        }
        mClickLayout.setLayoutParams(newParamLayout);

        // Emptied first so that repeated passes, such as on rotation, do not stack duplicate
        // items.
        mMangaListLayout.removeAllViews();
        if (mMangaList != null && !mMangaList.isEmpty()) {
            // 动态计算漫画缩略图个数
            int mangaWidth = DisplayUtil.dipToPx(60f, getContext());
            int mangaSpace = DisplayUtil.dipToPx(16f, getContext());
            int pad;
            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                pad = DisplayUtil.dipToPx(70f, getContext());
            } else {
                pad = DisplayUtil.dipToPx(16f, getContext());
            }

            int space;
            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                space = DisplayUtil.dipToPx(40f, getContext());
            } else {
                space = DisplayUtil.dipToPx(20f, getContext());
            }

            mMangaListLayout.setPadding(pad, mangaSpace, pad, mangaSpace);

            int layoutWidth = mScreenWidth - 2 * pad;
            // Fits as many 60 dp thumbnails as the width allows, with at least space between them:
            // n items need n*width + (n-1)*space, so n = (layoutWidth + space) / (width + space).
            // At one px per dp, a 360 wide portrait screen gives layoutWidth 360 - 32 = 328 and n
            // = 348 / 80 = 4. In landscape, 640 gives 500 and n = 540 / 100 = 5.
            int mangaCount = (layoutWidth + space) / (mangaWidth + space);
            if (mangaCount > mMangaList.size()) {
                mangaCount = mMangaList.size();
            }

            int itemSpace = 0;
            // Spreads the leftover width evenly over the n-1 gaps. With 4 portrait items, (328 -
            // 240) / 3 = 29, which meets the 20 minimum. When the list size caps n at one, no gap
            // is needed and itemSpace stays 0. The loop drops items one at a time while the gap is
            // below space.
            if (mangaCount != 1) {
                itemSpace = (layoutWidth - mangaCount * mangaWidth) / (mangaCount - 1);
                while (itemSpace < space) {
                    --mangaCount;
                    if (mangaCount <= 1) {
                        return;
                    }
                    itemSpace = (layoutWidth - mangaCount * mangaWidth) / (mangaCount - 1);
                }
            }

            mMangaListLayout.setVisibility(View.VISIBLE);
            addMangaItems(mangaCount, itemSpace);

            // Indents the section title by the same padding as the thumbnails.
            LayoutParams lp = (LayoutParams) mMangaLineText.getLayoutParams();
            lp.leftMargin = pad;
            mMangaLineText.setLayoutParams(lp);

            mMangaLineLayout.setVisibility(View.VISIBLE);
        } else {
            mMangaLineLayout.setVisibility(View.GONE);
            mMangaListLayout.setVisibility(View.GONE);
        }

        mTopicListLayout.removeAllViews();
        // Topics, their title and the More row are shown together; More opens the full comment
        // screen.
        if (mTopicList != null && !mTopicList.isEmpty()) {
            mTopicListLayout.setVisibility(View.VISIBLE);
            addTopicItems();

            mMoreLayout.setVisibility(View.VISIBLE);
            mMoreLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityMangaComment.start(getContext(), mManga, mCommentTitle, mCommentFlag, mCommentParam);
                }
            });
        } else {
            mTopicLineLayout.setVisibility(View.GONE);
            mTopicListLayout.setVisibility(View.GONE);
            mMoreLayout.setVisibility(View.GONE);
        }

        if (mListener != null) {
            mListener.onLayoutUpdated();
        }
    }

    /**
     * Adds one item per topic, in list order, using the same side padding as the manga row, and
     * wires the like, reply, avatar and span taps.
     */
    private void addTopicItems() {

        int pad;

        if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pad = DisplayUtil.dipToPx(70f, getContext());
        } else {
            pad = DisplayUtil.dipToPx(16f, getContext());
        }

        // The title indent matches the avatar's left margin set for each item below.
        LayoutParams lp = (LayoutParams) mTopicLineText.getLayoutParams();
        lp.leftMargin = pad;
        mTopicLineText.setLayoutParams(lp);
        mTopicLineLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < mTopicList.size(); ++i) {
            View topicView = LayoutInflater.from(getContext()).inflate(R.layout.item_recom_topic, null);
            RelativeLayout layout = topicView.findViewById(R.id.layout);
            TextView name = topicView.findViewById(R.id.name);
            TextView time = topicView.findViewById(R.id.time);
            TextView comment = topicView.findViewById(R.id.comment);
            TextView content = topicView.findViewById(R.id.content);
            SpanTouchMovement.install(content);
            ImageView proimg = topicView.findViewById(R.id.proimg);
            View verified = topicView.findViewById(R.id.verified);
            View stickTop = topicView.findViewById(R.id.top);
            // The stick-to-top mark is always hidden in this list.
            stickTop.setVisibility(View.GONE);
            View vipLayout = topicView.findViewById(R.id.vip);
            TextView vipTitle = topicView.findViewById(R.id.vip_title);
            CommentThumbGridLayout pics_layout = topicView.findViewById(R.id.pics_layout);
            LinearLayout likeLayout = topicView.findViewById(R.id.like_layout);
            ImageView likeIcon = topicView.findViewById(R.id.like_icon);
            TextView likeNum = topicView.findViewById(R.id.like_num);

            FrameLayout proimg_layout = topicView.findViewById(R.id.proimg_layout);
            RelativeLayout top_layout = topicView.findViewById(R.id.top_layout);
            // The avatar gets the left pad, while the header and content get the right pad, so
            // each item lines up with the section title.
            ViewGroup.MarginLayoutParams lpAvatarLayout = (ViewGroup.MarginLayoutParams) proimg_layout.getLayoutParams();
            ViewGroup.MarginLayoutParams lpTopLayout = (ViewGroup.MarginLayoutParams) top_layout.getLayoutParams();
            ViewGroup.MarginLayoutParams lpContentLayout = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            lpAvatarLayout.leftMargin = pad;
            lpTopLayout.rightMargin = pad;
            lpContentLayout.rightMargin = pad;

            proimg_layout.setLayoutParams(lpAvatarLayout);
            top_layout.setLayoutParams(lpTopLayout);
            content.setLayoutParams(lpContentLayout);

            final TopicInfo topic = mTopicList.get(i);
            name.setText(topic.userName);
            // versionTag must not be null here. An empty tag hides the mark.
            if (topic.versionTag.equals("")) {
                verified.setVisibility(View.GONE);
            } else {
                verified.setVisibility(View.VISIBLE);
            }
            time.setText(topic.timeInText);
            // Only topics with version above 0 are parsed for tappable spans. Taps on them go to
            // SpanLinkLauncher.
            if (topic.version > 0) {
                ReplyTextFormatter formatter = new ReplyTextFormatter();
                formatter.setListener(new ReplyTextFormatter.OnSpanClickListener() {
                    @Override
                    public void onSpanClick(View widget, int tag, String text) {
                        SpanLinkLauncher.open(getContext(), tag, text);
                    }
                });
                content.setText(formatter.parse(topic.text));
            } else {
                content.setText(topic.text);
            }

            comment.setText(String.valueOf(topic.replyCount));
            if (TextUtils.isEmpty(topic.headUrl)) {
                proimg.setImageURI(null);
            } else {
                proimg.setImageURI(Uri.parse(topic.headUrl));
            }
            // The picture grid is shown only when there is at least one thumbnail; a null array
            // counts as none.
            if (topic.thumbnails != null && topic.thumbnails.length > 0) {
                pics_layout.setVisibility(View.VISIBLE);
                pics_layout.setPics(topic.thumbnails);
            } else {
                pics_layout.setVisibility(View.GONE);
            }

            updateLikeState(likeLayout, likeIcon, likeNum, topic);
            // Raises the local count before storing the liked flag and refreshing, so the new
            // count shows at once and the now disabled layout takes no second tap. The background
            // task receives disId and userId.
            likeLayout.setOnClickListener(v -> {
                topic.likeCount += 1;
                CommentLikeStore.getInstance().setLiked(topic.disId);
                updateLikeState(likeLayout, likeIcon, likeNum, topic);
                BackgroundTaskRunner.getInstance().submitTask(topic.disId, topic.userId);
                likeIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.comment_like));
            });

            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the reply thread for this topic, passing the current manga and the
                    // topic's author.
                    ActivitySubComment.start(getContext(), topic.disId, mManga, topic.userId, 0);
                }
            });

            proimg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A userId of 0 opens no profile, and for that case the avatar is also
                    // disabled below.
                    if (topic.userId != 0) {
                        ActivityUserCenter.start(getContext(), topic.userId, 0);
                    }
                }
            });

            proimg.setEnabled(topic.userId != 0);

            // The VIP badge needs vipStatus 1; its title also needs a non-empty vipActor.
            vipLayout.setVisibility(topic.vipStatus == 1 ? View.VISIBLE : View.GONE);

            boolean showVip = !TextUtils.isEmpty(topic.vipActor) && topic.vipStatus == 1;
            if (showVip) {
                vipTitle.setVisibility(View.VISIBLE);
                vipTitle.setText(topic.vipActor);
            } else {
                vipTitle.setVisibility(View.GONE);
            }

            mTopicListLayout.addView(topicView);
        }
    }

    /**
     * Load callback; shows the default loading state, but only once the views have been set up.
     */
    @Override
    public void onStart() {
        if (mDownloadStatusBox != null) {
            mDownloadStatusBox.showDefaultLoading();
        }
    }

    /**
     * A retry from the status box's error state reloads, whatever the taskId.
     */
    @Override
    public void onRetry(int taskId) {
        loadRecom();
    }

    /**
     * Stores the manga and comment-screen values before initViews, which reads mManga for the
     * favorite label.
     */
    public void bind(int mangaId, String commentTitle, boolean commentFlag, String commentParam) {
        mManga = mangaId;
        mCommentTitle = commentTitle;
        mCommentFlag = commentFlag;
        mCommentParam = commentParam;
        initViews();
    }

    /**
     * On code 0, fills the manga list, banner, cover and topics, then rebuilds the layout. A null
     * response or any other code shows the error text with a retry button. Nothing happens if the
     * views were never set up.
     */
    @Override
    public void onResult(HomeResponse response) {
        if (mDownloadStatusBox != null) {
            mDownloadStatusBox.hide();
            if (response != null && response.code == 0) {
                mMangaList = DataLoadTask.filterMangas(getContext(), response.mangas, Integer.MAX_VALUE);
                mNormalRecom = DataLoadTask.findUninstalledItem(getContext(), response.banners);
                mDetailRecom = DataLoadTask.findUninstalledApp(getContext(), response.covers);
                if (response.topics != null) {
                    mTopicList = new ArrayList<>(response.topics.length);
                    Collections.addAll(mTopicList, response.topics);
                }
                // Whether a cover was found decides which banner the rest of the class uses.
                if (mDetailRecom == null) {
                    mHaveDetailRecom = false;
                } else {
                    mHaveDetailRecom = true;
                }
                updateLayout();
            } else {
                mDownloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
            }
        }
    }

    /**
     * Loads only when there is no manga list yet; otherwise it just redraws the current views.
     */
    public void refreshOrLoad() {
        if (mMangaList == null || mMangaList.isEmpty()) {
            loadRecom();
        } else {
            invalidate();
        }
    }

    /**
     * Starts a request only when there is no task or the last one is no longer running, so
     * repeated calls do not start parallel loads. The three flags are OR-ed into one mask.
     */
    public void loadRecom() {
        if (mRecomTask == null || mRecomTask.getStatus() != AsyncTask.Status.RUNNING) {
            mRecomTask = new DataLoadTask(mManga,
                    HomeResponse.FLAG_1 | HomeResponse.FLAG_4 | HomeResponse.FLAG_8, SettingsPrefs.getInstance()
                    .getLastCPList(getContext()), this);
            mRecomTask.executeTask(new Void[0]);
        }
    }

    /**
     * Tracks the last pointer position. A move that is more vertical than horizontal, goes
     * downward, and happens while the scroll view is at its top returns false without reaching the
     * children. For example, down at (50, 100) then a move to (55, 130): 30 > 5, scrollY is 0 and
     * 100 < 130, so it returns false. Every other event is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        switch ((ev.getAction())) {
            case MotionEvent.ACTION_DOWN:
                mXPos = x;
                mYPos = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((Math.abs(mYPos - y) > Math.abs(mXPos - x)) && (mScrollView.getScrollY() <= 0 && mYPos < y)) {
                    return false;
                }
                // The position is updated only for moves that are dispatched, so a rejected drag
                // keeps measuring from the last dispatched point.
                mXPos = x;
                mYPos = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mXPos = 0;
                mYPos = 0;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Link parameter of the banner being shown: the cover's ctrlParam when a cover is used,
     * otherwise the banner's title, or an empty string when there is neither.
     */
    public String getRecomCtrlParam() {
        String ctrlParam = "";
        if (mHaveDetailRecom) {
            if (mDetailRecom != null) {
                ctrlParam = mDetailRecom.ctrlParam;
            }
        } else if (mNormalRecom != null) {
            ctrlParam = mNormalRecom.title;
        }
        return ctrlParam;
    }

    /**
     * Link type matching getRecomCtrlParam: the cover's ctrlType, otherwise the banner's
     * shareType, or 0 when there is neither.
     */
    public int getRecomCtrlType() {
        int ctrlType = 0;
        if (mHaveDetailRecom) {
            if (mDetailRecom != null) {
                ctrlType = mDetailRecom.ctrlType;
            }
        } else if (mNormalRecom != null) {
            ctrlType = mNormalRecom.shareType;
        }
        return ctrlType;
    }

    /**
     * Handles clicks on the views registered in initViews and on bt_back; the rate and share
     * buttons only forward to the listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_back: {
                if (mListener != null) {
                    mListener.onBackClicked();
                }
            }
            break;
            case R.id.bt_banner_mask: {
                // Both branches build the same bundle, with the after-read refer and the manga id
                // as refer_param; they differ only in where the link type and parameter come from.
                if (mHaveDetailRecom) {
                    StatEvents.reportRecomAfterRead(mDetailRecom.ctrlType, mDetailRecom.ctrlParam, 1, mManga);

                    Bundle params = new Bundle();
                    params.putInt("refer", ReferConstants.REFER_RECOM_AFTER_READ);
                    params.putString("refer_param", Integer.toString(mManga));
                    params.putString("title", "");
                    params.putInt("support_sort", 0);

                    LinkRouter.dispatch(getContext(), mDetailRecom.ctrlType, mDetailRecom.ctrlParam, params);
                } else {
                    StatEvents.reportRecomAfterRead(mNormalRecom.shareType, mNormalRecom.title, 1, mManga);

                    Bundle params = new Bundle();
                    params.putInt("refer", ReferConstants.REFER_RECOM_AFTER_READ);
                    params.putString("refer_param", Integer.toString(mManga));
                    params.putString("title", "");
                    params.putInt("support_sort", 0);

                    LinkRouter.dispatch(getContext(), mNormalRecom.shareType, mNormalRecom.title, params);
                }
            }
            break;
            case R.id.tv_favorite: {
                if (mListener != null) {
                    // Passes true only when the label is the detailRemoveFav string, which
                    // setTextFavorite(true) sets.
                    mListener.onFavoriteClicked(mFavoriteText.getText().equals(getContext().getString(R.string
                            .detailRemoveFav)));
                }
            }
            break;
            case R.id.tv_rate: {
                if (mListener != null) {
                    mListener.onRateClicked();
                }
            }
            break;
            case R.id.tv_share: {
                if (mListener != null) {
                    mListener.onShareClicked();
                }
            }
            break;
            default:
                break;
        }
    }

    public void setIRecomAfterReadingListener(RecomAfterReadListener listener) {
        mListener = listener;
    }

    /**
     * Stores the orientation and rebuilds right away, so bind must already have been called.
     */
    public void setScreenOrientation(int screenOrientation) {
        mScreenOrientation = screenOrientation;
        updateLayout();
    }

    /**
     * true shows the detailRemoveFav label with the favorited icon and false shows the
     * topBtnFavorite label with the plain icon. Bounds are set from each drawable's minimum size
     * because setCompoundDrawables draws with the bounds it is given.
     */
    public void setTextFavorite(boolean isAdd) {
        if (isAdd) {
            mFavoriteText.setText(getContext().getString(R.string.detailRemoveFav));
            mFavoriteText.setTextColor(getResources().getColor(R.color.text_title_light_2));
            Drawable dwTop = getResources().getDrawable(R.drawable.ic_recom_after_favorited);
            dwTop.setBounds(0, 0, dwTop.getMinimumWidth(), dwTop.getMinimumHeight());
            mFavoriteText.setCompoundDrawables(null, dwTop, null, null);
        } else {
            mFavoriteText.setText(getContext().getString(R.string.topBtnFavorite));
            mFavoriteText.setTextColor(getResources().getColor(R.color.text_emphasized));
            Drawable dwTop = getResources().getDrawable(R.drawable.ic_recom_after_favorite);
            dwTop.setBounds(0, 0, dwTop.getMinimumWidth(), dwTop.getMinimumHeight());
            mFavoriteText.setCompoundDrawables(null, dwTop, null, null);
        }
    }
}
