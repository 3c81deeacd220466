/*
 * Comment screen for one manga. start packs the manga id, title, closed flag and its notice into
 * extras, and initViews reads them and sets up the toolbar and ViewMangaCommentList. The compose
 * button stays disabled until the list first loads. Both it and the empty-state button open the
 * editor with request code 101, and a return with result 8 refreshes the list. When comments are
 * closed, the list is never loaded and a notice is shown instead; the list is released in
 * onDestroy.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityMangaComment extends BukaTranslucentActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private TextView titleView;
	private ImageView actButton;
	private View shadowView;
	private LinearLayout emptyTips;
	private TextView closedTips;
	private ViewMangaCommentList commentList;

	private int mangaId;
	private String title;
	private boolean commentClosed = false;
	private String commentTips;

	public static void start(Context context, int mid, String title, boolean commentClosed, String commentTips) {
		Intent intent = new Intent(context, ActivityMangaComment.class);
		intent.putExtra("mid", mid);
		intent.putExtra("title", title);
		intent.putExtra("comment_closed", commentClosed);
		intent.putExtra("comment_tips", commentTips);
		context.startActivity(intent);
	}

	private void initViews() {
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no manga to show, so the screen closes before any view is wired.
		if (bundle == null) {
			finish();
			return;
		}

		mangaId = bundle.getInt("mid", 0);
		title = bundle.getString("title", "");
		commentClosed = bundle.getBoolean("comment_closed");
		commentTips = bundle.getString("comment_tips", "");

		// 标题栏
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(view -> finish());
		titleView = (TextView) findViewById(R.id.title);
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		actButton = (ImageView) findViewById(R.id.iv_act);
		actButton.setOnClickListener(this);
		// onLoadSucceeded enables it, so the top button can't open the editor until a load has
		// succeeded.
		actButton.setEnabled(false);

		shadowView = findViewById(R.id.view_shadow);
		shadowView.setAlpha(0);

		// 空界面
		emptyTips = (LinearLayout) findViewById(R.id.emptyTips);
		findViewById(R.id.emptyTipsBtn).setOnClickListener(this);
		// 评论关闭提示
		closedTips = (TextView) findViewById(R.id.commentClosedTips);

		// 评论列表
		commentList = (ViewMangaCommentList) findViewById(R.id.mangaCommentList);
		if (commentList != null) {
			commentList.initList(null);
			commentList.setMangaId(mangaId);
			commentList.setTitle(title);
			commentList.setIViewNetListItemListener(new ViewNetListBase.ItemListener() {
				@Override
				public void onLoadSucceeded() {
					actButton.setEnabled(true);
				}

				@Override
				public void onLoadFailed() {
					emptyTips.setVisibility(View.VISIBLE);
				}

				@Override
				public void onItemsEmpty() {
					emptyTips.setVisibility(View.GONE);
				}
			});
			// With comments closed, refresh is skipped, and a custom notice, when given, replaces
			// the layout's default text.
			if (!commentClosed) {
				commentList.refresh();
			} else {
				closedTips.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(commentTips)) {
					closedTips.setText(commentTips);
				}
			}
		}
	}

	private void releaseCommentList() {
		if (commentList != null) {
			commentList.release();
		}
	}

	private void openCommentEditor() {
		// Uses request code 101, which onActivityResult checks for.
		commentList.openPostComment(this, 101, title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 8 from the editor started with 101 triggers a reload.
		if (requestCode == 101 && resultCode == 8) {
			commentList.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emptyTipsBtn:
			openCommentEditor();
			break;
		case R.id.iv_act:
			openCommentEditor();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_manga_comment);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// The list is released before the activity's own teardown runs.
		releaseCommentList();
		super.onDestroy();
	}

}
