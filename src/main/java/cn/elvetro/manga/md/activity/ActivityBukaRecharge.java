/*
 * Lets the user top up the account balance by picking a pay-channel group and a recharge item.
 * LoadRechargeTask fetches the balance and the groups. showRechargeInfo fills rechargeTypes,
 * refreshes the pager, rebuilds one tab per group and jumps to the server's selected group. Each
 * page is a cached RechargeTypeGroupView, and submitRecharge hands the chosen item to
 * ActivityPayForOrder under request code 2001. When that returns result code 1, the data reloads
 * in payment mode and the new balance is reported through setResult and an EventBus FlagCount;
 * leaving by back or swipe without such a payment posts a FlagCount flagged false.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.UnderlinePageIndicator;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.GroupBalanceResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.PayChannelGroup;
import cn.elvetro.manga.md.model.RechargeItem;
import cn.elvetro.manga.md.model.order.FlagCount;
import cn.elvetro.manga.md.widget.RechargeTypeGroupView;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ActivityBukaRecharge extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.RetryListener {

    private TextView balanceView;
    private ViewDownloadStatusBox statusBox;
    private LinearLayout tabLayout;
    private UnderlinePageIndicator pageIndicator;
    private ViewPager viewPager;
    private RechargePagerAdapter pagerAdapter;
    /**
     * Holds the last balance from the server in response units (it is shown divided by 1000). It
     * is posted in the FlagCount when the screen closes without a payment.
     */
    private int balance;
    private LoadRechargeTask loadTask;

    /**
     * Holds page views keyed by pager position. They are kept across destroyItem, so a page shown
     * again reuses its view, and submitRecharge reads the chosen item from here.
     */
    private SparseArray<RechargeTypeGroupView> groupViews = new SparseArray<>();

    /**
     * Holds the groups actually shown. Its indices match pager positions, tab tags and groupViews
     * keys.
     */
    private List<PayChannelGroup> rechargeTypes = new ArrayList<>();
    /**
     * Set once a payment returns result code 1. It suppresses the false FlagCount on exit.
     */
    private boolean rechargeSucceeded = false;
    private TabClickListener tabClickListener = new TabClickListener();
    private PageChangeListener pageChangeListener = new PageChangeListener();
    /**
     * Position of the tab currently marked selected. PageChangeListener uses it to unselect the
     * old tab.
     */
    private int currentTab;

    private View createTab(int position, String title) {
        TextView textView = new TextView(this);
        // The position tag is how TabClickListener finds the page for a tab and how
        // PageChangeListener finds the tab for a page.
        textView.setTag(Integer.valueOf(position));
        textView.setOnClickListener(tabClickListener);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextColor(getResources()
                .getColorStateList(R.color.text_recharge_group_title));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Zero width with weight 1 makes every tab share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        textView.setLayoutParams(params);
        return textView;
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityBukaRecharge.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityBukaRecharge.class);
        context.startActivity(intent);
    }


    private void showRechargeInfo(GroupBalanceResponse result) {
        balance = result.balance;
        // The balance is divided by 1000 before formatting, so 12500 becomes 12.5.
        balanceView.setText(NumberFormatter.formatTwoDecimals(MathUtils.divide(result.balance, 1000d)));

        rechargeTypes.clear();
        // On that channel only groups whose wayGroup equals 2 are listed. Otherwise every group
        // from the response is kept in server order.
        if (ChannelInfo.isMmQilin()){
            for (PayChannelGroup group : result.groups){
                if (group.wayGroup == 2) rechargeTypes.add(group);
            }
        } else {
            rechargeTypes.addAll(result.groups);
        }
        // The adapter is notified before the tabs are rebuilt, so the pager's page count matches
        // the new list.
        pagerAdapter.notifyDataSetChanged();

        tabLayout.removeAllViews();

        // The tab matching the pager's current page is marked selected before the jump to the
        // server's choice below.
        currentTab = viewPager.getCurrentItem();
        for (int i = 0; i < rechargeTypes.size(); i++) {
            PayChannelGroup type = rechargeTypes.get(i);
            View tab = createTab(i, type.name);
            tab.setSelected(i == currentTab);
            tabLayout.addView(tab);
        }

        // Picks the first group whose wayGroup matches selectedGroup. If none matches, the pager
        // stays where it was.
        for (int i = 0; i < rechargeTypes.size(); i++) {
            if (rechargeTypes.get(i).wayGroup == result.selectedGroup) {
                viewPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    /**
     * payPaid true means the reload follows a completed payment. Any running load is cancelled
     * first, so loadTask refers only to the newest request.
     */
    private void loadRecharge(boolean payPaid) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadRechargeTask(payPaid);
        loadTask.executeTask(new Void[0]);
    }

    /**
     * This is the result for a caller that used start(Activity, int). ActivityBukaWallet reads the
     * balance extra for request code 102.
     */
    private void setBalanceResult(int balance) {
        Intent intent = new Intent();
        intent.putExtra("balance", balance);
        setResult(RESULT_OK, intent);
    }

    /**
     * Shared by back press and swipe back; the toolbar arrow also reaches it through
     * onBackPressed.
     */
    private void finishWithResult() {
        if (!rechargeSucceeded){
            EventBus.getDefault().post(new FlagCount(false, balance));
        }
        finish();
    }

    private void submitRecharge() {
        int currentItem = viewPager.getCurrentItem();
        // There is nothing to submit before any groups load, because the pager then has no valid
        // page.
        if (currentItem < 0 || currentItem >= rechargeTypes.size()) return;
        PayChannelGroup group = rechargeTypes.get(currentItem);
        // Relies on groupViews holding the view for the current page, which the adapter caches in
        // instantiateItem.
        RechargeItem rechargeType = groupViews.get(currentItem).getSelectedRechargeType();
        String productName = getString(R.string.recharge_order_name,
                NumberFormatter.formatTwoDecimals(MathUtils.divide(rechargeType.value, 1000D)));
        // Sent as "id,value": id 3 with value 6000 gives "3,6000". The product name shows the
        // value divided by 1000.
        String productInfo = String.format("%d,%d", rechargeType.id, rechargeType.value);

        ActivityPayForOrder.start(this, 2001, 0, rechargeType.price,
                productName, productName, "RECHARGE", productInfo, group.display, group.ways);
    }

    @Override
    public void onRetry(int tag) {
        loadRecharge(false);
    }

    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        balanceView = (TextView) findViewById(R.id.balance);
        tabLayout = (LinearLayout) findViewById(R.id.title_layout);
        findViewById(R.id.confirm_recharge).setOnClickListener(this);
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setOnPageChangeListener(pageChangeListener);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new RechargePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // currentTab is still 0 here, so the indicator starts on the first page.
        pageIndicator.setViewPager(viewPager, currentTab);

        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        statusBox.setIDownloadStatusBoxBtn(this);
        loadRecharge(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2001:
                // Only result code 1 from the payment screen counts as paid. The reload shows no
                // loading state and reports the new balance.
                if (resultCode == 1) {
                    // 需要重新查询当前余额
                    loadRecharge(true);
                    rechargeSucceeded = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_recharge:
                submitRecharge();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_buka_recharge);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            viewPager.setCurrentItem(position, true);
        }
    }

    private class RechargePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return rechargeTypes.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each position gets its view created once and re-added on every instantiate. The
            // group's items and tips are set again each time.
            RechargeTypeGroupView groupView = groupViews.get(position);
            if (groupView == null) {
                groupView = new RechargeTypeGroupView(ActivityBukaRecharge.this);
                groupViews.append(position, groupView);
            }
            container.addView(groupView);
            PayChannelGroup group = rechargeTypes.get(position);
            groupView.setRechargeTypes(group.types, group.tips);
            return groupView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selects the new tab before unselecting the one stored in currentTab, then records
            // the new position.
            tabLayout.findViewWithTag(position).setSelected(true);
            tabLayout.findViewWithTag(currentTab).setSelected(false);
            currentTab = position;
        }
    }

    /**
     * fromPayment decides three things. It skips the loading box before the request, calls
     * setResult with the new balance on success, and posts FlagCount(true, ...) after any outcome,
     * with 0 when there was no response.
     */
    private class LoadRechargeTask extends BaseAsyncTask {
        private boolean fromPayment;

        public LoadRechargeTask(boolean fromPayment) {
            this.fromPayment = fromPayment;
        }

        protected GroupBalanceResponse fetchRecharge(Void... arg) {
            // The session is read on the background thread each time the task runs.
            int userId = UserSession.getInstance().getUserInfo().getUserId();
            String userToken = UserSession.getInstance().getUserInfo().getToken();
            return new ApiClient().getRechargeTypes2(userId, userToken);
        }

        protected void onRechargeLoaded(GroupBalanceResponse result) {
            super.onPostExecute(result);
            // The status box is hidden first. It comes back, as an error with retry, only when the
            // result is missing or has a non-zero code.
            if (statusBox != null)
                statusBox.hide();

            if (result != null && result.code == 0) {
                showRechargeInfo(result);
                if (fromPayment) setBalanceResult(result.balance);
            } else {
                if (statusBox != null)
                    statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
            }
            if (fromPayment) EventBus.getDefault().post(new FlagCount(true, result != null ? result.balance : 0));
            // Called for every outcome, including success and a null result.
            LoginExpiredHandler.handleErrorResult(ActivityBukaRecharge.this, result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRecharge((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRechargeLoaded((GroupBalanceResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (statusBox != null && !fromPayment) {
                statusBox.showDefaultLoading();
            }
        }
    }
}
