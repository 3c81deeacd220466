/*
 * Shows one exhibition's detail page, with a header view above a comment list, and drives the
 * ticket purchase flow on top of the inherited buy support. onCreate opens the local database and
 * starts DetailLoadTask, which fills comicInfo and the inherited orderInfo. The header, comment
 * list and top bar all read these fields, so buy, share and comment actions assume a load has
 * already succeeded. Purchases go through login, an order screen and then placeOrderWithRef. The
 * sub-activities report back through onActivityResult request codes, and each stage is reported to
 * StatEvents with its own stage number.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ComicDetail;
import cn.elvetro.manga.logic.ExhibitionResponse;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.PaymentInfo;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.TicketDatabase;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.dialog.PaySuccessDialog;
import cn.elvetro.manga.md.dialog.ShareDialog;
import cn.elvetro.manga.md.dialog.TrafficDialog;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.md.widget.TopBar;
import cn.elvetro.manga.ui.ActivityBukaBuy;
import cn.elvetro.manga.ui.ComicShowDetailView;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.ui.ViewMangaCommentList;
import cn.elvetro.manga.ui.ViewNetListBase;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

public class ActivityComicShow extends ActivityBukaBuy implements View.OnClickListener, TopBar.OnTopBarClickListener,
    ViewDownloadStatusBox.RetryListener, ViewNetListBase.HeaderGradientListener, ViewNetListBase.ItemListener,
    ComicShowDetailView.TopbarBgListener, ComicShowDetailView.ComicShowDetailListener {
  /**
   * Starts transparent and fades in as the header scrolls, using scrollRange as the fade distance.
   */
  private TopBar topBar;
  private View topbarShadow;
  private ViewMangaCommentList commentList;
  private ComicShowDetailView headerView;
  private ViewDownloadStatusBox downloadStatusBox;

  // Share Fields
  private ShareDialog shareDialog;

  // Buy Ticket Fields
  private PaySuccessDialog ticketDialog;
  private TrafficDialog productDialog;
  /**
   * Set true when an order starts right after login and false when a logged-in user buys directly;
   * nothing in this class reads it.
   */
  private boolean pendingOrder = false;
  /**
   * Only one load runs at a time: loadComicDetail cancels the previous task before it replaces
   * this field.
   */
  private DetailLoadTask detailTask;
  /**
   * Stays null until a load succeeds, and is replaced on every later successful load, for example
   * after a price-change result.
   */
  private ComicDetail comicInfo;
  /**
   * The loaded exhibition is saved here; it is closed and nulled in onDestroy, so the load task
   * checks isOpen before writing.
   */
  private TicketDatabase favoriteManager;

  /**
   * Header height reported by onBackgroundColor, used as the distance over which the top bar goes
   * from fully transparent to opaque.
   */
  private int scrollRange;

  @Override
  protected void onDestroy() {
    // Closing the database before cancelling the task is tolerated because onDetailLoaded only
    // saves when the manager is non-null and open.
    super.onDestroy();
    if (favoriteManager != null) {
      favoriteManager.close();
      favoriteManager = null;
    }
    if (detailTask != null) {
      detailTask.cancel(true);
      detailTask = null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStatusBarTint(true);
    setSwipeBackEnabled(false);

    setContentView(R.layout.act_comic_show_new);
    // Must exist before loadComicDetail below, because the task's result handler writes the loaded
    // exhibition into it.
    favoriteManager = new TicketDatabase(ActivityComicShow.this);

    initTopBar();
    initHeaderAndComments();
    loadComicDetail();
    // Stage 1 is reported with rank 0 because comicInfo has not been loaded yet at this point.
    StatEvents.reportExhibition(gid, 0, ref, refParam, 1, "");
  }

  @Override
  protected void onPause() {
    super.onPause();
    StatReporter.onActivityStopped(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    StatReporter.onActivityStarted(this);
  }

  private void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  private void showAlert(String text) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.TipsTitle);
    builder.setMessage(text);
    builder.setPositiveButton(R.string.btnOk, null);
    builder.show();
  }

  private void showToastResource(int resId) {
    showToast(getString(resId));
  }

  private void loadComicDetail() {
    if (detailTask != null) {
      detailTask.cancel(true);
    }
    // clsId is passed as comicId and gid as sourceId; the task then calls the API with (gid,
    // clsId).
    detailTask = new DetailLoadTask(clsId, gid);
    detailTask.executeTask(new Void[0]);
  }

  private void initTopBar() {
    topBar = ((TopBar) findViewById(R.id.topbar));
    topBar.setOnTopBarClickListener(this);
    topbarShadow = findViewById(R.id.rl_topbar_shadow);
  }

  private void initHeaderAndComments() {
    headerView = new ComicShowDetailView(this);
    headerView.setViewComicShowDetailListener(this);
    headerView.setTopbarBgListener(this);

    commentList = (ViewMangaCommentList) findViewById(R.id.comic_show_comment_list);
    commentList.setHeaderView(headerView);
    // The header is attached before initList so it is in place when the list is first set up.
    commentList.initList(null);
    commentList.setIViewNetListItemListener(this);
    commentList.setHeaderGradientListener(this);

    downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox_comic_show);
    // Starts from a reset state; the load task switches it to loading, hidden or error as the
    // request progresses.
    downloadStatusBox.reset();
    downloadStatusBox.setIDownloadStatusBoxBtn(this);
  }

  private void showTicketDialog() {
    // Created once and reused on later calls. The go button opens the ticket list and dismisses
    // the dialog for a logged-in user; otherwise it opens login and the dialog stays up.
    if (ticketDialog == null) {
      ticketDialog = new PaySuccessDialog(this);
      ticketDialog.setGoListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (UserSession.getInstance().isLoggedIn()) {
            startActivity(new Intent(ActivityComicShow.this, ActivityUserComicShowTicketList.class));
            ticketDialog.dismiss();
          } else {
            startActivity(new Intent(ActivityComicShow.this, ActivityUserLogin.class));
          }
        }
      });
    }
    ticketDialog.show();
  }

  // 开始下单
  private void startOrder() {
    // 展出区分
    switch (orderInfo.extraType) {
      case 6: {
        // Type 6 picks a place area first and reports back under request 111; every other type
        // opens the order screen, which reports back under 112.
        ActivityPickPlaceArea.start(this, clsId, gid, orderInfo.name, ref, refParam, 111);
      }
        break;
      default: {
        ActivityOrderTicket.start(this, 112, clsId, orderInfo);
      }
        break;
    }
  }

  private Dialog createLoginDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.TipsTitle);
    builder.setMessage(R.string.buyTicketRegisterTips);
    // Login is started for result under request 105, so a successful login resumes the order in
    // onActivityResult.
    builder.setPositiveButton(R.string.loginForBuyTicket, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        Intent intent = new Intent(ActivityComicShow.this, ActivityUserLogin.class);
        startActivityForResult(intent, 105);
      }
    });
    return builder.create();
  }

  private void showProductDialog() {
    // A new dialog is built on every call from the loaded comicInfo, not from the detail passed to
    // onLocation.
    productDialog = new TrafficDialog(this, comicInfo);
    productDialog.show();
  }

  @Override
  public void onClick(View v) {

  }

  @Override
  public void onRetry(int tag) {
    loadComicDetail();
  }

  @Override
  public void onBackgroundColor(int color, int height) {
    // Only the height is kept; the alpha is reset to 0 so the bar stays invisible over the header
    // until onHeaderScroll raises it.
    scrollRange = height;
    topBar.setBackgroundColor(color);
    topBar.setBackgroundAlpha(0.0f);
  }

  @Override
  public void onInsetsChanged(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    super.onInsetsChanged(paddingLeft, paddingTop, paddingRight, paddingBottom);

    ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
    // The status-bar inset is added to the normal bar height, for example 144 px plus a 63 px
    // inset gives 207 px, and setTopSpace pushes the bar content below the inset.
    layoutParams.height = (int) getResources().getDimension(R.dimen.topbar_height) + paddingTop;
    topBar.setLayoutParams(layoutParams);
    topBar.setTopSpace(paddingTop);

    // The shadow is given the same LayoutParams object, so it always matches the top bar's height.
    topbarShadow.setLayoutParams(layoutParams);
  }

  @Override
  public void onBuy(ComicDetail comicDetail) {
    // Reads comicInfo.rank, so this expects a detail load to have succeeded. Stage 3 is reported
    // on every tap, and stage 4 only when the login prompt is shown.
    StatEvents.reportExhibition(gid, comicInfo.rank, ref, refParam, 3, "");
    if (UserSession.getInstance().isLoggedIn()) {
      this.pendingOrder = false;
      startOrder();
    } else {
      Dialog dialog = createLoginDialog();
      dialog.show();
      StatEvents.reportExhibition(gid, comicInfo.rank, ref, refParam, 4, "");
    }
  }

  @Override
  protected void onOrderResult(PayWayResult payWayResult) {
    if (payWayResult != null) {
      switch (payWayResult.code) {
        case 204: {
          // 详情获取现在的价格
          loadComicDetail();
          // 价格已经调整, 请重新购买
          showToastResource(R.string.buyTicketGoodsPriceError);
        }
          break;
        case 201: {
          showToastResource(R.string.buyTicketGoodsNotExists);
        }
          break;
        case 202: {
          showToastResource(R.string.buyTicketGoodsNotEnough);
        }
          break;
        case 203: {
          showToastResource(R.string.buyTicketGoodsRemoved);
        }
          break;
        case 231: {
          showToastResource(R.string.buyTicketGoodsCouponDisallowed);
        }
          break;
        // Any code without its own case, 0 included, lands here: the server message is shown in an
        // alert if present, otherwise a toast with the numeric code.
        default: {
          if (TextUtils.isEmpty(payWayResult.message)) {
            showToast(getString(R.string.buyTicketFailed, payWayResult.code));
          } else {
            showAlert(payWayResult.message);
          }
        }
          break;
      }
      // Stage 6 carries the failure code as text; a null result is reported as -1.
      if (payWayResult.code != 0) {
        StatEvents.reportExhibition(gid, comicInfo.rank, ref, refParam, 6, Integer.toString(payWayResult.code));
      }
    } else {
      showToast(getString(R.string.buyTicketFailed, -1));
      StatEvents.reportExhibition(gid, comicInfo.rank, ref, refParam, 6, Integer.toString(-1));
    }
    // Runs for every result, null included, after the messages above.
    LoginExpiredHandler.handleErrorResult(this, payWayResult);
  }

  @Override
  public void onHeaderScroll(boolean max, int y) {
    if (topBar != null) {
      float value = 1.0f;
      // Linear fade: with scrollRange 400 and y 100 the alpha is 1.0 × 100 / 400 = 0.25. From y
      // 400 up, or when max is set, it stays 1.0.
      if (!max && y < scrollRange) {
        value = value * y / scrollRange;
      }
      topBar.setBackgroundAlpha(value);
    }
  }

  // 处理购买步骤的结果并上报
  public void handleBuyStep(int result) {
    int step;
    // Maps the returned code to a reported step: 1 to 1, 2 to 4, 3 to 3, and anything else to 2.
    // For example, result 2 is reported as stage 7 with "4".
    switch (result) {
      case 1:
        step = 1;
        // Only result 1 marks the unread flag and opens the ticket dialog, the same as a
        // successful place-area result.
        UnreadCount.getInstance().setUpdateFlag(this, 1);
        showTicketDialog();
        break;
      case 2:
        step = 4;
        break;
      case 3:
        step = 3;
        break;
      default:
        step = 2;
        break;
    }
    StatEvents.reportExhibition(gid, comicInfo.rank, ref, refParam, 7, Integer.toString(step));

    if (result != 1) {
      // For any other result the order screen is reopened, but only for extra types of 0 or below.
      if (orderInfo.extraType <= 0) {
        startOrder();
      }
    }
  }

  @Override
  public void onShare(ComicDetail comicDetail) {
    shareDialog = new ShareDialog(this, ReferConstants.REFER_COMIC_SHOW, "");
    shareDialog.setShareTitle(getString(R.string.dialog_share_comic_show_title));
    // The share link comes from orderInfo, and the other fields come from the passed detail.
    shareDialog.setShareContent(comicDetail.cover, comicDetail.genre, orderInfo.shareUrl, comicDetail.author);
    shareDialog.show();
  }

  @Override
  public void onLocation(ComicDetail comicDetail) {
    // The dialog opens when any of intro, url and category is non-empty.
    if (!TextUtils.isEmpty(comicDetail.intro) || !TextUtils.isEmpty(comicDetail.url)
        || !TextUtils.isEmpty(comicDetail.category)) {
      showProductDialog();
    }
  }

  @Override
  public void onHandbook(ComicDetail comicDetail) {
    if (comicDetail.rating > 0) {
      // Only a positive rating value opens the manga screen; the same value is given to the
      // comment list as its manga id after loading.
      MangaLauncher.openManga(this, 0, comicDetail.rating, ReferConstants.REFER_COMIC_SHOW, "");
    }
  }

  @Override
  public void onUpClick() {
    finish();
  }

  @Override
  public void onActClick() {
    if (comicInfo != null) {
      // Ignored until a detail has loaded; request 102 with result 8 refreshes the comment list
      // afterwards.
      commentList.openPostComment(this, 102, comicInfo.cover);
    }
  }

  @Override
  public void onLoadSucceeded() {

  }

  @Override
  public void onLoadFailed() {

  }

  @Override
  public void onItemsEmpty() {

  }

  @Override
  protected String getOrderName() {
    // The inherited orderInfo name is formatted into the ticket name string.
    return getString(R.string.comicShowTicketName, orderInfo.name);
  }

  @Override
  public void onDescToggle() {
    headerView.toggleDesc();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 102 && resultCode == 8) {
      if (commentList != null) {
        commentList.refresh();
      }
    } else if (requestCode == 105) {
      // 登陆成功
      if (resultCode == RESULT_OK) {
        // Login returned RESULT_OK, so the order started from the login prompt continues straight
        // away.
        this.pendingOrder = true;
        startOrder();
      }
    } else if (requestCode == 110) {
      // 票下单
      if (resultCode == RESULT_OK) {
        if (data != null) {
          // 此处重新下单
          PaymentInfo ret = PaymentInfo.parse(data.getStringExtra("key_result"));
          if (ret != null) {
            placeOrderWithRef(ret.price, ret.num, ret.totalPrice, ret.extra, 0);
          } else {
            showToastResource(R.string.orderExtraParseError);
          }
        }
      }
    } else if (requestCode == 10) {
      handleBuyStep(resultCode);
    } else if (requestCode == 111) {
      if (resultCode == RESULT_OK) {
        UnreadCount.getInstance().setUpdateFlag(this, 1);
        showTicketDialog();
      }
    } else if (requestCode == 112) {
      if (resultCode == RESULT_OK) {
        // Missing extras default to 0. A style id of 0 is sent as an empty string, so 0 is never
        // sent as a real style.
        int styleId = data.getIntExtra("style_id", 0);
        int num = data.getIntExtra("num", 0);
        int price = data.getIntExtra("price", 0);
        int totalPrice = data.getIntExtra("total_price", 0);
        int couponId = data.getIntExtra("coupon_id", 0);

        String payStyleId = styleId > 0 ? String.valueOf(styleId) : "";
        placeOrderWithRef(price, num, totalPrice, payStyleId, couponId);
      }
    }
  }

  /**
   * Runs one detail request off the main thread. The base class's onPostExecute is called from
   * onDetailLoaded, and the real handling is done there.
   */
  protected class DetailLoadTask extends BaseAsyncTask<Void, Void, ExhibitionResponse> {
    private int comicId;
    private int sourceId;

    public DetailLoadTask(int comicId, int sourceId) {
      this.comicId = comicId;
      this.sourceId = sourceId;
    }

    protected ExhibitionResponse fetchDetail(Void... params) {
      // The argument order is (sourceId, comicId), the reverse of this constructor's.
      ExhibitionResponse result = new ApiClient().getGoodsDetail(sourceId, comicId);
      return result;
    }

    protected void onDetailLoaded(ExhibitionResponse result) {
      // The base class's post-execute handling runs first, then the status box is hidden whether
      // the load worked or not.
      super.onPostExecute(result);
      if (downloadStatusBox != null) {
        downloadStatusBox.hide();
      }

      // The response counts only if its code is 0 and it holds both the exhibition and the goods;
      // anything else shows the retry error, whose button calls onRetry.
      if (result != null && result.code == 0 && result.exhibition != null && result.goods != null) {
        // 详情页面取支付数据
        setOrderInfo(result.goods);

        if (favoriteManager != null && favoriteManager.isOpen()) {
          favoriteManager.saveComicShow(result.exhibition);
        }
        comicInfo = result.exhibition;
        // Tags are parsed before binding so the header can show them.
        comicInfo.parseTags();
        if (headerView != null) {
          headerView.bind(comicInfo, orderInfo, result.notice);
        }

        if (commentList != null) {
          commentList.setMangaId(comicInfo.rating);
          // Comments are fetched only when the exhibition is not marked finished.
          if (!comicInfo.finished) {
            commentList.refresh();
          }
        }

        // Stage 2 marks a successful load, now with the real rank.
        StatEvents.reportExhibition(sourceId, comicInfo.rank, ref, refParam, 2, "");
      } else {
        if (downloadStatusBox != null) {
          downloadStatusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (downloadStatusBox != null) {
        downloadStatusBox.showDefaultLoading();
      }
    }

    @Override
    protected ExhibitionResponse doInBackground(Void... params) {
      return fetchDetail(params);
    }

    @Override
    protected void onPostExecute(ExhibitionResponse result) {
      onDetailLoaded(result);
    }
  }
}
