/*
 * Shows the session user's header, a count of collected manga read from the local history table,
 * and four entry rows whose clicks go to the host activity when it implements UserCenterListener.
 * A UrlBitmapLoader created in onCreate fetches the avatar bitmap, and onBitmapLoaded applies only
 * results tagged 101. refreshUserInfo runs when the view is built and again on each logout
 * notification received while the view exists. Listener registration follows the view lifecycle,
 * while the loader follows the fragment lifecycle.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;

public class FragmentUserCenter extends BukaHDBaseFragment implements View.OnClickListener, UrlBitmapLoader.OnBitmapListener, UserSession.LogoutListener {
	/* client listener */
	public interface UserCenterListener {
		public void onEditInfoClick();
		public void onCommentClick();
		public void onPrivacyClick();
		public void onOtherClick();
	}
	
	private UserCenterListener listener;
	private ImageView avatarView;
	private TextView nameView;
	private UrlBitmapLoader avatarLoader;
	
	/**
	 * Reads the session user afresh on each call, so after a logout the header shows whatever user
	 * info the session then holds. The tag 101 must match the check in onBitmapLoaded.
	 */
	private void refreshUserInfo() {
		SessionUser userInfo = UserSession.getInstance().getUserInfo();
		nameView.setText(userInfo.getAvatarUrl());
		avatarLoader.enqueue(101, userInfo.getCity());
	}
	
	@Override // bitmap load
	public void onBitmapLoaded(int type, Bitmap bmp) {
		// Other tags and null bitmaps are ignored, and nothing is set when avatarView is null.
		if (type == 101 && bmp != null) {
			if (avatarView != null) {
				avatarView.setImageBitmap(bmp);
			}
		}
	}
	
	@Override // account callback
	public void onLogout() {
		refreshUserInfo();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the interface, listener stays null and every row
		// click is ignored.
		if (activity instanceof UserCenterListener) {
			listener = (UserCenterListener) activity;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.user_comment:{
				if (listener != null) {
					listener.onCommentClick();
				}
				break;
			}
			case R.id.edit_user_info:{
				if (listener != null) {
					listener.onEditInfoClick();
				}
				break;
			}
			case R.id.user_privacy:{
				if (listener != null) {
					listener.onPrivacyClick();
				}
				break;
			}
			case R.id.user_other:{
				if (listener != null) {
					listener.onOtherClick();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		avatarLoader = new UrlBitmapLoader();
		avatarLoader.setListener(1, this);
		// The cache directory uses the getUserId() value at creation time and is not changed
		// afterwards.
		avatarLoader.setCacheDir(AppPaths.getUserDir(UserSession.getInstance().getUserInfo().getUserId()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hd_fragment_user_center, container, false);
		
		avatarView = (ImageView) v.findViewById(R.id.user_head);
		nameView = (TextView) v.findViewById(R.id.user_name);
		TextView favoriteNum = (TextView) v.findViewById(R.id.user_favorite_num);
		
		v.findViewById(R.id.edit_user_info).setOnClickListener(this);
		v.findViewById(R.id.user_comment).setOnClickListener(this);
		v.findViewById(R.id.user_privacy).setOnClickListener(this);
		v.findViewById(R.id.user_other).setOnClickListener(this);
		
		refreshUserInfo();
		// Registered with the view and removed in onDestroyView, so logout refreshes only reach a
		// built view.
		UserSession.getInstance().addListener(this);
		
		int num = 0;
		MangaHistoryTable database = new MangaHistoryTable();
		// The count stays 0 when the table fails to init; release is only called after a
		// successful init.
		if (database.init(getActivity())) {
			num = database.countCollected();
			database.release();
		}
		String strNum = getString(R.string.hd_user_favorite_num, num);
		// The formatted string is parsed as HTML, so the resource can wrap the count in markup.
		favoriteNum.setText(Html.fromHtml(strNum));
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UserSession.getInstance().removeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released in onDestroy, not onDestroyView, because it is created in onCreate and outlives
		// view recreation.
		avatarLoader.release();
		avatarLoader = null;
	}
}
