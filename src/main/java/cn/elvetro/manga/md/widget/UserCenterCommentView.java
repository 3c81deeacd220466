/*
 * A list row that shows one of a user's comments. The constructor styles the row, inflates its
 * layout and installs span touch handling on the content text. setModel copies a ChatMessage's
 * fields into the views and shows the thumbnail grid only when the message has pictures.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.SpanTouchMovement;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.wbk.ui.R;

public class UserCenterCommentView extends RelativeLayout {
	private ChatMessage commentInfo;
	private TextView nameView;
	private TextView timeView;
	private TextView contentView;
	private TextView commentNumView;
	private CommentThumbGridLayout picsLayout;
	
	public UserCenterCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.item_background_white);
		setPadding(DisplayUtil.dipToPx(16.0F, context), DisplayUtil.dipToPx(18.0F, context), 0, DisplayUtil.dipToPx(18.0F, context));
		LayoutInflater.from(context).inflate(R.layout.item_user_detail_comment, this, true);
		
		nameView = (TextView) findViewById(R.id.name_tv);
		timeView = (TextView) findViewById(R.id.time_tv);
		contentView = (TextView) findViewById(R.id.comment_tv);
		SpanTouchMovement.install(contentView);
		commentNumView = (TextView) findViewById(R.id.comment_num_tv);
		picsLayout = (CommentThumbGridLayout) findViewById(R.id.pics_layout);
	}
	
	public void setModel(ChatMessage commentInfo){
		this.commentInfo = commentInfo;
		nameView.setText(this.commentInfo.mangaName);
		timeView.setText(this.commentInfo.timeInText);
		// A positive versionCode selects content; otherwise the text field is shown.
		contentView.setText(this.commentInfo.versionCode > 0 ? this.commentInfo.content : this.commentInfo.text);
		commentNumView.setText(String.valueOf(this.commentInfo.replyCount));
		// Null and empty thumbnail arrays are treated alike and hide the grid, so a reused row
		// does not show the previous message's pictures.
		if (commentInfo.thumbnails == null || commentInfo.thumbnails.length == 0) {
			picsLayout.setVisibility(View.GONE);
		} else {
			picsLayout.setVisibility(View.VISIBLE);
			picsLayout.setPics(commentInfo.thumbnails);
		}
	}
}
