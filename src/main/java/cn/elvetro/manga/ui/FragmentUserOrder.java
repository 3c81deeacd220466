/*
 * Shows the logged-in user's orders page by page. The list base class calls getItemAt to fetch a
 * page of orders from the API, then toNetListData to turn the response into OrderItem rows and
 * paging info. Each OrderItem works out every display string once, so OrderAdapter only binds text
 * and listeners when drawing rows. Tapping a row either opens a manga detail screen or hands the
 * goods class and id to ActivityNavigator. Tapping the status label of a ticket-class order opens
 * its ticket detail.
 */
package cn.elvetro.manga.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ActivityNavigator;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.OrderInfo;
import cn.elvetro.manga.logic.OrderListResponse;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.activity.ActivityUserTicketDetail;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentUserOrder extends BukaBaseListFragment {

    public static final String TAG = FragmentUserOrder.class.getSimpleName();

    private OrderAdapter orderAdapter;
    /**
     * Page size sent with every request from getItemAt.
     */
    private final int pageSize = 20;
    /**
     * Grows by one entry per received order and is the adapter's backing list, so rows keep
     * arrival order across pages; onDestroy sets it to null.
     */
    private List<OrderItem> orders = new ArrayList<OrderItem>();
    /**
     * Maps each goodsId to the order ids seen for it, without duplicates; filled in toNetListData.
     */
    private SparseArray<List<Integer>> idsByStatus = new SparseArray<>();
    private ActivityNavigator orderActions;
    private StatusClickListener statusClickListener = new StatusClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderAdapter = new OrderAdapter();
        // Needs the activity, so it is built in onCreate once the fragment is attached.
        orderActions = new ActivityNavigator(getActivity());
    }

    /**
     * Attached only to status labels of ticket-class orders; the label's tag carries the order id
     * set in getView.
     */
    class StatusClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.status:
                    int id = (int) view.getTag();
                    openTicketDetail(id);
                    break;
            }
        }
    }

    /**
     * Does nothing when the id is not in the loaded list; otherwise opens ticket detail with the
     * order's goods class as the ticket type and a fixed 1.
     */
    private void openTicketDetail(int orderId) {
        OrderItem orderItem = findOrder(orderId);
        if (orderItem != null) {
            ActivityUserTicketDetail.start(getActivity(), orderItem.ticketType, 1, orderItem.orderId);
        }
    }

    /**
     * Linear scan that returns the first order with this id, or null.
     */
    private OrderItem findOrder(int id) {
        for (OrderItem i : orders) {
            if (i.orderId == id) {
                return i;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int marginTop = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        int dividerHeight = (int) getResources().getDimension(R.dimen.divider_wide_height);
        listView.setShowEmptyView(false);
        ListView lv = listView.getListView();
        lv.setAdapter(orderAdapter);
        lv.setDivider(getResources().getDrawable(R.drawable.divider_line_wide));
        lv.setDividerHeight(dividerHeight);
        // The top padding leaves room under the top bar, and turning clipping off lets rows draw
        // through that padding while scrolling.
        lv.setPadding(0, marginTop, 0, 0);
        lv.setClipChildren(false);
        lv.setClipToPadding(false);
        // Starts loading the first page.
        listView.refresh();
        setEmptyText(R.string.orderListEmptyTips);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        orders.clear();
        orders = null;
        idsByStatus.clear();
        idsByStatus = null;
    }

    @Override
    public PageInfo toNetListData(Object result) {
        // Receives the object getItemAt returned. A null response, as when logged out, yields null
        // paging info.
        PageInfo data = null;
        if (result != null) {
            OrderListResponse l = (OrderListResponse) result;
            // The response goes to the login-expiry handler before its orders are used.
            LoginExpiredHandler.handleErrorResult(getActivity(), l);
            if (l.orders != null && l.orders.length > 0) {
                for (OrderInfo i : l.orders) {
                    OrderItem o = new OrderItem(i);
                    orders.add(o);
                    // The first order for a goodsId creates its list. Later ones add their order
                    // id only if it is not already present, so a repeated page does not duplicate
                    // ids.
                    if (idsByStatus.indexOfKey(i.goodsId) < 0) {
                        List<Integer> ids = new ArrayList<>();
                        ids.add(i.orderId);
                        idsByStatus.put(i.goodsId, ids);
                    } else {
                        List<Integer> ids = idsByStatus.get(i.goodsId);
                        if (!ids.contains(i.orderId)) {
                            ids.add(i.orderId);
                        }
                    }
                }
                // Notifies only when the page had orders; an empty page still produces paging info
                // below.
                orderAdapter.notifyDataSetChanged();
            }
            // The paging fields carry the response code, message, has-more flag and this page's
            // order count. For example, a full page of 20 with more available gives rank 20 and
            // selected true.
            data = new PageInfo();
            data.count = l.code;
            data.title = l.message;
            data.selected = l.hasNext;
            data.rank = l.orders == null ? 0 : l.orders.length;
        }
        return data;
    }

    @Override
    public Object getItemAt(int position) {
        // Fetches synchronously, passing position straight to the API together with pageSize.
        // Returns null without any request when no user is logged in.
        OrderListResponse res = null;
        if (UserSession.getInstance().isLoggedIn()) {
            int uid = UserSession.getInstance().getUserInfo().getUserId();
            String session = UserSession.getInstance().getUserInfo().getToken();
            ApiClient client = new ApiClient();
            res = client.getUserOrders(uid, session, position, pageSize);
        }
        return res;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById calls.
     */
    class OrderViewHolder {
        public TextView orderNoView;
        public TextView statusView;
        public ImageView logoView;
        public TextView nameView;
        public TextView timeView;
        public TextView priceView;
        public View secondLine;
        public TextView deliveryView;
    }

    /**
     * Built per row with the order's goods class as type, its goods id as id, and its extra
     * parameter.
     */
    class OrderClickListener implements View.OnClickListener {

        private int type;
        private int id;
        private String extra;

        public OrderClickListener(int type, int id, String extra) {
            this.type = type;
            this.id = id;
            this.extra = extra;
        }

        @Override
        public void onClick(View v) {
            // Type 3 treats extra as a numeric comic id, and an empty or non-numeric value makes
            // the tap do nothing. Any other type is dispatched to the navigator with the goods id.
            if (type == 3) {
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        int comicId = Integer.valueOf(extra);
                        ActivityMangaDetail.start(getActivity(), comicId, ReferConstants.USER_ORDER, "");
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                orderActions.dispatch(type, id, ReferConstants.USER_ORDER, "");
            }
        }
    }

    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so rows have no stable ids.
            return i;
        }


        @Override
        public View getView(int i, View rowView, ViewGroup parent) {
            OrderViewHolder holder;
            if (rowView == null) {
                holder = new OrderViewHolder();
                rowView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_list_user_order, parent, false);
                holder.orderNoView = (TextView) rowView.findViewById(R.id.orderNo);
                holder.statusView = (TextView) rowView.findViewById(R.id.status);
                holder.logoView = (ImageView) rowView.findViewById(R.id.logo);
                holder.nameView = (TextView) rowView.findViewById(R.id.name);
                holder.timeView = (TextView) rowView.findViewById(R.id.time);
                holder.priceView = (TextView) rowView.findViewById(R.id.price);
                holder.secondLine = rowView.findViewById(R.id.second_line);
                holder.deliveryView = (TextView) rowView.findViewById(R.id.delivery_info);
                rowView.setTag(holder);
            } else {
                holder = (OrderViewHolder) rowView.getTag();
            }

            OrderItem order = orders.get(i);
            // Listeners are set on every bind, because a recycled row still holds those of the
            // order it showed before.
            rowView.setOnClickListener(new OrderClickListener(order.ticketType, order.kind,
                    order.extraTag));

            holder.orderNoView.setText(order.orderNoText);
            holder.statusView.setText(order.statusText);
            holder.statusView.setTag(order.orderId);
            // Only ticket-class orders (type 2) get a clickable status. Others clear the listener
            // so a recycled row does not keep a stale one.
            if (order.ticketType == 2) {
                holder.statusView.setOnClickListener(statusClickListener);
            } else {
                holder.statusView.setOnClickListener(null);
            }
            // An empty logo URL passes null, which clears any image left over from a recycled row.
            holder.logoView.setImageURI(TextUtils.isEmpty(order.logoUrl) ? null : Uri.parse(order.logoUrl));
            holder.nameView.setText(order.nameText);
            holder.timeView.setText(order.timeText);
            holder.priceView.setText(order.priceText);

            // The separator and delivery text show only when OrderItem built non-empty delivery
            // text.
            if (TextUtils.isEmpty(order.deliveryInfo)) {
                holder.secondLine.setVisibility(View.GONE);
                holder.deliveryView.setVisibility(View.GONE);
            } else {
                holder.secondLine.setVisibility(View.VISIBLE);
                holder.deliveryView.setVisibility(View.VISIBLE);
                holder.deliveryView.setText(order.deliveryInfo);
            }
            return rowView;
        }
    }

    /**
     * Snapshot of one order with every display string resolved at construction through the
     * fragment's getString, so it must be built while the fragment is attached.
     */
    class OrderItem {
        public int orderId;
        public int ticketType;
        public int kind;
        public String orderNoText;
        public String logoUrl;
        public String nameText;
        public String priceText;
        public String statusText;
        public String timeText;
        public String extraTag;
        public String deliveryInfo;

        public OrderItem(OrderInfo orderInfo) {

            this.orderId = orderInfo.orderId;
            // ticketType holds the goods class id and kind holds the goods id; both drive click
            // handling.
            this.ticketType = orderInfo.goodsClassId;
            this.kind = orderInfo.goodsId;

            this.orderNoText = getString(R.string.order_no, orderInfo.orderId);
            // An empty title falls back to a string built from the goods name and the total
            // quantity.
            if (TextUtils.isEmpty(orderInfo.title)) {
                this.nameText = getString(R.string.order_name_goods_N,
                        orderInfo.goodsName, orderInfo.totalNum);
            } else {
                this.nameText = orderInfo.title;
            }
            this.logoUrl = orderInfo.logo;
            // Without a server price text, totalPrice is treated as cents. For example, 1250
            // divided by 100 gives 12.5, which is formatted and placed in the yuan string.
            if (TextUtils.isEmpty(orderInfo.totalPriceText)) {
                double cent = MathUtils.divide(orderInfo.totalPrice, 100d,
                        2);
                String priceText = NumberFormatter.formatTwoDecimals(cent);
                this.priceText = getString(R.string.RMBNyuan, priceText);
            } else {
                this.priceText = orderInfo.totalPriceText;
            }
            this.timeText = orderInfo.time;
            // Ticket-class orders always show the check-ticket label instead of the order state.
            if (ticketType == 2) {
                this.statusText = getString(R.string.order_check_ticket);
            } else {
                this.statusText = getString(orderInfo.getStateStringRes());
            }
            this.extraTag = orderInfo.extraParam;

            // Joins the non-empty parts in a fixed order (extra info, consignee, phone, address,
            // remarks) with a newline between each. For example, only consignee and phone give two
            // lines, and no parts give an empty string that hides the row's second line.
            StringBuilder rt = new StringBuilder();
            if (!TextUtils.isEmpty(orderInfo.extraInfo)) {
                // The extra-info line is its title, a full-width colon, then the value.
                rt.append(orderInfo.extraInfoTitle).append("：").append(orderInfo.extraInfo);
            }
            if (!TextUtils.isEmpty(orderInfo.consignee)) {
                if (rt.length() > 0) {
                    rt.append("\n");
                }
                rt.append(getString(R.string.order_consignee, orderInfo.consignee));
            }
            if (!TextUtils.isEmpty(orderInfo.telephone)) {
                if (rt.length() > 0) {
                    rt.append("\n");
                }
                rt.append(getString(R.string.order_phone, orderInfo.telephone));
            }
            if (!TextUtils.isEmpty(orderInfo.address)) {
                if (rt.length() > 0) {
                    rt.append("\n");
                }
                rt.append(getString(R.string.order_address, orderInfo.address));
            }
            if (!TextUtils.isEmpty(orderInfo.remarks)) {
                if (rt.length() > 0) {
                    rt.append("\n");
                }
                rt.append(getString(R.string.order_notes, orderInfo.remarks));
            }
            this.deliveryInfo = rt.toString();
        }
    }
}
