/*
 * An input field with a clear icon, built by inflating a layout into this RelativeLayout. Focus,
 * text and editor listeners decide when the icon shows and forward events to an optional Callback.
 * Tapping the icon hides it and calls onClear but leaves the text as it is, so the callback must
 * call clearText if the field should empty.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

//类说明：输入框可清除EditText
public class ViewEditText extends RelativeLayout {

	private EditText editText;
	private Callback callback;
	private ImageView cancelView;
	private RelativeLayout topLayout;
	
	public ViewEditText(Context context) {
		super(context);
		initViews();
	}

	public ViewEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	public ViewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public void clearText() {
		editText.setText("");
	}
	
	//初始化view，各种监听器设置
	public void initViews() {
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		View root = mInflater.inflate(R.layout.view_edittext_with_cancel, this,true);
		editText = (EditText) root.findViewById(R.id.edit_text);
		cancelView = (ImageView) root.findViewById(R.id.cancel_view);
		topLayout = (RelativeLayout) root.findViewById(R.id.top_layout);
        editText.setOnFocusChangeListener(new FocusChangeListener());
        editText.addTextChangedListener(new TextChangeListener());
        editText.setOnEditorActionListener(new EditorActionListener());
		cancelView.setOnClickListener(new CancelClickListener());
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setEditTextBG(int resId){
		topLayout.setBackgroundResource(resId);
	}
	
	public void setOnViewEditTextCallback(Callback cb) {
		this.callback = cb;
	}

    //监听焦点改变，回调CallBack
	class FocusChangeListener implements OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean focusState) {
            // The callback runs before the icon update; gaining focus shows the icon even when the
            // field is empty.
            if (callback != null) {
                callback.onFocusChanged(v, focusState);
            }
			if (editText.hasFocus()) {
				cancelView.setVisibility(View.VISIBLE);
			} else {
				cancelView.setVisibility(View.GONE);
			}
		}

	}

	//监听输入框字段改变回调
	class TextChangeListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence searchText, int start, int before,
				int count) {

			// Typing shows the icon only while focused and non-empty, so deleting the last
			// character hides it.
			if (editText.hasFocus() && searchText.length() > 0) {
				cancelView.setVisibility(View.VISIBLE);
			} else {
				cancelView.setVisibility(View.GONE);
			}
		}

	}

	class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			// Only the Done action with a callback set is consumed; other actions return false and
			// keep their default handling.
			if(actionId == EditorInfo.IME_ACTION_DONE && callback != null) {
				callback.onEditorDone(v, actionId, event);
				ret = true;
			}
			
			return ret;
		}
		
	}

	//清除按钮响应
	class CancelClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
            if (callback != null) {
                callback.onClear();
            }
			// Only the icon is hidden here; the text stays until clearText or setText runs.
			cancelView.setVisibility(View.GONE);
		}
	}

	public static interface Callback {
		void onFocusChanged(View v, boolean focused);
		void onClear();
		void onEditorDone(TextView v, int actionId, KeyEvent event);
	}

	public void setText(String hotWord) {
		// Setting text this way also fires onTextChanged, so the icon updates if the field has
		// focus.
		editText.setText(hotWord);
	}

}
