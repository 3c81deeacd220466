/*
 * Shows a paged list of one user's comments, fetched 50 at a time from ApiClient through the
 * paging flow of ViewNetListBase. initList must run before any load, because it builds the
 * ReplyTextFormatter and TopicAdapter that parseResult and getView rely on. Each page goes through
 * parseResult, which appends only comments whose disId is not yet in topics and reports how many
 * were added. Tapping a row opens its reply thread. A long press offers a menu that can open the
 * manga's comments or delete the viewer's own comment, and a successful delete removes that row
 * from topics.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.widget.CommentThumbGridLayout;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewMyTopicList extends ViewNetListBase implements ReplyTextFormatter.OnSpanClickListener
{
	/**
	 * Receives the outcome of DeleteCommentTask; a failure leaves the list as it is.
	 */
	class DeleteCommentListenerImpl implements DeleteCommentTask.DeleteCommentListener
	{
		@Override
		public void onDeleteFailure(int type, int errcode, String errMsg)
		{
		}

		@Override
		public void onDeleteSuccess(int disId, int type, String msg)
		{
			// Removes only the first row with the deleted disId; parseResult keeps disIds unique
			// in topics, so at most one can match.
			for(Iterator<ChatMessage> it = topics.iterator(); it.hasNext();)
			{
				ChatMessage message = it.next();
				if(message.disId == disId)
				{
					it.remove();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Binds each entry of topics to a recycled listitem_my_topic row; getItem returns null, so
	 * callers look rows up in topics by position instead.
	 */
	class TopicAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return topics == null? 0 : topics.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			// A new row has its child views looked up once and kept in a ViewHolder tag, and
			// recycled rows reuse that holder.
			ViewHolder holder = null;
			if(convertView  == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.listitem_my_topic, null);
				
				holder = new ViewHolder();
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
				holder.contentView = (TextView)convertView.findViewById(R.id.tv_content);
				SpanTouchMovement.install(holder.contentView);
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.commentIcon = (ImageView)convertView.findViewById(R.id.iv_comment);
				holder.commentNum = (TextView)convertView.findViewById(R.id.tv_num);
				holder.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
				holder.likeNum = (TextView)convertView.findViewById(R.id.like_num);
				holder.thumbLayout = (CommentThumbGridLayout)convertView.findViewById(R.id.thumb_layout);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			ChatMessage chat = topics.get(position);
			
			holder.timeView.setText(chat.timeInText);
			// Comments with versionCode above zero were parsed into content by parseResult; others
			// show their raw text.
			holder.contentView.setText((chat.versionCode > 0) ? chat.content : chat.text);
			holder.titleView.setText(chat.mangaName);
			// While there are unread replies the row shows the unread icon and that count instead
			// of the total reply count; openSubComment zeroes the counter so the total shows
			// again.
			if(chat.unreadCount > 0)
			{
				holder.commentIcon.setImageResource(R.drawable.comment_unread);
				holder.commentNum.setText(String.valueOf(chat.unreadCount));
			}
			else
			{
				holder.commentIcon.setImageResource(R.drawable.ic_main_comment);
				holder.commentNum.setText(String.valueOf(chat.replyCount));
			}
			// Likes follow the same scheme: a positive unlikeCount shows the new-like string,
			// otherwise the total likeCount.
			if(chat.unlikeCount > 0)
			{
				holder.likeIcon.setImageResource(R.drawable.ic_liked);
				holder.likeNum.setText(getResources().getString(R.string.new_like_num, chat.unlikeCount));
			}
			else 
			{
				holder.likeIcon.setImageResource(R.drawable.ic_unlike);
				holder.likeNum.setText(String.valueOf(chat.likeCount));
			}

			// Thumbnails are hidden with GONE when absent, so a recycled row does not keep the
			// previous comment's pictures.
			if(chat.thumbnails != null && chat.thumbnails.length > 0)
			{
				holder.thumbLayout.setVisibility(View.VISIBLE);
				holder.thumbLayout.setPics(chat.thumbnails);
			}
			else
			{
				holder.thumbLayout.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	//评论列表数据
	private ArrayList<ChatMessage> topics = new ArrayList<ChatMessage>();
	//删除评论任务
	private DeleteCommentTask deleteTask;
	//评论文本解析器
	private ReplyTextFormatter loader;
	private TopicAdapter adapter;	
	private DeleteCommentListenerImpl deleteListener = new DeleteCommentListenerImpl(); 
	/**
	 * User whose comments are listed; requestPage compares it with the logged-in user to choose
	 * the query.
	 */
	private int uid = 0;

	//列表事件监听器
	private ItemListener itemListener;
	
	public ViewMyTopicList(Context context) 
	{
		super(context);
	}
	
	public ViewMyTopicList(Context context,
			AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ViewMyTopicList(Context context,
			AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Opens the reply thread, passing disId as pid, then clears the unread reply and like counters
	 * locally so the row no longer shows them as new.
	 */
	private void openSubComment(ChatMessage chat)
	{
		if(chat != null)
		{
			Intent intent = new Intent(getContext(), ActivitySubComment.class);
			intent.putExtra("pid", chat.disId);
			intent.putExtra("mid", chat.mangaId);
			intent.putExtra("uid", chat.userId);
			intent.putExtra("title", chat.mangaName);
			getContext().startActivity(intent);
			
			chat.unreadCount = 0;
			chat.unlikeCount = 0;
			
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	private void openMangaComment(ChatMessage chat)
	{
		if(chat != null)
		{
			Intent intent = new Intent(getContext(), ActivityMangaComment.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", chat.mangaName);
			bundle.putInt("mid", chat.mangaId);
			intent.putExtras(bundle);
			getContext().startActivity(intent);
		}
	}
	
	/**
	 * Entries 0 and 1 are always present, and entry 2 (delete) exists only when the logged-in user
	 * wrote the comment, so the click index maps directly onto these array slots.
	 */
	private void showItemMenu(int position)
	{
		if(topics == null || topics.size() <= position)
		{
			return;
		}
		final ChatMessage message = topics.get(position);
		String[] items;
		if(UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == message.userId)
		{
			items = new String[3];
			items[2] = getContext().getString(R.string.mangaCommentDelete);
		}
		else
		{
			items = new String[2];
		}
		items[0] = getContext().getString(R.string.mangaCommentContent);
		items[1] = getContext().getString(R.string.mangaComment);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
				case 0:
					openSubComment(message);
					break;
				case 1:
					openMangaComment(message);
					break;
				case 2:
					// Ownership is checked again when the entry is clicked, so a delete only
					// starts if that same user is still logged in.
					if(UserSession.getInstance().isLoggedIn()
							&& UserSession.getInstance().getUserInfo().getUserId() == message.userId)
					{
						deleteTopic(message.disId);
					}
					break;
				}
			}
		};
		builder.setItems(items, listener);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Any unfinished delete is cancelled first, so only the newest DeleteCommentTask is left
	 * running.
	 */
	private void deleteTopic(int disId)
	{
		if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			deleteTask.cancel(true);
		}
		deleteTask = new DeleteCommentTask(getContext(), disId);
		deleteTask.setListener(deleteListener);
		deleteTask.executeTask(new Void[0]);
	}
	
	/**
	 * Drops the listener and adapter and cancels a pending delete, after the base class has
	 * detached the list and cancelled its load.
	 */
	@Override
	public void release() 
	{
		itemListener = null;
		super.release();
	
		if(adapter != null)
		{
			adapter = null;
		}
		
		if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			deleteTask.cancel(true);
		}
		deleteTask = null;
	}

	@Override
	public void onSpanClick(View view, int mangaId, String url) {
		MangaLauncher.startWithRefer(getContext(), mangaId, url);
	}

	/**
	 * The adapter argument is not used; a TopicAdapter is always created and handed to the base
	 * class. The formatter is set up here because parseResult calls it for every versioned
	 * comment.
	 */
	@Override
	public void initList(BaseAdapter adapter) 
	{
		loader = new ReplyTextFormatter();
		loader.setListener(this);

		this.adapter = new TopicAdapter();
		
		super.initList(this.adapter);
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(topics == null || topics.size() <= position)
				{
					return;
				}
				final ChatMessage message = topics.get(position);
				openSubComment(message);
			}
		});
		
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showItemMenu(position);
				return true;
			}
		});
		
		// One dimension serves as both divider height and top padding, so the first row sits the
		// same gap below the top as rows sit apart; with clipToPadding off, rows scroll through
		// that padding.
		int h = (int)(this.getResources().getDimension(R.dimen.top_bar_margin_bottom));
		getListView().setDivider(getResources().getDrawable(R.drawable.divider_line_wide));
		getListView().setDividerHeight(h);
		getListView().setClipChildren(false);
		getListView().setClipToPadding(false);
		getListView().setPadding(0, h, 0, 0);
	}

	/**
	 * The base task calls this before each load with null and after a successful one with
	 * PageInfo.selected; here it only signals this class's own itemListener.
	 */
	@Override
	protected void onDataLoaded(Object data) 
	{
		if(itemListener != null) itemListener.onItemsEmpty();
	}

	/**
	 * Maps the response onto PageInfo: code becomes count, which the base task treats as success
	 * only when zero; hasNext becomes selected; rank is the number of comments newly appended.
	 * Example: with disIds 5 and 6 already listed, a page of 6, 7 and 8 appends 7 and 8, so rank
	 * is 2 and the next request starts 2 items further on.
	 */
	@Override
	protected PageInfo parseResult(Object data) 
	{
		PageInfo result = null;
		TopicResponse chatResult = null;
		if(data == null)
		{
			return null;
		}
		
		chatResult = (TopicResponse)data;
		
		result = new PageInfo();
		result.count = chatResult.code;
		result.selected = chatResult.hasNext;
		
		// An empty page with code 0 is reported as onLoadFailed. The PageInfo is still returned,
		// so with code 0 the base task counts it as a successful load that adds nothing.
		if(chatResult.contents == null || chatResult.contents.length <= 0)
		{
			//得到了一个空的列表，说明已经没有数据
			if(result.count == 0 && itemListener != null) itemListener.onLoadFailed();

			return result;
		}
		
		//增加评论列表
		int count = 0;
		for(ChatMessage message : chatResult.contents)
		{
			if(message.versionCode > 0)
			{
				//解析评论文本
				message.content = loader.parse(message.text);
			}
			
			//检查是否有重复的
			boolean eExist = false;
			// Each incoming disId is compared against every loaded topic, which keeps a comment
			// from appearing twice when pages overlap.
			for(Iterator<ChatMessage> it = topics.iterator(); it.hasNext();)
			{
				ChatMessage msg = it.next();
				if(message.disId == msg.disId)
				{
					eExist = true;
					break;
				}
			}

			if(!eExist)
			{
				count += 1;
				topics.add(message);
			}
		}
		adapter.notifyDataSetChanged();

		result.rank = count;
		return result;
	}

	/**
	 * Runs on the background thread of LoadTask. The viewer's own list comes from
	 * queryDiscussByUser and anyone else's from queryDiscussCleared, both reading 50 entries from
	 * offset start, which the base class advances by each page's rank.
	 */
	@Override
	protected Object requestPage(int start) 
	{
		ApiClient api = new ApiClient();
		return ((UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == uid) ? api.queryDiscussByUser(uid, start, 50) : api.queryDiscussCleared(uid, start, 50));
	}

	/**
	 * Empties topics before the base refresh, so the reload from offset 0 is not filtered against
	 * old rows as duplicates.
	 */
	@Override
	public void refresh() 
	{
		if(topics != null) topics.clear();
		if(adapter != null) adapter.notifyDataSetChanged();
		
		super.refresh();
	}

	/**
	 * Clears the loaded comments and stores the listener in this class's own itemListener field,
	 * which is the one onDataLoaded and parseResult notify.
	 */
	public void setIViewUserCommentList(ItemListener listener)
	{
		this.topics.clear();
		itemListener = listener;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	class ViewHolder
	{
		private TextView timeView;
		private TextView contentView;
		private TextView titleView;
		private ImageView commentIcon;
		private TextView commentNum;
		private ImageView likeIcon;
		private TextView likeNum;
		private CommentThumbGridLayout thumbLayout;
	}
}
