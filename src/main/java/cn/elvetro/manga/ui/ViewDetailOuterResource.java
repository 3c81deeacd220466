/*
 * Adapts the detail info view to content from an outside source. setListener hides every button in
 * the detail button row, adds a disabled tip button in their place and hides the mbar view.
 * setDetail binds the info and shows the source category. setListener must run before setDetail is
 * given a non-empty tip, because it creates the button that setDetail relabels.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;

public class ViewDetailOuterResource extends ViewDetailInfo {

    private Button outerResourceButton;

    public ViewDetailOuterResource(Context context) {
        super(context);
    }

    // 配置
    public void setDetail(int code, String name, String rate, String page, String category, String image, String brief, boolean collected, int hasNext, String tipText) {
        // The three trailing arguments are fixed at -1, -1 and an empty string for this view.
        super.bindInfo(code, name, rate, page, category, image, brief, collected, hasNext, -1, -1, "");

        TextView tv = (TextView) findViewById(R.id.detailPopular);
        tv.setText(String.format(getContext().getString(R.string.detailFromText), category));
        // An empty tip keeps the default outerResourceTips text.
        if (!tipText.equals("")) {
            outerResourceButton.setText(tipText);
        }
    }

    @Override
    public void setListener(ActionListener listener) {
        super.setListener(listener);

        LinearLayout layoutBtn = (LinearLayout) findViewById(R.id.detailBtnLayout);
        // Hides every existing child, including a tip button left by an earlier call, before
        // adding the new one.
        for(int i=0; i < layoutBtn.getChildCount(); ++i) {
            View child = layoutBtn.getChildAt(i);
            child.setVisibility(GONE);
        }

        outerResourceButton = new Button(getContext());
        outerResourceButton.setText(R.string.outerResourceTips);
        outerResourceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        outerResourceButton.setBackgroundResource(R.drawable.logo_br);
        // Disabled so the button only displays the tip and does not respond to taps.
        outerResourceButton.setEnabled(false);
        outerResourceButton.setTextColor(0xFFA01E00);
        outerResourceButton.setPadding(DisplayUtil.dipToPx(10, getContext()), 0, DisplayUtil.dipToPx(10, getContext()), 0);
        outerResourceButton.setSingleLine();
        outerResourceButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dipToPx(35, getContext()));
        layoutBtn.addView(outerResourceButton, lp);

        findViewById(R.id.mbar).setVisibility(View.GONE);
    }
}
