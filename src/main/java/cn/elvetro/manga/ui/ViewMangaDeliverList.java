/*
 * Shows one manga's contributions, with a header describing how to contribute. requestPage ignores
 * the page number and fetches the contribution info for mid. parseResult appends new entries to
 * items, sets the header text, and builds deliverUrl from contributionInfo plus a query string
 * that summarises the list. Tapping the header description passes deliverUrl to the registered
 * DeliverHeadListener. initList must run before getHeaderView, which attaches headClickListener,
 * and before parseResult, which writes to items and the adapter. getHeaderView must run before
 * parseResult, because updateDescription writes into deliverHeader.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Contribution;
import cn.elvetro.manga.logic.ContributionList;
import cn.elvetro.manga.logic.PageInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ViewMangaDeliverList extends ViewNetListBase {
    protected int mid;
    protected String mname;
    protected String description;
    protected String deliverUrl;

    private List<Contribution> items;
    private LinearLayout deliverHeader;
    private DeliverAdapter adapter;
    private HeadClickListener headClickListener;
    private DeliverHeadListener headListener;
    /**
     * Maps each contribution id to the response positions where it was added.
     */
    private HashMap<Integer, ArrayList<Integer>> positionIndex = new HashMap<>();

    public ViewMangaDeliverList(Context context) {
        super(context);
    }

    public ViewMangaDeliverList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewMangaDeliverList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the pubTime of the last item, or "" when there are none; it becomes the lasttime
     * parameter.
     */
    private String getLastTime() {
        String time = "";
        if ((this.items != null) && (!this.items.isEmpty())) {
            Contribution contribution = this.items.get(-1 + this.items.size());
            time = contribution.pubTime;
        }
        return time;
    }

    /**
     * Returns the userName of the last item, or "" when there are none; it becomes the lastuser
     * parameter.
     */
    private String getLastUserName() {
        String name = "";
        if ((this.items != null) && (!this.items.isEmpty())) {
            Contribution contribution = this.items.get(-1 + this.items.size());
            name = contribution.userName;
        }
        return name;
    }

    /**
     * Counts distinct userName values; for example, contributions by A, B and A give 2.
     */
    private int getUserCount() {
        if (this.items == null) {
            return 0;
        }
        HashSet userNames = new HashSet();
        Contribution[] contributions = items.toArray(new Contribution[0]);
        int i = contributions.length;
        for (int j = 0; j < i; j++) {
            Contribution contribution = contributions[j];
            userNames.add(contribution.userName);
        }

        return userNames.size();
    }

    @Override
    public void release() {
        // Expects initList to have run, because it clears items directly. Unlike initList, it does
        // not go through the base class.
        this.items.clear();
        this.items = null;
        this.headClickListener = null;
        this.adapter = null;
    }

    @Override
    public void initList(BaseAdapter listAdapter) {
        this.items = new ArrayList();
        this.headClickListener = new HeadClickListener();
        this.adapter = new DeliverAdapter();
        super.initList(this.adapter);
    }

    @Override
    protected void onDataLoaded(Object obj) {
    }

    @Override
    public View getHeaderView() {
        this.deliverHeader = ((LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.header_deliver_comment_list, null));
        deliverHeader.findViewById(R.id.ll_deliver_description).setOnClickListener(this.headClickListener);
        return this.deliverHeader;
    }

    protected int getItemViewLayoutId() {
        return R.layout.item_list_manga_deliver;
    }

    @Override
    protected PageInfo parseResult(Object obj) {
        if (obj == null)
            return null;
        ContributionList response = (ContributionList) obj;
        PageInfo pageInfo = new PageInfo();
        pageInfo.count = response.code;
        // selected is always false, and rank counts every contributor in the response, including
        // duplicates that were skipped.
        pageInfo.selected = false;
        pageInfo.rank = (response.contributors != null) ? response.contributors.length : 0;
        if ((response.contributors != null) && (response.contributors.length > 0)){
            int i = 0;
            int j = i + response.contributors.length;
            while (i < j) {
                Contribution contribution = response.contributors[i];
                // An entry counts as a duplicate when positionIndex already records its chapterId
                // at the same index i within the response. For example, fetching the same response
                // twice skips chapterId 12 at index 0 the second time, but chapterId 12 appearing
                // at index 3 would still be added. Because requestPage ignores the page number,
                // repeated loads are filtered this way.
                if (this.positionIndex.containsKey(Integer.valueOf(contribution.chapterId))) {
                    boolean isNew = true;
                    Iterator iterator = this.positionIndex.get(Integer.valueOf(contribution.chapterId)).iterator();
                    while (iterator.hasNext()) {
                        if (((Integer) iterator.next()).intValue() != i)
                            continue;
                        isNew = false;
                    }
                    if (isNew) {
                        this.positionIndex.get(Integer.valueOf(contribution.chapterId)).add(Integer.valueOf(i));
                        this.items.add(contribution);
                    }
                } else {
                    ArrayList positions = new ArrayList();
                    positions.add(Integer.valueOf(i));
                    this.positionIndex.put(Integer.valueOf(contribution.chapterId), positions);
                    this.items.add(contribution);
                }
                i++;
            }
        }
        // Runs after items is updated, so the last user, last time and user count include this
        // response.
        String extraInfo = getExtraInfo();
        this.description = response.contributionText;
        // If contributionInfo is null, string concatenation turns it into "null" at the start of
        // the URL.
        this.deliverUrl = (response.contributionInfo + extraInfo);
        updateDescription();
        this.adapter.notifyDataSetChanged();
        return pageInfo;
    }

    @Override
    protected Object requestPage(int page) {
        ApiClient apiClient = new ApiClient();
        return apiClient.getContributionInfo(this.mid);
    }

    protected void updateDescription() {
        ((TextView) this.deliverHeader.findViewById(R.id.tv_deliver_description)).setText(this.description);
    }

    protected String getExtraInfo() {
        // With mid 7, no mname, last user "bo" at time "t" and two distinct users, this gives
        // "?mid=7&lastuser=bo&lasttime=t&usercount=2". Values are URL-encoded as UTF-8. mname is
        // left out when empty, and if the encoding is rejected the result is "", leaving
        // deliverUrl as just contributionInfo.
        String query = "?mid=" + this.mid;
        try {
            if (!TextUtils.isEmpty(this.mname))
                query = query + "&mname=" + URLEncoder.encode(this.mname, "utf8");
            query = query + "&lastuser=" + URLEncoder.encode(getLastUserName(), "utf8");
            query = query + "&lasttime=" + URLEncoder.encode(getLastTime(), "utf8");
            return query + "&usercount=" + getUserCount();
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }


    public int getMid() {
        return this.mid;
    }

    public void setDeliverListHeadListener(DeliverHeadListener listener) {
        this.headListener = listener;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    interface DeliverHeadListener {
        void onHeadClick(View view, String url);
    }

    class DeliverViewHolder {
        public ImageView head;
        public TextView name;
        public ImageView vip;
        public TextView time;
        public TextView content;
        public View divider;

        DeliverViewHolder() {
        }
    }

    class DeliverAdapter extends BaseAdapter {
        DeliverAdapter() {
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            if ((items != null)
                    && (i >= 0)
                    && (i < items.size())) {
                return items.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Returns the position for valid indexes and 0 for anything outside the list.
            if ((items != null)
                    && (i >= 0)
                    && (i < items.size())) {
                return i;
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            DeliverViewHolder holder;
            // Only a null view is inflated; any view that is passed in is assumed to carry a
            // DeliverViewHolder.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(getItemViewLayoutId(), viewGroup, false);
                holder = new DeliverViewHolder();

                holder.head = ((ImageView) view.findViewById(R.id.head));
                holder.vip = ((ImageView) view.findViewById(R.id.iv_vip));
                holder.name = ((TextView) view.findViewById(R.id.name));
                holder.time = ((TextView) view.findViewById(R.id.time));
                holder.content = ((TextView) view.findViewById(R.id.content));
                holder.divider = view.findViewById(R.id.view_divider);
                view.setTag(holder);
            } else {
                holder = (DeliverViewHolder) view.getTag();
            }
            Contribution contribution = items.get(position);

            holder.name.setText(contribution.userName);
            // Fake bold is applied on every bind, so reused rows keep the same style.
            holder.name.getPaint().setFakeBoldText(true);
            // Any non-empty version tag shows the VIP icon.
            if (contribution.version.equals(""))
                holder.vip.setVisibility(View.GONE);
            else {
                holder.vip.setVisibility(View.VISIBLE);
            }
            holder.time.setText(contribution.pubTime);
            holder.content.setText(contribution.text);
            holder.head.setImageURI(Uri.parse(contribution.head));
            // The first row hides its divider, so dividers appear only between rows.
            if (position == 0)
                holder.divider.setVisibility(View.GONE);
            else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    class HeadClickListener implements View.OnClickListener {
        HeadClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Only the description area responds to clicks. deliverUrl stays null until the first
            // parseResult, and nothing happens when no listener is set.
            switch (view.getId()) {
                case R.id.ll_deliver_description:
                    if (headListener != null) {
                        headListener.onHeadClick(view, deliverUrl);
                    }

            }
        }
    }
}
