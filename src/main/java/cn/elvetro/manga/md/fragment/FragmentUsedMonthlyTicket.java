/*
 * Lists the monthly tickets the user has used, with one row for each pair of manga id and use date
 * and a count for that pair. requestData makes a blocking call for page 1 of the tickets. It wraps
 * them in a ResultHolder with hasMore set to false, and posts the login-error handling to the main
 * thread. appendData merges each ticket into the shared usages list and refreshes the whole
 * adapter, and the view holders read rows straight from that list.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Looper;
import android.os.Handler;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.ItemsResult;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.seat.Ticket;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentUsedMonthlyTicket extends FragmentRecyclerView {
    public static final String TAG = FragmentUsedMonthlyTicket.class.getSimpleName();

    private UsageAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The list grows with each appendData call; no code here ever clears it.
     */
    private List<TicketUsage> usages = new ArrayList<>();

    /**
     * One grouped row: type holds the manga id, and count is the number of tickets used on that
     * manga on that date.
     */
    private class TicketUsage{
        public int type;
        public String name;
        public String date;
        public int count;
    }

    private class UsageViewHolder extends RecyclerView.ViewHolder {
        public View lineView;
        public TextView nameText;
        public TextView numText;
        public TextView dateText;
        public UsageViewHolder(View v) {
            super(v);
            lineView = v.findViewById(R.id.line);
            nameText = (TextView) v.findViewById(R.id.name);
            numText = (TextView) v.findViewById(R.id.num);
            dateText = (TextView) v.findViewById(R.id.date);
        }

        public void bind(int position){
            // The first row has no divider above it.
            lineView.setVisibility(position == 0?View.GONE:View.VISIBLE);
            TicketUsage usage = usages.get(position);
            nameText.setText(usage.name);
            numText.setText(getString(R.string.monthly_ticket_usage,usage.count));
            dateText.setText(usage.date);
        }
    }

    /**
     * This is a raw Adapter, so onBindViewHolder casts the holder; every holder it creates is a
     * UsageViewHolder.
     */
    private class UsageAdapter extends RecyclerView.Adapter {
        @Override
        public UsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_used_monthly_ticket, parent, false);
            UsageViewHolder holder = new UsageViewHolder(v);
            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((UsageViewHolder)holder,position);
        }

        @Override
        public int getItemCount() {
            return usages.size();
        }

        public void bindHolder(UsageViewHolder holder,int position){
            holder.bind(position);
        }
    }

    @Override
    protected void appendData(ResultHolder result, boolean refresh) {
        // A ticket joins an existing row when both the manga id and the date match; otherwise it
        // starts a new row. For example, (mid 7, d1), (7, d1), (9, d1) becomes rows (7, d1, 2) and
        // (9, d1, 1). Each ticket scans all rows, so the cost grows with tickets times rows.
        if(result != null && result.code == 0 && result.data != null){
            // Group used tickets by manga and date
            for (Ticket ticket : (Ticket[])result.data){
                boolean contains = false;
                for (TicketUsage usage : usages){
                    if(usage.type == ticket.mid && usage.date.equals(ticket.useDate)){
                        usage.count++;
                        contains = true;
                        break;
                    }
                }
                if(!contains){
                    TicketUsage usage = new TicketUsage();
                    usage.type = ticket.mid;
                    usage.name = ticket.name;
                    usage.date = ticket.useDate;
                    // The int count starts at 0 by default, so this makes the new row's count 1.
                    usage.count++;
                    usages.add(usage);
                }
            }
            // The whole list is refreshed, because a merge can change the counts of rows already
            // shown.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected ResultHolder requestData(int count) {
        int userId = UserSession.getInstance().getUserInfo().getUserId();
        String sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();
        ResultHolder<Ticket[]> result = null;
        ItemsResult listResult = new ApiClient().getMonthlyTickets(userId,sessionKey,1);
        if(listResult != null){
            // The values are copied into finals so the Runnable can use them. Posting to the main
            // looper makes the login check run on the main thread, whatever thread calls
            // requestData.
            final int code = listResult.code;
            final String message = listResult.message;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoginExpiredHandler.handleErrorCode(getContext(),code,message);
                }
            });

            result = new ResultHolder<>();
            result.code = code;
            result.hasMore = false;
            // When items is null, the holder has a code but no data, and appendData skips it.
            if(listResult.items != null){
                result.count = listResult.items.length;
                result.data = listResult.items;
            }
        }
        return result;
    }

    @Override
    protected int getPreloadCount() {
        // This returns the last visible position, which is -1 (RecyclerView.NO_POSITION) when no
        // row is visible.
        return layoutManager.findLastVisibleItemPosition();
    }

    /**
     * Options go in the arguments bundle: no swipe-to-refresh, loading_type 2, the error box and
     * the empty view enabled. The empty text is resolved now from the given context.
     */
    public static FragmentUsedMonthlyTicket newInstance(Context context){
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh",false);
        args.putInt("loading_type",2);
        args.putBoolean("show_error_box",true);
        args.putBoolean("show_empty_view",true);
        args.putString("empty_text", context.getString(R.string.used_monthly_ticket_list_empty));
        FragmentUsedMonthlyTicket fragment = new FragmentUsedMonthlyTicket();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // appendData and getPreloadCount use adapter and layoutManager, and both are only created
        // here.
        adapter = new UsageAdapter();
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        int paddingTop = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        recyclerView.setPadding(0,paddingTop,0,0);
        // Turning off clipping to padding lets rows scroll through the top padding instead of
        // being cut off at it.
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_base));
    }
}
