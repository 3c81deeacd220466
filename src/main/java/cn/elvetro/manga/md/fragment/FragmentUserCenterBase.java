/*
 * Holds the shared setup for the user center list tabs. userId and isShow come from the arguments,
 * or from saved state when there are no arguments. The base also supplies an empty view with the
 * tab's text, and reports its class name as the report name. It forwards visibility changes, pause
 * and resume to a ViewTimeTracker.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.wbk.ui.R;

public abstract class FragmentUserCenterBase extends FragmentLazyLoadRecycler implements ReportSource {
    private ViewTimeTracker visibilityTracker = new ViewTimeTracker(this);
    protected int userId;
    protected boolean isShow;

    protected String getEmptyText(){
        return getResources().getString(R.string.user_center_empty);
    }

    /**
     * An empty list counts as being at the top. Otherwise the first child must be at adapter
     * position 0 and sit exactly decorationHeight from the top, the gap that subclasses put above
     * each item.
     */
    public boolean isListAtTop(){
        if(recyclerView.getChildCount() == 0) return true;
        View child = recyclerView.getChildAt(0);
        return layoutManager.getPosition(child) == 0 && child.getTop() == decorationHeight;
    }

    @Override
    public View createEmptyView(ViewGroup parent) {
        EmptyView emptyView = new EmptyView(getActivity(),null);
        emptyView.setEmptyText(getEmptyText());
        emptyView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return emptyView;
    }

    @Override
    public String getReportName() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean isVisibleToUser() {
        return getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibilityTracker.setVisible(isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        super.onPause();

        visibilityTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        visibilityTracker.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("uid",userId);
        outState.putBoolean("isShow",isShow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win over saved state; the saved values are used only when the fragment has no
        // arguments.
        Bundle b = getArguments();
        if(b != null){
            userId = b.getInt("uid");
            isShow = b.getBoolean("isShow");
        }else if(savedInstanceState != null){
            userId = savedInstanceState.getInt("uid");
            isShow = savedInstanceState.getBoolean("isShow");
        }
    }
}
