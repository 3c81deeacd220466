/*
 * Lets the logged-in user toggle whether their favorites and comments are visible to others,
 * stored as two bits of the session user's score value. Each row click flips its checkbox at once,
 * cancels any unfinished update of the same kind and starts an UpdateTask that XORs the matching
 * bit and sends the new value with setMask. On success the value is saved locally and the
 * session's logout notification fires, which makes this screen redraw its boxes from the stored
 * bits; on other failures the boxes are redrawn from the unchanged value. updatePrivacy is
 * synchronized, so the two kinds of update never run their read, send and store steps at once.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;

/**
 * page control:
 * 1, back
 * 2, check favorite visibility
 * 3, check sub comment visibility
 */
public class FragmentUserPrivacy extends BukaHDBaseFragment implements View.OnClickListener {
	/**
	 * Back stack entry name that closeSelf pops to.
	 */
	public static String backStackName = "cn.elvetro.manga.ui.hd.FragmentUserPrivacy";
	
	private AccountChangeListener accountListener = new AccountChangeListener();
	private UpdateTask favoriteTask, commentTask;
	private HDViewLoadingBox loadingBox;
	private CheckBox favoriteCheckBox, commentCheckBox;
	private boolean commentShown = true, favoriteShown = true;
	
	/**
	 * mask is 1 for favorites and 2 for comments. Example: score 2 with mask 1 gives 3, and score
	 * 3 with mask 2 gives 1. The new value is stored and saved only when the server returns code
	 * 0, so a failed call leaves the session unchanged.
	 */
	private synchronized MessageResponse updatePrivacy(int mask) {
		int score = UserSession.getInstance().getUserInfo().getScore() ^ mask;
		ApiClient apiClient = new ApiClient();
		MessageResponse rs = apiClient.setMask(UserSession.getInstance().getUserInfo().getNickname(), score);
		if (rs!=null && rs.code==0) {
			UserSession.getInstance().getUserInfo().setScore(score);
			UserSession.getInstance().saveUserPoint(getActivity());
		}
		return rs;
	}
	
	private void refreshCheckBoxes() {
		// A set bit means hidden: bit 1 hides favorites and bit 2 hides comments. Example: score 3
		// leaves both boxes unchecked, score 2 checks only favorites.
		int privacy = UserSession.getInstance().getUserInfo().getScore();
		favoriteShown = true;
		if ((privacy & 1) == 1) favoriteShown = false;
		favoriteCheckBox.setChecked(favoriteShown);
		commentShown = true;
		if ((privacy & 2) == 2) commentShown = false;
		commentCheckBox.setChecked(commentShown);
	}
	
	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btnOk, null);
		builder.show();
	}
	
	private void closeSelf() {
		if (!getActivity().getSupportFragmentManager().popBackStackImmediate(backStackName, 0)) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	private void toggleFavorite() {
		// The box is flipped before the request; the result handler then redraws it from the
		// stored bits, which confirms or restores it.
		favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
		// A cancelled AsyncTask does not reach onPostExecute, so of several quick clicks only the
		// newest task reports a result.
		if (favoriteTask != null && favoriteTask.getStatus() != AsyncTask.Status.FINISHED) {
			favoriteTask.cancel(true);
		}
		favoriteTask = new UpdateTask(1);
		favoriteTask.executeTask(new Void[0]);
	}
	
	private void toggleComment() {
		commentCheckBox.setChecked(!commentCheckBox.isChecked());
		if (commentTask != null && commentTask.getStatus() != AsyncTask.Status.FINISHED) {
			commentTask.cancel(true);
		}
		commentTask = new UpdateTask(2);
		commentTask.executeTask(new Void[0]);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:{
				closeSelf();
				break;
			}
			case R.id.layout_show_favorite:{
				toggleFavorite();
				break;
			}
			case R.id.layout_show_comment:{
				toggleComment();
				break;
			}
			default:{
				break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// Returns no view when logged out, leaving the checkbox fields unset.
		if (!UserSession.getInstance().isLoggedIn()) return view;
		view = inflater.inflate(R.layout.hd_fragment_user_privacy, container, false);
		
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		view.findViewById(R.id.layout_show_favorite).setOnClickListener(this);
		view.findViewById(R.id.layout_show_comment).setOnClickListener(this);
		
		favoriteCheckBox = (CheckBox) view.findViewById(R.id.cb_favorite);
		commentCheckBox = (CheckBox) view.findViewById(R.id.cb_comment);
		loadingBox = (HDViewLoadingBox) view.findViewById(R.id.loading_box);
		
		refreshCheckBoxes();
		
		// Registered with each view and removed in onDestroyView.
		UserSession.getInstance().addListener(accountListener);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		UserSession.getInstance().removeListener(accountListener);
		// Unfinished updates are cancelled with the view, so their results are not delivered to a
		// torn-down screen.
		if (favoriteTask != null && favoriteTask.getStatus() != AsyncTask.Status.FINISHED) favoriteTask.cancel(true);
		if (commentTask != null && commentTask.getStatus() != AsyncTask.Status.FINISHED) commentTask.cancel(true);
	}
	
	class AccountChangeListener implements UserSession.LogoutListener {
		@Override  //logout
		public void onLogout() {
			refreshCheckBoxes();
		}
	}
	
	class UpdateTask extends BaseAsyncTask {
		private int type = 0;
		public UpdateTask(int type) {
			this.type = type;
		}
		
		/**
		 * Runs on the background thread, so the network call and the local save both happen off
		 * the UI thread.
		 */
		protected MessageResponse runUpdate(Void... params) {
			return updatePrivacy(type);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runUpdate((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object rs) {
			onUpdateResult((MessageResponse) rs);
		}
		
		protected void onUpdateResult(MessageResponse rs) {
			super.onPostExecute(rs);
			if (loadingBox != null) loadingBox.hide();
			// Three outcomes: success fires the session notification so registered screens redraw;
			// a failure carrying message3 text shows it in a dialog; any other failure, including
			// a null response, shows a centered toast and redraws the boxes from the unchanged
			// score.
			if (rs!=null && rs.code==0) {
				UserSession.getInstance().notifyLogout();
			} else if (rs!=null && !TextUtils.isEmpty(rs.message3)) {
				showAlert(rs.message3);
			} else {
				String str = getActivity().getString(R.string.hd_update_failed);
				Toast toast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				refreshCheckBoxes();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingBox != null) {
				// Shows the updating text for 1000 ms; onUpdateResult also hides the box when the
				// result arrives.
				loadingBox.showTextThenHide(1000L, R.string.hd_updating);
			}
		}
	}
}
