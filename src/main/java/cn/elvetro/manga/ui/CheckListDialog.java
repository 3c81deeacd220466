package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a message and a list of check boxes under it (such as "do not remind"); the
 * buttons' listeners read what was ticked from getItems.
 */
public class CheckListDialog {

	public static class CheckItem {
		public String label;
		public boolean checked;
	}

	private final Context context;
	private final AlertDialog.Builder builder;
	private final LinearLayout content;
	private final TextView messageView;
	private CheckItem[] items;

	public CheckListDialog(Context context) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, 0);
		messageView = new TextView(context);
		content.addView(messageView);
		builder.setView(content);
	}

	public void setTitle(int resId) {
		builder.setTitle(resId);
	}

	public void setMessage(int resId) {
		messageView.setText(resId);
	}

	public void setItems(String[] labels, boolean[] checked, final DialogInterface.OnMultiChoiceClickListener listener) {
		items = new CheckItem[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final CheckItem item = new CheckItem();
			item.label = labels[i];
			item.checked = checked != null && checked[i];
			items[i] = item;
			final int which = i;
			CheckBox box = new CheckBox(context);
			box.setText(item.label);
			box.setChecked(item.checked);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.checked = isChecked;
					if (listener != null) {
						listener.onClick(null, which, isChecked);
					}
				}
			});
			content.addView(box);
		}
	}

	public CheckItem[] getItems() {
		return items;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(text, listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(text, listener);
	}

	public AlertDialog show() {
		return builder.show();
	}
}
