/*
 * An overlay that shows tap-region tips for one of four reading layouts and tells which region a
 * touch falls in. onFinishInflate looks up the four tip layouts, hides the overlay and stores
 * screen thirds and quarters. setType picks the layout and refreshes those sizes, and
 * resolveTipType checks points against them. Tapping the overlay hides it. Detaching drops the
 * layout references, after which setType does nothing.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.elvetro.manga.R;
import cn.elvetro.manga.util.DisplayUtil;

public class ViewRegionTips2 extends RelativeLayout {

	/**
	 * Return values of resolveTipType; UNKNOWN means the sizes have not been computed yet.
	 */
	public static int TIP_UNKNOWN = -2,
			TIP_HIDDEN = -1,
			TIP_NORMAL = 0,
			TIP_PRIMARY = 1;
	
	/**
	 * Layout selector: 0, 1 and 3 pick the land, port and flip tips. Any other value picks the
	 * reverse-port tips and the mirrored regions.
	 */
	private int type = 0;
	
	private int thirdWidth = 0, thirdHeight = 0, quarterHeight = 0;
	private LinearLayout landLayout,portLayout,portReverseLayout,flipLayout;
	
	public ViewRegionTips2(Context context) {
		super(context);
	}
	public ViewRegionTips2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ViewRegionTips2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void initViews(){
		hide();
		
		thirdWidth = DisplayUtil.getScreenWidth(getContext()) / 3;
		thirdHeight = DisplayUtil.getScreenHeight(getContext()) / 3;
		quarterHeight = DisplayUtil.getScreenHeight(getContext()) / 4;
		
		landLayout = (LinearLayout) findViewById(R.id.landTips);
		portLayout = (LinearLayout) findViewById(R.id.portTips);
		portReverseLayout = (LinearLayout) findViewById(R.id.portReverseTips);
		flipLayout = (LinearLayout) findViewById(R.id.flipTips);
		
		setOnClickListener(new OnClickListener(){
			/*
			 * 隐藏所有操作提示
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				ViewRegionTips2.this.hide();
			}
			
		});
		hideAllTips();
	}
	
	private void releaseViews(){
		setOnClickListener(null);
		
		landLayout = null;
		portLayout = null;
		portReverseLayout = null;
		flipLayout = null;
	}
	
	/**
	 * Returns false when any layout reference is missing, before inflation finishes or after
	 * detach, so setType can bail out.
	 */
	private boolean hideAllTips(){
		if(!(landLayout != null
				&& portLayout != null
				&& portReverseLayout != null
				&& flipLayout != null)){
			return false;
		}
		landLayout.setVisibility(View.GONE);
		portLayout.setVisibility(View.GONE);
		portReverseLayout.setVisibility(View.GONE);
		flipLayout.setVisibility(View.GONE);
		
		return true;
	}
	
	/**
	 * 判断触摸点所在的区域，屏幕左上角是(0, 0)。
	 * @param x
	 * @param y
	 * @return TIP_PRIMARY、TIP_HIDDEN或TIP_NORMAL，
	 * 尚未初始化完成时返回未知（TIP_UNKNOWN）。
	 */
	public int resolveTipType(int x, int y) {
		if(thirdWidth <= 0 || thirdHeight <= 0){
			return TIP_UNKNOWN;
		}
		// Example on a 1080x1920 screen, where the thirds are 360 and 640 and the quarter is 480.
		// In type 0, y=500 is PRIMARY, x=200 at y=1000 is HIDDEN, and x=500 at y=1000 is NORMAL.
		if (type == 0) {
			if(y <= thirdHeight){
				return TIP_PRIMARY;
			}
			if(x <= thirdWidth || x >= thirdWidth*2){
				return TIP_HIDDEN;
			}
		} else if (type == 3) {
			if(x <= thirdWidth){
				return TIP_PRIMARY;
			}
			if(x >= thirdWidth*2){
				return TIP_HIDDEN;
			}
		} else if (type == 1) {
			// The left third is PRIMARY; the top and bottom quarters and the right third are
			// HIDDEN. The last branch mirrors this, with the right third as PRIMARY and the left
			// third hidden.
			if (x <= thirdWidth){
				return TIP_PRIMARY;
			}
			if(y <= quarterHeight || y >= quarterHeight*3 || x >= thirdWidth*2) {
				return TIP_HIDDEN;
			}
		} else {
			if (x >= thirdWidth*2){
				return TIP_PRIMARY;
			}
			if(y <= quarterHeight || y >= quarterHeight*3 || x <= thirdWidth) {
				return TIP_HIDDEN;
			}
		}
		return TIP_NORMAL;
	}
	
	public void show(){
		setVisibility(View.VISIBLE);
	}
	public void hide(){
		setVisibility(View.GONE);
	}
	/**
	 * Returns true only if the overlay was VISIBLE or INVISIBLE and has now been hidden.
	 */
	public boolean hideIfVisible(){
		int visibility = getVisibility();
		if(visibility == View.GONE){
			return false;
		}
		hide();
		return true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseViews();
	}
	
	@Override
	protected void onFinishInflate() {
		initViews();
	}
	
	public void setType(int type) {
		if(!hideAllTips()){
			return;
		}
		
		// Computed again on each call so the regions follow the current screen size, such as after
		// rotation.
		thirdWidth = DisplayUtil.getScreenWidth(getContext()) / 3;
		thirdHeight = DisplayUtil.getScreenHeight(getContext()) / 3;
		quarterHeight = DisplayUtil.getScreenHeight(getContext()) / 4;
		
		this.type = type;
		if (type == 0) {
			landLayout.setVisibility(View.VISIBLE);
		} else if (type == 1) {
			portLayout.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			flipLayout.setVisibility(View.VISIBLE);
		}else {
			portReverseLayout.setVisibility(View.VISIBLE);
		}
	}
	
}
