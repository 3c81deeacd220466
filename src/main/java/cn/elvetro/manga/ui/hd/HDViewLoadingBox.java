/*
 * Overlays a loading area or an error area on its host and stays hidden until a show method runs.
 * showLoading and showError switch between the two layouts. hideAfterDelay posts a delayed
 * showLoading that hide, showError or release cancel through the pendingHide flag. Taps on the
 * tips area pass the reason from the last showError to the listener, and the check-network button
 * opens the connection test activity.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.ui.R;

public class HDViewLoadingBox extends RelativeLayout {
	private LinearLayout loadingLayout;
	private LinearLayout tipsLayout;
	private LinearLayout errorLayout;

	private TextView loadingText;
	private TextView checkNetworkButton;

	/**
	 * Set by showError and cleared by showLoading and hide; hideAfterDelay reads it to skip the
	 * delay.
	 */
	private boolean inError;

	private LoadingBoxListener listener;
	private LoadingBoxClickListener clickListener;

	// 延迟显示Loading对话框的等待标志，hide() 会取消
	private boolean pendingHide;
	private Handler handler;

	public void reset() {
	}

	public interface LoadingBoxListener {
		void onTipsClick(int reason);
	}

	private class LoadingBoxClickListener implements View.OnClickListener {
		/**
		 * Last type given to showError, which onTipsClick reports.
		 */
		private int reason;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.checkNetwork:
				getContext().startActivity(
						new Intent(getContext(), HDActivityNetConnectTest.class));
				break;
			case R.id.layout_tips:
				if (listener != null) {
					listener.onTipsClick(reason);
				}

				break;
			}
		}

		public void setReason(int reason) {
			this.reason = reason;
		}
	}

	public HDViewLoadingBox(Context context) {
		super(context);
		init(context);
	}

	public HDViewLoadingBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// In the layout editor nothing is inflated, so the view fields stay null there.
		if (isInEditMode()) {
			return;
		}

		// Stays hidden until showLoading or showError runs.
		setVisibility(View.GONE);
		setGravity(Gravity.CENTER);

		// 加载界面
		LayoutInflater.from(context).inflate(R.layout.hd_view_loading_box, this, true);

		loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
		tipsLayout = (LinearLayout) findViewById(R.id.layout_tips);
		errorLayout = (LinearLayout) findViewById(R.id.layout_error);

		checkNetworkButton = (TextView) findViewById(R.id.checkNetwork);
		loadingText = (TextView) findViewById(R.id.loading_text);

		clickListener = new LoadingBoxClickListener();
		tipsLayout.setOnClickListener(clickListener);
		checkNetworkButton.setOnClickListener(clickListener);

		handler = new Handler();
	}

	private boolean isInError() {
		return inError;
	}

	private void setLoadingText(int resId) {
		loadingText.setText(resId);
	}

	/**
	 * 显示错误原因对话框
	 * 
	 * @param type
	 *            错误原因，点击提示时回传给监听器
	 */
	public void showError(int type) {
		pendingHide = false;
		inError = true;

		setVisibility(View.VISIBLE);

		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);

		clickListener.setReason(type);
	}

	/**
	 * 延迟显示Loading对话框，处于错误状态时立即显示
	 * 
	 * @param delay
	 *            显示延迟
	 */
	public void hideAfterDelay(long delay) {
		// In the error state the loading layout replaces the error at once. Otherwise each call
		// posts another runnable, which acts only if pendingHide is still true when it fires, so a
		// hide() within the delay stops it.
		if (isInError()) {
			showLoading();
		} else {
			pendingHide = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pendingHide) {
						showLoading();
					}
				}
			}, delay);
		}
	}

	/**
	 * 设置加载文本，然后延迟显示Loading对话框
	 * 
	 * @param delay
	 *            显示延迟
	 */
	public void showTextThenHide(long delay, int resId) {
		setLoadingText(resId);
		hideAfterDelay(delay);
	}

	/**
	 * 显示Loading对话框
	 */
	public void showLoading() {
		// Because pendingHide is set here, a runnable still posted by hideAfterDelay will only
		// call showLoading again.
		pendingHide = true;
		inError = false;

		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	/**
	 * 立刻隐藏Loading对话框
	 */
	public void hide() {
		pendingHide = false;
		inError = false;

		setVisibility(View.GONE);
	}

	public void setViewLoadingBoxListener(LoadingBoxListener l) {
		this.listener = l;
	}

	/**
	 * Drops the delayed shows still posted, for a host that goes away.
	 */
	public void release() {
		pendingHide = false;
		// Removes every runnable posted on this handler, not only the latest one.
		handler.removeCallbacksAndMessages(null);
	}
}
