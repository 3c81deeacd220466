/*
 * Shows recharge options as a three-column grid of selectable cards plus a tips line, and tracks
 * which card is chosen. setRechargeTypes copies the list, rebuilds one card per item through
 * createItemView and selects the first card. Each card's tag holds its index, so onClick can move
 * the selection and getSelectedRechargeType can return the matching item. The view has only a
 * Context constructor, so it is created in code.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.manga.md.model.RechargeItem;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class RechargeTypeGroupView extends FrameLayout implements View.OnClickListener {
    @BindView(R.id.group_layout)
    GridLayout gridLayout;

    @BindView(R.id.tips)
    TextView tipsTv;

    private List<RechargeItem> items = new ArrayList<>();
    private int selectedIndex = 0;

    public RechargeTypeGroupView(Context context) {
        super(context);
        init(context);
    }

    private View createItemView(int index, RechargeItem item){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_recharge_type, gridLayout, false);

        TextView bukaCurrencyTv = (TextView)view.findViewById(R.id.buka_currency);
        TextView priceTv = (TextView)view.findViewById(R.id.price);
        TextView msgTv = (TextView)view.findViewById(R.id.msg);

        // With no name, the label is built from item.value and 1000 through MathUtils.divide and
        // formatTwoDecimals, inside the n_buka_money string.
        String name = TextUtils.isEmpty(item.name)
                ? getResources().getString(R.string.n_buka_money, NumberFormatter.formatTwoDecimals(MathUtils.divide(item.value, 1000.0)))
                : item.name;
        bukaCurrencyTv.setText(name);

        // With no priceText, the price is built the same way from item.price and 100 inside
        // price_n_yuan.
        String price = TextUtils.isEmpty(item.priceText)
                ? getResources().getString(R.string.price_n_yuan, NumberFormatter.formatTwoDecimals(MathUtils.divide(item.price, 100.0)))
                : item.priceText;
        priceTv.setText(price);

        // An empty message sets the message view to GONE, so cards without a message take no space
        // for it.
        if(TextUtils.isEmpty(item.message)){
            msgTv.setVisibility(GONE);
        } else {
            msgTv.setVisibility(VISIBLE);
            msgTv.setText(item.message);
        }

        // Index to cell: row = index / 3 and column = index % 3. For example, index 4 lands in row
        // 1, column 1, and index 3 starts row 1.
        int x = index / 3;
        int y = index % 3;
        GridLayout.Spec row = GridLayout.spec(x);
        // Column weight 1 with width 0 makes the three columns share the row width equally.
        GridLayout.Spec column = GridLayout.spec(y, 1.0f);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(row, column);
        layoutParams.width = 0;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        view.setLayoutParams(layoutParams);
        // onClick reads this tag back to find the card's position in items.
        view.setTag(index);
        view.setOnClickListener(this);

        return view;
    }

    private void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_recharge_group, this);
        ButterKnife.bind(this);
    }

    public void setRechargeTypes(List<RechargeItem> items, String tips){
        // A null or empty list changes nothing: the old cards, tips and selection all stay.
        if(items == null || items.isEmpty()){
            return;
        }
        this.items.clear();
        this.items.addAll(items);

        tipsTv.setText(tips);

        gridLayout.removeAllViews();

        selectedIndex = 0;
        for(int i = 0; i < this.items.size(); ++i){
            RechargeItem rtItem = this.items.get(i);
            View itemView = createItemView(i, rtItem);

            // The first card starts out selected, so getSelectedRechargeType has an answer before
            // any tap.
            if(i == 0){
                selectedIndex = 0;
                itemView.setSelected(true);
            }

            gridLayout.addView(itemView);
        }
    }

    public RechargeItem getSelectedRechargeType(){
        // Returns null before any list is loaded, because items is empty and index 0 is out of
        // range.
        if(selectedIndex < 0 || selectedIndex >= items.size()){
            return null;
        }

        return items.get(selectedIndex);
    }

    @Override
    public void onClick(View view) {
        // Unselects the old card before selecting the tapped one. Tapping the card that is already
        // selected clears and then sets the same view, so it stays selected.
        int index = (Integer)view.getTag();

        View oldView = gridLayout.getChildAt(selectedIndex);
        oldView.setSelected(false);

        gridLayout.getChildAt(index).setSelected(true);
        selectedIndex = index;
    }
}
