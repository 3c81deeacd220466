/*
 * Shows locally stored system messages in a list without pull-to-refresh. requestData loads every
 * message from SystemMessageService as one sorted batch marked as having no more, and appendData
 * replaces the shared messages list with it. MessageAdapter and MessageHolder read that list by
 * position, so each change to it is followed by notifyDataSetChanged. Tapping a message with a
 * positive control type opens its link, a long press offers a menu whose first entry deletes that
 * message, and the options menu deletes all. Links inside message text open through the formatter
 * built in onCreate.
 */
package cn.elvetro.manga.md.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.md.db.sys_msg.SystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;
import cn.elvetro.manga.util.TimeUtils;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSystemMessage extends FragmentRecyclerView {
    public static final String TAG = FragmentSystemMessage.class.getSimpleName();
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private ReplyTextFormatter linkTextParser;
    /**
     * Shared by the adapter, the holders and the dialogs; its indexes must match adapter
     * positions, so within this class every change to it is followed by a notify call.
     */
    List<SystemMessage> messages = new ArrayList<>();

    /**
     * The context is used only to fetch the empty-view text while building the arguments; it is
     * not kept.
     */
    static public FragmentSystemMessage newInstance(Context context) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", false); // 禁止下拉刷新
        args.putInt("loading_type", 2);
        args.putBoolean("show_error_box", true); // 在加载失败时显示提示内容
        args.putBoolean("show_empty_view", true); // 显示空数据提示
        args.putString("empty_text", context.getString(R.string.system_message_empty)); // 空数据提示文本
        FragmentSystemMessage fragment = new FragmentSystemMessage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives taps on spans the formatter marks in message content and hands the span's link type
     * and parameter to LinkLauncher, with the same fixed trailing arguments as item taps.
     */
    private class LinkClickListener implements ReplyTextFormatter.OnSpanClickListener {

        @Override
        public void onSpanClick(View widget, final int linkType, final String linkParam) {
            LinkLauncher.launchWithBundle(getContext(), linkType, linkParam, 57, "", "", 0);
        }
    }

    @Override
    protected int getPreloadCount() {
        // The last visible position; on an empty list LinearLayoutManager returns -1.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder resultHolder, boolean refresh) {
        // The refresh flag is ignored: each result is the full message set, so the list is
        // replaced rather than extended.
        messages.clear();
        // Unchecked cast; data must be the List<SystemMessage> built by requestData.
        messages.addAll((List<SystemMessage>) (resultHolder.data));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ResultHolder requestData(int startPos) {
        // Loads all messages at once and ignores startPos; hasMore false stops further paging, and
        // count is the list size, e.g. 3 for three stored messages.
        SystemMessageService messageService = new SystemMessageService();
        List<SystemMessage> systemMessages = messageService.loadAllSorted();
        ResultHolder<List<SystemMessage>> resultHolder = new ResultHolder<>();
        resultHolder.code = 0;
        resultHolder.hasMore = false;
        resultHolder.count = systemMessages.size();
        resultHolder.data = systemMessages;
        return resultHolder;
    }

    class MessageHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.new_flag) ImageView newFlag;
        @BindView(R.id.title) TextView title;
        @BindView(R.id.time) TextView time;
        @BindView(R.id.content) TextView content;
        @BindView(R.id.click) TextView click;

        public MessageHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            SpanTouchMovement.install(content);
        }

        void bind(SystemMessage message) {
            title.setText(message.getTitle());
            // Unread messages show the new-flag icon; read ones hide it.
            newFlag.setVisibility(message.getRead() ? View.GONE : View.VISIBLE);
            time.setText(TimeUtils.formatRelativeTime(getContext(), message.getTime()));
            content.setText(linkTextParser.parse(message.getContent()));
            // Falls back to the default detail label when the control text is null or empty.
            String ctrlParam = (TextUtils.isEmpty(message.getCtrlText()) ?
                    getResources().getString(R.string.click_to_detail)
                    : message.getCtrlText());
            // A control counts only when its type is non-null and above zero; onClickLayout uses
            // the same test, so the label and the tap action agree.
            boolean hasCtrl = (message.getCtrlType() != null) && (message.getCtrlType() > 0);
            click.setText(hasCtrl ? ctrlParam : "");
            ViewGroup.LayoutParams params = click.getLayoutParams();
            // The click row is 40dp tall with an action and 20dp without, converted to pixels; the
            // params are changed in place, so requestLayout is needed to apply the height.
            params.height = DisplayUtil.dipToPx(hasCtrl ? 40.0F : 20.0F, getContext());
            click.requestLayout();
        }

        @OnClick(R.id.layout)
        void onClickLayout(View view) {
            // The position is read at tap time rather than stored in bind, so it stays right after
            // deletions shift rows; -1 means the view has no adapter position.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != -1) {
                SystemMessage message = messages.get(position);
                if ((message.getCtrlType() != null) && (message.getCtrlType() > 0)) {
                    LinkLauncher.launchWithBundle(getContext(), message.getCtrlType(), message.getCtrlParam(), 57, "", "", 0);
                }
            }
        }

        @OnLongClick(R.id.layout)
        boolean onLongClickLayout(View view) {
            // Captured as final because the dialog callback reads it after this method returns.
            final int position = recyclerView.getChildAdapterPosition(view);
            if (position == -1) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(R.array.sysMsgLongClickItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Only index 0 acts; choosing any other entry just closes the dialog.
                        case 0:
                            SystemMessageService messageService = new SystemMessageService();
                            // Removes the stored message first, then the in-memory entry at the
                            // same position, so the row and its stored record go together.
                            messageService.deleteById(messages.get(position).getId());
                            messages.remove(position);
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
            builder.show();

            return true;
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_system_message, parent, false);
            MessageHolder holder = new MessageHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            SystemMessage message = messages.get(position);
            holder.bind(message);
        }
    }

    /**
     * The negative button has no listener, so cancel only closes the dialog.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.TipsTitle)
                .setMessage(R.string.sure_to_delete_all_message)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemMessageService messageService = new SystemMessageService();
                        // Clears storage, then the shown list, leaving the list empty.
                        messageService.deleteAllForUsers();
                        messages.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkTextParser = new ReplyTextFormatter();
        linkTextParser.setListener(new LinkClickListener());
        // Required for onCreateOptionsMenu to run, which adds the delete-all item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sys_msg, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false so other handlers can process them.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.delete_all:
                showDeleteAllDialog();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created after super.onViewCreated; getPreloadCount dereferences layoutManager, so it
        // must not run before this.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        // 10dp of top padding separates the first message from the top edge.
        int padding = DisplayUtil.dipToPx(10.0F, getContext());
        recyclerView.setPadding(0, padding, 0, 0);
    }
}
