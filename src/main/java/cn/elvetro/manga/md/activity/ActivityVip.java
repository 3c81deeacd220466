/*
 * Loads the logged-in user's VIP status and plans from ApiClient on a background task, groups the
 * returned items by pay group into the shared mPayGroups, mPlans and tab views, and lets the user
 * order the selected plan on the current page. If nobody is logged in, loading waits for the login
 * result. bindVipInfo must rebuild mPayGroups before notifying the adapter, because
 * PlanPagerAdapter, the tab listeners and placeOrder all index pages through that list. An order
 * starts ActivityPayForOrder for a result. A result code of 1 reloads in purchase mode, which
 * shows a success dialog that closes the screen when dismissed.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.UnderlinePageIndicator;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.dialog.DialogVipSuccessTips;
import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.md.model.PayInfoResult;
import cn.elvetro.manga.md.model.PayItem;
import cn.elvetro.manga.md.model.order.VipChangedEvent;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.md.widget.VipPlanView;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's VIP status and the purchasable plans, with one ViewPager page and one title tab
 * per pay group. It places orders and hands them to ActivityPayForOrder, and posts a
 * VipChangedEvent when destroyed.
 */
public class ActivityVip extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.RetryListener
{
	/**
	 * Request codes that onActivityResult uses to tell the payment result from the login result.
	 */
	private static final int REQUEST_PAY = 1001;
	private static final int REQUEST_LOGIN = 1002;

	/**
	 * Load modes passed from loadVipInfo through VipInfoTask and the status box's retry button
	 * back to loadVipInfo; purchase mode also shows the success dialog once the reload binds.
	 */
	private static final int RETRY_MODE_ON_LOAD = 1;
	private static final int RETRY_MODE_ON_PURCHASE = 2;

	/**
	 * Pay group ids as found in PayItem.wayGroup and result.selectedGroup; only these four get a
	 * tab title, so bindVipInfo drops items of any other group.
	 */
	private static final int PAY_GROUP_COMMON = 1;
	private static final int PAY_GROUP_PHONE_CHARGE = 2;
	private static final int PAY_GROUP_GANG_TAI = 3;
	private static final int PAY_GROUP_MM_H5 = 4;

	private ViewDownloadStatusBox mStatusBox;
	private SimpleDraweeView mPoster;
    private TextView mTips;
    private ImageView mCrown;
    private Button mOk;
    private TextView mAgreement;

	private ViewPager mViewPager;
	private UnderlinePageIndicator mPagerIndicator;
	private LinearLayout mTitleLayout;
	
	private ProgressDialog mProgress;
	private VipInfoTask mVipInfoTask;
	private OrderTask mOrderTask;

	private String mPayInfoUrl;
	private String mAgreementUrl;

	/**
	 * Pay group id to title string resource; a lookup miss returns 0, which bindVipInfo reads as
	 * an unknown group.
	 */
	private SparseIntArray mGroupTitles = new SparseIntArray();
	/**
	 * Groups in the order they first appear in the server items: entry i is ViewPager page i and
	 * the tab tagged i.
	 */
	private List<Integer> mPayGroups = new ArrayList<>();
	private SparseArray<List<PayItem>> mPlans = new SparseArray<>();
	/**
	 * Plan views cached by group id and never cleared, so a group keeps its view across reloads.
	 */
	private SparseArray<VipPlanView> mVipPlanViews = new SparseArray<>();
	private PlanPagerAdapter mPlanPagerAdapter;

	private DialogVipSuccessTips mDialogVipSuccessTips;

	/**
	 * The "id" extra, 0 when absent, handed to every VipPlanView.setPlans.
	 */
	private int mInitVid;
	/**
	 * Position of the tab currently marked selected; PageChangeListener uses it to deselect that
	 * tab.
	 */
	private int mPageCurrent = 0;
	/**
	 * Set only after a successful payment result and reported in the event posted by onDestroy.
	 */
	private boolean mVipChanged = false;

	/**
	 * The tag holds the page position, which TabClickListener and PageChangeListener read back;
	 * zero width with weight 1 gives every tab an equal share of the row.
	 */
	private View createGroupTab(int position, int titleResId)
	{
		TextView tv = new TextView(this);
		tv.setTag(position);
		tv.setOnClickListener(mTabClickListener);
		tv.setGravity(Gravity.CENTER);
		tv.setText(titleResId);
		tv.setTextColor(getResources().getColorStateList(R.color.text_recharge_group_title));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1f;
		tv.setLayoutParams(params);
		return tv;
	}

	/**
	 * Does nothing while the URL is null or empty, for example before the first load has bound its
	 * URLs.
	 */
	private void openWebPage(int titleResId, String url)
	{
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(this, ActivityWebView.class);
			intent.putExtra("key_flag", 0);
			intent.putExtra("key_title", getString(titleResId));
			intent.putExtra("key_url", url);
			startActivity(intent);
		}
	}

	public static void start(Context context)
	{
		Intent intent = new Intent(context, ActivityVip.class);
		context.startActivity(intent);
	}

	/**
	 * The id is read back in onCreate into mInitVid.
	 */
	public static void startWithId(Context context, int id)
	{
		Intent intent = new Intent(context, ActivityVip.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	private void bindVipInfo(PayInfoResult result, int loadMode)
	{
		mPayInfoUrl = result.url;
		mAgreementUrl = result.agreementUrl;

		// Only vipStatus 1 counts as VIP; any other value shows the non-VIP poster, text and
		// upgrade button.
		if (result.vipStatus == 1) {
			mPoster.setActualImageResource(R.drawable.poster_vip);
			mTips.setText(getResources().getString(R.string.vip_end_tips, result.vipEnd));
            mCrown.setVisibility(View.VISIBLE);
            mOk.setText(R.string.vip_renew);
		} else {
            mPoster.setActualImageResource(R.drawable.poster_not_vip);
            mTips.setText(R.string.user_not_vip);
            mCrown.setVisibility(View.GONE);
            mOk.setText(R.string.vip_upgrade);
		}

		// Clearing first lets a reload rebuild the groups and tabs without duplicating them.
		mPlans.clear();
		mPayGroups.clear();
		mTitleLayout.removeAllViews();
		// Counts distinct groups, so each new tab's tag equals its index in mPayGroups.
		int position = 0;
		for (PayItem orderMonthInfo : result.items) {
			// Example: items in groups 1, 2, 1, 5 give mPayGroups [1, 2] with tabs tagged 0 and 1;
			// both group 1 items go into one list and the group 5 item is dropped because it has
			// no title.
			if (mGroupTitles.get(orderMonthInfo.wayGroup) == 0) {
				continue;
			}
			List<PayItem> group = mPlans.get(orderMonthInfo.wayGroup);
			if (group == null) {
				group = new ArrayList<>();
				mPlans.append(orderMonthInfo.wayGroup, group);
				mPayGroups.add(orderMonthInfo.wayGroup);
				View tv = createGroupTab(position, mGroupTitles.get(orderMonthInfo.wayGroup));
				mTitleLayout.addView(tv);
				position++;
			}
			group.add(orderMonthInfo);
		}

		// Notified only after mPayGroups is complete, so that getCount matches the rebuilt list.
		// getItemPosition returns POSITION_NONE, so existing pages are instantiated again.
		mPlanPagerAdapter.notifyDataSetChanged();

		// Moves to the page of the server's selected group; if no group matches, the pager stays
		// where it is.
		for (int i = 0, N = mPayGroups.size(); i < N; i++) {
			int g = mPayGroups.get(i);
			if (g == result.selectedGroup) {
				mViewPager.setCurrentItem(i, true);
				break;
			}
		}

        if (loadMode == RETRY_MODE_ON_PURCHASE) {
    		showSuccessDialog(result.vipEnd, result.url);
        }

		// Stores the returned VIP status on the session user and saves it before notifying the
		// session.
		UserSession.getInstance().getUserInfo().setVipStatus(result.vipStatus);
		UserSession.getInstance().saveUser(baseContext);
		UserSession.getInstance().notifyLogout();
	}

	private void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The dialog is built once and reused; dismissing it in any way finishes this activity.
	 */
	private void showSuccessDialog(String deadline, String url)
	{
		if (mDialogVipSuccessTips == null) {
			mDialogVipSuccessTips = new DialogVipSuccessTips(this);
			mDialogVipSuccessTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					ActivityVip.this.finish();
				}
			});
		}

		mDialogVipSuccessTips.show();
		mDialogVipSuccessTips.bindData(deadline, url);
	}

	/**
	 * Cancels any info task still running, then starts a new one that carries the load mode
	 * through to bindVipInfo or the retry button.
	 */
	private void loadVipInfo(int loadMode)
	{
		if (mVipInfoTask != null) {
			mVipInfoTask.cancel(true);
		}
		mVipInfoTask = new VipInfoTask(loadMode);
		mVipInfoTask.executeTask();
	}

	private void showErrorDialog(String message)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.TipsTitle);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(R.string.btnOk, null);
		dlgBuilder.show();
	}

	private void showToastResource(int stringResId)
	{
		showToast(getString(stringResId));
	}

    private void placeOrder()
    {
    	// With no groups loaded the current item is 0 and the list is empty, so this check returns
    	// before indexing.
    	int position = mViewPager.getCurrentItem();
    	if (position >= mPayGroups.size()) {
    		return;
    	}
    	int groupId = mPayGroups.get(position);
        // The view is looked up by group id in the cache that PlanPagerAdapter fills; if no view
        // exists, nothing is ordered.
        VipPlanView vipPlanView = mVipPlanViews.get(groupId);
        if (vipPlanView != null) {

			PayItem plan = vipPlanView.getSelectedPlan();
			int planType = plan.price;

            // 生成json串对象
            JSONObject jsondata = new JSONObject();
            try {
                // The extra JSON carries the plan id and value and a fixed plt of 1; a
                // JSONException is ignored and the object keeps whatever was put before it.
                jsondata.put("id", plan.id);
                jsondata.put("value", plan.value);
                jsondata.put("plt", 1);
            } catch (JSONException ignore){}
            String jsonData = jsondata.toString();
            // The same order name is later passed to ActivityPayForOrder twice.
            String orderName = getString(R.string.recharge_vip_order_name, plan.value);

			// Only one order request runs at a time; a new click cancels the previous one.
			if (mOrderTask != null) {
				mOrderTask.cancel(true);
			}
			mOrderTask = new OrderTask(groupId, planType, jsonData, orderName);
			mOrderTask.executeTask();
		}
    }

	private void showOrderProgress()
	{
		// The progress dialog is created once, indeterminate, and shown again on later orders.
		if (mProgress == null) {
			mProgress = ProgressDialog.show(this, null, getString(R.string.placing_order), true);
		} else {
			mProgress.show();
		}
	}

	private void hideOrderProgress()
	{
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}

	/**
	 * The status box returns the mode given to showErrorRes, so a failed reload after payment
	 * retries in purchase mode.
	 */
	@Override public void onRetry(int loadMode)
	{
		loadVipInfo(loadMode);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PAY) {
			// Only code 1 from the payment screen counts as paid; it marks the change, returns
			// RESULT_OK to this screen's caller, enables unread notifications and reloads in
			// purchase mode.
			if (resultCode == 1) {
				mVipChanged = true;
				setResult(RESULT_OK);
				UnreadCount.getInstance().enableNotify();
				loadVipInfo(RETRY_MODE_ON_PURCHASE);
			}
		} else if (requestCode == REQUEST_LOGIN) {
			// Without a successful login nothing can be loaded, so a cancelled login closes the
			// screen.
			if (resultCode == RESULT_OK) {
				loadVipInfo(RETRY_MODE_ON_LOAD);
			} else {
				finish();
			}
		}
	}

	@Override public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.buka_vip_agreement:
			openWebPage(R.string.buka_vip_agreement, mAgreementUrl);
			break;
        case R.id.help:
            openWebPage(R.string.vip_instructions, mPayInfoUrl);
            break;
        case R.id.ok:
            placeOrder();
            break;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mInitVid = intent.getIntExtra("id", 0);

		setContentView(R.layout.act_vip);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		mStatusBox = (ViewDownloadStatusBox) findViewById(R.id.status_box);
		mStatusBox.setIDownloadStatusBoxBtn(this);

		mPoster = (SimpleDraweeView) findViewById(R.id.poster);
		mTips = (TextView) findViewById(R.id.vip_tips);
		mCrown = (ImageView) findViewById(R.id.vip_crown);
        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

		mAgreement = (TextView) findViewById(R.id.buka_vip_agreement);
		mAgreement.setOnClickListener(this);
		// Adds the underline flag while keeping the paint's other flags.
		mAgreement.getPaint().setFlags(mAgreement.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mPlanPagerAdapter = new PlanPagerAdapter();
		mViewPager.setAdapter(mPlanPagerAdapter);

		mPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		// The indicator is attached after the adapter is set, and page changes reach
		// PageChangeListener through the indicator.
		mPagerIndicator.setViewPager(mViewPager, mPageCurrent);
		mPagerIndicator.setOnPageChangeListener(new PageChangeListener());

		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);

		// 配置支付分组标题
		mGroupTitles.append(PAY_GROUP_COMMON, R.string.common_pay_group);
		mGroupTitles.append(PAY_GROUP_PHONE_CHARGE, R.string.phone_charge_pay_group);
		mGroupTitles.append(PAY_GROUP_GANG_TAI, R.string.gang_tai_pay_group);
		mGroupTitles.append(PAY_GROUP_MM_H5, R.string.mm_h5_pay_group);

		// When logged out, the first load is started from onActivityResult once REQUEST_LOGIN
		// succeeds.
		if (UserSession.getInstance().isLoggedIn()) {
			loadVipInfo(RETRY_MODE_ON_LOAD);
		} else {
			ActivityUserLogin.startForResult(this, REQUEST_LOGIN);
		}
	}

	/**
	 * Cancels both tasks and dismisses the progress dialog before the activity goes away; the
	 * event then carries whether a payment succeeded.
	 */
	@Override protected void onDestroy()
	{
		if (mVipInfoTask != null) {
			mVipInfoTask.cancel(true);
		}
		if (mOrderTask != null) {
			mOrderTask.cancel(true);
		}
		hideOrderProgress();
		super.onDestroy();
		EventBus.getDefault().post(new VipChangedEvent(mVipChanged));
	}

    /**
     * Fetches the plan list off the main thread with the user id and token captured when the task
     * is built. Code 0 binds the result; null or any other code shows a retry box with the same
     * load mode. The login-expiry handler sees every result, null included.
     */
    private class VipInfoTask extends BaseAsyncTask<Void, Void, PayInfoResult>
    {
    	private int loadMode;
    	private int userId;
        private String userToken;

        private VipInfoTask(int loadMode)
        {
        	this.loadMode = loadMode;
        	userId = UserSession.getInstance().getUserInfo().getUserId();
			userToken = UserSession.getInstance().getUserInfo().getToken();
        }
        
		@Override
		protected PayInfoResult doInBackground(Void... params)
		{
			ApiClient api = new ApiClient();
	    	return api.getVipPlans(userId, userToken);
		}
		
		@Override
		protected void onPostExecute(PayInfoResult result)
		{
			super.onPostExecute(result);
			
			if (mStatusBox != null) {
				mStatusBox.hide();
			}
			
        	if (result != null && result.code == 0) {
        		bindVipInfo(result, loadMode);
        	} else if (mStatusBox != null) {
        		mStatusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, loadMode);
        	}

			LoginExpiredHandler.handleErrorResult(baseContext, result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (mStatusBox != null) {
				mStatusBox.showDefaultLoading();
			}
		}
    }
    
    /**
     * Places an order for one plan with a fixed product id and platform, and passes the plan price
     * as both planType and channelType. The outcome decides between opening the payment screen,
     * reloading prices, or showing an error.
     */
    private class OrderTask extends BaseAsyncTask<Void, Void, PayWayResult>
    {
    	private int userId;
        private String userToken;
        private int productId;
        private int platform;
        private int planType;
        private String orderName;
        private int payGroup;
        private int channelType;
        private String extraJson;

        public OrderTask(int payGroup, int planType, String extraJson, String orderName)
        {
        	this.payGroup = payGroup;
        	userId = UserSession.getInstance().getUserInfo().getUserId();
			userToken = UserSession.getInstance().getUserInfo().getToken();
			productId = 297;
			platform = 1;
			this.planType = planType;
			channelType = planType;
			this.extraJson = extraJson;
			this.orderName = orderName;
        }
        
		@Override
		protected PayWayResult doInBackground(Void... params)
		{
			ApiClient api = new ApiClient();
	    	return api.placeOrder(userId, productId, userToken, platform, planType, channelType, extraJson, "", "", "", 0);
		}
		
		@Override
		protected void onPostExecute(PayWayResult result)
		{
			super.onPostExecute(result);
			
			hideOrderProgress();
			
			if (result != null) {
				// Code 0 opens payment, 204 reports a price error and reloads the plans, any other
				// code shows the server message as a dialog or else a toast with the code, and a
				// null result shows a long toast.
				switch (result.code) {
				case 0:
					// Example: product 297 with order id 5001 gives "297,5001".
					String productDesc = productId + "," + result.orderId;
					
					// 按支付分组组合内置的支付方式列表
					boolean urlFirst = false;
					ArrayList<OrderPayWay> builtinPayWays = new ArrayList<OrderPayWay>();
					// The phone-charge, Hong Kong/Taiwan and MM H5 groups each get one fixed
					// built-in pay way, and some of them set urlFirst; any other group uses the
					// server's pay ways and display flag.
					if (payGroup == PAY_GROUP_PHONE_CHARGE) {
						
						if (ChannelInfo.isMmQilin()) {
							OrderPayWay phoneCharge = new OrderPayWay();
							phoneCharge.payWayId = 7;
							phoneCharge.name = getString(R.string.phone_charge_pay_group);
							builtinPayWays.add(phoneCharge);
						} else {
							OrderPayWay phoneCharge = new OrderPayWay();
							phoneCharge.payWayId = 6;
							phoneCharge.name = getString(R.string.phone_charge_pay_group);
							builtinPayWays.add(phoneCharge);
							
							urlFirst = true;
						}
						
					} else if (payGroup == PAY_GROUP_GANG_TAI) {
						OrderPayWay gangTai = new OrderPayWay();
						gangTai.payWayId = 8;
						gangTai.name = getString(R.string.gang_tai_pay_group);
						builtinPayWays.add(gangTai);
						
					} else if (payGroup == PAY_GROUP_MM_H5) {
						OrderPayWay mmH5 = new OrderPayWay();
						mmH5.payWayId = 9;
						mmH5.name = getString(R.string.mm_h5_pay_group);
						builtinPayWays.add(mmH5);
						
						urlFirst = true;
					} else {
						urlFirst = result.display;
						builtinPayWays.addAll(result.payWays);
					}
					ActivityPayForOrder.start(ActivityVip.this, REQUEST_PAY, result.orderId, planType, orderName, orderName, "ORDER", productDesc, urlFirst, builtinPayWays);
					break;
				case 204:
					showToastResource(R.string.orderChapterPriceError);
					// Reloads the plans so the user sees current prices before ordering again.
					loadVipInfo(RETRY_MODE_ON_LOAD);
					break;
				default:
					if (TextUtils.isEmpty(result.message)) {
						showToast(getString(R.string.orderChapterFailed, result.code));
					} else {
						showErrorDialog(result.message);
					}
					break;
				}
			} else {
				Toast.makeText(ActivityVip.this, R.string.place_order_failed, Toast.LENGTH_LONG).show();
			}

			// Runs for null and failed results as well as successful ones.
			LoginExpiredHandler.handleErrorResult(ActivityVip.this, result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			showOrderProgress();
		}
    }

	private class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override public void onPageScrollStateChanged(int state){}
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

		/**
		 * Clears the previous tab by its stored tag, then marks the new page's tab so only one tab
		 * is selected.
		 */
		@Override public void onPageSelected(int position)
		{
			View previous = mTitleLayout.findViewWithTag(mPageCurrent);
			if (previous != null) {
				previous.setSelected(false);
			}
			mTitleLayout.findViewWithTag(position).setSelected(true);
			mPageCurrent = position;
		}
	}

	/**
	 * Builds one page per entry in mPayGroups. Because getItemPosition always returns
	 * POSITION_NONE, every notify drops all pages and builds them again. destroyItem only detaches
	 * a view, so the cached view for a group is added again with its new plans.
	 */
	private class PlanPagerAdapter extends PagerAdapter
	{
		@Override public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override public int getCount()
		{
			return mPayGroups.size();
		}

		@Override public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}

		@Override public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override public Object instantiateItem(ViewGroup container, int position)
		{
			int groupId = mPayGroups.get(position);

			VipPlanView vipPlanView = mVipPlanViews.get(groupId);
			if (vipPlanView == null) {
				vipPlanView = new VipPlanView(baseContext);
				mVipPlanViews.append(groupId, vipPlanView);
			}

			container.addView(vipPlanView);
			// Plans are set on every instantiation, so a reused view shows the latest list for its
			// group.
			vipPlanView.setPlans(mPlans.get(groupId), mInitVid);
			return vipPlanView;
		}
	}

	private TabClickListener mTabClickListener = new TabClickListener();
	private class TabClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the boxed position set in createGroupTab; the cast unboxes it.
			int position = (int)v.getTag();
			mViewPager.setCurrentItem(position, true);
		}
	}
}
