/*
 * Shows the price of one paid chapter, then either buys it from the balance or sends the user to
 * recharge first. onCreate reads a ChapterPayInfo from the intent extras and setupViews fills in
 * the prices. When the balance is short, PayInfoTask loads the recharge types, showRechargeItems
 * builds one row per type, and row clicks move selectedIndex. onClickOK either finishes with
 * RESULT_OK or opens ActivityPayForOrder, whose result can also finish the screen. Coupon choices
 * arrive as EventBus events and update the coupon text, the totals and the price of the VIP-id
 * row. Each exit path here goes through finishWithResult, which sets the activity result and posts
 * a PayForChapterEvent.
 */
package cn.elvetro.manga.md.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BalanceResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.md.model.ChapterPayInfo;
import cn.elvetro.manga.md.model.order.PayForChapterEvent;
import cn.elvetro.manga.md.model.order.CouponSelectedEvent;
import cn.elvetro.manga.md.model.RechargeItem;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements IDownloadStatusBoxBtn so that the status box's retry button can call back into
 * onRetry.
 */
public class ActivityRechargeForChapter extends BukaTranslucentActivity implements ViewDownloadStatusBox.IDownloadStatusBoxBtn {

    @BindView(R.id.price)
    TextView priceTv;
    @BindView(R.id.balance)
    TextView balanceTv;
    @BindView(R.id.upgrade_vip_for_discount)
    TextView upgradeVipTv;
    @BindView(R.id.upgrade_vip_layout)
    ViewGroup upgradeVipLayout;
    @BindView(R.id.original_price)
    TextView originalPriceTv;
    @BindView(R.id.discount)
    TextView discountTv;
    @BindView(R.id.vip_discount_layout)
    ViewGroup vipSuperDiscountLayout;
    @BindView(R.id.recharge_item_container)
    LinearLayout rechargeItemContainerLayout;
    @BindView(R.id.auto_pay_layout)
    ViewGroup autoPayLayout;
    @BindView(R.id.auto_pay)
    CheckBox autoPayCb;
    @BindView(R.id.ok)
    Button okBtn;
    @BindView(R.id.status_box)
    ViewDownloadStatusBox statusBox;
    @BindView(R.id.minus_price)
    TextView minusPriceTv;
    @BindView(R.id.total_price)
    TextView totalPriceTv;
    @BindView(R.id.recharge_total_price)
    TextView rechargeTotalPriceTv;

    /**
     * Stays -1 until recharge items load. showRechargeItems then selects index 1, or index 0 when
     * only one item loads.
     */
    private int selectedIndex = -1;
    /**
     * Copied from the server's payWayDisplay flag and passed on to ActivityPayForOrder. It stays
     * true when no recharge info has loaded.
     */
    private boolean autoPayAllowed = true;
    /**
     * Filled from the balance response, appended to on each successful load, and handed whole to
     * ActivityPayForOrder.
     */
    private ArrayList<OrderPayWay> payWays = new ArrayList<>();

    /**
     * rechargeItems and rechargeHolders run in parallel: the item and the row at one index belong
     * together, and that index is also the tag set on the row.
     */
    private List<RechargeItem> rechargeItems = new ArrayList<>();
    private List<RechargeTypeHolder> rechargeHolders = new ArrayList<>();

    /**
     * Built from the intent extras, and null when the intent carried none.
     */
    private ChapterPayInfo payParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntentExtras must run before finishWithResult, which reads the manga and chapter ids
        // from payParams. No layout is set on this path, so autoPayLayout is null and auto_pay is
        // reported as false.
        if (!UserSession.getInstance().isLoggedIn()) {
            readIntentExtras();
            finishWithResult(RESULT_CANCELED);//未登录
            finish();
            return;
        }
        setContentView(R.layout.act_recharge_for_chapter);
        // Views must be bound before setupViews, which writes to every one of them.
        ButterKnife.bind(this);
        readIntentExtras();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener((view) -> {
            onBackPressed();
        });
        setupViews();
        // Registering here, after setupViews, means coupon events reach the handler only once the
        // price views are filled.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Appends the loaded items and one inflated row per item, then highlights the default row.
     * With an empty list the loop never runs, selectedIndex stays -1 and updateRechargeTotalPrice
     * leaves the total untouched.
     */
    private void showRechargeItems(BalanceResponse response) {
        autoPayAllowed = response.payWayDisplay;
        if (response.payWays != null) {
            payWays.addAll(response.payWays);
        }
        rechargeItems.addAll(response.types);
        for (int i = 0; i < response.types.size(); i++) {
            View itemView = LayoutInflater.from(baseContext).inflate(R.layout.item_pay_for_chapter_recharge_type, rechargeItemContainerLayout, false);
            RechargeTypeHolder holder = new RechargeTypeHolder(itemView);
            RechargeItem rechargeItem = response.types.get(i);
            // An item with VIP_ITEM_ID gets its price replaced from the chapter price before it is
            // bound, so its row shows what this chapter costs right now.
            if (rechargeItem.id == VIP_ITEM_ID) {
                calculateItemPrice(rechargeItem);
            }
            // bindRechargeItem resets the description to the light color, so the highlight below
            // has to come after it.
            bindRechargeItem(holder, i, rechargeItem);
            if (i == Math.min(1, response.types.size() - 1)) {//默认选中第二个
                holder.descTv.setTextColor(getResources().getColor(R.color.text_emphasized));
                holder.checkBtn.setSelected(true);
                selectedIndex = i;
            }
            rechargeItemContainerLayout.addView(itemView);
            rechargeHolders.add(holder);
        }
        updateRechargeTotalPrice();
    }

    /**
     * Tags the row with its index, which onClickRechargeLayout reads back to select the row.
     * Amounts are divided for display: a value of 3000 shows as 3.00 buka and a price of 300 shows
     * as 3.00 yuan.
     */
    private void bindRechargeItem(RechargeTypeHolder holder, int i, RechargeItem rechargeItem) {
        holder.itemLayout.setTag(i);
        String priceBukaText = NumberFormatter.formatTwoDecimals(MathUtils.divide(rechargeItem.value, 1000.0));
        holder.priceBukaTv.setText(getResources().getString(R.string.n_buka_money, priceBukaText));
        holder.descTv.setText(rechargeItem.message);
        String priceRmbText = NumberFormatter.formatTwoDecimals(MathUtils.divide(rechargeItem.price, 100.0));
        holder.priceRmbTv.setText(getResources().getString(R.string.nYuan, priceRmbText));
        holder.descTv.setTextColor(getResources().getColor(R.color.text_light));
    }

    /**
     * 按章节价格(扣除所选优惠券)计算该充值项的价格
     */
    private void calculateItemPrice(RechargeItem rechargeItem) {
        rechargeItem.price = payParams.selectedCoupon == null ? payParams.priceRmb : payParams.selectedCoupon.discounted(payParams.priceRmb);
        // value is ten times price, so the row's two amounts read the same. For example, a price
        // of 300 gives a value of 3000, shown as 3.00 and 3.00.
        rechargeItem.value = rechargeItem.price * 10;
    }

    /**
     * Fetches recharge types off the main thread. onPreExecute shows the loading box,
     * doInBackground calls requestPayInfo, and onPostExecute passes the response to
     * onPayInfoResult on the main thread.
     */
    private class PayInfoTask extends BaseAsyncTask<Void, Void, BalanceResponse> {

        /**
         * Both session values are read when the task is constructed on the main thread, before
         * doInBackground runs.
         */
        private int userId = UserSession.getInstance().getUserInfo().getUserId();
        private String sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();

        public PayInfoTask() {
        }

        protected BalanceResponse requestPayInfo(Void... unused) {
            ApiClient apiClient = new ApiClient();
            return apiClient.getRechargeTypes(userId, sessionKey, payParams.priceRmb, payParams.priceBuka);
        }

        protected void onPayInfoResult(BalanceResponse response) {
            super.onPostExecute(response);

            if (statusBox != null) {
                statusBox.hide();
            }
            // Only code 0 counts as success. A null response or any other code shows the retry
            // prompt, whose button leads to onRetry.
            if (response != null && response.code == 0) {
                showRechargeItems(response);
            } else {
                if (statusBox != null) {
                    statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
                }
            }
            // Called for every result, null included, after the UI has been updated.
            LoginExpiredHandler.handleErrorResult(baseContext, response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (statusBox != null) {
                statusBox.showLoadingRes(1, R.string.getting_pay_info_loading);
            }
        }

        @Override
        protected BalanceResponse doInBackground(Void... unused) {
            return requestPayInfo(unused);
        }

        @Override
        protected void onPostExecute(BalanceResponse response) {
            onPayInfoResult(response);
        }
    }

    @Override
    public void onRetry(int i) {
        // Reached from the status box retry button registered in setupViews, and starts a fresh
        // PayInfoTask each time.
        loadPayInfo();
    }

    @Override
    public void onSwipeBack() {
        super.onSwipeBack();
        // Swiping the screen away reports a cancel, the same as the back button does.
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code that startPayForOrder passes to ActivityPayForOrder. A result
        // code of 1 from it ends this screen with RESULT_OK, and any other result leaves the
        // screen open.
        if (requestCode == 1001 && resultCode == 1) {
            cancelPayment();
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        finishWithResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void finishWithResult(int resultCode) {
        // Auto pay counts only when its row is visible and the box is checked. autoPayLayout is
        // null when views were never bound, as on the not-logged-in path.
        boolean autoPay = autoPayLayout != null && autoPayLayout.getVisibility() == View.VISIBLE && autoPayCb.isChecked();
        //广播event
        Intent data = new Intent();
        data.putExtra("mid", payParams.mangaId);
        data.putExtra("cid", payParams.chapterId);
        data.putExtra("auto_pay", autoPay);
        setResult(resultCode, data);
        // Besides setting the activity result, this posts the same outcome on EventBus, together
        // with the selected coupon.
        EventBus.getDefault().post(new PayForChapterEvent(resultCode, payParams.mangaId, payParams.chapterId, autoPay, payParams.selectedCoupon));
    }

    @OnClick(R.id.ok)
    void onClickOK() {
        // A selected VIP item with enough balance finishes with RESULT_OK directly. Every other
        // case goes through a recharge order.
        // With enough balance no recharge item is loaded and none is selected (index -1).
        if ((selectedIndex < 0 || rechargeItems.get(selectedIndex).id == VIP_ITEM_ID) && payParams.balance >= payParams.getPayPriceBuka()) {
            cancelPayment();
        } else {
            // While the recharge items have not loaded, selectedIndex is -1 and startPayForOrder
            // does nothing.
            startPayForOrder();
        }
    }

    @OnClick(R.id.upgrade_vip_for_discount)
    void startVipActivity() {
        startActivity(new Intent(baseContext, ActivityVip.class));
    }

    @OnClick(R.id.coupon_layout)
    void onClickSelectCoupon(View view) {
        String title = getString(R.string.select_coupon);
        Bundle params = new Bundle();
        params.putInt("type", 1);
        params.putInt("cls", 1);
        params.putInt("mid", payParams.mangaId);
        params.putBoolean("select_mode", true);
        if (payParams.selectedCoupon != null) {
            params.putInt("selected_id", payParams.selectedCoupon.couponId);//优惠券id
        }
        params.putInt("goods_price_rmb", payParams.priceRmb);
        ActivityUserCoupons.launch(this, title, params);
    }


    /**
     * Items with this id are priced from the chapter price and the chosen coupon instead of the
     * server's value, both on load and after each coupon change.
     */
    final int VIP_ITEM_ID = 8000;

    /**
     * Clicking the row that is already selected does nothing. Otherwise the old row, if there is
     * one, is dimmed before the new row is highlighted, so at most one row looks selected.
     */
    private void selectRechargeItem(int index) {
        if (selectedIndex != index) {
            if (selectedIndex >= 0) {
                RechargeTypeHolder holder = rechargeHolders.get(selectedIndex);
                holder.descTv.setTextColor(getResources().getColor(R.color.text_light));
                holder.checkBtn.setSelected(false);
            }
            RechargeTypeHolder holder = rechargeHolders.get(index);
            holder.descTv.setTextColor(getResources().getColor(R.color.text_emphasized));
            holder.checkBtn.setSelected(true);
            selectedIndex = index;
        }
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras, payParams stays null.
        if (extras != null) {
            payParams = new ChapterPayInfo(extras);
        }
    }

    private void setupViews() {
        // Routes the status box's retry button to onRetry.
        statusBox.setIDownloadStatusBoxBtn(this);
        String priceText = NumberFormatter.formatTwoDecimals(MathUtils.divide(payParams.priceBuka, 1000.0));
        priceTv.setText(Html.fromHtml(getResources().getString(R.string.pay_for_chapter_price, priceText)));
        String balanceText = NumberFormatter.formatTwoDecimals(MathUtils.divide(payParams.balance, 1000.0));
        balanceTv.setText(getString(R.string.user_balance, balanceText));
        String originalPriceText = NumberFormatter.formatTwoDecimals(MathUtils.divide(payParams.originalPriceBuka, 1000.0));
        originalPriceTv.setText(getString(R.string.super_manga_original_price, originalPriceText));
        originalPriceTv.getPaint().setFlags(originalPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // vipDiscount is shown multiplied by ten with one decimal, so 0.85 becomes 8.5. The same
        // text is used in the upgrade prompt below.
        String discountText = NumberFormatter.formatOneDecimal(MathUtils.multiply(payParams.vipDiscount, 10.0));
        discountTv.setText(getResources().getString(R.string.super_manga_discount, discountText));

        upgradeVipTv.setText(getResources().getString(R.string.upgrage_vip_to_get_discount, discountText));
        upgradeVipTv.getPaint().setFlags(upgradeVipTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //超级漫画且需要支付,并且可以打折
        //1.vip未开通,则显示开通vip,获得折扣
        //2.vip有效,则显示Vip单章购买的折扣
        if (payParams.isSuperManga) {
            if (payParams.vipStatus == 1) {//vip
                upgradeVipLayout.setVisibility(View.GONE);
                vipSuperDiscountLayout.setVisibility(View.VISIBLE);
            } else {
                upgradeVipLayout.setVisibility(View.VISIBLE);
                vipSuperDiscountLayout.setVisibility(View.GONE);
            }
        } else {
            upgradeVipLayout.setVisibility(View.GONE);
            vipSuperDiscountLayout.setVisibility(View.GONE);
        }
        // The auto pay row needs a balance strictly above the pay price, while buying from the
        // balance needs only greater or equal. With a balance of 3000 and a price of 3000, the
        // chapter can be bought but the auto pay row stays hidden.
        if (payParams.showAutoPay && payParams.balance > payParams.getPayPriceBuka()) {
            autoPayLayout.setVisibility(View.VISIBLE);
        } else {
            autoPayLayout.setVisibility(View.GONE);
        }
        // Checked by default, but it affects the result only while its row is visible.
        autoPayCb.setChecked(true);
        if (payParams.balance >= payParams.getPayPriceBuka()) {//余额足够支付
            okBtn.setText(R.string.pay_for_chapter_buy);
            rechargeItemContainerLayout.setVisibility(View.GONE);
        } else {//余额不足,需要先充值
            okBtn.setText(R.string.pay_for_chapter_recharge);
            rechargeItemContainerLayout.setVisibility(View.VISIBLE);
            // Recharge info is requested only when the balance is short, so with enough balance
            // rechargeItems stays empty and selectedIndex stays -1.
            loadPayInfo();
        }
        // The coupon and total texts are filled in on both branches.
        updateCouponPrice();
        updateTotalPrice();
    }

    private void updateCouponPrice() {
        if (payParams.selectedCoupon != null) {
            minusPriceTv.setTextColor(getResources().getColor(R.color.text_emphasized));
            // Shows how much the coupon takes off the chapter's RMB price, divided by 100 for
            // display.
            String minusText = NumberFormatter.formatTwoDecimals(MathUtils.divide(payParams.selectedCoupon.discountAmount(payParams.priceRmb), 100.0));
            minusPriceTv.setText(getString(R.string.minus_price, minusText));
        } else {
            if (payParams.couponNum == 0) {// 无可用优惠券
                minusPriceTv.setTextColor(getResources().getColor(R.color.text_light));
                minusPriceTv.setText(getString(R.string.no_available_coupon));
            } else {
                minusPriceTv.setTextColor(getResources().getColor(R.color.text_light));
                minusPriceTv.setText(getString(R.string.now_available_coupon_num, payParams.couponNum));
            }
        }
    }

    /**
     * 选择了优惠券后刷新该充值项的价格
     */
    private void refreshVipItemPrice() {
        // Only the first item with VIP_ITEM_ID is recalculated, and it is rebound into the row at
        // the same index.
        for (int i = 0; i < rechargeItems.size(); i++) {
            RechargeItem rechargeItem = rechargeItems.get(i);
            if (rechargeItem.id == VIP_ITEM_ID) {
                calculateItemPrice(rechargeItem);
                bindRechargeItem(rechargeHolders.get(i), i, rechargeItem);
                break;
            }
        }
    }

    private void cancelPayment() {
        // The success exit: it reports RESULT_OK and then finishes. Both onClickOK and
        // onActivityResult use it.
        finishWithResult(RESULT_OK);
        finish();
    }

    /**
     * Holds the views of one recharge row. Its click handler reads the row's index from the tag
     * set in bindRechargeItem.
     */
    class RechargeTypeHolder {
        @BindView(R.id.pay_for_chapter_recharge_type_layout)
        View itemLayout;
        @BindView(R.id.pay_for_chapter_recharge_type_price_buka)
        TextView priceBukaTv;
        @BindView(R.id.pay_for_chapter_recharge_type_price_rmb)
        TextView priceRmbTv;
        @BindView(R.id.pay_for_chapter_recharge_type_desc)
        TextView descTv;
        @BindView(R.id.pay_for_chapter_recharge_type_check)
        Button checkBtn;

        public RechargeTypeHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.pay_for_chapter_recharge_type_layout)
        void onClickRechargeLayout(View view) {
            // The tag is the Integer index set in bindRechargeItem. The recharge total is
            // refreshed after the selection moves.
            int index = (int) view.getTag();
            selectRechargeItem(index);
            updateRechargeTotalPrice();
        }
    }

    private void startPayForOrder() {
        // Does nothing while no item is selected. The extra joins id and value, so id 8000 with
        // value 3000 gives "8000,3000". The amount charged is the item's price, and 1001 is the
        // request code onActivityResult checks for.
        if (selectedIndex >= 0 && selectedIndex < rechargeItems.size()) {
            RechargeItem rechargeItem = rechargeItems.get(selectedIndex);
            String highlightName = getResources().getString(R.string.recharge_order_name, NumberFormatter.formatTwoDecimals(MathUtils.divide(rechargeItem.value, 1000.0)));
            String extra = String.format(Locale.getDefault(), "%d,%d", rechargeItem.id, rechargeItem.value);
            ActivityPayForOrder.start(this, 1001,
                    0, rechargeItem.price, highlightName, highlightName, "RECHARGE",
                    extra, autoPayAllowed, payWays);
        }
    }

    private void loadPayInfo() {
        new PayInfoTask().executeTask(new Void[0]);
    }

    private void updateTotalPrice() {
        // getPayPrice is divided by 100 for display, so 450 shows as 4.50.
        String totalText = NumberFormatter.formatTwoDecimals(MathUtils.divide(payParams.getPayPrice(), 100.0));
        totalPriceTv.setText(getString(R.string.RMBNyuan, totalText));
    }

    private void updateRechargeTotalPrice() {
        // Does nothing until selectedIndex points at a loaded item.
        if (selectedIndex < 0) {
            return;
        }
        String totalText = NumberFormatter.formatTwoDecimals(MathUtils.divide(rechargeItems.get(selectedIndex).price, 100.0));
        rechargeTotalPriceTv.setText(getString(R.string.RMBNyuan, totalText));
    }

    /**
     * 选择优惠券
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectCouponEvent(CouponSelectedEvent event) {
        // Delivered on the main thread, so views can be updated directly. Events of another type,
        // or for another manga, are ignored.
        if (event == null || event.type != 1 || event.mangaId != payParams.mangaId) {
            return;
        }

        payParams.selectedCoupon = event.coupon;
        updateCouponPrice();
        updateTotalPrice();
        // Must run before updateRechargeTotalPrice, which reads the possibly recalculated price of
        // the selected item.
        refreshVipItemPrice();
        updateRechargeTotalPrice();
    }
}
