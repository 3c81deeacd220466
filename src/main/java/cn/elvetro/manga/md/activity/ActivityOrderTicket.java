/*
 * Order form for one goods item, opened for a result with a class id and a Goods object. After
 * login and extras checks, OrderLoadTask fetches the style list and usable coupons for the current
 * user. applyOrder then builds one radio button per style and picks the best coupon for the
 * subtotal. Style changes, quantity changes and coupon events arriving over EventBus all update
 * the shared selectedStyle and selectedCoupon fields, then redraw the discount and total labels.
 * Confirming returns the chosen style, quantity, unit price, coupon and total to the caller and
 * closes the screen.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Goods;
import cn.elvetro.manga.logic.GoodsSummary;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.image.CouponUtil;
import cn.elvetro.manga.md.model.coupon.Coupon;
import cn.elvetro.manga.md.model.order.CouponSelectedEvent;
import cn.elvetro.manga.md.model.CouponResult;
import cn.elvetro.manga.md.widget.NumberLayout;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityOrderTicket extends BukaTranslucentActivity implements ViewDownloadStatusBox.RetryListener {
    @BindView(R.id.style_layout)
    ViewGroup styleLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.title)
    TextView titleTv;
    @BindView(R.id.order_name)
    TextView orderNameTv;
    @BindView(R.id.style_group)
    FlowRadioGroup styleFrg;
    @BindView(R.id.number_layout)
    NumberLayout numberLayout;
    @BindView(R.id.coupon_minus_price)
    TextView minusPriceTv;
    @BindView(R.id.total_price)
    TextView totalPriceTv;
    @BindView(R.id.ok)
    Button okBtn;
    @BindView(R.id.status_box)
    ViewDownloadStatusBox statusBox;

    private Goods goods;
    private int clsId;
    /**
     * Both lists are cleared and refilled on each successful load. The selected* fields below hold
     * the user's current choice, and every price calculation reads them.
     */
    private List<Coupon> coupons = new ArrayList<>();
    private Coupon selectedCoupon;
    private List<GoodsSummary> styles = new ArrayList<>();
    private GoodsSummary selectedStyle;

    /**
     * The button id is the style's index in styles. StyleCheckListener uses that id to look the
     * style back up, so the two must stay in step.
     */
    private RadioButton createStyleButton(int id, GoodsSummary summary) {
        RadioButton button = (RadioButton) LayoutInflater.from(this)
                .inflate(R.layout.item_goods_style, styleFrg, false);
        button.setId(id);
        if (summary.soldOut) {
            button.setText(getString(R.string.ticket_sold_out, summary.name));
        } else {
            button.setText(summary.name);
        }
        // Sold-out styles are shown, with the sold-out label, but cannot be checked.
        button.setEnabled(!summary.soldOut);
        return button;
    }

    public static void start(Activity activity, int requestCode, int type, Goods goods) {
        Intent intent = new Intent(activity, ActivityOrderTicket.class);
        intent.putExtra("cls_id", type);
        intent.putExtra("goods", goods);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The order matters. refreshStyles sets selectedStyle first, because getSubtotal depends on
     * the style's price, and the best coupon is then picked for that subtotal before the labels
     * are redrawn.
     */
    private void applyOrder(CouponResult result) {
        styles.clear();
        if (result.extraInfo != null) {
            Collections.addAll(styles, result.extraInfo);
        }
        coupons.clear();
        if (result.coupons != null) {
            Collections.addAll(coupons, result.coupons);
        }
        refreshStyles();
        selectedCoupon = CouponUtil.pickBestCoupon(getSubtotal(), coupons);
        updateMaxNumber();
        updateMinusPrice();
        updateTotalPrice();
    }

    /**
     * finish() only marks the activity as finishing, so onCreate checks isFinishing() right after
     * this call to stop before setupViews dereferences goods. A zero class id counts as missing.
     */
    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
        } else {
            clsId = bundle.getInt("cls_id");
            goods = (Goods) bundle.getSerializable("goods");
            if (clsId == 0 || goods == null) {
                finish();
            }
        }
    }

    private void setupViews() {
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        titleTv.setText(R.string.submitOrder);
        orderNameTv.setText(goods.name);
        styleFrg.setOnCheckedChangeListener(new StyleCheckListener());
        numberLayout.setOnNumberChangedListener(new NumberChangeListener());
        statusBox.setIDownloadStatusBoxBtn(this);
    }

    private void requestOrder() {
        OrderLoadTask task = new OrderLoadTask();
        task.executeTask(new Void[0]);
    }

    private class OrderLoadTask extends BaseAsyncTask<Void, Void, CouponResult> {
        private int userId;
        private String token;

        /**
         * User id and token are read on the main thread when the task is created. onCreate only
         * calls requestOrder after confirming a logged-in session.
         */
        OrderLoadTask() {
            userId = UserSession.getInstance().getUserInfo().getUserId();
            token = UserSession.getInstance().getUserInfo().getToken();
        }

        @Override
        protected CouponResult doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            return client.getPayGoodsInfo(userId, token, clsId, goods.goodsId);
        }

        protected void onOrderLoaded(CouponResult result) {
            super.onPostExecute(result);
            statusBox.hide();
            // A null result or any nonzero code shows the retry box. Its button calls onRetry,
            // which starts a fresh task.
            if (result == null || result.code != 0) {
                statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
            } else {
                applyOrder(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusBox.showDefaultLoading();
        }

        @Override
        protected void onPostExecute(CouponResult result) {
            onOrderLoaded(result);
        }
    }

    /**
     * With no styles, the whole style section is hidden and prices fall back to goods.price.
     */
    private void refreshStyles() {
        styleFrg.removeAllViews();
        if (styles.size() == 0) {
            styleLayout.setVisibility(View.GONE);
        } else {
            styleLayout.setVisibility(View.VISIBLE);
            // Pre-select the first style that is not sold out
            boolean first = false;
            for (int i = 0; i < styles.size(); i++) {
                GoodsSummary summary = styles.get(i);
                RadioButton button = createStyleButton(i, summary);
                if (!first && !summary.soldOut) {
                    button.setChecked(true);
                    selectedStyle = summary;
                    first = true;
                }
                styleFrg.addView(button);
            }
        }
    }

    /**
     * A style with maximum 0 or less, or no style at all, leaves the quantity effectively
     * unbounded.
     */
    private void updateMaxNumber() {
        if (selectedStyle != null && selectedStyle.maximum > 0) {
            numberLayout.setMax(selectedStyle.maximum);
        } else {
            numberLayout.setMax(Integer.MAX_VALUE);
        }
    }

    /**
     * Three cases: a chosen coupon shows its discount on the current subtotal, no coupons shows a
     * placeholder, and otherwise the label shows how many coupons are available.
     */
    private void updateMinusPrice() {
        int price = getUnitPrice();
        int couponNum = coupons.size();
        if (selectedCoupon != null) {
            minusPriceTv.setTextColor(getResources().getColor(R.color.text_emphasized));
            String minus = NumberFormatter.formatTwoDecimals(
                    MathUtils.divide(selectedCoupon.discountAmount(getSubtotal()), 100.0));
            minusPriceTv.setText(getResources().getString(R.string.minus_price, minus));
        } else if (couponNum == 0) {
            minusPriceTv.setTextColor(getResources().getColor(R.color.text_light));
            minusPriceTv.setText(getResources().getString(R.string.no_available_coupon));
        } else {
            minusPriceTv.setTextColor(getResources().getColor(R.color.text_light));
            minusPriceTv.setText(getResources().getString(R.string.now_available_coupon_num, couponNum));
        }
    }

    private void updateTotalPrice() {
        int price = getUnitPrice();
        int number = numberLayout.getNumber();
        String total;
        if (selectedCoupon != null) {
            // The coupon works on the line total, not the unit price. For example, unit price 1999
            // and quantity 2 give 3998, which the coupon reduces before it is divided by 100 for
            // display.
            int t = selectedCoupon.discounted(price * number);
            total = NumberFormatter.formatTwoDecimals(MathUtils.divide(t, 100.0));
        } else {
            total = NumberFormatter.formatTwoDecimals(MathUtils.divide(price * number, 100.0));
        }
        totalPriceTv.setText(getString(R.string.RMBNyuan, total));
    }

    /**
     * A selected style's price overrides the base goods price.
     */
    private int getUnitPrice() {
        return selectedStyle == null ? goods.price : selectedStyle.price;
    }

    private int getSubtotal() {
        return getUnitPrice() * numberLayout.getNumber();
    }

    /**
     * Opens the coupon list in selection mode with this order's class, goods and current subtotal.
     * The choice comes back as a CouponSelectedEvent with type 2, which matches the "cls" value
     * sent here.
     */
    @OnClick(R.id.coupon_layout)
    void onClickCouponLayout(View view) {
        String title = getString(R.string.select_coupon);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("cls", 2);
        bundle.putInt("cls_id", clsId);
        bundle.putInt("goods_id", goods.goodsId);
        bundle.putInt("extra_type", goods.extraType);
        bundle.putBoolean("select_mode", true);
        if (selectedCoupon != null) {
            bundle.putInt("selected_id", selectedCoupon.couponId);
        }
        bundle.putInt("goods_price_rmb", getSubtotal());
        ActivityUserCoupons.launch(this, title, bundle);
    }

    /**
     * Rebuilds the total the same way updateTotalPrice does, so the returned total matches the
     * displayed one. A 0 style or coupon id means none was chosen.
     */
    @OnClick(R.id.ok)
    void onClickOk(View view) {
        int styleId = selectedStyle == null ? 0 : selectedStyle.goodsId;
        int num = numberLayout.getNumber();
        int price = getUnitPrice();
        int couponId = selectedCoupon == null ? 0 : selectedCoupon.couponId;
        int total;
        if (selectedCoupon != null) {
            total = selectedCoupon.discounted(num * price);
        } else {
            total = num * price;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("style_id", styleId);
        bundle.putInt("num", num);
        bundle.putInt("price", price);
        bundle.putInt("coupon_id", couponId);
        bundle.putInt("total_price", total);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_ticket);
        ButterKnife.bind(this);
        // readExtras may already have called finish(). Returning here skips view setup and
        // registration for an activity that has no goods.
        readExtras();
        if (isFinishing()) {
            return;
        }
        setupViews();
        if (!UserSession.getInstance().isLoggedIn()) {
            finish();
        } else {
            requestOrder();
            // Registration happens only after a successful login check, so coupon events reach
            // only a fully set-up screen.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectCouponEvent(CouponSelectedEvent event) {
        // Events meant for other orders are ignored by checking the type, goods id and class id.
        if (event != null
                && event.type == 2
                && event.goodsId == goods.goodsId
                && event.clsId == clsId) {
            selectedCoupon = event.coupon;
            updateMinusPrice();
            updateTotalPrice();
        }
    }

    private class StyleCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The range check skips ids outside the styles list, such as the -1 RadioGroup reports
            // when its check is cleared.
            if (checkedId >= 0 && checkedId < styles.size()) {
                selectedStyle = styles.get(checkedId);
                // The coupon is picked again because the subtotal changed, which replaces any
                // coupon the user chose by hand.
                selectedCoupon = CouponUtil.pickBestCoupon(getSubtotal(), coupons);
                updateMaxNumber();
                updateMinusPrice();
                updateTotalPrice();
            }
        }
    }

    private class NumberChangeListener implements NumberLayout.OnNumberChangedListener {
        @Override
        public void onNumberChanged(int number) {
            // A quantity change also replaces a hand-picked coupon with the best one for the new
            // subtotal. The upper limit is not recalculated here.
            selectedCoupon = CouponUtil.pickBestCoupon(getSubtotal(), coupons);
            updateMinusPrice();
            updateTotalPrice();
        }
    }

    @Override
    public void onRetry(int errorCode) {
        requestOrder();
    }
}
