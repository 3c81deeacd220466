/*
 * Loading overlay that animates a secondary progress bar toward a target and offers back and
 * refresh buttons. initViews must run first: it looks up the child views, wires both buttons to
 * this class's onClick and creates the ticker, and startProgress and the setters use those fields.
 * startProgress seeds the shared progress fields, and each ProgressTicker tick advances them until
 * the target is reached. onClick forwards button presses to the FirstLoadingListener.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.TickTimer;

public class ViewFirstLoading extends RelativeLayout implements View.OnClickListener {
	
	private ProgressBar progressBar = null;
	private ImageButton backButton = null;
	private ImageButton refreshButton = null;
	private TextView tipsView = null;
	
	private ProgressTicker ticker = null;
	/**
	 * progress is the integer shown on the bar and progressValue the float it is truncated from,
	 * so fractional steps add up across ticks; progressTarget is where ticking stops and
	 * progressStep is added on each tick.
	 */
	private int progress = 0;
	private int progressTarget = 0;
	private float progressStep = 0;
	private float progressValue = 0;
	
	public static interface FirstLoadingListener 
	{
		void onRefresh();
		void onBack();
	}
	
	private FirstLoadingListener clickListener = null;
	
	public ViewFirstLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewFirstLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFirstLoading(Context context) {
		super(context);
	}
	
	public void initViews()
	{
        progressBar = (ProgressBar) findViewById(R.id.loadingPro);
        backButton = (ImageButton)findViewById(R.id.back);
        refreshButton = (ImageButton)findViewById(R.id.refresh);
        tipsView = (TextView)findViewById(R.id.loadingTips);

        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        
        ticker = new ProgressTicker();
	}
	
	public void startProgress(int progressStart, int progressCombine, int progressTotal) {
		// The target is clamped to the bar's max, and nothing starts when the start value already
		// reaches it.
		if (progressCombine > progressBar.getMax())
			progressCombine = progressBar.getMax();
		
		if (progressStart >= progressCombine)
			return;
		
		progress = progressStart;
		progressValue = progressStart;
		progressTarget = progressCombine;
		
		// Stopping any earlier run before starting again keeps a single ticker advancing the bar.
		ticker.stop();
		show();
		
		progressBar.setSecondaryProgress(progressStart);
		
		int tick = 100;
		
		// The span is split into progressTotal / 100 ticks; for example start 0, combine 80 and
		// total 2000 give 20 ticks of step 4.
		progressStep = (progressTarget - progress) / ((float)progressTotal / (float)tick);
		ticker.start(tick);
	}

	public void stopProgress() {
		if (ticker != null)
			ticker.stop();
	}

	class ProgressTicker extends TickTimer {

		@Override
		protected void onTick() {
			// Once progress reaches or passes the target, the ticker stops itself.
			if (progress < progressTarget) {
				progressValue += progressStep;
				progress = (int) progressValue;
		        progressBar.setSecondaryProgress(progress);
			} else {
				stop();
			}
		}
		
	}
	
	/**
	 * hiding is set when the fade-out starts and cleared when it ends, so calls during the
	 * animation are ignored; the view only becomes GONE when the animation finishes.
	 */
	private boolean hiding = false;
	public void hideWithAnimation() {
		if (hiding) {
			return;
		}
		
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				hiding = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				hiding = true;
			}
		});
		this.startAnimation(anim);
	}
	
	public void show()
	{
		this.setVisibility(View.VISIBLE);
	}
	
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onClick(View view)
	{
		// Only the back and refresh buttons register this listener, so any id other than back is
		// treated as refresh.
		if (clickListener != null)
		{
			if (view.getId() == R.id.back)
				clickListener.onBack();
			else 
				clickListener.onRefresh();
		}			
	}
	
	public void setBackBtnShow(boolean show) {
		backButton.setVisibility(show?View.VISIBLE:View.GONE);
		
	}

	public void setFirstLoadingClickListener(FirstLoadingListener listener)
	{
	    clickListener = listener;
	}

	public void setRefreshBtnShow(boolean show) {
		refreshButton.setVisibility(show?View.VISIBLE:View.GONE);	
		
	}
	
	public void setTipsShow(boolean show)
	{
		tipsView.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	public void setTipsText(String tips)
	{
		tipsView.setText(tips);
	}
}
