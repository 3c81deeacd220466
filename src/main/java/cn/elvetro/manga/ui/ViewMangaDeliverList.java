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

/**
 * Shows a manga's contributions under a header holding the description. Tapping the header passes
 * deliverUrl, with query parameters added, to headListener.
 */
public class ViewMangaDeliverList extends ViewNetListBase {
    protected int mid;
    protected String mname;
    protected String description;
    protected String deliverUrl;

    private List<Contribution> items;
    private LinearLayout headerView2;
    private DeliverAdapter adapter;
    private HeadClickListener headClickListener;
    private DeliverHeadListener headListener;
    /**
     * Maps each contribution id to the response positions where it was added.
     */
    private HashMap<Integer, ArrayList<Integer>> positionIndex = new HashMap<>();

    public ViewMangaDeliverList(Context paramContext) {
        super(paramContext);
    }

    public ViewMangaDeliverList(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public ViewMangaDeliverList(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    /**
     * Returns the newest loaded item's time, or "" when there are none, for the lasttime
     * parameter.
     */
    private String getLastTime() {
        String time = "";
        if ((this.items != null) && (!this.items.isEmpty())) {
            Contribution localContribution = this.items.get(-1 + this.items.size());
            time = localContribution.pubTime;
        }
        return time;
    }

    /**
     * Like getLastTime, but returns the newest item's userName.
     */
    private String getLastUserName() {
        String name = "";
        if ((this.items != null) && (!this.items.isEmpty())) {
            Contribution localContribution = this.items.get(-1 + this.items.size());
            name = localContribution.userName;
        }
        return name;
    }

    /**
     * Counts distinct userName values, so a user with several contributions counts once.
     */
    private int getUserCount() {
        if (this.items == null) {
            return 0;
        }
        HashSet localHashSet = new HashSet();
        Contribution[] arrayOfContribution = items.toArray(new Contribution[0]);
        int i = arrayOfContribution.length;
        for (int j = 0; j < i; j++) {
            Contribution localContribution = arrayOfContribution[j];
            localHashSet.add(localContribution.userName);
        }

        return localHashSet.size();
    }

    /**
     * items becomes null here, so getCount reports 0 from now on.
     */
    @Override
    public void release() {
        this.items.clear();
        this.items = null;
        this.headClickListener = null;
        this.adapter = null;
    }

    /**
     * The given adapter is ignored. items is created here, and parseResult needs it.
     */
    @Override
    public void initList(BaseAdapter paramBaseAdapter) {
        this.items = new ArrayList();
        this.headClickListener = new HeadClickListener();
        this.adapter = new DeliverAdapter();
        super.initList(this.adapter);
    }

    @Override
    protected void onDataLoaded(Object obj) {
    }

    /**
     * Each call inflates a new header. updateDescription writes to the last one returned.
     */
    @Override
    public View getHeaderView() {
        this.headerView2 = ((LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.header_deliver_comment_list, null));
        headerView2.findViewById(R.id.ll_deliver_description).setOnClickListener(this.headClickListener);
        return this.headerView2;
    }

    protected int getItemViewLayoutId() {
        return R.layout.item_list_manga_deliver;
    }

    @Override
    protected PageInfo parseResult(Object obj) {
        if (obj == null)
            return null;
        ContributionList localContributionList = (ContributionList) obj;
        PageInfo localPageInfo = new PageInfo();
        localPageInfo.count = localContributionList.code;
        // requestPage ignores the page number and fetches the whole list in one call, so no
        // further pages are reported.
        localPageInfo.selected = false;
        localPageInfo.rank = (localContributionList.contributors != null) ? localContributionList.contributors.length : 0;
        if ((localContributionList.contributors != null) && (localContributionList.contributors.length > 0)){
            int i = 0;
            int j = i + localContributionList.contributors.length;
            while (i < j) {
                Contribution localContribution = localContributionList.contributors[i];
                // A repeated id is added only if it is not already recorded at this same position.
                if (this.positionIndex.containsKey(Integer.valueOf(localContribution.chapterId))) {
                    boolean bool1 = true;
                    Iterator localIterator = this.positionIndex.get(Integer.valueOf(localContribution.chapterId)).iterator();
                    while (localIterator.hasNext()) {
                        if (((Integer) localIterator.next()).intValue() != i)
                            continue;
                        bool1 = false;
                    }
                    if (bool1) {
                        this.positionIndex.get(Integer.valueOf(localContribution.chapterId)).add(Integer.valueOf(i));
                        this.items.add(localContribution);
                    }
                } else {
                    // First time this id is seen: record its position and add it.
                    ArrayList localArrayList = new ArrayList();
                    localArrayList.add(Integer.valueOf(i));
                    this.positionIndex.put(Integer.valueOf(localContribution.chapterId), localArrayList);
                    this.items.add(localContribution);
                }
                i++;
            }
        }
        // Built after the items are updated, so lastuser, lasttime and usercount describe this
        // response.
        String str = getExtraInfo();
        this.description = localContributionList.contributionText;
        this.deliverUrl = (localContributionList.contributionInfo + str);
        updateDescription();
        this.adapter.notifyDataSetChanged();
        return localPageInfo;
    }

    @Override
    protected Object requestPage(int paramInt) {
        ApiClient localApiClient = new ApiClient();
        return localApiClient.getContributionInfo(this.mid);
    }

    protected void updateDescription() {
        ((TextView) this.headerView2.findViewById(R.id.tv_deliver_description)).setText(this.description);
    }

    /**
     * For example, mid 12, mname "One Piece" and no items give
     * "?mid=12&mname=One+Piece&lastuser=&lasttime=&usercount=0". It returns "" if encoding fails.
     */
    protected String getExtraInfo() {
        String str1 = "?mid=" + this.mid;
        try {
            if (!TextUtils.isEmpty(this.mname))
                str1 = str1 + "&mname=" + URLEncoder.encode(this.mname, "utf8");
            str1 = str1 + "&lastuser=" + URLEncoder.encode(getLastUserName(), "utf8");
            String str2 = str1 + "&lasttime=" + URLEncoder.encode(getLastTime(), "utf8");
            return str2 + "&usercount=" + getUserCount();
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
        }
        return "";
    }


    public int getMid() {
        return this.mid;
    }

    public void setDeliverListHeadListener(DeliverHeadListener paramDeliverListHeadListener) {
        this.headListener = paramDeliverListHeadListener;
    }

    public void setMid(int paramInt) {
        this.mid = paramInt;
    }

    public void setMname(String paramString) {
        this.mname = paramString;
    }

    interface DeliverHeadListener {
        void onHeadClick(View paramView, String paramString);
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
            if ((items != null)
                    && (i >= 0)
                    && (i < items.size())) {
                return i;
            }
            return 0;
        }

        @Override
        public View getView(int paramInt, View view, ViewGroup viewGroup) {
            DeliverViewHolder localDeliverViewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(getItemViewLayoutId(), viewGroup, false);
                localDeliverViewHolder = new DeliverViewHolder();

                localDeliverViewHolder.head = ((ImageView) view.findViewById(R.id.head));
                localDeliverViewHolder.vip = ((ImageView) view.findViewById(R.id.iv_vip));
                localDeliverViewHolder.name = ((TextView) view.findViewById(R.id.name));
                localDeliverViewHolder.time = ((TextView) view.findViewById(R.id.time));
                localDeliverViewHolder.content = ((TextView) view.findViewById(R.id.content));
                localDeliverViewHolder.divider = view.findViewById(R.id.view_divider);
                view.setTag(localDeliverViewHolder);
            } else {
                localDeliverViewHolder = (DeliverViewHolder) view.getTag();
            }
            Contribution localContribution = items.get(paramInt);

            localDeliverViewHolder.name.setText(localContribution.userName);
            localDeliverViewHolder.name.getPaint().setFakeBoldText(true);
            // Any non-empty version tag shows the VIP icon.
            if (localContribution.version.equals(""))
                localDeliverViewHolder.vip.setVisibility(View.GONE);
            else {
                localDeliverViewHolder.vip.setVisibility(View.VISIBLE);
            }
            localDeliverViewHolder.time.setText(localContribution.pubTime);
            localDeliverViewHolder.content.setText(localContribution.text);
            localDeliverViewHolder.head.setImageURI(Uri.parse(localContribution.head));
            // The first row has no divider above it.
            if (paramInt == 0)
                localDeliverViewHolder.divider.setVisibility(View.GONE);
            else {
                localDeliverViewHolder.divider.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    class HeadClickListener implements View.OnClickListener {
        HeadClickListener() {
        }

        @Override
        public void onClick(View paramView) {
            // Only the description area has this listener. Without a headListener, a tap does
            // nothing.
            switch (paramView.getId()) {
                case R.id.ll_deliver_description:
                    if (headListener != null) {
                        headListener.onHeadClick(paramView, deliverUrl);
                    }

            }
        }
    }
}
