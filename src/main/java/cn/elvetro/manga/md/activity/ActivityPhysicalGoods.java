/*
 * Shows the detail page for one physical goods item and drives its purchase flow. onCreate starts
 * a DetailLoadTask; when the response succeeds it builds goodsDetail, and fillViews fills the
 * title, price button, intro, picture strip, cover image and comment list from it. Buy taps lead
 * to a login dialog, a web view or the submit-order screen. Each of these returns through
 * onActivityResult under its own request code, which hands off to order placement and payment
 * handling inherited from ActivityBukaBuy. goodsDetail stays null until a load succeeds, and
 * several handlers read it without checking.
 */
package cn.elvetro.manga.md.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.md.dialog.PaySuccessDialog;
import cn.elvetro.manga.md.image.ImageFetcher;
import cn.elvetro.manga.md.widget.TopBar;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.GoodsDetailResponse;
import cn.elvetro.manga.logic.GoodsSummary;
import cn.elvetro.manga.logic.PaymentInfo;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.ProductEntry;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.ActivityBukaBuy;
import cn.elvetro.manga.ui.ActivityUserOrder;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.ui.ViewMangaCommentList;
import cn.elvetro.manga.ui.ViewNetListBase;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Besides its own clicks, it receives top bar clicks, retry clicks from the loading box, and
 * header scroll progress from the comment list, which is used to fade the top bar in.
 */
public class ActivityPhysicalGoods extends ActivityBukaBuy implements OnClickListener, TopBar.OnTopBarClickListener,
        ViewDownloadStatusBox.IDownloadStatusBoxBtn, ViewNetListBase.HeaderGradientListener {
    /**
     * Holds the only detail load in flight: onLoadSucceeded cancels it before starting a new one,
     * and onDestroy cancels it and clears it.
     */
    private DetailLoadTask loadTask;
    private TopBar topBar;
    private View topBarShadow;
    private ViewDownloadStatusBox downloadStatusBox;
    private ViewMangaCommentList commentList;
    private SimpleDraweeView coverImage;
    private TextView titleText, serviceText;
    private Button buyButton;
    private LinearLayout descLayout;
    private TextView descText, linkText;
    private ImageView descSwitcher;
    private LinearLayout picsLayout;
    private TextView noCommentText;
    private PicClickListener picClickListener;
    /**
     * Sizes in pixels come from initSizes. coverHeight stays 0 until the cover image has loaded,
     * so onHeaderScroll keeps the bar fully opaque for non-negative distances until then.
     */
    private int picMarginLeft;
    private int picWidth;
    private int picHeight;
    private int coverHeight;
    private PaySuccessDialog successDialog;
    private final int requestCode = 101;
    /**
     * Built only from a response that has code 0, goods info and detail; null before that.
     */
    private ProductEntry goodsDetail;

    /**
     * Reset to false on every buy tap and reported as 0 or 1 with the stat event sent after the
     * submit-order screen returns.
     */
    private boolean usedBalance = false;
    /**
     * State for toggleDesc: descExpanded is flipped before the animation runs, descFullHeight is
     * the measured target height, and descPreDrawToggle tells the two pre-draw passes apart.
     */
    private boolean descExpanded = false;
    private int descFullHeight;
    private boolean descPreDrawToggle = false;

    // 已选择的规格名称
    private String specName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeEnabled(true);
        setStatusBarTint(false);
        setContentView(R.layout.act_physical_goods_new);
        // Must run before any load result arrives, because fillViews builds picture views that
        // need these sizes and the click listener.
        initSizes();
        findViews();

        // Starts the background detail load; the views fill in only once the result comes back.
        onLoadSucceeded();
        bindListeners();
    }

    /**
     * Builds one thumbnail in a fixed picWidth by picHeight box, with a left margin on every item
     * except the first. The index is stored as the view tag so PicClickListener can open the
     * gallery at that picture.
     */
    private ImageView createPicView(int index, String picUri) {
        final SimpleDraweeView view = new SimpleDraweeView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picWidth, picHeight);
        if (index > 0) {
            params.leftMargin = picMarginLeft;
        }
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.bg);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setTag(index);
        view.setOnClickListener(picClickListener);
        final BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Once the image is known, the width is recomputed to keep its aspect ratio at the
                // fixed height; for example, with picHeight 240 px and a 400x300 image the width
                // becomes 240 * 1.333 = 320 px.
                layoutParams.width = (int) (picHeight * ((float) imageInfo.getWidth() / (float) imageInfo.getHeight()));
                view.setLayoutParams(layoutParams);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener).setUri(picUri).build();
        view.setController(controller);

        return view;
    }

    private void initSizes() {
        picMarginLeft = DisplayUtil.dipToPx(10, this);
        picWidth = DisplayUtil.dipToPx(80, this);
        picHeight = DisplayUtil.dipToPx(120, this);
        picClickListener = new PicClickListener();
    }

    class PicClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the Integer index set in createPicView, so any view given this listener
            // must carry such a tag.
            int index = (Integer) v.getTag();
            openGallery(index);
        }
    }

    private void findViews() {
        topBar = (TopBar) findViewById(R.id.topbar);
        topBar.setOnTopBarClickListener(this);
        topBarShadow = findViewById(R.id.rl_topbar_shadow);
        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.detailLoadingBox);
        downloadStatusBox.reset();
        downloadStatusBox.setIDownloadStatusBoxBtn(this);

        commentList = (ViewMangaCommentList) findViewById(R.id.listView);
        // Sets up the list empty; it gets its id and its first refresh only after the detail has
        // loaded.
        commentList.initList(null);
        commentList.setHeaderGradientListener(this);
        coverImage = (SimpleDraweeView) findViewById(R.id.ob_goods_bg);
        titleText = (TextView) findViewById(R.id.tv_goods_title);
        serviceText = (TextView) findViewById(R.id.tv_goods_service);
        buyButton = (Button) findViewById(R.id.bt_buy_goods);
        descLayout = (LinearLayout) findViewById(R.id.ll_detailDesc);
        descText = (TextView) findViewById(R.id.tv_detailDesc);
        linkText = (TextView) findViewById(R.id.tv_link);
        descSwitcher = (ImageView) findViewById(R.id.iv_detailDescSwitcher);
        picsLayout = (LinearLayout) findViewById(R.id.pics_layout);
        noCommentText = (TextView) findViewById(R.id.tv_no_comment);
    }

    @Override
    public void onUpClick() {
        finish();
    }

    /**
     * The top bar action opens comment posting under request 1001; a result of 8 for that request
     * refreshes the list. Nothing happens before the detail has loaded.
     */
    @Override
    public void onActClick() {
        if (goodsDetail == null || goodsDetail.detail == null) {
            return;
        }
        commentList.openPostComment(this, 1001, String.valueOf(goodsDetail.detail.id));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_buy_goods:
                onBuyClick();
                break;
            case R.id.tv_detailDesc:
            case R.id.tv_link:
            case R.id.iv_detailDescSwitcher:
                toggleDesc();
                break;
        }
    }

    private void bindListeners() {
        buyButton.setOnClickListener(this);
        descText.setOnClickListener(this);
        linkText.setOnClickListener(this);
        descSwitcher.setOnClickListener(this);
    }

    /**
     * Either follows the intro's configured link or animates the intro between two lines and its
     * full height.
     */
    private void toggleDesc() {
        if (goodsDetail == null || goodsDetail.detail == null) {
            return;
        }
        // Same condition fillViews uses to show the link text in place of the expand arrow, so a
        // tap matches what the user sees.
        if (goodsDetail.detail.expandCtrlType > 0 && !TextUtils.isEmpty(goodsDetail.detail.expandCtrlParam)) {
            // 跳转
            MangaLauncher.startWithRefer(this, goodsDetail.detail.expandCtrlType, goodsDetail.detail.expandCtrlParam);
        } else {
            // Height before the change, used as the animation's start value.
            final int contractHeight = descText.getHeight();
            // First pass records the target height, second pass animates from the old height to it.
            descText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // In the first pass the layout already reflects the maxLines set further down,
                    // so its height is the target height. Lifting the line limit here keeps the
                    // text from being cut while the explicit height animates. Returning false on
                    // both passes skips those frames, so no jump is drawn.
                    if (!descPreDrawToggle) {
                        descPreDrawToggle = true;
                        descFullHeight = descText.getBottom() - descText.getTop();
                        descText.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        descPreDrawToggle = false;
                        // Removed in the second pass so each toggle runs the two-pass sequence
                        // only once.
                        descText.getViewTreeObserver().removeOnPreDrawListener(this);
                        // For example, expanding from 2 lines at 80 px to 300 px animates 80 to
                        // 300; collapsing runs 300 to 80.
                        ValueAnimator animator = ValueAnimator.ofInt(contractHeight, descFullHeight);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int h = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams pm = descText.getLayoutParams();
                                pm.height = h;
                                descText.setLayoutParams(pm);
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Blocks clicks on the intro area while the height is changing.
                                descLayout.setEnabled(false);
                                descLayout.setClickable(false);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                descLayout.setEnabled(true);
                                descLayout.setClickable(true);
                                // descExpanded already holds the new state, so the final line
                                // limit matches it. Going back to WRAP_CONTENT lets the view
                                // resize normally after later text changes.
                                descText.setMaxLines(descExpanded ? Integer.MAX_VALUE : 2);
                                ViewGroup.LayoutParams pm = descText.getLayoutParams();
                                pm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                descText.setLayoutParams(pm);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    }
                    return false;
                }
            });

            // This change triggers the layout that the first pre-draw pass measures. The icon is
            // chosen from the state before the toggle, so it shows the opposite action.
            descText.setMaxLines(descExpanded ? 2 : Integer.MAX_VALUE);
            descSwitcher.setImageResource(descExpanded ? R.drawable.detail_intr_expand : R.drawable.detail_intr_close);
            descExpanded = !descExpanded;
        }
    }

    /**
     * Reads goodsDetail without a null check, so it assumes the detail has loaded. The stat event
     * uses step 3 for the tap and step 4 when login is required.
     */
    private void onBuyClick() {
        StatEvents.reportExhibition(gid, 0, ref, refParam, 3, "");
        if (UserSession.getInstance().isLoggedIn()) {
            usedBalance = false;
            // Goods with an extra URL are bought through a web page, whose result arrives under
            // 1004; all others go to the submit-order screen.
            if (!TextUtils.isEmpty(goodsDetail.product.extraUrl)) {
                openWebView(goodsDetail.product.extraTitle, goodsDetail.product.extraUrl);
            } else {
                openSubmitOrder();
            }
        } else {
            createLoginDialog().show();
            StatEvents.reportExhibition(gid, 0, ref, refParam, 4, "");
        }
    }

    private void openSubmitOrder() {
        Intent intent = new Intent(this, ActivitySubmitOrder.class);
        // The whole ProductEntry is passed on, so that screen sees the same product and SKU data;
        // its result comes back under 1005.
        intent.putExtra("goods", goodsDetail);
        startActivityForResult(intent, 1005);
    }

    /**
     * Called only after onDetailLoaded has checked that product and detail are both present.
     */
    private void fillViews() {
        if (!TextUtils.isEmpty(goodsDetail.product.name)) {
            titleText.setText(goodsDetail.product.name);
        }
        serviceText.setText(goodsDetail.detail.contactInfo);

        // The button is buyable only for status 0 that is not sold out; otherwise it shows the
        // status text and is disabled.
        if (goodsDetail.product.status == 0 && !goodsDetail.product.soldOut) {
            buyButton.setText(getString(R.string.buy_goods_now, goodsDetail.getPriceText(this)));
            buyButton.setEnabled(true);
            buyButton.setBackgroundResource(R.drawable.bg_round_selected_40);
        } else {
            buyButton.setText(goodsDetail.getStatusText(this, 0));
            buyButton.setEnabled(false);
            buyButton.setBackgroundResource(R.drawable.shape_round_border_40_normal_disable);
        }
        descText.setText(goodsDetail.detail.intro);
        if (goodsDetail.detail.expandCtrlType > 0 && !TextUtils.isEmpty(goodsDetail.detail.expandCtrlParam)) {
            linkText.setText(goodsDetail.detail.expandBtnText);
            linkText.setVisibility(View.VISIBLE);
            descSwitcher.setVisibility(View.GONE);
        } else {
            linkText.setVisibility(View.GONE);
            descSwitcher.setVisibility(View.VISIBLE);
        }

        // Cleared first so that a reload, such as after a price error, does not add duplicate
        // thumbnails.
        picsLayout.removeAllViews();
        if (goodsDetail.detail.pictures != null && goodsDetail.detail.pictures.length > 0) {
            // The first picture doubles as the cover image.
            loadCoverImage(goodsDetail.detail.pictures[0]);
            for (int i = 0; i < goodsDetail.detail.pictures.length; i++) {
                ImageView view = createPicView(i, goodsDetail.detail.pictures[i]);
                picsLayout.addView(view);
            }
        }
    }

    @Override
    public void onRetry(int clickCount) {
        onLoadSucceeded();
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        super.onInsetsChanged(left, top, right, bottom);

        ViewGroup.LayoutParams params = topBar.getLayoutParams();
        float topbarHeight = getResources().getDimension(R.dimen.topbar_height);
        // The bar grows by the top inset; for example, a 144 px bar with a 72 px inset becomes 216
        // px, and topSpace pushes its content below the inset.
        params.height = (int) topbarHeight + top;
        topBar.setLayoutParams(params);
        topBar.setTopSpace(top);

        // The shadow gets the same params object, so it always has the same height as the bar.
        topBarShadow.setLayoutParams(params);
    }

    /**
     * doInBackground fetches the detail with the inherited clsId and gid, and onPostExecute passes
     * the result to onDetailLoaded.
     */
    class DetailLoadTask extends BaseAsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Null checks guard against onDestroy having already released the box.
            if (downloadStatusBox != null)
                downloadStatusBox.showDefaultLoading();
        }

        protected GoodsDetailResponse requestDetail(Void... arg0) {
            ApiClient apiClient = new ApiClient();
            GoodsDetailResponse result = apiClient.getGoodsDetailV2(clsId, gid);
            return result;
        }

        protected void onDetailLoaded(GoodsDetailResponse result) {
            super.onPostExecute(result);
            if (downloadStatusBox != null) {
                downloadStatusBox.hide();
            }
            // 0 means success, 1 means the server answered without code 0 or without goods info or
            // detail, and 2 means no response. Both errors show the same error box, whose retry
            // button calls onRetry.
            int loadError = 0;
            if (result != null) {
                if (result.code == 0 && result.goodsInfo != null && result.detail != null) {
                    // Stores the order info in the base class; getOrderName later reads its name.
                    setOrderInfo(result.goodsInfo);
                    goodsDetail = new ProductEntry(result.goodsInfo, result.detail);
                    fillViews();
                    commentList.setMangaId(goodsDetail.detail.disMid);
                    commentList.refresh();
                    // The empty-comments hint depends on the list count at this moment.
                    if (commentList.getListView().getCount() == 0) {
                        noCommentText.setVisibility(View.VISIBLE);
                    } else {
                        noCommentText.setVisibility(View.GONE);
                    }
                    // Step 2 marks a successful detail load.
                    StatEvents.reportExhibition(gid, 0, ref, refParam, 2, "");
                } else {
                    loadError = 1;
                }
            } else {
                loadError = 2;
            }

            if (loadError != 0) {
                if (downloadStatusBox != null) {
                    downloadStatusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDetail((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDetailLoaded((GoodsDetailResponse) result);
        }
    }

    /**
     * Login runs under request 1003, and a successful login repeats the buy tap automatically.
     */
    private Dialog createLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(R.string.loginBuyTips);
        builder.setPositiveButton(R.string.homeUserLogin, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(ActivityPhysicalGoods.this, ActivityUserLogin.class), 1003);
            }
        });
        builder.setNegativeButton(R.string.btnCancel, null);
        return builder.create();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void showToast(int textRes) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used for server-supplied failure messages, which may be too long for a toast.
     */
    private void showAlert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    /**
     * Creates and shows the dialog only when none exists yet; later calls leave the existing
     * dialog untouched.
     */
    private void showBuySuccessDialog() {
        if (successDialog == null) {
            successDialog = new PaySuccessDialog(this);
            successDialog.setMessageRes(R.string.buyGoodsSuccessTips);
            successDialog.setGoListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A logged-in user goes to the order list and the dialog closes; otherwise
                    // login opens and the dialog stays up.
                    if (UserSession.getInstance().isLoggedIn()) {
                        startActivity(new Intent(ActivityPhysicalGoods.this, ActivityUserOrder.class));
                        successDialog.dismiss();
                    } else {
                        startActivity(new Intent(ActivityPhysicalGoods.this, ActivityUserLogin.class));
                    }
                }
            });
            successDialog.show();
        }
    }

    /**
     * Used by onCreate, onRetry and the price-error case. Cancelling first means only the latest
     * request's result fills the views.
     */
    private void onLoadSucceeded() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new DetailLoadTask();
        loadTask.execute(new Void[0]);
    }

    private void openWebView(String title, String uri) {
        // The current time in milliseconds is appended as a t query value, so each opening
        // requests a distinct URL.
        uri += "?t=" + System.currentTimeMillis();
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", uri);
        intent.putExtra("key_flag", 0);
        this.startActivityForResult(intent, 1004);
    }

    /**
     * Routes results by request code: 1003 login, 1004 web-view purchase, 1001 comment post, 1005
     * submit order, and 10, whose resultCode carries a payment outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    onBuyClick();
                }
                break;
            case 1004:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final String payInfo = data.getStringExtra("key_result");
                    // The web page returns a payment string; if it does not parse, no order is
                    // placed and a toast is shown.
                    PaymentInfo pinfo = PaymentInfo.parse(payInfo);
                    if (pinfo != null) {
                        placeOrderWithRef(pinfo.price, pinfo.num, pinfo.totalPrice, pinfo.extra, 0);
                    } else {
                        showToast(R.string.orderExtraParseError);
                    }
                }
                return;
            case 1001:
                switch (resultCode) {
                    case 8:
                        commentList.refresh();
                        break;
                    default:
                        break;
                }
                return;
            case 1005:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Missing extras default to 0.
                    int num = data.getIntExtra("num", 0);
                    int price = data.getIntExtra("price", 0);
                    int styleId = data.getIntExtra("styleId", 0);
                    int totalPrice = data.getIntExtra("totalPrice", 0);
                    String consignee = data.getStringExtra("consignee");
                    String phone = data.getStringExtra("phone");
                    String address = data.getStringExtra("address");
                    // Looks up the chosen SKU only to record its name for getOrderName; if no SKU
                    // matches, the order is still placed with the earlier specName.
                    GoodsSummary info =
                            goodsDetail.findSkuOrNull(styleId);
                    if (info != null) {
                        specName = info.name;
                    }
                    placeOrderWithParams(price, num, totalPrice, Integer.toString(styleId), consignee, phone, address);
                    // Step 5 records the order submission, along with whether balance was used.
                    int usedAccount = usedBalance ? 1 : 0;
                    StatEvents.reportExhibition(gid, 0, ref, refParam, 5,
                            Integer.toString(usedAccount));
                }
                break;
            case 10:
                onPayResult(resultCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected String getOrderName() {
        String name = orderInfo.name;
        return TextUtils.isEmpty(this.specName) ? name : name + " " + this.specName;
    }

    /**
     * Maps the payment outcome for the stat event: 1 becomes 1 (success), 2 becomes 4, 3 becomes
     * 3, and anything else becomes 2.
     */
    public void onPayResult(int resultCode) {
        int result = 2;
        switch (resultCode) {
            case 1: {
                result = 1;
                // Reads the current user's id, so it relies on a logged-in session; marking orders
                // as updated goes together with the success dialog.
                SettingsPrefs.getInstance().setOrderUpdated(this, UserSession.getInstance().getUserInfo().getUserId(), true);
                showBuySuccessDialog();
            }
            break;
            case 2:
                result = 4;
                break;
            case 3:
                result = 3;
                break;
        }
        StatEvents.reportExhibition(gid, 0, ref, refParam, 7, Integer.toString(result));

        // Any outcome other than success returns to the submit-order screen, except for goods
        // bought through the extra URL page.
        if (resultCode != 1 && TextUtils.isEmpty(goodsDetail.product.extraUrl)) {
            openSubmitOrder();
        }
    }

    @Override
    protected void onOrderResult(PayWayResult result) {
        if (result != null) {
            switch (result.code) {
                case 201: // not enough
                    showToast(R.string.buyGoodsNotEnough);
                    break;
                case 202: // goods not exists
                    showToast(R.string.buyGoodsNotExists);
                    break;
                case 203: // goods removed
                    showToast(R.string.buyGoodsRemoved);
                    break;
                case 204: // price error
                    // A price error reloads the detail so the button and order use the current
                    // price.
                    onLoadSucceeded();
                    showToast(R.string.buyGoodsPriceError);
                    break;
                default:
                    if (TextUtils.isEmpty(result.message)) {
                        showToast(getString(R.string.buyTicketFailed, result.code));
                    } else {
                        showAlert(result.message);
                    }
                    break;
            }
            // Step 6 records failed orders; code 0 is not reported.
            if (result.code != 0) {
                StatEvents.reportExhibition(gid, 0, ref, refParam, 6,
                        Integer.toString(result.code));
            }
        } else {
            showToast(getString(R.string.buyTicketFailed, -1));
            StatEvents.reportExhibition(gid, 0, ref, refParam, 6, Integer.toString(-1));
        }
        // Gets every result, including null, so an expired login can be handled after the toast.
        LoginExpiredHandler.handleErrorResult(this, result);
    }

    @Override
    public void onHeaderScroll(boolean isIdle, int scrollDistance) {
        if(topBar == null) {
            return;
        }

        // Idle always gives full opacity. While scrolling, opacity follows the distance over the
        // cover height, for example 150 of 600 px gives 0.25, up to 1 once past the cover.
        float progress = 1.0f;
        if(!isIdle && scrollDistance < coverHeight) {
            progress = 1.0f * scrollDistance / coverHeight;
        }

        topBar.setBackgroundAlpha(progress);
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

    @Override
    protected void onDestroy() {
        // Fields are nulled after release so that the null checks in callbacks and onInsetsChanged
        // paths skip released views.
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (commentList != null) {
            commentList.release();
            commentList = null;
        }

        if (downloadStatusBox != null) {
            downloadStatusBox.release();
            downloadStatusBox = null;
        }
    }

    /**
     * Sizes the cover to full screen width at the image's aspect ratio and stores that height for
     * onHeaderScroll; for example, a 1080 px screen and an 800x600 image give 810 px. It also
     * colors the top bar from the image.
     */
    private void loadCoverImage(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        final BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int height = (int) ((float) (screenWidth * imageInfo.getHeight()) / (float) imageInfo.getWidth());
                coverHeight = height;
                ViewGroup.LayoutParams params = coverImage.getLayoutParams();
                params.height = height;
                coverImage.setLayoutParams(params);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uri).build();
        coverImage.setController(controller);

        new ImageFetcher(uri, new ImageFetcher.PaletteCallback() {
            @Override
            public void onPaletteReady(Palette palette) {
                // Uses the vibrant palette color, falling back to primary_1. Alpha 0 makes the bar
                // start transparent over the cover until scrolling fades it in.
                topBar.setBackgroundColor(palette.getVibrantColor(getResources().getColor(R.color.primary_1)));
                topBar.setBackgroundAlpha(0);
            }

            @Override
            public void onFailed() {

            }
        }).fetch();
    }

    private void openGallery(int initItem) {
        if (goodsDetail.product != null && goodsDetail.detail.pictures == null) {
            return;
        }

        if (goodsDetail.detail.pictures.length == 0) {
            return;
        }

        // The picture array is copied into a list for the gallery, which opens at the tapped index
        // with the product name as its title.
        ArrayList<String> pics = new ArrayList<>();
        Collections.addAll(pics, goodsDetail.detail.pictures);
        ActivityGallery.start(this, initItem, pics, goodsDetail.product.name);
    }
}
