/*
 * Shows feedback messages as a list, each row giving the text, the time and a reply-count line
 * built from one map in items. createAdapter must run before setData, because setData copies the
 * given maps into items and then refreshes that adapter.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HDViewFeedbackConversationList extends ListView {
	/**
	 * Each map is read by key: "text" and "time" as strings and "num" as an Integer.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private ConversationAdapter adapter;

	public HDViewFeedbackConversationList(Context context) {
		super(context);
	}

	public HDViewFeedbackConversationList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewFeedbackConversationList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears and drops the item list, after which the adapter's count falls back to 0.
	 */
	public void release() {
		if (items != null) {
			items.clear();
			items = null;
		}

		adapter = null;
	}

	private class ConversationViewHolder {
		public TextView contentView;
		public TextView timeView;
		public TextView numView;
	}

	private class ConversationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null && position >= 0 && position < items.size() ? items.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return items != null && position >= 0 && position < items.size() ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (items != null && position >= 0 && position < items.size()) {
				ConversationViewHolder holder;
				View v;
				if (convertView == null) {
					v = LayoutInflater.from(getContext()).inflate(
							R.layout.hd_item_feedback_conversation, null);

					holder = new ConversationViewHolder();
					holder.contentView = (TextView) v.findViewById(R.id.tv_conversation_content);
					holder.timeView = (TextView) v.findViewById(R.id.tv_conversation_time);
					holder.numView = (TextView) v.findViewById(R.id.tv_conversation_num);

					v.setTag(holder);
				} else {
					// Reused views already carry the holder set when they were inflated.
					holder = (ConversationViewHolder) convertView.getTag();
					v = convertView;
				}

				Map<String, Object> data = items.get(position);

				holder.contentView.setText((String) data.get("text"));
				holder.timeView.setText((String) data.get("time"));

				// num is unboxed, so every map needs it. A value of 3 shows replyNumTip formatted
				// with 3, while 0 or less shows noReplyTip parsed as HTML.
				int replyNum = (Integer) data.get("num");
				CharSequence numText;
				if (replyNum > 0) {
					numText = String.format(getContext().getString(R.string.replyNumTip), replyNum);
				} else {
					numText = Html.fromHtml(getContext().getString(R.string.noReplyTip));
				}

				holder.numView.setText(numText);

				return v;
			} else {
				return null;
			}
		}
	}

	public void createAdapter() {
		adapter = new ConversationAdapter();
		setAdapter(adapter);
	}

	/**
	 * Replaces the rows with data's entries rather than keeping the caller's list.
	 */
	public void setData(List<Map<String, Object>> data) {
		this.items.clear();
		this.items.addAll(data);

		adapter.notifyDataSetChanged();
	}
}
