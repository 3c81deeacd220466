/*
 * A frameless dialog that resizes its window whenever it is attached or refresh is called. The
 * width and maximum height come from DialogSizer for a base of 300. The height is what the decor
 * view measures at that width, capped at the maximum minus the 24dp background padding on each
 * side. onCreate sets the soft input to resize the layout and computes that padding.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DialogSizer;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.IntPair;

public class PaddedDialog extends Dialog {
	private int padding=0;
	private IntPair size;
	
	public PaddedDialog(Context context) {
		this(context, R.style.dialogNoFrame);
	}

	public PaddedDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * An EXACTLY width and an AT_MOST height let the content report its natural height, never more
	 * than maxHeight.
	 */
	private int measureHeight(int containerWidth, int maxHeight) {
		View view = getWindow().getDecorView();
		int mWSpec = View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY);
		int mHSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

		view.measure(mWSpec, mHSpec);
		return view.getMeasuredHeight();
	}
	
	private void loadDialogSize() {
		size = DialogSizer.getDialogSize(getContext(),300);
	}
	
	public void refresh() {
		updateLayout();
	}
	
	protected void updateLayout() {
		// The size is looked up again on each update, so changes to the display or configuration
		// are picked up.
		loadDialogSize();
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int width = dialogWidth();
		// E.g. a maximum of 800px and 24dp padding at a density of 2 (48px) leave 800 - 96 =
		// 704px.
		int maxHeight = dialogMaxHeight()-padding*2;
		params.width = width;
		params.height = measureHeight(width, maxHeight);
		getWindow().setAttributes(params);
	}
	
	protected int dialogWidth() {
		return size.first;
	}
	
	protected int dialogMaxHeight() {
		return size.second;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateLayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window win=getWindow();
		win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED| //保持输入法状态
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE //布局缩放
				);

		View view = win.getDecorView();
		view.setBackgroundResource(R.drawable.bg_padding_dp24);
		
		// Matches the 24dp padding of the window background set just above.
		padding=DisplayUtil.dipToPx(24.0F, getContext());
	}
}
