/*
 * Shows the logged-in user's own comments and the replies to them as two lists in one pane,
 * switched by a two-tab bar. onCreateView builds both lists for the session user's id, wires their
 * item callbacks to the host's CommentCenterListener and their state listeners to a shared
 * empty-tips label, then selects the starting tab. Each list is refreshed when its tab is shown
 * until it reports onListLoaded, and the loaded flags are cleared whenever the view is rebuilt.
 * When logged out no view is created.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewPagerTabbar;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.Comment;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;

/**
 * page control:
 * 1, back
 * 2, switch comment list & replies list
 */
public class FragmentUserCommentCenter extends BukaHDBaseFragment implements View.OnClickListener, ViewPagerTabbar.TabChangeListener {
	/* client listener */
	public interface CommentCenterListener {
		public void onCommentCountChanged(int cid);
		public void onRepliesCountChanged(int repliesCount, int uid, int floor);
		/**
		 * CommentCallback calls this with a message's disId and userId, in that order.
		 */
		public void onPageChanged(int cid, int page);
		public void onUserSelected(int uid);
	}
	
	private CommentCenterListener listener;
	private TextView emptyTipsView;
	private HDViewUserCommentList commentList;
	private HDViewCommentRepliesList repliesList;
	/**
	 * Read from the "reply_type" argument; 2 opens the replies tab first, any other value the
	 * comments tab.
	 */
	private int replyType = 0;
	
	private void closeSelf() {
		if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	@Override // tab callback
	public void onTabSelected(int oldTabIndex, int curTabIndex) {
		// Tab events that arrive before both lists exist are ignored.
		if (commentList == null || repliesList == null) return;
		switch(curTabIndex){
			case 0:{
				// For tab 0 this condition holds on every call, reselection included, so the
				// comments list is shown each time; tab 1 only reacts when coming from another
				// tab.
				if ((oldTabIndex==curTabIndex && curTabIndex == 0) ||(oldTabIndex!=curTabIndex)) {
					// Skips the reload once the comments list has reported onListLoaded.
					if (!commentListLoaded) commentList.refresh();
					commentList.setVisibility(View.VISIBLE);
					repliesList.setVisibility(View.GONE);
				}
				break;
			}
			case 1:{
				if (oldTabIndex != curTabIndex) {
					if (!repliesListLoaded) repliesList.refresh();
					repliesList.setVisibility(View.VISIBLE);
					commentList.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
	
	public void setListener(CommentCenterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_btn:{
				closeSelf();
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			replyType = bundle.getInt("reply_type", 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Returns null when logged out, so the fragment has no view and the list fields stay null.
		if (!UserSession.getInstance().isLoggedIn()) return v;
		// Both lists are keyed by the getUserId() value of the session user.
		int uid = UserSession.getInstance().getUserInfo().getUserId();
		// Cleared so a rebuilt view loads both lists again on first display.
		commentListLoaded = false;
		repliesListLoaded = false;
		v = inflater.inflate(R.layout.hd_fragment_user_comment_center, container, false);
		
		v.findViewById(R.id.back_btn).setOnClickListener(this);
		
		emptyTipsView = (TextView) v.findViewById(R.id.empty_tips);
		commentList = (HDViewUserCommentList) v.findViewById(R.id.user_comment);
		commentList.setUid(uid);
		commentList.setCallback(commentCallback);
		commentList.setIViewNetListItemListener(commentListListener);
		commentList.setAdapter(null);
		
		repliesList = (HDViewCommentRepliesList) v.findViewById(R.id.user_comment_replies);
		repliesList.setUid(uid);
		repliesList.setCallback(repliesCallback);
		repliesList.setIViewNetListItemListener(repliesListListener);
		repliesList.setAdapter(null);
		
		ViewSwitchPagerTabbar tabbar = (ViewSwitchPagerTabbar) v.findViewById(R.id.tabbar);
		tabbar.setNum(2);
		tabbar.addTab(getResources().getString(R.string.userCommentsMain));
		tabbar.addTab(getResources().getString(R.string.userCommentsReply));
		tabbar.setViewPagerTabBarListener(this);
		// Runs after the tab listener is set and both lists are configured, so any tab callback
		// raised here finds both lists non-null.
		tabbar.selectTab((replyType == 2 ? 1 : 0));

		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases whichever lists exist when the view goes away; the next view creates new ones.
		if (commentList != null) {
			commentList.release();
		}
		if (repliesList != null) {
			repliesList.release();
		}
	}
	
	/* sub view call back */
	private CommentCallback commentCallback = new CommentCallback();
	private RepliesCallback repliesCallback = new RepliesCallback();
	
	/**
	 * Forwards message fields to the host: onContentOpen passes disId and userId, onCommentsOpen
	 * passes mangaId.
	 */
	class CommentCallback implements HDViewUserCommentList.CommentActionListener {
		@Override
		public void onContentOpen(ChatMessage message) {
			if (listener != null) {
				listener.onPageChanged(message.disId, message.userId);
			}
		}
		
		@Override
		public void onCommentsOpen(ChatMessage message) {
			if (listener != null) {
				listener.onCommentCountChanged(message.mangaId);
			}
		}
	}
	
	/**
	 * Forwards the tapped user id, or a comment's parentId, userId and floor when replying to it.
	 */
	class RepliesCallback implements HDViewCommentRepliesList.ReplyActionListener {
		@Override
		public void onHeadClick(int uid) {
			if (listener != null) {
				listener.onUserSelected(uid);
			}
		}
		
		@Override
		public void onReply(Comment comment) {
			if (listener != null) {
				listener.onRepliesCountChanged(comment.parentId, comment.userId, comment.floor);
			}
		}
	}
	
	/* list state listeners */
	private RepliesListListener repliesListListener = new RepliesListListener();
	private CommentListListener commentListListener = new CommentListListener();
	/**
	 * Set once the matching list reports onListLoaded and cleared when the view is created again.
	 */
	private boolean commentListLoaded = false;
	private boolean repliesListLoaded = false;
	
	/**
	 * Both state listeners share emptyTipsView: a load start hides it and an empty result shows it
	 * with text for that list.
	 */
	class CommentListListener implements HDViewNetListBase.ListStateListener {
		@Override
		public void onListStart() {
			emptyTipsView.setVisibility(View.GONE);
		}
		
		@Override
		public void onListEmpty() {
			emptyTipsView.setText(R.string.hd_user_comment_empty);
			emptyTipsView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onListLoaded() {
			commentListLoaded = true;
		}
	}
	
	/**
	 * Same as CommentListListener but with the replies empty text and flag.
	 */
	class RepliesListListener implements HDViewNetListBase.ListStateListener {
		@Override
		public void onListStart() {
			emptyTipsView.setVisibility(View.GONE);
		}
		
		@Override
		public void onListEmpty() {
			emptyTipsView.setText(R.string.hd_comment_replies_empty);
			emptyTipsView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onListLoaded() {
			repliesListLoaded = true;
		}
	}
}
