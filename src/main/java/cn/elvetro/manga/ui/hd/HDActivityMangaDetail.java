package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ChapterOrderLoader;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StringPair;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.manga.ui.CheckListDialog;
import cn.elvetro.manga.ui.DialogRadioList;
import cn.elvetro.manga.ui.NetworkDialogHelper;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class HDActivityMangaDetail extends BukaHDBaseFragmentActivity
        implements View.OnClickListener, ViewBukaViewPager.PageSelectedListener, ChapterOrderLoader.Listener, NetworkDialogHelper.NetworkCallback, HDViewMamgaInfo.ChapterSelectionListener {
    /**
     * Maps a row of the quality dialog to a stored quality value: row 0 stands for quality 1 and
     * row 1 for quality 0. onDownloadConfirm compares the selection size at both values, and
     * showQualityDialog pre-selects the row matching the current quality.
     */
    private static final int[] qualityOptions = new int[]{1, 0};

    /**
     * The configuration orientation last seen. It is set in initViews and in
     * onConfigurationChanged, and openReader passes it to the reader as the "Orientation" extra.
     */
    private int orientation;

    private HDViewLoadingBox loadingBox;

    /**
     * Non-null from the first bindDownloadService call until unbindDownloadService. While it is
     * set, bindDownloadService only reloads download states and does not bind again.
     */
    private DownloadServiceConnection downloadConnection;

    /**
     * The download bar. setSelectMode shows downloadBtn outside select mode and shows the back,
     * confirm and select-all buttons only inside it.
     */
    private Button downloadBtn;
    private Button downloadBackBtn;
    private Button downloadConfirmBtn;
    private Button selectAllBtn;
    /**
     * The order must match the pages added to chapterPager in initViews: chapters, comments,
     * contribution. onPageSelected shows only the view whose index equals the selected page.
     */
    public static final int[] actionButtonIds = new int[]{
            R.id.action_manga_info,
            R.id.manga_post_comment,
            R.id.manga_deliver_info,
    };

    private Button postCommentBtn;
    private Button deliverInfoBtn;

    /**
     * Looked up from actionButtonIds in initViews, so index i matches pager page i in
     * onPageSelected.
     */
    private View[] actionViews;
    private FragmentSubCommentList subCommentFragment;
    private FragmentPostComment postCommentFragment;
    private FragmentOtherUserCenter otherUserCenterFragment;

    private FragmentOtherUserComment otherUserCommentFragment;
    private FragmentUserFavoriteGrid userFavoriteFragment;

    private FragmentAuthorMangaGrid authorMangaFragment;

    /**
     * Created on the first post-comment click and reused for later posts from this screen.
     */
    private PostCommentListener postCommentCallback;

    /**
     * One row of the chapter list, built by buildChapterGroups from a MangaDetail.Link. groupType
     * is link.type: 0 puts the row in huaGroup, 1 in juanGroup, and any other value in
     * danBenGroup. size holds link.resSupport and is fed to ImageSampler.getScaleBits. sizeInfo
     * then returns the byte count for those scale bits. title keeps link.title even when it is
     * empty, while label holds the computed display title.
     */
    class ChapterItem { //章节项(话)
        public int chapterId = 0;
        public int number = 0;
        public String title = "";
        public String shortTitle = "";

        public String label = "";
        public int groupType = 0;  //华卷本缩引
        public MangaDetail.ResourceSizes sizeInfo = null;
        public int size = 0;

        public HashMap<Integer, Integer> pageSizes = new HashMap<Integer, Integer>();

        public ChapterItem(int _chapterId, int _number, String _title, String _shorttitle, String _label, int _groupType, MangaDetail.ResourceSizes _sizeInfo, int _size) {
            chapterId = _chapterId;
            number = _number;
            title = _title;
            shortTitle = _shorttitle;
            label = _label;
            groupType = _groupType;
            sizeInfo = _sizeInfo;
            size = _size;
        }
    }

    /**
     * A titled section of the chapter list. buildChapterGroups fills items and may set tips and
     * highlighted, which the list view receives through setDataSource.
     */
    class ChapterGroup { //章节组(華,卷,單本)
        public boolean highlighted = false;
        public String title = "";
        public String tips = "";
        public ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();

        public ChapterGroup(String _title) {
            title = _title;
        }

        public void setTips(String _tips) {
            tips = _tips;
        }

        public void setHighlighted(boolean _highlighted) {
            highlighted = _highlighted;
        }
    }

    /**
     * Recreated on every buildChapterGroups run. startSelectedDownload walks these three groups
     * directly, so they must have been built before a download starts.
     */
    ChapterGroup huaGroup;
    ChapterGroup juanGroup;
    ChapterGroup danBenGroup;

    /**
     * The detail last passed to applyMangaDetail. It stays null until the first callback, and
     * onLoaded uses that null to decide whether to show the loading error.
     */
    private MangaDetail mangaDetail;

    private HDViewBukaDetailViewPager chapterPager;
    private HDViewMamgaInfo mangaInfoView;
    private CommentListView commentView;
    private ContributionListView contributionView;
    private LinearLayout infoRoot;
    private LinearLayout mangaInfoLayout;
    private LinearLayout buttonLayout;
    private RelativeLayout actionBarLayout;

    private ImageView introIndicator;
    private TextView introText;
    private Button favButton;
    private Button readButton;

    /**
     * Reloaded from DownloadSync.hasItem in each onResume. setFavorite and cancelFavorite change
     * it only together with the button state.
     */
    private boolean favorited = false;

    /**
     * Chosen by buildChapterGroups. The read button uses it when there is no history, that is,
     * when lastReadChapter is -1. It stays 0 until groups are built.
     */
    private int firstChapterId = 0;

    /**
     * Holds only the non-empty groups, in the order hua, juan, danBen. applyMangaDetail clears it
     * before each rebuild, and the same list object is handed to mangaInfoView.
     */
    private ArrayList<ChapterGroup> chapterGroups = new ArrayList<ChapterGroup>();
    private ChapterOrderLoader loadTask = null;
    /**
     * Becomes true once the chapter order has been saved, or when a detail arrives with save
     * false. This stops applyMangaDetail from saving the order on every later callback.
     */
    private boolean chapterLoaded = false;

    private int mangaId = 0;
    /**
     * Initial pager page from the "page" extra. Bundle.getInt gives 0 when the extra is absent,
     * which opens the chapter page.
     */
    private int page = 0;
    /**
     * Copied from mangaDetail.readMode3 once a detail arrives, and -1 before that. It is stored
     * with history and favorites records.
     */
    private int startChapterId = -1;
    private boolean introExpanded = false;

    private String mangaName = ""; //漫画名字，用于下载
    /**
     * chapterKeyPrefix comes from logoPath and chapterKeySuffix from logoDir.
     * ImagePathUtil.defaultIfEmpty combines them into the key saved with history and favorites.
     */
    private String chapterKeyPrefix = "";
    private String coverUrl = "";
    private String chapterKeySuffix = "";
    private int sectionId = 0;        //表示更新到那一[更新标识]，用于下载
    private String sectionName = "";  //表示更新到那一章，用于下载

    /**
     * -1 means no history. onResume sets it only when the history row has a non-zero latest
     * chapter.
     */
    private int lastReadChapter = -1; //上次阅读到哪一话,含单本
    private String lastReadTitle = "";   //更新至第xx话，显示本地记录，用于显示

    /**
     * openReader sets it and onResume clears it, so only one reader start is accepted until this
     * activity is resumed again.
     */
    private boolean readerLaunched = false; //防止重复点击开阅读页

    /**
     * chapterId -> download status. A missing key reads as 0, which also marks a chapter as
     * selectable. onChapterResumed writes 2, and a successful finish writes 3.
     */
    private HashMap<Integer, Integer> downloadStates = new HashMap<Integer, Integer>();

    /**
     * Ids checked in select mode. clearSelection empties it, and that runs every time
     * setSelectMode leaves select mode.
     */
    private HashSet<Integer> selectedChapters = new HashSet<Integer>();
    private boolean selectMode = false;
    /**
     * The number of chapters whose state is 0. It is counted when select mode is entered and is
     * the total that updateSelectAllButton compares against.
     */
    private int selectableCount = 0;

    /**
     * Set in onServiceConnected. It is null before the bind completes and after a disconnect, and
     * startSelectedDownload does nothing while it is null.
     */
    private DownloadContracts.BookshelfManager downloadService = null;
    private DownloadProgressListener downloadProgressListener = new DownloadProgressListener();

    /**
     * Read from SettingsPrefs in initViews. setQuality writes it back only when the value changes.
     */
    private int quality = 1;

    private UserCenterListener userCenterListener = new UserCenterListener();
    private UserCommentListener userCommentListener = new UserCommentListener();
    private SubCommentListener subCommentListener = new SubCommentListener();
    private MangaInfoClickListener mangaInfoListener = new MangaInfoClickListener();

    /**
     * Registered on the download service in onServiceConnected. Both callbacks that act post
     * through runOnUiThread, so downloadStates and the list view are only touched on the UI
     * thread.
     */
    class DownloadProgressListener implements DownloadContracts.PageListener {
        @Override
        public void onProgress(int mid, int chapterId, long complete, long total, int state, int readingChapterId) {
        }

        @Override
        public void onChapterResumed(int mid, final int chapterId) {
            // Events for other manga are ignored.
            if (mangaId == mid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Records state 2 for the chapter. Unlike onChapterState, no list refresh
                        // is requested here.
                        downloadStates.put(chapterId, 2);
                    }
                });
            }
        }

        @Override
        public void onChapterState(int mid, final int chapterId, final int status) {
            if (mid == mangaId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The service reports status 0, which is stored locally as 3. readChapter
                        // then checks the files on disk for any chapter in state 3.
                        if (status == 0) {
                            if (downloadStates != null) downloadStates.put(chapterId, 3);
                            if (mangaInfoView != null) mangaInfoView.notifyDataChanged();
                        }
                    }
                });
            }
        }
    }

    class DownloadServiceConnection implements ServiceConnection {
        /**
         * Removes the progress listener and drops the manager reference. The null check makes a
         * second call do nothing, and both onServiceDisconnected and unbindDownloadService call
         * it.
         */
        public void disconnectService() {
            if (downloadService != null) {
                downloadService.removeListener(downloadProgressListener);
                downloadService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned for ServiceMain is cast to the provider that hands out the
            // bookshelf manager.
            DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider) service;
            if (provider != null) {
                downloadService = provider.getBookshelfManager();
                downloadService.addListener(downloadProgressListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnectService();
        }
    }

    class UserCenterListener implements FragmentOtherUserCenter.UserActionListener {

        /**
         * Pushes the user's favorites grid onto the back stack inside layout_container. Picking a
         * manga there opens a new detail activity through mangaInfoListener.
         */
        @Override
        public void onFavoriteClicked(int uid, String username) {
            userFavoriteFragment = new FragmentUserFavoriteGrid();
            Bundle arguments = new Bundle();
            arguments.putInt("uid", uid);
            arguments.putString("title", username);
            userFavoriteFragment.setArguments(arguments);
            userFavoriteFragment.setMangaSelectListener(mangaInfoListener);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_container, userFavoriteFragment)
                    .addToBackStack(null)
                    .commit();
        }

        /**
         * Pushes that user's comment list onto the back stack. Its callbacks come back through
         * userCommentListener.
         */
        @Override
        public void onCommentClicked(int uid, String username) {
            otherUserCommentFragment = new FragmentOtherUserComment();
            Bundle arguments = new Bundle();
            arguments.putInt("uid", uid);
            arguments.putString("username", username);
            otherUserCommentFragment.setArguments(arguments);
            otherUserCommentFragment.setCallback(userCommentListener);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_container, otherUserCommentFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    class UserCommentListener implements FragmentOtherUserComment.CommentCallback {

        @Override
        public void onCommentCountChanged(int mid) {
            openMangaDetail(mid);
        }

        /**
         * Passes cid and uid straight to showSubCommentFragment, which uses them as its parent cid
         * and owner uid.
         */
        @Override
        public void onCommentChanged(int cid, int uid) {
            showSubCommentFragment(cid, uid);
        }
    }

    class SubCommentListener implements FragmentSubCommentList.SubCommentActionListener {
        @Override
        public void onCommentPosted(int uid) {
            showOtherUserCenter(uid);
        }

        /**
         * Picks the dialog title from floor. For example, floor 3 formats hd_replyNFloor with 3,
         * while floor 0 or below uses hd_reply. The values are passed on positionally, with 0 in
         * front.
         */
        @Override
        public void openPostComment(int mid, int floor, int cid, FragmentPostComment.PostResultListener listener) {
            String title = floor > 0 ? getString(R.string.hd_replyNFloor, floor) : getString(R.string.hd_reply);
            showPostCommentFragment(0, mid, floor, cid, title, listener);
        }
    }

    class PostCommentListener implements FragmentPostComment.PostResultListener {

        /**
         * After a successful post, the comment page reloads. onPostFailed is left empty, so a
         * failure changes nothing here.
         */
        @Override
        public void onPostSucceeded(int mid, int cid, int floor, int quoteFloor, String nickName) {
            if (commentView != null)  commentView.refresh();
        }

        @Override
        public void onPostFailed(int mid, int cid, int floor, int quoteFloor, String state) {
        }
    }

    /**
     * On the comment page, tapping an avatar opens that user's center, and tapping a row opens its
     * sub-comment list.
     */
    class CommentListListener implements CommentListView.CommentActionListener {
        @Override
        public void onHeadClick(int uid) {
            showOtherUserCenter(uid);
        }

        @Override
        public void onItemClick(int mid, int cid) {
            showSubCommentFragment(mid, cid);
        }
    }

    /**
     * onDownloadConfirm disables the confirm button before this dialog opens. Cancel, confirm and
     * dismiss each enable it again.
     */
    class QualityDialogListener implements DialogRadioList.RadioListListener {
        @Override
        public void onCancelClicked() {
            downloadConfirmBtn.setEnabled(true);
        }

        @Override
        public void onConfirmed(int which) {
            if (which < qualityOptions.length) {
                int q = getQuality();
                // setQuality persists the choice, so the next download offers the same row first.
                if (qualityOptions[which] != q)
                    setQuality(qualityOptions[which]);

                // The download starts from onAllowed, which treats any type other than
                // TYPE_WIFI as the download request.
                NetworkDialogHelper.checkNetworkAndRun(HDActivityMangaDetail.this, NetworkDialogHelper.TYPE_MOBILE, 0, false, HDActivityMangaDetail.this);
                downloadConfirmBtn.setEnabled(true);
            }
        }

        @Override
        public void onDismissed() {
            downloadConfirmBtn.setEnabled(true);
        }
    }

    /**
     * Opens another detail activity for the picked manga. The extras are the ones initViews reads
     * back. "popular" is not passed, so the new screen shows an empty popularity until its detail
     * loads. A null pick is ignored.
     */
    class MangaInfoClickListener implements FragmentNetMangaGrid.MangaSelectListener {
        @Override
        public void onMangaSelected(MangaInfo mangaInfo) {
            if (mangaInfo != null) {
                Intent intent = new Intent();
                intent.setClass(HDActivityMangaDetail.this, HDActivityMangaDetail.class);
                intent.putExtra("mid", mangaInfo.mid);
                intent.putExtra("mname", mangaInfo.name);
                intent.putExtra("author", mangaInfo.author);
                intent.putExtra("cover", mangaInfo.logoPath);
                intent.putExtra("rate", mangaInfo.rate);
                intent.putExtra("finished", mangaInfo.finish == 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns at once when a reader start is already pending or when checkDownloadStorage reports
     * a problem (it has shown its own dialog by then). An id missing from chapterGroups also
     * returns, before the flag is set, so a later tap can still open a reader. netCond is -1 when
     * readChapter opens the reader directly, or the value the network check passed to onAllowed.
     */
    private void openReader(int chapterId, int netCond) {
        if (readerLaunched == true || checkDownloadStorage() > 0)
            return;

        ChapterItem chapterItem = findChapterItem(chapterId);
        if (chapterItem == null) return;

        readerLaunched = true;

        //将链接数据表如果不存在则保存
        ChapterOrderLoader.saveOrder(mangaId, mangaDetail, false);

        //浏览历史纪录更新至第xx话
        String chapterKey = ImagePathUtil.defaultIfEmpty(chapterKeySuffix, chapterKeyPrefix);
        // History is written before the reader starts. onResume queries the same table by mangaId
        // when the user returns.
        recordReadHistory(mangaId, chapterId, mangaName, chapterItem.shortTitle, chapterKey, sectionId, sectionName, startChapterId);

        Intent intent = new Intent(HDActivityMangaDetail.this, ActivityBukaReader.class);
        // NEW_TASK together with CLEAR_TOP starts the reader in a task, clearing any activities
        // above an existing reader instance there.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //传递参数
        Bundle extras = new Bundle();
        extras.putInt("mid", mangaId);          //漫画ID
        extras.putBoolean("recomAfterReading", false); //阅读完是否去推荐页
        extras.putInt("netcond", netCond);
        extras.putInt("Orientation", orientation);

        // share_url is added only when the detail has a non-empty share link.
        if (mangaDetail != null && !TextUtils.isEmpty(mangaDetail.shareUrl)) {
            extras.putString("share_url", mangaDetail.shareUrl);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * The first argument goes to setParentCid and the second to setOwnerUid. The new fragment is
     * pushed onto the back stack, so Back closes it.
     */
    private void showSubCommentFragment(int mid, int cid) {
        subCommentFragment = new FragmentSubCommentList();
        subCommentFragment.setListener(subCommentListener);
        subCommentFragment.setParentCid(mid);
        subCommentFragment.setOwnerUid(cid);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_container, subCommentFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Added with a fixed tag and kept in postCommentFragment, which onBackPressed asks first
     * whether it consumes Back.
     */
    private void showPostCommentFragment(int mid, int cid, int floor, int quoteFloor, String nickName, FragmentPostComment.PostResultListener listener) {
        postCommentFragment = new FragmentPostComment();
        postCommentFragment.setTarget(mid, cid, floor, quoteFloor, nickName, listener);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_container, postCommentFragment, "cn.elvetro.manga.ui.hd.FragmentPostComment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the history table. It inserts a row when none exists and updates only the chapter when
     * the stored latest chapter differs, so a repeat read of the same chapter writes nothing. If
     * init fails, no history is written and nothing is released.
     */
    private void recordReadHistory(int mangaId, int chapterId, String mangaName, String chapterName, String chapterImgPath, int dlchapterid, String dlchaptername, int startchapterid) {
        MangaHistoryTable cdb = new MangaHistoryTable();
        if (cdb.init(this)) {
            MangaHistoryTable.HistoryItem item = cdb.queryByMid(mangaId);
            if (item == null) {
                cdb.insertHistory(mangaId, mangaName, chapterId, chapterName, 0, chapterImgPath, dlchapterid, dlchaptername, startchapterid, 0);
            } else if (item.latestChapterId != chapterId) {
                cdb.updateHistoryChapter(mangaId, chapterId, 0, chapterName);
            }
            cdb.release();
        }
    }

    /**
     * Fills the header from a loaded detail and reveals the read and favorite buttons. A null
     * detail leaves the header as initViews set it from the intent extras.
     */
    private void bindMangaInfo(MangaDetail mangaDetail) {
        if (mangaDetail != null) {
            if (buttonLayout != null)
                buttonLayout.setVisibility(View.VISIBLE);

            mangaInfoView.setMangaName(mangaDetail.name, mangaDetail.finish == 1);
            mangaInfoView.setAuthor(mangaDetail.author);
            mangaInfoView.setPopular(mangaDetail.populars);
            mangaInfoView.setCover(mangaDetail.logoPath);
            mangaInfoView.setRate(mangaDetail.rate);

            setIntroText(mangaDetail.intro);
            sectionId = mangaDetail.lastUpdateCid;
            sectionName = mangaDetail.lastUpdateTimeEx;
            startChapterId = mangaDetail.readMode3;
        }
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int _quality) {
        if (quality != _quality) {
            quality = _quality;
            SettingsPrefs.getInstance().setDownloadQuality(this, _quality);
        }
    }

    /**
     * The caller must ensure downloadService is non-null. For example, groupType 0 gives volume 1
     * and a "diNhua" title, groupType 1 gives "diNjuan", and groupType 2 uses the plain danBen
     * text.
     */
    private void downloadChapter(ChapterItem chapterItem) {
        // Uses the same quality and scale-bit rule as calcSelectedSize, so the queued download
        // matches the size shown before confirming.
        int q = getQuality();

        String title = "";

        int volume = chapterItem.groupType + 1;
        if (3 == volume)
            title = getResources().getString(R.string.danBen);
        else
            title = String.format(getResources().getString(1 == volume ? R.string.diNhua : R.string.diNjuan), chapterItem.number);

        int scaleBits = ImageSampler.getScaleBits(this, q, chapterItem.size);

        // The task title is the group label, a newline, then chapterItem.title. For example, a hua
        // item with number 12 gets diNhua formatted with 12 on the first line.
        downloadService.addDownloadTask(mangaId, chapterItem.chapterId, mangaName, String.format("%s\n%s", title, chapterItem.title), "", 0, scaleBits);
    }

    /**
     * The expand indicator is shown only when the intro takes more than two lines, the same line
     * count toggleIntroExpand collapses to.
     */
    private void setIntroText(String text) {
        if (text != null && introText != null) {
            introText.setText(text);
            introIndicator.setVisibility(introText.getLineCount() <= 2 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Updates the button first, then saves the favorite. If DownloadSync.saveItem fails, both the
     * flag and the button are reverted. startSelectedDownload calls this with showTips false, so a
     * download also favorites the manga without a toast.
     */
    private void setFavorite(boolean showTips) {
        favorited = true;
        setFavButtonState(true);

        String chapterKey = ImagePathUtil.defaultIfEmpty(chapterKeySuffix, chapterKeyPrefix);
        if (!DownloadSync.saveItem(this, mangaId, mangaName, 0, "", 0, chapterKey, sectionId, sectionName, null, null, startChapterId, 0, true)) {
            favorited = false;
            setFavButtonState(false);
        } else if (showTips) {
            showFavoriteTip(true);
        }
    }

    /**
     * The tag drives onClick: 1 means the next tap selects all and 2 means it clears. For example,
     * with 5 selectable chapters, selecting all 5 gives the cancel text and tag 2, while 3 of 5
     * gives select-all and tag 1. A count of 0 disables the button.
     */
    private void updateSelectAllButton(int selectedCount, int count) {
        if (count == 0) {
            selectAllBtn.setText(R.string.hd_sel_all_btn_text);
            selectAllBtn.setTag(1);   //1: select all, 2: cancel
            selectAllBtn.setEnabled(false);
        } else {
            selectAllBtn.setEnabled(true);
            if (count == selectedCount) {
                selectAllBtn.setText(R.string.hd_cancel_sel_btn_text);
                selectAllBtn.setTag(2);
            } else {
                selectAllBtn.setText(R.string.hd_sel_all_btn_text);
                selectAllBtn.setTag(1);  //1: select all, 2: cancel
            }
        }
    }

    /**
     * mangaDetail must be non-null, because its fields are read straight away. The call is ignored
     * while the user is selecting chapters, so a late load callback cannot wipe the selection. The
     * order matters: fields first, then the cleared groups, the service bind or state reload, the
     * rebuilt groups, and the header.
     */
    private void applyMangaDetail(MangaDetail mangaDetail, boolean save) {
        if (selectMode) return;

        if (loadingBox != null)
            loadingBox.hide();

        this.mangaDetail = mangaDetail;  //save

        startChapterId = mangaDetail.readMode3;
        chapterKeyPrefix = mangaDetail.logoPath;
        chapterKeySuffix = mangaDetail.logoDir;
        mangaName = mangaDetail.name;
        sectionId = mangaDetail.lastUpdateCid;
        sectionName = mangaDetail.lastUpdateTimeEx;

        if (chapterGroups != null)
            chapterGroups.clear();

        // On the first call this binds the service. Later calls only reload downloadStates from
        // the database.
        bindDownloadService();
        refreshChapterGroups();
        bindMangaInfo(mangaDetail);

        // With save true the chapter order is saved once. chapterLoaded takes saveOrder's result,
        // so a failed save is tried again on the next callback. With save false the detail counts
        // as loaded without saving.
        if (save == true) {
            if (chapterLoaded == false) {
                chapterLoaded = ChapterOrderLoader.saveOrder(mangaId, mangaDetail, false);
                DownloadSync.updateItemPath(this, mangaId, mangaDetail.lastUpdateCid, mangaDetail.lastUpdateTimeEx);
            }
        } else
            chapterLoaded = true;

        // Restores the normal layout and clears any selection state after the list has been
        // rebuilt.
        setSelectMode(false);

        // The action bar hidden in initViews becomes visible once a detail has been applied.
        actionBarLayout.setVisibility(mangaDetail == null ? View.GONE : View.VISIBLE);
    }

    private void showAuthorMangaFragment(String author) {
        authorMangaFragment = new FragmentAuthorMangaGrid();
        Bundle arguments = new Bundle();
        arguments.putString("author", author);
        arguments.putString("title", author);
        authorMangaFragment.setArguments(arguments);
        authorMangaFragment.setMangaSelectListener(mangaInfoListener);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_container, authorMangaFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Swaps background and text between the remove-favorite and add-favorite looks.
     */
    public void setFavButtonState(boolean _favorited) {
        if (_favorited) {
            favButton.setBackgroundResource(R.drawable.drawable_flat_common_btn_i);
            favButton.setText(R.string.detailRemoveFav);
        } else {
            favButton.setBackgroundResource(R.drawable.flat_common_btn);
            favButton.setText(R.string.detailFav);
        }
    }

    public void onDownloadConfirm() {
        // Disabled at once to block double taps. Every branch below, or the dialog it opens,
        // enables it again.
        downloadConfirmBtn.setEnabled(false);

        if (checkDownloadStorage() > 0) {
            downloadConfirmBtn.setEnabled(true);
            return;
        }

        // The sum is compared with the available space divided by 1024 and is printed with
        // formatKilobytes.
        final int size = calcSelectedSize(quality); //该返回值不应小于0

        boolean lessThanPhoneStorage = true; //空间是否足够

        // Free space is compared only when the download directory is the sd card path, since
        // AppPaths.getAvailableSize is the only measure used here.
        if (isDownloadDirectory() && AppPaths.getAvailableSize() / 1024 < size) {
            lessThanPhoneStorage = false;
        }

        if (lessThanPhoneStorage == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.downloadInsufficientSpace));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            downloadConfirmBtn.setEnabled(true);
        } else if (calcSelectedSize(qualityOptions[0]) / 1024d == calcSelectedSize(qualityOptions[1]) / 1024d) { //是否两种质量图片一样大
            showDownloadAllDialog(size);
        } else {
            showQualityDialog();
        }
    }

    /**
     * The larger-download tip is used above 100 * 1024 = 102400. For example, a size of 150000
     * picks detailDlAllTips2, while 80000 picks detailDlAllTips. OK runs the network check, and
     * onAllowed then starts the download.
     */
    private void showDownloadAllDialog(int size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int tips = size > 100 * 1024 ? R.string.detailDlAllTips2 : R.string.detailDlAllTips;
        builder.setMessage(String.format(getString(tips), FileSizeFormatter.formatKilobytes(size)));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                NetworkDialogHelper.checkNetworkAndRun(HDActivityMangaDetail.this, NetworkDialogHelper.TYPE_MOBILE, 0, false, HDActivityMangaDetail.this);
                downloadConfirmBtn.setEnabled(true);
            }
        });

        builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                downloadConfirmBtn.setEnabled(true);
            }
        });
        builder.show();
    }

    private void showFavoriteTip(boolean favorite) {
        int toastResId = favorite ? R.string.detailFavTips : R.string.detailRemoveFavTips;
        String toastMsg = getString(toastResId);
        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds sizeInfo.getSize for every selected chapter in all groups, using the scale bits for
     * quality q. It gives 0 when nothing is selected.
     */
    private int calcSelectedSize(int q) {
        int retSize = 0;

        // 计算该章节原图或半高图的大小，得出最后结果
        if (chapterGroups != null) {
            for (ChapterGroup group : chapterGroups) {
                for (ChapterItem chapterItem : group.items) {
                    if (selectedChapters.contains(chapterItem.chapterId)) {
                        int scaleBits = ImageSampler.getScaleBits(HDActivityMangaDetail.this, q, chapterItem.size);
                        retSize += chapterItem.sizeInfo.getSize(scaleBits);
                    }
                }
            }
        }

        return retSize;
    }

    private void toggleIntroExpand() {
        if (introText != null && introIndicator != null) {
            introExpanded = !introExpanded;
            // 999 lines stands for unlimited. 2 is the collapsed height that setIntroText checks
            // against.
            introText.setMaxLines(introExpanded ? 999 : 2);
            introIndicator.setImageResource(introExpanded ? R.drawable.hd_detail_intr_close : R.drawable.hd_detail_intr_expand);
        }
    }

    /**
     * A chapter with no recorded state reads as 0. Only state-0 chapters count as selectable.
     */
    @Override
    public int getChapterState(int chapterId) {
        return downloadStates.containsKey(chapterId) ? downloadStates.get(chapterId) : 0;
    }

    @Override
    public boolean isChapterSelected(int chapterId) {
        return selectedChapters.contains(chapterId);
    }

    /**
     * Returns without changing anything until initViews has created the views and after
     * releaseViews has nulled them. Entering the mode recounts selectable chapters, hides the tabs
     * and keeps confirm disabled until something is checked. Leaving it clears the selection. In
     * both cases the list is redrawn and the info header is hidden while selecting.
     */
    private void setSelectMode(boolean mode) {
        if (mangaInfoLayout == null || mangaInfoView == null || chapterPager == null || downloadBackBtn == null || downloadConfirmBtn == null || selectAllBtn == null || downloadBtn == null)
            return;

        selectMode = mode;
        if (!selectMode) {
            clearSelection();
            chapterPager.showTabs();
            downloadBackBtn.setVisibility(View.GONE);
            downloadConfirmBtn.setVisibility(View.GONE);
            selectAllBtn.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.VISIBLE);
        } else {
            selectableCount = 0;
            for (ChapterGroup group : chapterGroups) {
                for (ChapterItem chapterItem : group.items) {
                    if (getChapterState(chapterItem.chapterId) == 0)
                        ++selectableCount;
                }
            }

            chapterPager.hideTabs();
            downloadBackBtn.setVisibility(View.VISIBLE);
            downloadConfirmBtn.setVisibility(View.VISIBLE);
            downloadConfirmBtn.setEnabled(false);
            selectAllBtn.setVisibility(View.VISIBLE);
            updateSelectAllButton(0, selectableCount);
            downloadBtn.setVisibility(View.GONE);
        }
        mangaInfoView.setSelMode(mode);
        mangaInfoView.notifyDataInvalidated();
        mangaInfoLayout.setVisibility(mode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setChapterSelected(int chapterId, boolean checked) {
        if (checked == true) {
            if (selectedChapters.contains(chapterId) == false)
                selectedChapters.add(chapterId);
        } else {
            if (selectedChapters.contains(chapterId) == true)
                selectedChapters.remove(chapterId);
        }

        downloadConfirmBtn.setEnabled(selectedChapters.size() > 0 ? true : false);
        updateSelectAllButton(selectedChapters.size(), selectableCount);
    }

    /**
     * The data source is replaced only when at least one group was built, so a detail without
     * links leaves the list view's previous data in place.
     */
    private void refreshChapterGroups() {
        if (mangaInfoView != null && chapterGroups != null) {
            buildChapterGroups();

            if (chapterGroups.size() >= 1) {
                mangaInfoView.setDataSource(chapterGroups);
                mangaInfoView.expandAllGroups();
            }
        }
    }

    //向(類)成員添加章节元素,決定单本或是華\卷
    private void buildChapterGroups() {
        // A detail with no links returns before the groups are recreated, and firstChapterId keeps
        // its earlier value.
        if (mangaDetail == null || mangaDetail.links == null || mangaDetail.links.length == 0)
            return;

        huaGroup = new ChapterGroup(getString(R.string.huaTips));
        juanGroup = new ChapterGroup(getString(R.string.juanTips));
        danBenGroup = new ChapterGroup(getString(R.string.danBen));

        firstChapterId = 0;
        for (int i = 0; i < mangaDetail.links.length; ++i) {
            MangaDetail.Link link = mangaDetail.links[i];

            String shortTitle;
            String title;

            // An empty link title is replaced by the index: type 2 with index 3 formats danBenN
            // with 3, and type 0 with index 12 gives "12". The short title then comes from
            // UnitFormatter.formatUnit on the chapter id.
            if (!link.title.equals("")) {
                shortTitle = link.title;
                title = link.title;
            } else {
                int volumn = link.type + 1;
                String tips = volumn == 3 ? getString(R.string.danBenN, link.index) : String.format("%s", link.index);
                title = tips;
                shortTitle = UnitFormatter.formatUnit(this, link.chapterId);
            }

            // title receives link.title as given, which may be empty, while label receives the
            // computed text.
            ChapterItem item = new ChapterItem(link.chapterId, link.index, link.title, shortTitle, title, link.type, link.resSizes, link.resSupport);

            int volume = link.type + 1;
            if (volume == 1) {
                huaGroup.items.add(item);
            } else if (volume == 2) {
                juanGroup.items.add(item);
            } else {
                danBenGroup.items.add(item);
            }

            //从末尾往前找第一个话或卷作为第一话
            if (firstChapterId < 1) {
                // For example, with four links typed [0, 0, 1, 2], step i=0 looks at index 3 (type
                // 2, skipped) and i=1 at index 2 (type 1), so links[2]'s chapter id becomes the
                // first chapter. A chosen id below 1 keeps the search going.
                int index = mangaDetail.links.length - 1 - i;
                if (mangaDetail.links[index].type + 1 == 1 || mangaDetail.links[index].type + 1 == 2)
                    firstChapterId = mangaDetail.links[index].chapterId;
            }
        }

        // When no link is hua or juan, the last link in the array is used.
        if (firstChapterId == 0)
            firstChapterId = mangaDetail.links[mangaDetail.links.length - 1].chapterId;

        if (huaGroup.items.size() > 0) {
            // The hua group shows the last update time and is highlighted only when the detail has
            // a non-empty update time.
            if (!mangaDetail.lastUpdateTime.equals("")) {
                huaGroup.setTips(String.format(getString(R.string.detailGridLastUp), mangaDetail.lastUpdateTime));
                huaGroup.setHighlighted(true);
            }
            chapterGroups.add(huaGroup);
        }

        if (juanGroup.items.size() > 0) {
            if (huaGroup.items.size() > 0) {
                // With hua chapters present, the juan tip gives the number of the last hua item
                // minus 1. For example, a last hua number of 5 shows juanTipsInclude formatted
                // with 4. Otherwise juan takes the last-update tip and highlight.
                int endVolume = huaGroup.items.get(huaGroup.items.size() - 1).number - 1;
                String tips = String.format(getString(R.string.juanTipsInclude), endVolume);
                juanGroup.setTips(tips);
            } else if (!mangaDetail.lastUpdateTime.equals("")) {
                juanGroup.setTips(String.format(getString(R.string.detailGridLastUp), mangaDetail.lastUpdateTime));
                juanGroup.setHighlighted(true);
            }
            chapterGroups.add(juanGroup);
        }

        if (danBenGroup.items.size() > 0)
            chapterGroups.add(danBenGroup);
    }

    /**
     * The chapter counts as present when its download file or its picture directory exists.
     * Otherwise the path recorded in BookLibrary for this manga and chapter is checked. It returns
     * false when no record exists.
     */
    private boolean isChapterDownloaded(int chapterId) {
        boolean fileExists = false;

        boolean hasFile = new File(AppPaths.getDownloadFile(mangaId, chapterId)).exists();
        boolean hasPicDir = new File(AppPaths.getDownloadPicDir(mangaId, chapterId)).exists();
        if (!(hasFile || hasPicDir)) {
            DownloadInfoDao.DownloadInfo dlInfo = BookLibrary.getInstance().findByKey(mangaId, chapterId);
            if (dlInfo != null) {
                File file = new File((dlInfo.relaPath));
                fileExists = file.exists();
            }
        } else {
            fileExists = true;
        }

        return fileExists;
    }

    /**
     * The flag, the button and the toast change only when DownloadSync.removeItemAndSync reports
     * success.
     */
    private void cancelFavorite() {
        if (DownloadSync.removeItemAndSync(this, mangaId, true)) {
            favorited = false;
            setFavButtonState(false);
            showFavoriteTip(false);
        }
    }

    private void openMangaDetail(int mid) {
        // Ids strictly between 1000000 and 2000000 show a toast instead of opening a page. Other
        // ids open on page 1 with the other-user-comment refer value.
        if (mid > 1000000 && mid < 2000000) {
            Toast.makeText(this, R.string.hd_not_support_game_comment, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, HDActivityMangaDetail.class);
            intent.putExtra("mid", mid);
            intent.putExtra("page", 1);
            intent.putExtra("refer", ReferConstants.OTHER_USER_COMMENT);
            startActivity(intent);
        }
    }

    /**
     * Cancels any running loader first, so only one ChapterOrderLoader reports at a time. onCreate
     * calls it, and so does a tap on the loading box tips.
     */
    private void loadMangaInfo() {
        cancelLoadTask();

        loadTask = new ChapterOrderLoader(mangaId, this);
        loadTask.executeTask(new Void[0]);
    }

    private void showOtherUserCenter(int uid) {
        // show other user center
        otherUserCenterFragment = new FragmentOtherUserCenter();
        Bundle arguments = new Bundle();
        arguments.putInt("uid", uid);
        otherUserCenterFragment.setArguments(arguments);
        otherUserCenterFragment.setActionListener(userCenterListener);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_container, otherUserCenterFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The field is cleared even when there was no task, so cancelLoadTask can be called
     * repeatedly.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    //检查下载空间
    private int checkDownloadStorage() {
        // Returns the string id of the problem, or 0 when downloading may go on. The dialog has
        // already been shown when a non-zero value comes back. An unmounted card is checked first,
        // and low storage is checked only when the download path is the card.
        int stringRes = 0;

        if (!AppPaths.isSdcardMounted()) {  //sd卡是否挂载
            stringRes = R.string.downloadNoSD;
        } else if (isDownloadDirectory()) {
            if (AppPaths.isStorageLow()) {  //空间是否过小
                stringRes = R.string.InsufficientSpace;
            }
        }

        if (stringRes > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(stringRes));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        return stringRes;
    }

    private boolean isDownloadDirectory() {
        // Lowercases both paths and drops one trailing slash from the card path only. For example,
        // "/mnt/SDCard/" becomes "/mnt/sdcard" before it is compared with the download path.
        String cardPath = AppPaths.getSdcardPath().toLowerCase();
        if (cardPath.endsWith("/"))
            cardPath = cardPath.substring(0, cardPath.length() - 1);

        return cardPath.equals(SettingsPrefs.getInstance().getDownloadAppPath().toLowerCase());
    }

    /**
     * Runs once from initViews. For a history row with upFlag set, it calls
     * DownloadSync.isDownloaded and, for a logged-in user, queues that row's latest chapter and
     * clip with ReadSyncManager.
     */
    private void syncReadState() {
        MangaHistoryTable cdb = new MangaHistoryTable();
        if (cdb.init(this) == true) {
            MangaHistoryTable.HistoryItem item = cdb.queryByMid(mangaId);
            if (item != null && item.upFlag == true) {
                DownloadSync.isDownloaded(cdb, mangaId);
                if (UserSession.getInstance().isLoggedIn())
                    ReadSyncManager.getInstance().enqueueRecord(UserSession.getInstance().getUserInfo().getUserId(), mangaId, item.latestChapterId, item.clipId, 1);
            }

            cdb.release();
            cdb = null;
        }
    }

    private void loadDownloadStates() {
        // Cleared first, so chapters missing from the database read as state 0. If the DAO is not
        // ready, the map stays empty and every chapter counts as selectable.
        downloadStates.clear();
        DownloadInfoDao.DownloadInfo[] downloadInfos = null;

        if (DownloadInfoDao.getInstance().ensureReady(this)) {
            downloadInfos = DownloadInfoDao.getInstance().queryByMid(mangaId);
            DownloadInfoDao.getInstance().flush();
        }

        if (downloadInfos != null) {
            for (DownloadInfoDao.DownloadInfo downloadInfo : downloadInfos)
                downloadStates.put(downloadInfo.chapterId, downloadInfo.status);
        }
    }

    @Override
    public void onAllowed(int networkType, final int chapterId, int netcond) {
        // TYPE_WIFI is what readChapter asks for when reading. Any other type is the download
        // confirmation, and chapterId is not used then.
        if (networkType == NetworkDialogHelper.TYPE_WIFI)
            openReader(chapterId, netcond);
        else {
            startSelectedDownload();
        }
    }

    @Override
    public void onDenied(int networkType, final int chapterId) {
    }

    /**
     * The dialog is shown before its items are set. Row 0 shows the size at qualityOptions[0] and
     * row 1 the size at qualityOptions[1]. A current quality of 1 pre-selects row 0, and any other
     * value pre-selects row 1.
     */
    private void showQualityDialog() {
        DialogRadioList dlg = new DialogRadioList(this);
        dlg.show();
        dlg.setCallback(new QualityDialogListener());

        // The title reports how many chapters are selected through nChapter.
        dlg.setTitle(getString(R.string.nChapter, selectedChapters.size()));

        //general mode
        String fileSize = FileSizeFormatter.formatKilobytes(calcSelectedSize(qualityOptions[0]));
        StringPair si0 = new StringPair(getString(R.string.commonQuality, fileSize), getString(R.string.commonQualityDesc));

        //hd mode
        fileSize = FileSizeFormatter.formatKilobytes(calcSelectedSize(qualityOptions[1]));
        StringPair si1 = new StringPair(getString(R.string.fineQuality, fileSize), getString(R.string.fineQualityDesc));

        List<StringPair> quality = new ArrayList<StringPair>();
        quality.add(si0);
        quality.add(si1);

        dlg.setItems(quality);

        int q = getQuality();
        dlg.selectItem(q == qualityOptions[0] ? 0 : 1);
    }

    /**
     * It needs downloadConfirmBtn and mangaInfoView to exist. setSelectMode checks them before
     * calling, and the select-all button only exists once initViews has run.
     */
    private void clearSelection() {
        selectedChapters.clear();
        downloadConfirmBtn.setEnabled(false);
        updateSelectAllButton(0, selectableCount);
        mangaInfoView.notifyDataInvalidated();
    }

    private void selectAllChapters() {
        if (chapterGroups == null || mangaInfoView == null) return;

        // Clearing first resets the button and the count. Re-selecting through setChapterSelected
        // then updates confirm and the select-all button for each id. For example, with 10
        // chapters of which 3 are downloaded, 7 are selected against a selectableCount of 7, so
        // the button flips to cancel.
        clearSelection();

        for (ChapterGroup group : chapterGroups) {
            for (ChapterItem chapterItem : group.items) {
                if (getChapterState(chapterItem.chapterId) == 0)
                    setChapterSelected(chapterItem.chapterId, true);
            }
        }

        mangaInfoView.notifyDataChanged();
    }

    /**
     * The first call only binds; the listener is registered once onServiceConnected runs.
     * loadDownloadStates is not called on this path, so states first arrive through onResume.
     */
    private void bindDownloadService() {
        if (downloadConnection != null)
            loadDownloadStates();
        else {
            Intent intent = new Intent(this, ServiceMain.class);
            downloadConnection = new DownloadServiceConnection();
            bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startSelectedDownload() {
        // Without a connected service nothing is queued, and select mode stays on so the user can
        // retry.
        if (chapterGroups == null || downloadService == null)
            return;

        setFavorite(false);

        //将链接数据表如果不存在则保存
        ChapterOrderLoader.saveOrder(mangaId, mangaDetail, true);
        // Saving here with true also marks the order loaded, so applyMangaDetail will not save it
        // again.
        chapterLoaded = true;

        // Tasks are queued juan first, then hua, then danBen, and each group is walked from its
        // last item back to its first.
        for (int i = juanGroup.items.size() - 1; i >= 0; --i) {
            if (isChapterSelected(juanGroup.items.get(i).chapterId) == true)
                downloadChapter(juanGroup.items.get(i));
        }
        for (int i = huaGroup.items.size() - 1; i >= 0; --i) {
            if (isChapterSelected(huaGroup.items.get(i).chapterId) == true)
                downloadChapter(huaGroup.items.get(i));
        }
        for (int i = danBenGroup.items.size() - 1; i >= 0; --i) {
            if (isChapterSelected(danBenGroup.items.get(i).chapterId) == true)
                downloadChapter(danBenGroup.items.get(i));
        }

        // Leaving select mode clears the selection only after every task has been queued.
        setSelectMode(false);
        showDownloadTips();
    }

    private void unbindDownloadService() {
        if (downloadConnection != null) {
            downloadConnection.disconnectService();
            this.unbindService(downloadConnection);
            downloadConnection = null;
        }
    }

    private void showDownloadTips() {
        SettingsPrefs sp = SettingsPrefs.getInstance();

        // When the preference is off, a short centered toast is shown. Otherwise a dialog offers
        // to open the download manager. Either button turns the tip off when its single
        // do-not-remind item is checked.
        if (!sp.isDownloadManagerTips(this)) {
            Toast tip = Toast.makeText(this, getString(R.string.detailDlAddTadkTips), Toast.LENGTH_SHORT);
            tip.setGravity(Gravity.CENTER, 0, 0);
            tip.show();
        } else {
            final CheckListDialog dialog = new CheckListDialog(this);

            String[] dontRemind = new String[]{getString(R.string.doNotRemind)};

            dialog.setTitle(R.string.TipsTitle);
            dialog.setMessage(R.string.hd_dl_mgr_tips);
            dialog.setItems(dontRemind, null, null);

            dialog.setPositiveButton(getString(R.string.hd_goto_mgr_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    CheckListDialog.CheckItem[] items = dialog.getItems();
                    if (items != null && items[0].checked == true)
                        SettingsPrefs.getInstance().setDownloadManagerTips(HDActivityMangaDetail.this, false);

                    // Opens the main activity on page 3 with page_extra "1", then closes this
                    // screen.
                    Intent intent = new Intent(HDActivityMangaDetail.this, HDActivityMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page", 3);
                    intent.putExtra("page_extra", "1");
                    startActivity(intent);

                    finish();
                }
            });

            dialog.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    CheckListDialog.CheckItem[] items = dialog.getItems();
                    if (items != null && items[0].checked == true)
                        SettingsPrefs.getInstance().setDownloadManagerTips(HDActivityMangaDetail.this, false);
                }
            });

            dialog.show();
        }
    }

    private void openInfoWebView() {
        Intent intent = new Intent(this, HDActivityWebView.class);
        // The title and URL come from the contribution page, which releaseViews sets to null.
        intent.putExtra("key_title", contributionView.getInfoTitle());
        intent.putExtra("key_url", contributionView.getInfoUrl());
        intent.putExtra("key_flag", 0);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // An attached post-comment fragment may consume Back, for example to handle its own input
        // first. Otherwise the normal back behavior pops fragments or finishes.
        if (postCommentFragment != null && postCommentFragment.isAdded()) {
            handled = postCommentFragment.onBackPressed();
        }
        if (!handled)
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dlSelAllBtn:
                // The tag is parsed from its string form, so it must stay the Integer 1 or 2 set
                // by initViews and updateSelectAllButton.
                if (Integer.valueOf(v.getTag().toString()) == 1)
                    selectAllChapters();
                else
                    clearSelection();
                break;

            case R.id.dlBtn:
                setSelectMode(true);
                break;

            case R.id.dlBackBtn:
                setSelectMode(false);
                break;

            case R.id.dlConfirmBtn:
                onDownloadConfirm();
                break;

            case R.id.detailFav://收藏或去掉收藏
                if (!favorited)
                    setFavorite(true);
                else
                    cancelFavorite();
                break;

            case R.id.detailRead://开始阅读(继续阅读)
                // Resumes the history chapter, or falls back to firstChapterId, which is 0 until
                // chapter groups are built.
                readChapter(lastReadChapter == -1 ? firstChapterId : lastReadChapter);
                break;

            case R.id.detailIntroLayout:
                toggleIntroExpand();
                break;

            case R.id.manga_post_comment://post comment
                // The comment page decides whether posting is allowed before the post fragment is
                // opened.
                if (commentView != null && commentView.checkPostPermission()) {
                    if (postCommentCallback == null)
                        postCommentCallback = new PostCommentListener();
                    showPostCommentFragment(mangaId, 0, 0, 0, getString(R.string.hd_comment), postCommentCallback);
                }
                break;

            case R.id.manga_deliver_info://view coming info
                openInfoWebView();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change resizes the window and pauses mangaInfoView. The
        // remembered value is then updated so a repeat event does nothing.
        if (orientation != newConfig.orientation) {
            adjustDialogSize();
            mangaInfoView.onPause();
            orientation = newConfig.orientation;
        }
    }

    private void initViews() {
        // Must run before loadMangaInfo, because the loader callbacks use the views built here.
        // Pages are added in the order that actionButtonIds relies on.
        syncReadState();  //刷新阅读紀錄

        orientation = this.getResources().getConfiguration().orientation;

        adjustDialogSize();

        // create mangaInfoView which will be setup after loaded
        LayoutInflater inflater = this.getLayoutInflater();

        infoRoot = (LinearLayout) inflater.inflate(R.layout.hd_view_manga_detail_info, null);
        mangaInfoLayout = (LinearLayout) infoRoot.findViewById(R.id.mgInfoLayout);
        introText = (TextView) infoRoot.findViewById(R.id.detailIntro);
        infoRoot.findViewById(R.id.detailIntroLayout).setOnClickListener(this);
        favButton = (Button) infoRoot.findViewById(R.id.detailFav);
        favButton.setOnClickListener(this);
        readButton = (Button) infoRoot.findViewById(R.id.detailRead);
        readButton.setOnClickListener(this);
        introIndicator = (ImageView) infoRoot.findViewById(R.id.detailIntroIndicator);
        buttonLayout = (LinearLayout) infoRoot.findViewById(R.id.detailBtnLayout);

        mangaInfoView = (HDViewMamgaInfo) inflater.inflate(R.layout.hd_view_manga_detail_chapter, null);
        mangaInfoView.initViews(infoRoot);
        mangaInfoView.setIHDViewMamgaInfo(this);

        loadingBox = (HDViewLoadingBox) mangaInfoView.findViewById(R.id.loading_box);
        // A tap on the loading box's tips restarts the detail load.
        loadingBox.setViewLoadingBoxListener(new HDViewLoadingBox.LoadingBoxListener() {
            @Override
            public void onTipsClick(int type) {
                loadMangaInfo();
            }
        });

        commentView = new CommentListView(this);
        commentView.setAdapter(null);
        commentView.getListView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //设置滚动条的风格--滚动条在内嵌页的边框内侧
        commentView.setMid(mangaId);
        commentView.setCallback(new CommentListListener());
        contributionView = new ContributionListView(this);
        contributionView.setAdapter(null);
        contributionView.getListView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //设置滚动条的风格--滚动条在内嵌页的边框内侧
        contributionView.setMid(mangaId);
        String mname = getIntent().getStringExtra("mname");
        contributionView.setMname(mname);

        int margin = DisplayUtil.dipToPx(24.0F, this);

        // init viewpager
        chapterPager = (HDViewBukaDetailViewPager) findViewById(R.id.buka_viewPager);
        chapterPager.init();
        chapterPager.setIViewBukaViewPager(this);
        // Two offscreen pages plus the current one keep all three pages alive while swiping.
        chapterPager.getViewPager().setOffscreenPageLimit(2);
        chapterPager.addPage(getString(R.string.hd_detail_chap_title), mangaInfoView);
        chapterPager.addPage(getString(R.string.hd_manga_comment), commentView);
        chapterPager.addPage(getString(R.string.hd_manga_contribution_title), contributionView);
        chapterPager.notifyPagesChanged();
        View topbar = chapterPager.findViewById(R.id.topbar);
        topbar.setPadding(margin, 0, margin, 0);

        // Header values from the intent fill the screen until the loaded detail replaces them.
        Bundle b = this.getIntent().getExtras();
        mangaName = b.getString("mname");
        mangaInfoView.setMangaName(mangaName, b.getBoolean("finished", false));

        coverUrl = b.getString("cover");
        mangaInfoView.setCover(coverUrl);

        String author = b.getString("author");
        // Popularity and rate are applied only when an author is given. A missing rate is passed
        // as -1.
        if (!TextUtils.isEmpty(author)) {
            mangaInfoView.setAuthor(author);
            String popular = b.getString("popular");
            if (TextUtils.isEmpty(popular)) popular = "";
            mangaInfoView.setPopular(popular);
            mangaInfoView.setRate(b.getInt("rate", -1));
        }

        page = b.getInt("page");
        chapterPager.setCurrentPage(page, true);

        actionBarLayout = (RelativeLayout) findViewById(R.id.layout_action_bar);
        // Kept hidden until applyMangaDetail has a detail to show.
        actionBarLayout.setVisibility(View.GONE);

        actionViews = new View[actionButtonIds.length];
        for (int i = 0; i < actionButtonIds.length; i++) {
            actionViews[i] = findViewById(actionButtonIds[i]);
        }

        downloadBtn = (Button) findViewById(R.id.dlBtn);
        downloadBtn.setOnClickListener(this);

        downloadBackBtn = (Button) findViewById(R.id.dlBackBtn);
        downloadBackBtn.setOnClickListener(this);

        downloadConfirmBtn = (Button) findViewById(R.id.dlConfirmBtn);
        downloadConfirmBtn.setOnClickListener(this);

        selectAllBtn = (Button) findViewById(R.id.dlSelAllBtn);
        // Starts in select-all mode, matching the tag value 1 that onClick checks.
        selectAllBtn.setTag(1);
        selectAllBtn.setOnClickListener(this);

        postCommentBtn = (Button) findViewById(R.id.manga_post_comment);
        postCommentBtn.setOnClickListener(this);

        deliverInfoBtn = (Button) findViewById(R.id.manga_deliver_info);
        deliverInfoBtn.setOnClickListener(this);

        // The stored download quality is read once here. setQuality keeps the field and the
        // preference in step.
        quality = SettingsPrefs.getInstance().getDownloadQuality(this);
    }

    /**
     * Cancels the loader, releases the pager and list views, clears both maps, unbinds the
     * service, and nulls the view references. setSelectMode then returns early if any late
     * callback arrives.
     */
    private void releaseViews() {
        cancelLoadTask();

        if (chapterPager != null)
            chapterPager.release();
        if (mangaInfoView != null)
            mangaInfoView.release();
        if (commentView != null) {
            commentView.release();
            commentView = null;
        }
        if (contributionView != null) {
            contributionView.release();
            contributionView = null;
        }

        downloadStates.clear();
        selectedChapters.clear();
        unbindDownloadService();

        mangaInfoView = null;
        chapterPager = null;
        downloadProgressListener = null;
        downloadBtn = null;
        downloadBackBtn = null;
        downloadConfirmBtn = null;
        selectAllBtn = null;
        infoRoot = null;
        buttonLayout = null;
    }

    private void readChapter(final int chapterId) {
        int chapterState = getChapterDownloadState(chapterId);
        // States 0, 1, 4 and 5 go through a wifi-type network check carrying the chapter id, and
        // onAllowed opens the reader. State 3 with no file found on disk asks for confirmation
        // first. Any other state opens the reader directly with netcond -1.
        if (chapterState == 5 || chapterState == 1 || chapterState == 0 || chapterState == 4) {
            NetworkDialogHelper.checkNetworkAndRun(this, NetworkDialogHelper.TYPE_WIFI, chapterId, true, this);
        } else if (chapterState == 3 && !isChapterDownloaded(chapterId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.notDownloadFileExists));
            builder.setTitle(R.string.TipsTitle);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.networkBtnYes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    openReader(chapterId, -1);
                }
            });
            builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            openReader(chapterId, -1);
        }
    }

    /**
     * A linear search over every group. It returns null when the id is not listed, including
     * before any detail has loaded.
     */
    private ChapterItem findChapterItem(int chapterId) {
        if (chapterGroups != null) {
            for (ChapterGroup group : chapterGroups) {
                for (ChapterItem item : group.items) {
                    if (item.chapterId == chapterId)
                        return item;
                }
            }
        }
        return null;
    }

    /**
     * Forwards a partial detail. It must be non-null, because applyMangaDetail reads it straight
     * away.
     */
    @Override
    public void onProgress(MangaDetail mangaDetail, boolean load) {
        applyMangaDetail(mangaDetail, load);
    }

    @Override
    public void onLoadStart() {
        if (loadingBox != null)
            loadingBox.showLoading();
    }

    @Override
    public void onLoaded(MangaDetail mangaDetail, boolean load) {
        // A failed load shows the error only when nothing has been loaded yet, so an earlier
        // detail stays on screen.
        if (mangaDetail == null) {
            if (this.mangaDetail == null && loadingBox != null)
                loadingBox.showError(0);
        } else {
            if (mangaDetail.commentClosed) {
                commentView.showClosed(true, mangaDetail.commentTips);
            } else {
                commentView.showClosed(false, null);
            }
            applyMangaDetail(mangaDetail, load);

            // Stops the chapter loading indicator once the full detail has been applied.
            if (mangaInfoView != null) mangaInfoView.setChapLoadState(false);
        }
    }

    private void adjustDialogSize() {
        // For example, in portrait with a 1000px screen width and a 450dp minimum of 900px, the
        // width stays 1000, becomes 800, and the height is 1120. In landscape with screen height
        // 1000 and a 50px status bar, the base 950 becomes 760 and the height 1064, and the two
        // are swapped so the window is 1064 wide and 760 high.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int minimalWidth = DisplayUtil.dipToPx(450.0F, this);
        int width;
        if (landscape) {
            int resourceId = Resources.getSystem().getIdentifier("status_bar_height",
                    "dimen", "android");
            int statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
            width = DisplayUtil.getScreenHeight(this) - statusBarHeight;
        } else {
            width = DisplayUtil.getScreenWidth(this);
        }

        if (width < minimalWidth) {
            width = minimalWidth;
        }
        width = (int) (0.80F * width);
        int height = (int) (1.4F * width);

        WindowManager.LayoutParams param = getWindow().getAttributes();
        param.width = landscape ? height : width;
        param.height = landscape ? width : height;
        getWindow().setAttributes(param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_act_manga_detail);

        Intent intent = getIntent();
        // The manga id is required. Without it finish() is called, but this method still goes on
        // to initViews and loadMangaInfo in the same call.
        mangaId = intent.getIntExtra("mid", 0);
        if (mangaId == 0) {
            finish();
        }

        initViews();
        loadMangaInfo();
    }

    @Override
    protected void onDestroy() {
        releaseViews();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag lets the read button open a reader again after returning from one.
        readerLaunched = false;

        MangaHistoryTable cdb = new MangaHistoryTable();
        if (cdb.init(this)) {
            MangaHistoryTable.HistoryItem item = cdb.queryByMid(mangaId);  //浏览历史更新至第xx话
            // lastReadChapter changes only when the history row has a non-zero latest chapter.
            // Otherwise it keeps its previous value.
            if (item != null && 0 != item.latestChapterId) {
                lastReadChapter = item.latestChapterId;
                lastReadTitle = item.latestChapterName;
            }

            //收藏
            favorited = DownloadSync.hasItem(cdb, mangaId);

            cdb.release();
            cdb = null;
        }

        // States are reloaded on every resume, so downloads that finished while the screen was
        // away show up.
        loadDownloadStates();
        setFavButtonState(favorited);
        setReadButtonText(lastReadChapter, lastReadTitle);
        mangaInfoView.setLastChapter(lastReadChapter);
        mangaInfoView.notifyDataChanged();
    }

    public void setReadButtonText(int chapterId, String lastReadTitle) {
        // A non-empty stored title wins. Otherwise -1 shows the plain read text, and any other id
        // is formatted through UnitFormatter. lastReadTitle must not be null.
        if (!lastReadTitle.equals(""))
            readButton.setText(String.format(getString(R.string.detailReadContinue), lastReadTitle));
        else if (chapterId == -1)
            readButton.setText(R.string.detailRead);
        else//阅读到xx话
        {
            String str = UnitFormatter.formatUnit(this, chapterId);
            str = String.format(getString(R.string.detailReadContinue), str);
            readButton.setText(str);
        }
    }

    @Override
    public void onPageSelected(int pageId) {
        if (actionViews == null || actionViews.length == 0) {
            return;
        }
        // Only the action view whose index equals the page is shown. A page index outside the
        // array hides all of them.
        for (int i = 0; i < actionViews.length; i++) {
            if (i == pageId) {
                actionViews[i].setVisibility(View.VISIBLE);
            } else {
                actionViews[i].setVisibility(View.GONE);
            }
        }
    }

    private int getChapterDownloadState(int chapterId) {
        // This gives the same result as getChapterState: a missing entry reads as 0.
        return downloadStates.get(chapterId) == null ? 0 : downloadStates.get(chapterId);
    }

    @Override
    public void onRetry() {
        // Offered by the network dialog. It opens the system wireless settings.
        IntentUtil.openWirelessSettings(this);
    }

    @Override
    public void onAuthorClick(String author) {
        // An empty author name opens nothing.
        if (!TextUtils.isEmpty(author))
            showAuthorMangaFragment(author);
    }

    @Override
    public void onChapterClick(int cid) {
        // A chapter tapped in the list goes through the same state checks as the read button.
        readChapter(cid);
    }
}
