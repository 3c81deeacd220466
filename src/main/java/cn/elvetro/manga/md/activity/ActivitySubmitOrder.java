/*
 * Lets the user confirm a purchase of the product passed in the launching intent, showing its
 * title, one radio button per style, a quantity stepper, the computed total and receiver fields
 * prefilled from UserPrefs. onCreate must run readIntentData, bindViews, fillOrderData and
 * bindListeners in that order, because each later step uses fields the earlier ones set. Quantity
 * clicks and style changes both lead to updateTotalPrice, which recomputes the total from the
 * count and the checked style. The buy button validates the receiver fields and the style choice,
 * stores the receiver details back into UserPrefs and finishes with RESULT_OK and the order values
 * as intent extras.
 */
package cn.elvetro.manga.md.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.logic.GoodsSummary;
import cn.elvetro.manga.logic.ProductEntry;
import cn.elvetro.manga.logic.UserPrefs;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

public class ActivitySubmitOrder extends BukaTranslucentActivity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private Toolbar toolbar;
    private TextView tvOrderName;
    private LinearLayout llStyle;
    private TextView tvGoodsStyle;
    private FlowRadioGroup styleGroup;
    private ImageView ivGoodsSub;
    private ImageView ivGoodsAdd;
    private TextView tvGoodsNum;
    private TextView tvTotalPrice;
    private EditText etName;
    private EditText etTel;
    private EditText etAddress;
    private Button btBuy;

    /**
     * Current quantity, kept in step with the number shown in tvGoodsNum; changeCount refuses to
     * step it down from 1.
     */
    private int goodsCount;
    /**
     * Left margin in pixels (10dp) put before every style button except the first; set in
     * readIntentData before fillOrderData builds the buttons.
     */
    private int itemMargin;

    /**
     * Product read from the intent; onClick ignores every click while it, its product or its
     * detail is null.
     */
    private ProductEntry goods;

    /**
     * Shared by the three receiver fields; it dispatches on the view id so each field gets its own
     * hint string back when it loses focus.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int hintResId;
            EditText editText;
            switch (v.getId()) {
                case R.id.et_name:
                    hintResId = R.string.order_receiver_name_tips;
                    editText = (EditText) v;
                    setHintForFocus(editText, hasFocus, hintResId);
                    break;
                case R.id.et_tel:
                    hintResId = R.string.order_receiver_tel_tips;
                    editText = (EditText) v;
                    setHintForFocus(editText, hasFocus, hintResId);
                    break;
                case R.id.et_address:
                    hintResId = R.string.order_receiver_address_tips;
                    editText = (EditText) v;
                    setHintForFocus(editText, hasFocus, hintResId);
                    break;
            }
        }
    };

    /**
     * Empties the hint while the field has focus and puts the 12dp hint back on blur.
     */
    private void setHintForFocus(EditText editText,
                                 boolean hasFocus, int hintResId) {
        if (hasFocus) {
            editText.setHint("");
        } else {
            SpannedString tips = makeHintText(hintResId);
            editText.setHint(tips);
        }
    }

    /**
     * Wraps the string resource in an AbsoluteSizeSpan of 12 with dip set to true, so the hint
     * renders at 12dp over its whole length whatever the field's own text size is.
     */
    private SpannedString makeHintText(int hintResId) {
        String text = getString(hintResId);
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannedString(ss);
    }

    /**
     * Adds positive (+1 or -1 from onClick) to the quantity. The early return keeps a count of 1
     * from reaching 0, and there is no upper bound. The minus button is disabled with its disabled
     * drawable whenever the result is 1 or less, e.g. 2 - 1 = 1 disables it and 1 + 1 = 2 enables
     * it again.
     */
    private void changeCount(int positive) {
        if (goodsCount == 1 && positive < 0) {
            return;
        }

        goodsCount = goodsCount + positive;
        tvGoodsNum.setText(String.valueOf(goodsCount));
        if (goodsCount <= 1) {
            ivGoodsSub.setEnabled(false);
            ivGoodsSub.setImageDrawable(getResources().getDrawable(R.drawable.sub_number_disable));
        } else {
            ivGoodsSub.setEnabled(true);
            ivGoodsSub.setImageDrawable(getResources().getDrawable(R.drawable.sub_number));
        }

        updateTotalPrice(goodsCount);
    }

    /**
     * 更新总价购买的格式化
     */
    private void updateTotalPrice(int count) {
        // The price depends on the checked style; when styles exist but none is checked,
        // getSelectedStyleId also shows its toast from here.
        int baseYuanPrice = goods.getPrice(getSelectedStyleId());
        // The integer price is treated as hundredths: 3 items at 1250 give 3750, and dividing by
        // 100 with a scale argument of 2 gives 37.5 for the displayed total.
        double totalYuan = MathUtils.divide(count * baseYuanPrice, 100.0, 2);
        String yuanStr = NumberFormatter.formatTwoDecimals(totalYuan);
        tvTotalPrice.setText(getString(R.string.RMBNyuan, yuanStr));
    }

    /**
     * Runs after fillOrderData, so the radio checks made while building the style buttons never
     * reach onCheckedChanged; fillOrderData updates the total itself instead.
     */
    private void bindListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        styleGroup.setOnCheckedChangeListener(this);
        ivGoodsSub.setOnClickListener(this);
        ivGoodsAdd.setOnClickListener(this);
        btBuy.setOnClickListener(this);

        etName.setOnFocusChangeListener(focusListener);
        etTel.setOnFocusChangeListener(focusListener);
        etAddress.setOnFocusChangeListener(focusListener);
    }

    private void fillOrderData() {
        // Seeds the count from the layout's initial text before the null check, so the stepper has
        // a value even when no product data arrived.
        goodsCount = Integer.parseInt(tvGoodsNum.getText().toString());

        if (goods == null || goods.product == null || goods.detail == null) {
            return;
        }

        tvOrderName.setText(goods.detail.title);

        // The style row and radio group are shown only when the product has at least one style
        // entry.
        boolean hasStyle = goods.detail.extraInfo != null && goods.detail.extraInfo.length > 0;
        int viewVisibility = hasStyle ? View.VISIBLE : View.GONE;
        llStyle.setVisibility(viewVisibility);
        styleGroup.setVisibility(viewVisibility);
        if (!TextUtils.isEmpty(goods.detail.extraInfoTitle)) {
            tvGoodsStyle.setText(getString(R.string.goods_title, goods.detail.extraInfoTitle));
        }
        if (hasStyle) {
            // Makes only the first enabled style start checked: createStyleButton checks a button
            // only when it is enabled and nothing is checked yet, and isChecked becomes true once
            // the group reports a checked id. E.g. styles [sold out, available, available] leave
            // index 1 checked; if all are disabled none is.
            boolean isChecked = false;
            for (int i = 0; i < goods.detail.extraInfo.length; i++) {
                RadioButton button = createStyleButton(goods.detail.extraInfo[i], i, isChecked);
                styleGroup.addView(button);
                isChecked = isChecked || styleGroup.getCheckedRadioButtonId() != -1;
            }
        }

        // Each receiver field gets the 12dp hint and, when UserPrefs holds a non-empty value saved
        // by an earlier submitOrder, that value as its text.
        etName.setHint(makeHintText(R.string.order_receiver_name_tips));
        String name = UserPrefs.getInstance().getDeliveryConsignee(this);
        if (!TextUtils.isEmpty(name)) {
            etName.setText(name);
        }
        etTel.setHint(makeHintText(R.string.order_receiver_tel_tips));
        String tel = UserPrefs.getInstance().getDeliveryTelephone(this);
        if (!TextUtils.isEmpty(tel)) {
            etTel.setText(tel);
        }
        etAddress.setHint(makeHintText(R.string.order_receiver_address_tips));
        String address = UserPrefs.getInstance().getDeliveryAddress(this);
        if (!TextUtils.isEmpty(address)) {
            etAddress.setText(address);
        }

        // Recomputes the total after all style buttons exist, so it reflects the default checked
        // style.
        goodsCount = Integer.valueOf(tvGoodsNum.getText().toString());
        updateTotalPrice(goodsCount);
    }

    /**
     * The button id is its index in extraInfo, which getSelectedStyleId uses to map the checked id
     * back to a style. A style that is sold out or has a non-zero status is disabled and labelled
     * with its name plus the product's simple status text.
     */
    private RadioButton createStyleButton(GoodsSummary style, int id, boolean isChecked) {
        RadioButton button = (RadioButton)
                LayoutInflater.from(this).inflate(R.layout.item_goods_style_button_new, styleGroup, false);
        button.setId(id);
        RadioGroup.LayoutParams layoutParams = (RadioGroup.LayoutParams) button.getLayoutParams();
        // Only buttons after the first get the left margin, so the row starts flush.
        if (id > 0) {
            layoutParams.leftMargin = itemMargin;
        }
        button.setLayoutParams(layoutParams);
        String text = style.soldOut || style.status != 0 ?
                getString(R.string.goods_style_item_simple_status, style.name, goods.getSimpleStatusText(this, style.goodsId)) :
                style.name;
        button.setText(text);
        boolean isEnabled = !style.soldOut && style.status == 0;
        button.setEnabled(isEnabled);
        button.setChecked(isEnabled && !isChecked);
        return button;
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        tvOrderName = findViewById(R.id.tv_order_name);

        llStyle = findViewById(R.id.ll_style);
        tvGoodsStyle = findViewById(R.id.tv_goods_style);
        styleGroup = findViewById(R.id.frg_style);

        ivGoodsSub = findViewById(R.id.iv_goods_sub);
        ivGoodsAdd = findViewById(R.id.iv_goods_add);
        tvGoodsNum = findViewById(R.id.tv_goods_num);
        tvTotalPrice = findViewById(R.id.tv_total_price);
        etName = findViewById(R.id.et_name);
        etTel = findViewById(R.id.et_tel);
        etAddress = findViewById(R.id.et_address);
        btBuy = findViewById(R.id.bt_buy);
    }

    private void readIntentData() {
        // Converted here because createStyleButton reads itemMargin during fillOrderData.
        itemMargin = DisplayUtil.dipToPx(10f, this);
        // May be null when the extra is missing; fillOrderData and onClick both stop early in that
        // case.
        goods = (ProductEntry) getIntent().getSerializableExtra("goods");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_order);
        KeyboardHeightWatcher.watch(this);

        readIntentData();
        bindViews();
        fillOrderData();
        bindListeners();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Re-reads the count from the text view, then recomputes the total with the newly checked
        // style's price.
        goodsCount = Integer.valueOf(tvGoodsNum.getText().toString());
        updateTotalPrice(goodsCount);
    }

    @Override
    public void onClick(View v) {
        if (goods == null || goods.product == null || goods.detail == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_goods_sub:
                changeCount(-1);
                break;
            case R.id.iv_goods_add:
                changeCount(1);
                break;
            case R.id.bt_buy:
                submitOrder();
                break;
        }
    }

    /**
     * Returns the goodsId of the checked style, or 0 when the product has no styles or none is
     * checked; in the latter case it also shows a toast asking for a style. The checked radio id
     * is used directly as an index into extraInfo.
     */
    private int getSelectedStyleId() {
        int styleId = 0;

        int checkedId = styleGroup.getCheckedRadioButtonId();
        if (goods.detail.extraInfo != null && goods.detail.extraInfo.length > 0) {
            if (checkedId == -1) {
                Toast.makeText(ActivitySubmitOrder.this, R.string.please_select_goods_style, Toast.LENGTH_SHORT).show();
            } else {
                styleId = goods.detail.extraInfo[checkedId].goodsId;
            }
        }
        return styleId;
    }

    private void submitOrder() {
        // Receiver fields are checked first, so an empty field is reported before a missing style.
        if (!validateInput()) {
            return;
        }

        int styleId = getSelectedStyleId();
        // getSelectedStyleId has already shown its toast in this case; returning here keeps the
        // order from going out with style 0.
        if (goods.detail.extraInfo != null && goods.detail.extraInfo.length > 0
                && styleGroup.getCheckedRadioButtonId() == -1) {
            return;
        }
        // price and totalPrice in the result stay in the raw unit getPrice returns, without the
        // division by 100 used for display; e.g. 1250 × 3 = 3750.
        int yuan = goods.getPrice(styleId);

        goodsCount = Integer.valueOf(tvGoodsNum.getText().toString());

        final int orderPrice = yuan * goodsCount;

        final String name = etName.getText().toString();
        final String tel = etTel.getText().toString();
        final String address = etAddress.getText().toString();

        // Saved before returning so fillOrderData can prefill the same receiver next time.
        UserPrefs.getInstance().setDeliveryConsignee(this, name);
        UserPrefs.getInstance().setDeliveryTelephone(this, tel);
        UserPrefs.getInstance().setDeliveryAddress(this, address);

        returnResult(goodsCount, yuan, orderPrice, styleId, name, tel, address);
    }

    /**
     * Checks consignee, phone, then address and reports only the first empty one, as its label
     * followed by the can_not_be_null text; returns true only when all three are non-empty.
     * Whitespace-only input passes, since TextUtils.isEmpty tests only for null or zero length.
     */
    private boolean validateInput() {
        String consignee = etName.getText().toString();
        String phone = etTel.getText().toString();
        String address = etAddress.getText().toString();

        int tipId = 0;
        if (TextUtils.isEmpty(consignee)) {
            tipId = R.string.goods_consignee;
        } else if (TextUtils.isEmpty(phone)) {
            tipId = R.string.goods_phone;
        } else if (TextUtils.isEmpty(address)) {
            tipId = R.string.goods_address;
        }
        if (tipId == 0) {
            return true;
        }

        String tips = getString(tipId) + getString(R.string.can_not_be_null);
        Toast.makeText(ActivitySubmitOrder.this, tips, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Hands the order back as the extras num, price, totalPrice, styleId, consignee, phone and
     * address with RESULT_OK, then closes the screen.
     */
    public void returnResult(int num, int yuan, int orderPrice, int styleId, String consignee, String phone, String address) {
        Intent intent = new Intent();
        intent.putExtra("num", num);
        intent.putExtra("price", yuan);
        intent.putExtra("totalPrice", orderPrice);
        intent.putExtra("styleId", styleId);
        intent.putExtra("consignee", consignee);
        intent.putExtra("phone", phone);
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }
}
