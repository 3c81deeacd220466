/*
 * Lists feedback replies as a conversation, with developer replies on the left and all others on
 * the right. setData copies the given list into replies, and refresh redraws the list and scrolls
 * to the last reply. refresh does nothing until initAdapter has installed the adapter, though
 * setData still stores the data.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.ui.R;

import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

public class HDViewUmengFeedbackReplyList extends ListView {
	private List<Reply> replies = new ArrayList<Reply>();
	private ReplyAdapter adapter;
	
	public HDViewUmengFeedbackReplyList(Context context) {
		super(context);
	}
	
	public HDViewUmengFeedbackReplyList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HDViewUmengFeedbackReplyList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initAdapter() {
		adapter = new ReplyAdapter();
		setAdapter(adapter);
	}
	
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
	    	setSelection(adapter.getCount() - 1);
		}
	}

	public void setData(List<Reply> replies) {
		// Copies the caller's list instead of keeping it, so later changes to that list are not
		// shown until setData runs again.
		this.replies.clear();
		this.replies.addAll(replies);
		refresh();
	}
	
	class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return replies == null ? 0 : replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_feedback_conversation_reply, null);
				holder = new ReplyViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.tv_reply_content);
				convertView.setTag(holder);
			} else {
				holder = (ReplyViewHolder)convertView.getTag();
			}
			
			Reply item = replies.get(position);
			// Creating new LayoutParams on each call keeps a recycled row from carrying the
			// alignment rule of its previous reply.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (item instanceof DevReply) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.content.setTextColor(getResources().getColor(R.color.promptText));
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.content.setTextColor(getResources().getColor(R.color.listTitle));
			}
			holder.content.setLayoutParams(params);
			
			// Removes one leading bracketed prefix; the lazy match stops at the first closing
			// bracket, so 【a】【b】text becomes 【b】text.
			final String regex = "\\A【.*?】";
			String content = item.getContent().replaceFirst(regex, "");
			holder.content.setText(content);
			return convertView;
		}

		class ReplyViewHolder {
			TextView content;
		}
	}	
}
