/*
 * A list cell that inflates the layout from getLayoutId, which a subclass may override, and holds
 * a name text and a count text. setChose colours both texts with one of two colours cached in the
 * constructor, and clickState is a flag IndicateView uses to tell single from double clicks.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

public class IndicateCellView extends RelativeLayout {
	protected Context context;
	protected TextView nameText, countText;
	protected boolean chosen;
	protected int selectedTextColor;
	protected int unselectedBgColor;
	protected int unselectedTextColor;
	public boolean clickState = false;

	public IndicateCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Colours are resolved once here, so setChose only swaps cached values.
		selectedTextColor = this.context.getResources().getColor(R.color.yellow_text);
		unselectedBgColor = this.context.getResources().getColor(R.color.bg_grey);
		unselectedTextColor = this.context.getResources().getColor(R.color.gray_text);
		// getLayoutId runs during this constructor, so an overriding subclass must not depend on
		// its own fields, which are not yet assigned; the layout must contain both text ids looked
		// up below.
		LayoutInflater.from(context).inflate(getLayoutId(), this, true);
		nameText = findViewById(R.id.indicator_cell_name_tv);
		countText = findViewById(R.id.indicator_cell_count_tv);
	}

	public void setClickState(boolean clickState) {
		this.clickState = clickState;
	}

	public void setCountVisible(boolean show) {
		if (show) {
			countText.setVisibility(View.VISIBLE);
		}
		else {
			countText.setVisibility(View.GONE);
		}
	}

	public boolean getClickState() {
		return clickState;
	}

	protected int getLayoutId() {
		return R.layout.view_indicater_cell;
	}

	public void setChose(boolean chosen) {
		this.chosen = chosen;
		if (this.chosen) {
			nameText.setTextColor(selectedTextColor);
			countText.setTextColor(selectedTextColor);
		}
		else {
			nameText.setTextColor(unselectedTextColor);
			countText.setTextColor(unselectedTextColor);
		}
	}

	public void setCountText(int count) {
		// -1 shows a string resource instead of a number.
		if (count == -1) {
			setCountTextString(getContext().getString(R.string.indicate_cell_empty_text));
		}
		else {
			setCountTextString("" + count);
		}
	}

	public void setCountTextString(String str) {
		countText.setText(str);
	}

	public void setNameText(String str) {
		nameText.setText(str);
	}
}
