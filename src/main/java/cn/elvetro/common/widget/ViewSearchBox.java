/*
 * Builds its field and a search button in code; init then connects the suggestion view, the panel
 * that holds it and the listener. Each change of the typed text goes to the suggestions, and the
 * panel is shown or hidden as the suggestion view reports. Every way of searching ends in
 * search(), which trims the keyword, closes the suggestions and calls the listener. After release,
 * typing and searching do nothing.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.ui.ViewSearchAutoComplete;

/**
 * The tablet screens' search box: a text field whose input feeds the suggestion list, and a button.
 * A search (button, keyboard action or a chosen suggestion) goes to the listener with the keyword.
 */
public class ViewSearchBox extends LinearLayout {

	public interface SearchBoxListener {
		void onSearch(String keyWord);
	}

	private EditText input;
	private ViewSearchAutoComplete tips;
	private View tipsLayout;
	private SearchBoxListener listener;

	public ViewSearchBox(Context context) {
		super(context);
		build();
	}

	public ViewSearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		build();
	}

	private void build() {
		setOrientation(HORIZONTAL);
		input = new EditText(getContext());
		input.setSingleLine(true);
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Width 0 with weight 1 lets the field fill whatever the button leaves.
		addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(getContext());
		button.setText("搜索");
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(input.getText().toString());
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action counts as a search, not only the search action, and returning
				// true consumes it.
				search(input.getText().toString());
				return true;
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// tips is null before init and after release, so typing then feeds no suggestions.
				if (tips != null) {
					tips.setString(s.toString());
				}
			}
		});
	}

	public void init(ViewSearchAutoComplete tips, View tipsLayout, SearchBoxListener listener) {
		this.tips = tips;
		this.tipsLayout = tipsLayout;
		this.listener = listener;
		// init needs a non-null tips, which it uses at once.
		tips.attach();
		tips.setIViewSearchAutoComplete(new ViewSearchAutoComplete.SuggestListener() {
			@Override
			public void onSuggestionsShown() {
				ViewSearchBox.this.tipsLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuggestionsHidden() {
				ViewSearchBox.this.tipsLayout.setVisibility(View.GONE);
			}

			@Override
			public void onSuggestionChosen(String item) {
				// setText fires the text watcher, so the suggestions receive the chosen text
				// before search closes them.
				input.setText(item);
				search(item);
			}
		});
	}

	private void search(String keyWord) {
		// A keyword made only of spaces, or a missing listener, does nothing; otherwise the
		// listener gets the trimmed text, e.g. "  one " becomes "one".
		if (TextUtils.isEmpty(keyWord.trim()) || listener == null) {
			return;
		}
		hideTips();
		listener.onSearch(keyWord.trim());
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	public boolean isTipsShowing() {
		return tips != null && tips.isShowingList();
	}

	public void hideTips() {
		if (tips != null) {
			tips.dismissSuggestions();
		}
	}

	public void adjustLayout() {
		if (tips != null) {
			tips.adjustWidth();
		}
	}

	public void release() {
		if (tips != null) {
			tips.detach();
			// Cleared so hideTips, isTipsShowing and adjustLayout skip it; tipsLayout is kept.
			tips = null;
		}
		listener = null;
	}
}
