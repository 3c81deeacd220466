/*
 * Lists the logged-in user's show tickets, grouped by comic, and marks each comic whose expiry
 * time has passed. initData first fills the list from the local TicketDatabase so that stored rows
 * appear at once. TicketLoadTask then fetches tickets from the server, saves them, re-reads the
 * per-comic counts and refreshes TicketAdapter. showEmptyState chooses between the list and a
 * message based on the result code. The database is opened in onCreate and closed in onDestroy.
 */
package cn.elvetro.manga.md.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ComicDetail;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.TicketDatabase;
import cn.elvetro.manga.logic.TicketListResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DateFormatter;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityUserComicShowTicketList extends BukaTranslucentActivity {
    private ProgressBar progressBar;
    private EmptyView emptyView;
    private ListView ticketListView;
    private TicketAdapter adapter;

    /**
     * The keys of ticketCounts, rebuilt by collectTicketList after every change to ticketCounts,
     * so the two stay consistent.
     */
    private List<ComicDetail> tickets;
    /**
     * Number of tickets per comic, read from the database for the current user. Rows look their
     * counts up here, so list entries must be keys of this map.
     */
    private Map<ComicDetail, Integer> ticketCounts;
    /**
     * Opened once in initData and closed in onDestroy. The task checks isOpen before writing, so a
     * result that arrives after close is not saved.
     */
    private TicketDatabase ticketStore;
    private Toolbar toolbar;
    private int userId;
    private TicketLoadTask loadTask;

    /**
     * Caches one row's child views so that a recycled row does not repeat the findViewById
     * lookups.
     */
    class TicketViewHolder {
        LinearLayout topLayout;
        TextView titleView;
        ImageView logoView;
        TextView countView;
        TextView timeView;
        TextView locationView;
        ImageView expiredView;
        View layerView;
    }

    class TicketLoadTask extends BaseAsyncTask {
        private String sessionId;
        private int userId;

        public TicketLoadTask(int userId, String sessionId) {
            super();
            this.userId = userId;
            this.sessionId = sessionId;
        }

        protected TicketListResult requestTickets(Void... params) {
            ApiClient client = new ApiClient();
            TicketListResult result = client.getUserTicket(userId, sessionId);
            return result;
        }

        /**
         * Results are written to the database only when code is 0, the store is open and the
         * ticket list is non-null; the list and adapter are then rebuilt from the database.
         */
        protected void onTicketsResult(TicketListResult result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // A null result is passed on as code -1, which shows the network-error message.
            if (result == null) {
                showEmptyState(-1);
            } else {
                if (result.code == 0) {
                    if (ticketStore != null && ticketStore.isOpen() && result.tickets != null) {
                        ticketStore.saveTickets(result.tickets);
                        ticketCounts = ticketStore.getShowTicketCounts(userId);
                        tickets = collectTicketList();
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs for every non-null result, so a failed refresh still shows the list when
                // stored tickets exist.
                showEmptyState(result.code);
            }
            LoginExpiredHandler.handleErrorResult(ActivityUserComicShowTicketList.this, result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null && emptyView != null) {
                // The spinner replaces the empty view only when no stored tickets exist. With
                // stored rows, the list stays visible during the refresh.
                if (tickets != null && tickets.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestTickets((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onTicketsResult((TicketListResult) o);
        }
    }

    /**
     * A non-empty list always wins over the code. Otherwise code 0 means no tickets, -1 a network
     * error, 301 its own message, and any other code is shown inside a generic error string.
     */
    private void showEmptyState(int code) {
        if (emptyView != null) {
            if (tickets == null || tickets.isEmpty()) {
                ticketListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                switch (code) {
                    case 0:
                        emptyView.setEmptyText(R.string.syncTicketNull);
                        break;
                    case -1:
                        emptyView.setEmptyText(R.string.syncTicketNetworkError);
                        break;
                    case 301:
                        emptyView.setEmptyText(R.string.syncTicketNotBuy);
                        break;
                    default:
                        emptyView.setEmptyText(String.format(getString(R.string.syncTicketError), code));
                        break;
                }
            } else {
                // At least one ticket exists, so the list is shown whatever the code was.
                ticketListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true while the current time is at or before the parsed expiry time.
     */
    private boolean isNotExpired(String date){
        Date mDate = new Date(System.currentTimeMillis());
        // The expiry string must match this pattern; it is read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date expiredDate = format.parse(date);
            if (mDate.getTime() <= expiredDate.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            // An unparseable date falls through and returns false, so that row is marked as
            // expired.
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * The adapter is attached before the request starts, so the stored rows from initData are
     * shown while the network load runs.
     */
    private void setupAdapter() {
        adapter = new TicketAdapter();
        ticketListView.setAdapter(adapter);
        loadTickets();
    }

    /**
     * The request uses the user id captured in initData and the session's getNickname() value.
     */
    private void loadTickets() {
        String sessionId = UserSession.getInstance().getUserInfo().getNickname();
        loadTask = new TicketLoadTask(userId, sessionId);
        loadTask.executeTask(new Void[0]);
    }

    private void findViews() {
        ticketListView = (ListView) findViewById(R.id.lv_ticket);
        progressBar = (ProgressBar) findViewById(R.id.sync_progressBar);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Loads the stored counts before any view setup, so the first adapter pass already has data.
     */
    private void initData() {
        userId = UserSession.getInstance().getUserInfo().getUserId();
        ticketStore = new TicketDatabase(this);
        ticketCounts = ticketStore.getShowTicketCounts(userId);
        tickets = collectTicketList();
    }

    /**
     * Row order follows the map's iteration order; nothing here sorts the entries.
     */
    private List<ComicDetail> collectTicketList() {
        List<ComicDetail> list = new ArrayList<ComicDetail>();
        Set<Map.Entry<ComicDetail, Integer>> entry = ticketCounts.entrySet();
        for (Map.Entry<ComicDetail, Integer> e : entry) {
            list.add(e.getKey());
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_ticket_list);
        if (!UserSession.getInstance().isLoggedIn()) {
            finish();
        }
        // initData must come before setupAdapter, because the adapter and the load task both read
        // tickets, ticketCounts and ticketStore.
        initData();
        initToolbar();
        findViews();
        setupAdapter();
        UnreadCount.getInstance().setUpdateFlag(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the ticket database opened in initData.
        ticketStore.close();
    }

    /**
     * StatReporter start and stop calls are paired with onResume and onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    /**
     * Reads tickets and ticketCounts from the activity directly, and so reflects whatever the last
     * load left in them.
     */
    class TicketAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tickets == null ? 0 : tickets.size();
        }

        @Override
        public Object getItem(int position) {
            if (tickets != null && position < tickets.size()) {
                return tickets.get(position);
            }
            return null;
        }

        /**
         * The position itself serves as the id, and 0 is returned for an out-of-range position.
         */
        @Override
        public long getItemId(int position) {
            if (tickets != null && position < tickets.size()) {
                return position;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketViewHolder holder;
            // Inflates the row and creates a holder only when no recycled view is available.
            if (convertView == null) {
                holder = new TicketViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.user_ticket_list_item, parent, false);
                holder.topLayout = (LinearLayout) convertView.findViewById(R.id.rl_ticket_top);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_ticket_title);
                holder.logoView = (ImageView) convertView.findViewById(R.id.iv_ticket_logo);
                holder.countView = (TextView) convertView.findViewById(R.id.tv_ticket_count);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_ticket_time);
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_ticket_location);
                holder.expiredView = (ImageView) convertView.findViewById(R.id.iv_ticket_expired);
                holder.layerView = convertView.findViewById(R.id.view_layer);
                convertView.setTag(holder);
            } else {
                holder = (TicketViewHolder) convertView.getTag();
            }

            final ComicDetail comic = tickets.get(position);
            holder.titleView.setText(comic.cover);
            // The count comes from ticketCounts keyed by this comic, so it depends on the list and
            // the map coming from the same load.
            holder.countView.setText(getString(R.string.user_ticket_list_item_count, ticketCounts.get(comic)));
            holder.timeView.setText(DateFormatter.formatDateRange(comic.lastUp, comic.logo));
            holder.locationView.setText(comic.intro);
            holder.logoView.setImageURI(Uri.parse(comic.author));
            // The expired badge appears when the comic's logo field is past, or when it cannot be
            // parsed.
            if (isNotExpired(comic.logo)) {
                holder.expiredView.setVisibility(View.GONE);

            } else {
                holder.expiredView.setVisibility(View.VISIBLE);
            }
            // On Lollipop and later the row uses the theme's selectableItemBackground; older
            // versions fall back to a drawable selector.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                holder.layerView.setBackgroundResource(typedValue.resourceId);
            } else {
                holder.layerView.setBackgroundResource(R.drawable.bg_ticket_list_item_selector);
            }
            // A new click listener is set on every bind, so a recycled row always opens the detail
            // for the comic it currently shows.
            holder.layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUserTicketDetail.start(ActivityUserComicShowTicketList.this, comic.rank, 2, 0);
                }
            });
            return convertView;
        }
    }
}
