/*
 * Builds a two-column grid of membership plan cards from PayItem records and tracks which one is
 * selected. setPlans copies the list, rebuilds every card through createPlanItem and decides the
 * initial selection. Clicks on a card's inner layout reach onClick, which moves the highlight
 * through selectPlan. selectedIndex is a position shared by the plans list and the grid's
 * children, because cards are added in list order, so getSelectedPlan returns the plan behind the
 * highlighted card.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.model.PayItem;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class VipPlanView extends FrameLayout implements OnClickListener {
    private GridLayout planGroup;
    private List<PayItem> plans = new ArrayList<>();
    /**
     * selectedIndex is a list and child position, set while cards are built and on each click.
     */
    private int selectedIndex, selectedPlanId;

    public VipPlanView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_plan_group, this);
        planGroup = findViewById(R.id.group_layout);
    }

    public void setPlans(List<PayItem> plans, int selectedItemId) {
        selectedPlanId = selectedItemId;
        this.plans.clear();

        if (plans != null) {
            this.plans.addAll(plans);
        }

        planGroup.removeAllViews();
        boolean specifiedSelected = false;

        // If any plan's id equals selectedItemId, every plan with that id is selected; otherwise
        // the first plan is. Example: ids 3, 5, 7 with selectedItemId 5 select index 1, while
        // selectedItemId 9 selects index 0.
        for (PayItem item : this.plans) {
            if (item.id == selectedItemId) {
                specifiedSelected = true;
            }
        }

        for (int i = 0; i < this.plans.size(); i++) {
            boolean selected;

            if (specifiedSelected) {
                selected = selectedItemId == this.plans.get(i).id;
            } else {
                selected = i == 0;
            }

            View planView = createPlanItem(this.plans.get(i), i, selected);
            planGroup.addView(planView);
        }
    }

    /**
     * Expects at least one plan; an empty list has no entry at selectedIndex.
     */
    public PayItem getSelectedPlan() {
        return plans.get(selectedIndex);
    }

    private View createPlanItem(PayItem item, int index, boolean selected) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_vip_recharge_type, planGroup, false);
        View layout = view.findViewById(R.id.vip_layout);
        layout.setOnClickListener(this);
        // onClick reads this tag back as the plan's position.
        layout.setTag(index);

        if (selected) {
            layout.setSelected(true);
            // With several matching ids, the last selected card decides selectedIndex.
            selectedIndex = index;
        }

        TextView vipMsg = view.findViewById(R.id.vip_msg);
        if (TextUtils.isEmpty(item.message)) {
            vipMsg.setVisibility(View.GONE);
        } else {
            vipMsg.setText(item.message);
            vipMsg.setVisibility(View.VISIBLE);
        }

        String vipName;
        String priceText;
        String originalPriceText;
        if (TextUtils.isEmpty(item.name)) {
            // Without a name, the label falls back to the n_month string filled with the plan's
            // value.
            vipName = getResources().getString(R.string.n_month, item.value);
        } else {
            vipName = item.name;
        }

        if (TextUtils.isEmpty(item.priceText)) {
            // Prices are stored in hundredths; for example, 1990 is divided by 100 to 19.9 before
            // formatTwoDecimals and the nYuan string.
            priceText = getResources().getString(R.string.nYuan, NumberFormatter.
                    formatTwoDecimals(MathUtils.divide(item.price, 100.0)));
        } else {
            priceText = item.priceText;
        }

        if (TextUtils.isEmpty(item.originalPriceText)) {
            originalPriceText = getResources().getString(R.string.nYuan, NumberFormatter.
                    formatTwoDecimals(MathUtils.divide(item.originalPrice, 100.0)));
        } else {
            originalPriceText = item.originalPriceText;
        }

        ((TextView) view.findViewById(R.id.vip_name)).setText(vipName);
        ((TextView) view.findViewById(R.id.vip_price)).setText(priceText);
        TextView originalPrice = (TextView) view.findViewById(R.id.vip_original_price);
        // A zero or negative original price hides the struck-out price, even when
        // originalPriceText is set.
        if (item.originalPrice <= 0) {
            originalPrice.setVisibility(View.GONE);
        } else {
            originalPrice.setVisibility(View.VISIBLE);
            originalPrice.setText(originalPriceText);

            //set strike through
            originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Cards fill the grid row by row, two per row; for example, index 5 goes to row 2, column
        // 1.
        int row = index / 2;
        int column = index % 2;
        GridLayout.Spec rowSpec = GridLayout.spec(row);
        GridLayout.Spec columnSpec = GridLayout.spec(column, 1.0f);
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, columnSpec);
        // Width 0 together with the column weight of 1.0 splits each row evenly between the two
        // columns.
        param.width = 0;
        param.height = LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(param);

        return view;
    }

    private void selectPlan(int index) {
        // Clears the card at the previously tracked index before marking the new one; clicking the
        // current card clears and sets the same view, so it stays highlighted.
        View oldChildView = planGroup.getChildAt(selectedIndex);
        oldChildView.findViewById(R.id.vip_layout).setSelected(false);

        View newChildView = planGroup.getChildAt(index);
        newChildView.findViewById(R.id.vip_layout).setSelected(true);

        selectedIndex = index;
    }

    @Override
    public void onClick(View view) {
        int index = (int) view.getTag();
        selectPlan(index);
    }
}
