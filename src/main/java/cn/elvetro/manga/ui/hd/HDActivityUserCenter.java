/*
 * Hosts the logged-in user's center in a fixed-size window, stacking fragments in R.id.container.
 * onCreate finishes at once when no user is logged in. Otherwise it sizes the window and runs
 * UserInfoLoadTask, which on success updates and saves the session user and adds
 * FragmentUserCenter as the base screen. Each callback class routes events from one fragment to
 * helpers that push further fragments onto the back stack or start other activities. onBackPressed
 * lets the post and edit fragments handle back first, and orientation changes resize the window.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.UserDetailResult;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;

public class HDActivityUserCenter extends BukaHDBaseFragmentActivity implements
		HDViewLoadingBox.LoadingBoxListener, FragmentUserCenter.UserCenterListener {
	/**
	 * The last orientation seen, kept so the window is resized only when the orientation really
	 * changes.
	 */
	private int orientation, titleBarHeight;
	/**
	 * Pixel sizes set in onCreate from 408dp wide, a 612dp height cap and a 48dp title bar.
	 */
	private int contentWidth, maxContentHeight;
	private FragmentPostComment postCommentFragment;
	private FragmentEditUserInfo editUserInfoFragment;
	private HDViewLoadingBox loadingBox;
	private UserInfoLoadTask userInfoTask;
	/**
	 * The reply type from the "message" extra. When it is not zero, the matching comment list
	 * opens after user info has loaded.
	 */
	private int messageType;

	private SubCommentCallback subCommentCallback = new SubCommentCallback();

	class SubCommentCallback implements FragmentSubCommentList.SubCommentActionListener {
		@Override
		public void onCommentPosted(int uid) {
			showOtherUserCenter(uid);
		}

		@Override
		public void openPostComment(int floorId, int floor, int uid,
				FragmentPostComment.PostResultListener l) {
			// For example, floor 3 gives hd_replyNFloor formatted with 3, while floor 0 gives the
			// plain hd_reply title.
			String title = floor > 0 ? getString(R.string.hd_replyNFloor, floor)
					: getString(R.string.hd_reply);
			showPostComment(0, floorId, floor, uid,
					title, l);
		}
	}

	private OtherCommentCallback otherCommentCallback = new OtherCommentCallback();

	class OtherCommentCallback implements FragmentOtherUserComment.CommentCallback {
		@Override
		public void onCommentChanged(int page, int pageSize) {
			showSubComments(page, pageSize);
		}

		@Override
		public void onCommentCountChanged(int mid) {
			openMangaDetail(mid);
		}
	}

	private OtherUserCenterCallback otherUserCenterCallback = new OtherUserCenterCallback();

	class OtherUserCenterCallback implements FragmentOtherUserCenter.UserActionListener {
		@Override
		public void onCommentClicked(int uid, String username) {
			FragmentOtherUserComment fragment = new FragmentOtherUserComment();
			Bundle args = new Bundle();
			args.putInt("uid", uid);
			args.putString("username", username);
			fragment.setArguments(args);
			fragment.setCallback(otherCommentCallback);
			// Screens opened from these callbacks are added on top and put on the back stack, so
			// back returns to the screen beneath.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).addToBackStack(null)
					.commit();
		}

		@Override
		public void onFavoriteClicked(int uid, String username) {
			// Favorites open in a separate activity, which needs a uid and username to show
			// anything.
			Intent intent = new Intent(HDActivityUserCenter.this,
					HDActivityUserFavoriteGrid.class);
			intent.putExtra("uid", uid);
			intent.putExtra("username", username);
			startActivity(intent);
		}
	}

	private UserCommentCallback userCommentCallback = new UserCommentCallback();

	class UserCommentCallback implements FragmentUserCommentCenter.CommentCenterListener {

		@Override
		public void onPageChanged(int page, int pageSize) {
			showSubComments(page, pageSize);
		}

		@Override
		public void onCommentCountChanged(int mid) {
			openMangaDetail(mid);
		}

		@Override
		public void onUserSelected(int uid) {
			showOtherUserCenter(uid);
		}

		@Override
		public void onRepliesCountChanged(int commentId, int commentUid,
				int floor) {
			String title = floor > 0 ? getString(R.string.hd_replyNFloor, floor)
					: getString(R.string.hd_reply);
			showPostComment(0, commentId, floor,
					commentUid, title, null);
		}
	}

	class UserInfoLoadTask extends BaseAsyncTask {

		/**
		 * Runs off the UI thread and fetches details for the session user's nickname. applyResult
		 * then handles the reply on the UI thread.
		 */
		protected UserDetailResult loadInBackground(Void... arg0) {
			ApiClient client = new ApiClient();
			return client.getUserInfoEx(UserSession.getInstance().getUserInfo().getNickname());
		}

		protected void applyResult(UserDetailResult result) {
			super.onPostExecute(result);

			if (loadingBox != null) {
				loadingBox.hide();
			}

			// Data is applied only when the code is 0 and the returned userId matches the session
			// user, so a reply for another account leaves the session untouched.
			if (result != null && result.code == 0
					&& result.userId == UserSession.getInstance().getUserInfo().getUserId()) {
				SessionUser info = UserSession.getInstance().getUserInfo();
				info.setAvatarUrl(result.name);
				info.setCity(result.head);
				info.setAge(result.gender);
				info.setSchool(result.birthday);
				info.setProvince(result.area);
				info.setBirthday(result.intro);
				info.setScore(result.mask);

				UserSession.getInstance().saveUser(HDActivityUserCenter.this);
				UserSession.getInstance().notifyLogout();
				// The base screen is added without the back stack, and only after a successful
				// load.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, new FragmentUserCenter()).commit();

				// Added after the base fragment so the comment list sits on top of it.
				if (messageType != 0)
					showUserComments(messageType);
			} else if (loadingBox != null) {
				loadingBox.showError(0);
			}
			// Every result is passed here, including null and failed ones.
			LoginExpiredHandler.handleErrorResult(HDActivityUserCenter.this,
					result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult((UserDetailResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingBox != null) {
				loadingBox.hideAfterDelay(1000L);
			}
		}
	}

	private void showSubComments(int parentCid2, int ownerUid) {
		FragmentSubCommentList fragment = new FragmentSubCommentList();
		fragment.setListener(subCommentCallback);
		fragment.setParentCid(parentCid2);
		fragment.setOwnerUid(ownerUid);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment).addToBackStack(null).commit();
	}

	private void showPostComment(int refer, int referId, int commentId,
			int parentUid, String title, FragmentPostComment.PostResultListener l) {
		// Kept in a field and tagged with its class name so onBackPressed can offer back to it
		// first.
		postCommentFragment = new FragmentPostComment();
		postCommentFragment.setTarget(refer, referId, commentId, parentUid,
				title, l);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, postCommentFragment, FragmentPostComment.class.getName())
				.addToBackStack(null).commit();
	}

	private void showOtherUserCenter(int uid) {
		FragmentOtherUserCenter fragment = new FragmentOtherUserCenter();
		Bundle args = new Bundle();
		args.putInt("uid", uid);
		fragment.setArguments(args);
		fragment.setActionListener(otherUserCenterCallback);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment).addToBackStack(null).commit();
	}

	private void openMangaDetail(int mangaId) {
		// Ids strictly between 1000000 and 2000000 get a toast and no detail screen. For example,
		// 1500000 is refused, while 1000000 opens normally.
		if (mangaId > 1000000 && mangaId < 2000000) {
			// 游戏评论
			Toast.makeText(HDActivityUserCenter.this,
					R.string.hd_not_support_game_comment, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Intent intent = new Intent(HDActivityUserCenter.this,
				HDActivityMangaDetail.class);
		// The detail screen opens at page 1 with the default refer value.
		intent.putExtra("mid", mangaId);
		intent.putExtra("page", 1);
		intent.putExtra("refer", ReferConstants.REFER_DEFAULT);
		startActivity(intent);
	}

	private void adjustWindowSize() {
		Resources resources = Resources.getSystem();
		// The status bar height is read from the platform's status_bar_height dimension.
		int sbId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		int statusBarHeight = resources.getDimensionPixelSize(sbId);
		int screenHeight = DisplayUtil.getScreenHeight(this);

		// For example, at density 2 with a 1280px screen and a 50px status bar, 1280 - 50 - 96 =
		// 1134, which is below the 1224 cap and is kept. The width is always contentWidth.
		int height = screenHeight - statusBarHeight - titleBarHeight;
		if (height > maxContentHeight)
			height = maxContentHeight;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = contentWidth;
		params.height = height;
		getWindow().setAttributes(params);
	}

	private void loadUserInfo() {
		// A load still in progress is cancelled before a new one starts, so the older result is
		// not applied.
		if (userInfoTask != null
				&& userInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
			userInfoTask.cancel(true);
		}
		userInfoTask = new UserInfoLoadTask();
		userInfoTask.executeTask(new Void[0]);
	}

	@Override
	public void onEditInfoClick() {
		// Kept in a field so onBackPressed can ask it whether unsaved changes should hold back the
		// exit.
		editUserInfoFragment = new FragmentEditUserInfo();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, editUserInfoFragment, FragmentEditUserInfo.class.getName())
				.addToBackStack(null).commit();
	}

	@Override
	public void onCommentClick() {
		showUserComments(0);
	}

	/**
	 * replyType is 0 from the comment button, or comes from the "message" extra.
	 */
	public void showUserComments(int replyType) {
		FragmentUserCommentCenter fragment = new FragmentUserCommentCenter();
		fragment.setListener(userCommentCallback);
		Bundle args = new Bundle();
		args.putInt("reply_type", replyType);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onPrivacyClick() {
		FragmentUserPrivacy privacyFragment = new FragmentUserPrivacy();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, privacyFragment).addToBackStack(null)
				.commit();
	}

	@Override
	public void onTipsClick(int type) {
		// A tips click reloads user info. On success this adds another FragmentUserCenter to the
		// container.
		loadUserInfo();
	}

	@Override
	public void onOtherClick() {
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs only if neither fragment consumes the press. The post
		// fragment is asked first, then the edit fragment. A fragment that was never created or is
		// not added is skipped, and once the post fragment consumes back, the edit fragment is not
		// asked.
		if ((postCommentFragment == null || !postCommentFragment.isAdded() || !postCommentFragment
				.onBackPressed())
				&& ((editUserInfoFragment == null
						|| !editUserInfoFragment.isAdded() || !editUserInfoFragment
							.confirmBackIfChanged()))) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (orientation != newConfig.orientation) {
			adjustWindowSize();
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_user_center);

		// Without a login nothing else is set up, so loadingBox and the sizes stay unset.
		if (!UserSession.getInstance().isLoggedIn()) {
			finish();
		} else {
			contentWidth = DisplayUtil.dipToPx(408.0F, this);
			maxContentHeight = DisplayUtil.dipToPx(612.0F, this);
			titleBarHeight = DisplayUtil.dipToPx(48.0F, this);
			orientation = getResources().getConfiguration().orientation;
			adjustWindowSize();
			messageType = getIntent().getIntExtra("message", 0);

			loadingBox = (HDViewLoadingBox) findViewById(R.id.loading_box);
			loadingBox.setViewLoadingBoxListener(this);

			loadUserInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (userInfoTask != null) {
			// Only an unfinished task is cancelled and dropped.
			if (userInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
				userInfoTask.cancel(true);
				userInfoTask = null;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A new intent carrying "message" opens that comment list on top of the current stack
		// without reloading user info.
		if (newIntent.hasExtra("message"))
			showUserComments(newIntent.getIntExtra("message", 0));
	}
}
