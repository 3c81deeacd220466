/*
 * Indicator row whose cells are equal-width DiscoveryIndicateCellViews, with a per-position switch
 * for each cell's marker.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DiscoveryIndicateView extends IndicateView {

    public DiscoveryIndicateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorVisible(int position, boolean visible){
        // Positions at or past the end are ignored. The cast relies on the cells having been built
        // by getCellView below.
        if(position < cellViews.size()){
            DiscoveryIndicateCellView view = (DiscoveryIndicateCellView) cellViews.get(position);
            view.setIndicateViewVisible(visible);
        }
    }

    @Override
    protected IndicateCellView getCellView() {
        DiscoveryIndicateCellView view = new DiscoveryIndicateCellView(getContext(), null);

        // Zero width with weight 1 makes the cells divide a horizontal LinearLayout's width
        // equally. For example, four cells each get a quarter.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        p.weight = 1;
        view.setLayoutParams(p);
        return view;
    }
}
