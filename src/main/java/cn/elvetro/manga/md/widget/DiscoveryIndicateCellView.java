/*
 * Indicator cell that supplies its own layout resource and adds a marker view, which can be shown
 * or hidden.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.wbk.ui.R;

public class DiscoveryIndicateCellView extends IndicateCellView {

    private View discoveryIndicator;

    public DiscoveryIndicateCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Looked up after super(...) returns, so the marker view must already be a descendant of
        // this cell by then, or later visibility calls would act on null.
        discoveryIndicator = findViewById(R.id.discovery_indicator_v);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_discovery_indicater_cell;
    }

    public void setIndicateViewVisible(boolean visible){
        if(visible){
            discoveryIndicator.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so hiding it does not shift the cell's other
            // content.
            discoveryIndicator.setVisibility(INVISIBLE);
        }
    }
}
