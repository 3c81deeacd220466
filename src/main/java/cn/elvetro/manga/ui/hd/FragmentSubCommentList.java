/*
 * Shows the replies under one parent comment and routes back, post and reply actions to a host
 * listener. The host sets the listener, parent cid and owner uid before the view is built, and
 * onCreateView copies the parent cid and a reset flag into the HDViewMangaSubCommentList and
 * starts a refresh. Post requests go out through listener.openPostComment with this fragment as
 * the PostResultListener, so a successful post comes back to onPostSucceeded and reloads the list.
 * The list view is released and dropped in onDestroyView.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;

/**
 * page control:
 * 1, back
 * 2, add sub comment
 */
public class FragmentSubCommentList extends BukaHDBaseFragment implements View.OnClickListener, FragmentPostComment.PostResultListener, HDViewMangaSubCommentList.Callback {
	/* sub comment page actions listener */
	public interface SubCommentActionListener {
		/**
		 * replyFloor and parentUid are passed as 0 when the post targets the parent comment itself
		 * rather than one reply under it.
		 */
		public void openPostComment(int parentCid, int replyFloor, int parentUid, FragmentPostComment.PostResultListener listener);
		public void onCommentPosted(int parentCid);
	}
	
	private HDViewMangaSubCommentList subCommentList;
	private int orientation;
	private SubCommentActionListener listener;
	public void setListener(SubCommentActionListener authorActionListener) {
		this.listener = authorActionListener;
	}
	
	/**
	 * Must be set before onCreateView, which copies it into the list view.
	 */
	private int parentCid;
	public void setParentCid(int parentCid) {
		this.parentCid = parentCid;
	}
	private int ownerUid;
	public void setOwnerUid(int ownerUid) {
		this.ownerUid = ownerUid;
	}
	/**
	 * Pops the top back stack entry, and if nothing was popped removes this fragment directly.
	 */
	private void closeSelf() {
		if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_bt:{
				closeSelf();
				break;
			}
			case R.id.post_comment:{
				if (listener != null && subCommentList != null) {
					// A false result from checkPostPermission() leaves the post screen closed.
					if (!subCommentList.checkPostPermission()) break;
					listener.openPostComment(parentCid, 0, 0, this);
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Compares with the last orientation handled, so onEmpty() runs only when the orientation
		// value changes; the field starts at 0 and is updated only here.
		if (orientation != config.orientation) {
			subCommentList.onEmpty();
			orientation = config.orientation;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.hd_fragment_sub_comment_list, container, false);
		
		root.findViewById(R.id.back_bt).setOnClickListener(this);
		root.findViewById(R.id.post_comment).setOnClickListener(this);
		
		// reset is true only for a logged-in user whose getUserId() value equals ownerUid. It
		// stays false when logged out.
		boolean reset = false;
		if (UserSession.getInstance().isLoggedIn()) {
			int uid = UserSession.getInstance().getUserInfo().getUserId();
			reset = (uid == ownerUid);
		}
		
		subCommentList = (HDViewMangaSubCommentList) root.findViewById(R.id.sub_comment_list);
		subCommentList.setParentCid(parentCid);
		subCommentList.setReset(reset);
		subCommentList.setAdapter(null);
		subCommentList.setCallback(this);
		subCommentList.refresh();
		
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (subCommentList!=null) {
			subCommentList.release();
			subCommentList=null;
		}
	}
	
	@Override // comment callback
	public void onReplyClick(ChatMessage message) {
		if (listener==null) return;
		// A message whose disId equals the parent cid and whose mangaId is positive is treated as
		// the parent itself, so the reply gets floor and uid 0; any other message passes its disId
		// as the reply floor and its userId as the parent uid. Example: parentCid 42 with disId 42
		// and mangaId 7 gives openPostComment(42, 0, 0, this).
		if (message.disId == parentCid && message.mangaId > 0) {
			this.listener.openPostComment(parentCid, 0, 0, this);
		} else {
			this.listener.openPostComment(parentCid, message.disId, message.userId, this);
		}
	}
	
	@Override // comment callback
	public void onAvatarClick(int uid) {
		// Forwards the tapped uid to the listener's onCommentPosted.
		if (this.listener!=null) this.listener.onCommentPosted(uid);
	}
	
	@Override // post callback
	public void onPostSucceeded(int objType, int objID, int replyFloor, int parentUid, String content) {
		// Reloads the list so the newly posted comment shows up.
		subCommentList.refresh();
	}
	
	@Override // post callback
	public void onPostFailed(int objType, int objID, int replyFloor, int parentUid, String content) {
	}
}
