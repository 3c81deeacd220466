/*
 * A loading overlay showing a progress layout with a tip text, started hidden. onFinishInflate
 * runs initViews to fill in the tip, falling back to a default string when the tip is missing or
 * empty. show and hide switch its visibility and a showing flag, and a touch hides it when
 * cancelableOnTouch is set.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.R;

public class ViewProgressBar extends RelativeLayout {
	private LinearLayout progressLayout;

	private TextView progressText;
	
	private boolean showing=false;

	private Handler handler = new Handler(); 
	private ShowProgressRunnable showRunnable = new ShowProgressRunnable();
	
	private String tips;
	private boolean cancelableOnTouch=false;

	public ViewProgressBar(Context context) {
		super(context);
	}

	public ViewProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs the inflated children; a tip set earlier through setTips is applied here.
	 */
	private void initViews() {
		progressLayout=(LinearLayout)findViewById(R.id.progLayout);
		progressLayout.setVisibility(View.VISIBLE);
		
		progressText=(TextView)findViewById(R.id.progText);
		if(tips==null || tips.equals(""))
			setTips(getResources().getString(R.string.updating));
		else
			progressText.setText(tips);

		setVisibility(View.GONE);
	}
	/**
	 * 显示进度条
	 */
	public void show() {
		showing=true;
			
		setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏进度条
	 */
	public void hide() {
		showing=false;

		setVisibility(View.GONE);
		// Removes any pending ShowProgressRunnable so it cannot act after hiding.
		if(handler!=null && showRunnable!=null)
			handler.removeCallbacks(showRunnable);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initViews();
	}
	/**
	 * 按设置在点击时取消显示
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch reaching the view hides it when cancelable, then normal touch handling
		// continues.
		if(cancelableOnTouch){
			hide();
		}
		return super.onTouchEvent(event);
	}
	/**
	 * 设置在进度条外点击是否可取消显示
	 */
	public void setCanceledOnTouchOutside(boolean cancel){
		cancelableOnTouch=cancel;
	}

	/**
	 * Safe to call before inflation: the tip is stored, and a null or empty value leaves the text
	 * unchanged.
	 */
	public void setTips(String s) {
		tips=s;

		if(progressText!=null) {
			if(tips!=null && !tips.equals(""))
				progressText.setText(tips);
		}
	}

	class ShowProgressRunnable implements Runnable {
		@Override
		public void run() {
			// The check on showing means a hide before the runnable runs wins.
			if(progressLayout!=null && showing){
				progressLayout.setVisibility(View.VISIBLE);
			}
		}
	}

}
