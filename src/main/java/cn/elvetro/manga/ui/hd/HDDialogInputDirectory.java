/*
 * Shows a dialog where the user types a directory path, checks it when OK is pressed and hands a
 * valid path to the registered listener. OK and Cancel share one click handler that routes by view
 * id: OK runs the path checks and Cancel only dismisses. The views are looked up in onCreate, so
 * setPath, which writes into the input field, works only after the dialog has been created.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.ui.R;

import java.io.File;

public class HDDialogInputDirectory extends PaddedDialog {
	
	public static interface DirectorySelectListener {
		public void onDirectorySelected(String path);
	}
	
	/**
	 * One instance serves both buttons and dispatches on the clicked view's id; any other id does
	 * nothing.
	 */
	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.ok:
				confirmPath();
				break;
			case R.id.cancel:
				dismiss();
				break;
				
			}
		}
		
	}
	
	private TextView titleView;
	private EditText pathInput;
	private Button okButton;
	private Button cancelButton;
	
	private ButtonClickListener clickListener;
	
	private DirectorySelectListener listener;

	public HDDialogInputDirectory(Context context) {
		super(context);
		clickListener = new ButtonClickListener();
	}
	
	private void showToast(int resid) {
		Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * SHOW_IMPLICIT requests the keyboard for the path field without forcing it, so the system may
	 * still decline.
	 */
	private void showSoftInput() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.showSoftInput(pathInput, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Checks run in this order: empty, exists, is a directory, readable. The first failure shows
	 * its toast and stops. With no listener set, a valid path only closes the dialog.
	 */
	private void confirmPath() {
		String pathString = pathInput.getText().toString();
		if(TextUtils.isEmpty(pathString)) {
			showToast(R.string.hd_path_can_not_null);
			return;
		}
		
		File file = new File(pathString);
		if(!file.exists()) {
			showToast(R.string.hd_path_not_exists);
			return;
		}
		if(!file.isDirectory()) {
			showToast(R.string.hd_path_not_directory);
			return;
		}
		if(!file.canRead()) {
			showToast(R.string.hd_path_can_not_read);
			return;
		}	
		
		if(null != listener)
			listener.onDirectorySelected(pathString);
		dismiss();
	}
	
	/**
	 * Replaces any earlier listener; passing null means a valid path only closes the dialog.
	 */
	public void setDirectoryListener(DirectorySelectListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Needs pathInput, which is assigned in onCreate, so call this only after the dialog has been
	 * created.
	 */
	public void setPath(String pathString) {
		pathInput.setText(pathString);
		
		// Moves the caret to the end of the new text so the user can keep typing onto a prefilled
		// path, for example appending a subfolder.
		CharSequence text = pathInput.getText();  
	    if (text instanceof Spannable) {  
	        Spannable s = (Spannable)text;  
	        Selection.setSelection(s, text.length());  
	    }  
	    
		showSoftInput();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hd_view_input_directory_dialog);
		// Asks for the keyboard to be visible as soon as the dialog window gains focus, so the
		// user can type without tapping the field first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		//init view
		titleView = (TextView) findViewById(R.id.title);
		pathInput = (EditText) findViewById(R.id.input);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		
		// Both buttons share the same listener, which was created in the constructor and is
		// therefore ready before onCreate runs.
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

}
