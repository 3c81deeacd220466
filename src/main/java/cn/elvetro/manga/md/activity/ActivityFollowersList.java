/*
 * Lists a user's following or followers, picked by the follow_type extra that start supplies.
 * onCreate reads the extras, configures ViewFollowersList with the user id, the signed-in user's
 * name and the type, refreshes it, and then sets the title. On a failed load the list is swapped
 * for an EmptyView with text chosen by type. Opening type 1 clears the unread notice count and
 * cancels a completion notification.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.service.DownloadNotifier;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewFollowersList;
import cn.elvetro.manga.ui.ViewNetListBase;
import cn.elvetro.wbk.ui.R;

public class ActivityFollowersList extends BukaTranslucentActivity implements ViewNetListBase.ItemListener {
	/**
	 * The extra keys used here must match those read in readIntentExtras.
	 */
	public static void start(Activity activity, int userId, int followType) {
		Intent intent = new Intent(activity, ActivityFollowersList.class);
		intent.putExtra("userID", userId);
		intent.putExtra("follow_type", followType);
		activity.startActivity(intent);
	}

	private EmptyView emptyView;
	private ViewFollowersList followersListView;
	private Toolbar toolbar;
	private TextView titleView;
	private String currentUserName;

	private int userId;
	private int followType;

	/**
	 * Types 0 to 3 pick the title; any other value leaves it empty.
	 */
	private void updateTitle() {
		String title = "";
		switch (followType) {
		case 0:
			title = getString(R.string.my_following);
			break;
		case 1:
			title = getString(R.string.my_followers);
			break;
		case 2:
			title = getString(R.string.his_following);
			break;
		case 3:
			title = getString(R.string.his_followers);
			break;
		}

		titleView.setText(title);
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.title);

		followersListView = (ViewFollowersList) findViewById(R.id.listView);
		followersListView.setIViewNetListItemListener(this);
		// Must come after readIntentExtras has filled these fields, and before refresh so the
		// first request uses them.
		followersListView.configure(userId, currentUserName, followType);
		followersListView.refresh();

		emptyView = (EmptyView) findViewById(R.id.viewEmpty);
		emptyView.setVisibility(View.GONE);
	}

	private void readIntentExtras() {
		userId = getIntent().getIntExtra("userID", 0);
		// finish does not return from the method, so the rest of onCreate still runs with id 0.
		if (userId == 0) {
			finish();
		}

		followType = getIntent().getIntExtra("follow_type", 0);
		currentUserName = UserSession.getInstance().getUserInfo().getUserName();
	}

	@Override
	public void onLoadFailed() {
		followersListView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);

		// A type outside 0 to 3 leaves the empty text null.
		String text = null;
		switch (followType) {
		case 0:
			text = getString(R.string.my_following_null_tips);
			break;
		case 1:
			text = getString(R.string.my_follower_null_tips);
			break;
		case 2:
			text = getString(R.string.his_following_null_tips);
			break;
		case 3:
			text = getString(R.string.his_follower_null_tips);
			break;
		}
		emptyView.setEmptyText(text);
	}

	@Override
	public void onItemsEmpty() {

	}

	@Override
	public void onLoadSucceeded() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_follower_list);

		readIntentExtras();
		initViews();
		updateTitle();

		// Type 1 means the user's own followers, so viewing it clears the matching notice count.
		if (followType == 1) {
			UnreadCount.getInstance().setNoticeCount(0);
			new DownloadNotifier(this).cancelComplete();
		}
	}
}
