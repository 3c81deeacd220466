/*
 * Shows the current session user's monthly tickets as a list, merging tickets with the same start
 * and end date into one row with a count. requestData fetches the tickets for the session's user
 * id and token, and passes the result code and message to the login-expiry handler on the main
 * looper. It then wraps the items in a ResultHolder. appendData groups those items into tickets,
 * which the adapter and the view holder render. A row shows the expiry date in green when today is
 * inside the period, and the start date otherwise.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentMonthlyTicket extends FragmentRecyclerView
{
    public static final String TAG = FragmentMonthlyTicket.class.getSimpleName();

    /**
     * These arguments configure the inherited list fragment: no pull-to-refresh, loading_type 2,
     * an error box, and an empty view whose text comes from the given context's resources.
     */
    public static FragmentMonthlyTicket newInstance(Context context)
    {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", false);
        args.putInt("loading_type", 2);
        args.putBoolean("show_error_box", true);
        args.putBoolean("show_empty_view", true);
        args.putString("empty_text", context.getString(R.string.monthly_ticket_list_empty));
        FragmentMonthlyTicket instance = new FragmentMonthlyTicket();
        instance.setArguments(args);
        return instance;
    }

    /**
     * One row per distinct validity period; count is how many tickets share it and starts at 0.
     */
    private class TicketGroup
    {
        public String startTime;
        public String endTime;
        public int count;
    }

    /**
     * Groups are kept in order of first appearance; this list backs the adapter and the view
     * holders.
     */
    private List<TicketGroup> tickets = new ArrayList<>();

    private LinearLayoutManager layoutManager;

    @Override
    protected int getPreloadCount()
    {
        // Uses the last visible position as the preload count; layoutManager is set only in
        // onViewCreated.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder loadResult, boolean reset)
    {
        // A null result, a non-zero code or missing data leaves the list as it is, and a requested
        // reset does not happen.
        if (loadResult == null || loadResult.code != 0 || loadResult.data == null)
        {
            return;
        }
        Ticket[] data = (Ticket[]) loadResult.data;
        // Without reset, new tickets merge into the existing groups instead of forming duplicate
        // rows.
        if (reset)
        {
            tickets.clear();
        }

        // Group tickets sharing the same validity period
        for (Ticket ticket : data)
        {
            boolean found = false;
            // A linear search matching on both dates. Tickets with periods A–B, A–B and C–D give
            // two groups, with counts 2 and 1.
            for (TicketGroup group : tickets)
            {
                if (group.startTime.equals(ticket.startTime) && group.endTime.equals(ticket.endTime))
                {
                    found = true;
                    ++group.count;
                    break;
                }
            }

            if (!found)
            {
                TicketGroup group = new TicketGroup();
                group.startTime = ticket.startTime;
                group.endTime = ticket.endTime;
                ++group.count;
                tickets.add(group);
            }
        }
        // Refreshes once after the whole batch. This relies on adapter having been created in
        // onViewCreated.
        adapter.notifyDataSetChanged();
    }

    private class TicketViewHolder extends RecyclerView.ViewHolder
    {
        public TextView numText;
        public TextView dateText;

        public TicketViewHolder(View itemView)
        {
            super(itemView);
            numText = (TextView) itemView.findViewById(R.id.num);
            dateText = (TextView) itemView.findViewById(R.id.date);
        }

        public void bind(int position)
        {
            // Picks the text and colours by whether today falls within the period. If either date
            // fails to parse, the row falls back to showing both raw strings.
            TicketGroup ticket = tickets.get(position);
            numText.setText(String.valueOf(ticket.count));
            try
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date startDate = format.parse(ticket.startTime);
                Date endDate = format.parse(ticket.endTime);

                Calendar calendar = Calendar.getInstance();
                // Today at midnight, built from the calendar's fields (this Date constructor takes
                // years since 1900). It therefore compares equal to a parsed date of the same day,
                // so both the first and the last day count as inside the period.
                Date currentDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // Inside the period, inclusive at both ends: shows the expiry day without the
                // year, in green.
                if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0)
                {
                    format = new SimpleDateFormat("MM月dd日");
                    dateText.setText(getString(R.string.monthly_ticket_expires, format.format(endDate)));
                    dateText.setTextColor(getResources().getColor(R.color.text_green));
                    numText.setTextColor(getResources().getColor(R.color.text_emphasized));
                } else
                {
                    // Before the start or after the end: shows the start date, adding the year
                    // only when it differs from the current year.
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                    if (!yearFormat.format(currentDate).equals(yearFormat.format(startDate)))
                    {
                        format = new SimpleDateFormat("yyyy年MM月dd日");
                    } else
                    {
                        format = new SimpleDateFormat("MM月dd日");
                    }
                    dateText.setText(getString(R.string.monthly_ticket_effective, format.format(startDate)));
                    dateText.setTextColor(getResources().getColor(R.color.text_emphasized));
                    numText.setTextColor(getResources().getColor(R.color.text_title));
                }
            } catch (ParseException e)
            {
                // Dates that fail to parse: shows both raw strings in the colours used for an
                // active period.
                dateText.setText(getString(R.string.available_date, ticket.startTime, ticket.endTime));
                dateText.setTextColor(getResources().getColor(R.color.text_green));
                numText.setTextColor(getResources().getColor(R.color.text_emphasized));
            }
        }
    }

    private class TicketAdapter extends RecyclerView.Adapter<TicketViewHolder>
    {
        @Override
        public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_month_monthly_ticket, parent, false);
            return new TicketViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TicketViewHolder holder, int position)
        {
            holder.bind(position);
        }

        @Override
        public int getItemCount()
        {
            // One row per group, not per ticket.
            return tickets.size();
        }
    }

    private TicketAdapter adapter;

    @Override
    protected ResultHolder requestData(int page)
    {
        // The user id and token both come from the current session's user info.
        int userId = UserSession.getInstance().getUserInfo().getUserId();
        String session = UserSession.getInstance().getUserInfo().getToken();

        ApiClient apiClient = new ApiClient();

        final ItemsResult result = apiClient.getMonthlyTickets(userId, session, 0);

        if (result != null)
        {
            final int code = result.code;
            final String message = result.message;
            // The error handler gets the code and message on the main looper, so it can touch the
            // UI whichever thread requestData runs on. It is called for every non-null result,
            // success codes included.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    LoginExpiredHandler.handleErrorCode(getContext(), code, message);
                }
            });

            ResultHolder holder = new ResultHolder();
            holder.code = code;
            // hasMore is always false here. result.message only reaches the error handler.
            holder.hasMore = false;

            // When items is null, count and data are left as ResultHolder constructs them.
            if (result.items != null)
            {
                holder.count = result.items.length;
                holder.data = result.items;
            }
            return holder;
        }
        // A null API result gives null, which appendData ignores.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before appendData runs, since appendData calls
        // notifyDataSetChanged on it.
        adapter = new TicketAdapter();
        recyclerView.setAdapter(adapter);
        int offset = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The same top_bar_margin_bottom offset pads the list above and below.
        recyclerView.setPadding(0, offset, 0, offset);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_base));
    }
}
