/*
 * Shows the pay-to-read screen for one locked manga chapter and drives its unlock flow.
 * bindChapter resets state and, for a logged-in user, starts PayInfoTask. That task checks the
 * response against the chapter (already paid, not priced, VIP, free card) before fillChapterInfo
 * copies prices, balance, coupons and free-card data into chapterInfo. The bind methods then fill
 * the views, and updateVisibility picks between the enter view and the pay view. Paying runs
 * through ChapterPayment and reports back via PayCallback, while recharge, coupon, login and VIP
 * results arrive as EventBus events that are received only while the view is attached.
 */
package cn.elvetro.manga.md.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.pay.ChapterPayment;
import cn.elvetro.manga.md.image.CouponUtil;
import cn.elvetro.manga.md.model.ChapterBuyInfo;
import cn.elvetro.manga.md.model.ChapterPayInfo;
import cn.elvetro.manga.md.model.ChapterPrice;
import cn.elvetro.manga.md.model.order.CouponSelectedEvent;
import cn.elvetro.manga.md.model.order.FlagCount;
import cn.elvetro.manga.md.model.order.PayForChapterEvent;
import cn.elvetro.manga.md.model.order.LoginFinishedEvent;
import cn.elvetro.manga.md.model.order.VipChangedEvent;
import cn.elvetro.manga.logic.LoadListTask;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChapterStatusResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.md.activity.ActivityBukaRecharge;
import cn.elvetro.manga.md.activity.ActivityUserCoupons;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * FrameLayout that hosts the pay screen and handles both its own clicks and the free-card task's
 * load callbacks.
 */
public class PayForChapterView extends FrameLayout
		implements View.OnClickListener, LoadListTask.LoadListener {
	/**
	 * Kept apart from getContext() and used for inflating, dialogs and starting activities; it is
	 * the context given to the constructor.
	 */
	private Context context;	
	private ViewDownloadStatusBox downloadStatusBox;
	private FrameLayout container;	
	/**
	 * When true, hidden children use GONE and the enter and pay views wrap their height, so the
	 * view shrinks to the visible content; otherwise hidden children stay INVISIBLE and fill the
	 * container.
	 */
	private boolean compactMode;
	
	private View loginView;
	private TextView mangaNameView;
	private TextView chapterNameView;
	
	private View enterView;
	private TextView enterTitleView;
	private TextView selectView;
	private TextView upgradeVipTipView;
	private View superVipTipsLayout;
	private TextView buyPriceView;	
	private TextView taskView;
	private TextView couponNumView;
    
	//漫画免费卡
	private TextView remainingDaysView;
    private TextView waitDaysView;
	private LinearLayout freeReadLayout;
	
	/**
	 * Free-card unlock request, held so that a newer request or detaching from the window can
	 * cancel it.
	 */
	private LoadListTask loadTask;

	private View payView;
	private TextView payTitleView;
	private TextView balanceView;
	private TextView originalPriceView;
	private TextView upgradeVipButton;
	private View autoPayLayout;
	private RadioButton autoPayCheckBox;
	private Button payOkButton;
	private View couponLayout;
	private TextView minusPriceView;
	private TextView priceView;

	/**
	 * Single mutable record for the current chapter, reused across bindChapter calls and reset at
	 * the start of each; every bind method reads from it.
	 */
	private ChapterPayInfo chapterInfo = new ChapterPayInfo();
	/**
	 * Copied from the pay-info response; true keeps the enter view as the choice screen and shows
	 * the VIP upsell on the pay view.
	 */
	private boolean canBuyChapter;
	/**
	 * Mirrors the saved auto-pay preference; it is read in init and rewritten by saveAutoPay or by
	 * a PayForChapterEvent.
	 */
	private boolean autoPayChecked = false;
	//是否是阅读器中，不是阅读器的时候自动付款应该是不起作用的。
	private boolean inReader = false;
	/**
	 * Set by startPay and cleared by either PayCallback method; exposed through isPaying.
	 */
	private boolean paying = false;	
	//如果在线付款中出现了错误，则暂时禁止自动付款功能。
	private boolean payingAllowed = true;
	/**
	 * Current payment job; reset() releases it and drops the reference before a new chapter is
	 * bound.
	 */
	private ChapterPayment payTask;
	private DownloadBoxListener downloadBoxListener = new DownloadBoxListener();
	private PayForChapterListener listener;	
	
	/**
	 * Receives the ChapterPayment outcome and reports it to the listener as onPayResult 0 on
	 * success or 1 on failure.
	 */
	private class PayCallback implements ChapterPayment.Callback{

		@Override
		public void onPaid(int chapterId) {
			// Clearing paying first means isPaying is already false when the listener reacts;
			// resetting payingAllowed re-enables auto-pay after an earlier failure.
			paying = false;
			if(listener != null)
			{
				listener.onPayResult(0);
				listener.onChapterUnlocked(chapterId);
			}
			downloadStatusBox.hide();
			payingAllowed = true;
		}

		@Override
		public void onPayResult(int result, boolean refresh) {
			paying = false;
			if(listener != null)
				listener.onPayResult(1);
			downloadStatusBox.hide();

			// A failure blocks canAutoPay until a later payment succeeds, so the reload below
			// cannot start another payment by itself.
			payingAllowed = false;
			if(refresh)
			{
				// A refresh throws away the inflated enter and pay views and builds fresh ones,
				// each added back at index 0 beneath the status box, before asking the server
				// again.
				clearEnterViews();
				clearPayViews();
				
				initEnterView();
				initPayView();
				
				reloadIfLoggedIn();
			}
		}
		
	}
	
	/**
	 * Loads the user's pay data for one manga; the user id and token are read on the calling
	 * thread in the constructor, before the background call.
	 */
	private class PayInfoTask extends BaseAsyncTask{
		private int mangaId;
		private int userId;
		private String token;
		
		public PayInfoTask(int mangaId)
		{
			userId = UserSession.getInstance().getUserInfo().getUserId();
			token = UserSession.getInstance().getUserInfo().getToken();
			this.mangaId = mangaId;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The request is padded to take at least one second, e.g. a 300 ms response waits
			// another 700 ms, so the loading box stays up for at least that long.
			long start = SystemClock.elapsedRealtime();
			ChapterBuyInfo info = new ApiClient().getPayMangaInfo(userId, token, mangaId);
			long end = SystemClock.elapsedRealtime();
			long span = Math.abs(end - start);
			if(span < 1000)
			{
				try {
					Thread.sleep(1000 - span);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			downloadStatusBox.showLoadingRes(1,R.string.getting_pay_info_loading);
		}

		@Override
		protected void onPostExecute(Object result) {
			handlePayInfo((ChapterBuyInfo)result);
		}
		
		/**
		 * Runs on the main thread. The checks run in a fixed order, and each early return hands
		 * the chapter to onChapterUnlocked instead of showing a price: already bought, no price
		 * entry for it, the stored VIP status on a non-super manga, or the chapter being the free
		 * card's lastChap.
		 */
		protected void handlePayInfo(ChapterBuyInfo info)
		{
			super.onPostExecute(info);
			// A response for an earlier manga is dropped, because bindChapter may have switched
			// chapterInfo while the request was in flight; the loading box is then left to the
			// newer task.
			if(mangaId != chapterInfo.mangaId)
				return;
			else{
				downloadStatusBox.hide();
				if(info != null && info.code == 0)
				{
					boolean alreadyPaid = false;
					//可能已经购买了
					for(int t : info.paidChapters)
					{
						if(t == chapterInfo.chapterId)
						{
							alreadyPaid = true;
							break;
						}
					}
					if(alreadyPaid)
					{
						if(listener != null)
							listener.onChapterUnlocked(chapterInfo.chapterId);
						return;
					}
					
					ChapterPrice price = null;
					for(ChapterPrice temp : info.payChapters)
					{
						if(temp.chapterId == chapterInfo.chapterId)
						{
							price = temp;
							break;
						}
					}
					if(price == null)
					{
						showToast(R.string.place_order_result_no_chapter);
						if(listener != null)
							listener.onChapterUnlocked(chapterInfo.chapterId);
						return;
					}
					
					// These vipStatus and isSuperManga values are whatever chapterInfo held before
					// this response, since fillChapterInfo has not copied the new ones yet.
					if(chapterInfo.vipStatus == 1 && !chapterInfo.isSuperManga)
					{
						//原来是VIP，并且现在普通VIP可以看了
						showToast(R.string.place_order_result_vip);
						if(listener != null)
							listener.onChapterUnlocked(chapterInfo.chapterId);
						return;
					}
					
					// When the unlockables block is missing, the chapter is compared against a
					// lastChap of 0.
					if(chapterInfo.unlockable &&
						chapterInfo.chapterId == (info.unlockables == null ? 0 : info.unlockables.lastChap))
					{
						//漫画免费卡
						if(listener != null)
							listener.onChapterUnlocked(chapterInfo.chapterId);
						return;
					}					
					
					// Only a chapter that still needs paying reaches the data copy and both bind
					// passes; updateVisibility may then start an automatic payment.
					fillChapterInfo(info, price);					
					bindEnterView();
					bindPayView();
					updateVisibility();
				}else{
					// Retry type 1 routes back to loadPayInfo through DownloadBoxListener.
					downloadStatusBox.showErrorRes(R.string.requestRetryTips,R.string.btnRetry,1);
				}
				// Reached only when no early return fired, for both successful and failed
				// responses.
				LoginExpiredHandler.handleErrorResult(getContext(), info);
			}
		}
	}
	
	/**
	 * Callback from this view to its host, registered with setPayForChapterListener.
	 */
	public interface PayForChapterListener{
		void onPayStart();
		/**
		 * 
		 * @param result 0:支付成功,1:支付失败
		 */
		void onPayResult(int result);
		void onChapterUnlocked(int chapterId);
		/**
		 * Called with 0 when a recharge or pay-return event leads to the pay view, and with 1
		 * otherwise.
		 */
		void onRechargeResult(int result);
	}
	
	/**
	 * Every loading and error call on the status box in this class uses type 1, so a retry reloads
	 * the pay info.
	 */
	private class DownloadBoxListener implements ViewDownloadStatusBox.RetryListener{

		@Override
		public void onRetry(int type) {
			if(type == 1)
				loadPayInfo();
		}		
	}
	
	/**
	 * Defaults inReader to false, which leaves canAutoPay false for this instance.
	 */
	public PayForChapterView(Context context, boolean compactMode)
	{
		this(context,compactMode,false);
	}
	
	public PayForChapterView(Context context,boolean compactMode,boolean inReader) {
		super(context);
		this.context = context;
		this.compactMode = compactMode;
		this.inReader = inReader;
		init(context);
	}
	
	/**
	 * GONE removes the hidden child from the compact, wrap-height layout; INVISIBLE keeps it in
	 * the full-size stack.
	 */
	private int getChildrenInvisible()
	{
		return compactMode ? GONE : INVISIBLE;
	}
	
	/**
	 * Only the chapter data and the payment job are cleared; the inflated views, canBuyChapter and
	 * the auto-pay flags keep their values until the next load.
	 */
	public void reset()
	{
		chapterInfo.reset();
		if(payTask != null)
		{
			payTask.release();
			payTask = null;
		}		
	}
	
	public boolean isPaying(){
		return paying;
	}
	
	/**
	 * Auto-pay needs all five: the caller allowed it in bindChapter, no failed payment since the
	 * last success, the user's checkbox, reader mode, and enough balance. E.g. a balance of 2000
	 * against a pay price of 1500 passes; 1000 does not.
	 */
	public boolean canAutoPay()
	{
		//如果不在阅读器中，也不应该自动付款。
		if(chapterInfo.showAutoPay && payingAllowed && autoPayChecked && inReader && 
			chapterInfo.balance >= chapterInfo.getPayPriceBuka())
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * True makes updateVisibility show the enter view and false the pay view. It is true when the
	 * chapter can be bought but not auto-paid, or when a free card with wait days applies; e.g.
	 * canBuyChapter false with no free card gives false, so the pay view is shown.
	 */
	public boolean shouldShowPayView()
	{
		if((canBuyChapter && !canAutoPay()) || 
			(chapterInfo.unlockable && chapterInfo.waitDays > 0))
		{
			return true;
		}else
			return false;
	}
	
	private void init(Context context)
	{		
		// Read before the pay view is built, because initPayView uses it to set the checkbox.
		autoPayChecked = SettingsPrefs.getInstance().isChapterAutoPay(getContext());
		setBackgroundResource(R.color.bg_main);
		
		// The width is the shorter screen side, so the content keeps its portrait width and stays
		// centred when rotated.
		int min = Math.min(DisplayUtil.screenWidthPx, DisplayUtil.screenHeightPx);
		FrameLayout.LayoutParams loParams = new FrameLayout.LayoutParams(min,LayoutParams.WRAP_CONTENT);
		loParams.gravity = Gravity.CENTER_HORIZONTAL;		
		container = new FrameLayout(context);
		addView(container,loParams);	
		
		// Each child is added at index 0, so later ones sit beneath earlier ones: the status box
		// ends on top, followed by the login, enter and pay views.
		initDownloadBox();
		initLoginView();
		initEnterView();
		initPayView();
	}		
		
	private void initDownloadBox(){
		downloadStatusBox = new ViewDownloadStatusBox(context);
		// Clickable so that touches on the visible box do not pass through to the views beneath
		// it.
		downloadStatusBox.setClickable(true);
		downloadStatusBox.setIDownloadStatusBoxBtn(downloadBoxListener);
		FrameLayout.LayoutParams params = 
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(downloadStatusBox,0,params);
	}	
	
	private FrameLayout.LayoutParams createLayoutParams()
	{
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				compactMode ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);		
	}
	
	private void initLoginView()
	{
		// Inflated with this view as parent only to get layout params, then attached to the
		// container.
		loginView = LayoutInflater.from(getContext()).inflate(R.layout.layout_pay_for_chapter_login, this,false);
		mangaNameView = (TextView)loginView.findViewById(R.id.pay_for_chapter_login_manga_name);
		chapterNameView = (TextView)loginView.findViewById(R.id.pay_for_chapter_login_chapter_name);	    
	    loginView.findViewById(R.id.pay_for_chapter_login_btn).setOnClickListener(this);
	    FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);	    
	    container.addView(loginView,0,params);	    
	}
	
	/**
	 * Also called again when a failed payment asks for a refresh; that re-inflates the layout and
	 * re-wires its click listeners.
	 */
	private void initEnterView(){	    
		int resId = R.layout.layout_pay_for_chapter_enter_protrait;
		enterView = LayoutInflater.from(context).inflate(resId, this, false);	    
	    enterView.setClickable(true);
		enterTitleView = (TextView) enterView.findViewById(R.id.pay_for_chapter_title);
		selectView = (TextView) enterView.findViewById(R.id.pay_for_chapter_select);
		upgradeVipTipView = (TextView) enterView.findViewById(R.id.pay_for_chapter_upgrade_vip);
		superVipTipsLayout = enterView.findViewById(R.id.super_vip_tips_layout);
		buyPriceView = (TextView)enterView.findViewById(R.id.pay_for_chapter_buy_chapter_price);
		taskView = (TextView)enterView.findViewById(R.id.pay_for_chapter_task);
		taskView.setOnClickListener(this);
		
		enterView.findViewById(R.id.pay_for_chapter_upgrade_vip_layout).setOnClickListener(this);
		enterView.findViewById(R.id.pay_for_chapter_buy_chapter_layout).setOnClickListener(this);
		couponNumView = (TextView) enterView.findViewById(R.id.pay_for_chapter_coupon_num);
		//免费卡
		remainingDaysView = (TextView) enterView.findViewById(R.id.pay_for_chapter_remaining_days);
		waitDaysView = (TextView) enterView.findViewById(R.id.pay_for_chapter_wait_days);
		freeReadLayout = (LinearLayout) enterView.findViewById(R.id.pay_for_chapter_free_read_layout);
		freeReadLayout.setOnClickListener(this);

	    container.addView(enterView,0,createLayoutParams());
    	// Hidden at first; updateVisibility or bindChapter decides when it appears.
    	enterView.setVisibility(getChildrenInvisible());	    
	}
	
	/**
	 * Fills the choice screen from chapterInfo, so it must run after fillChapterInfo or after the
	 * logged-out copy in bindChapter.
	 */
	private void bindEnterView()
	{
		// Uses the chapter name, or a fallback built from the id when the name is empty.
		String str = UnitFormatter.formatUnitIfEmpty(
				context, chapterInfo.chapterName, chapterInfo.chapterId);
	    enterTitleView.setText(getResources().getString(
                R.string.pay_for_chapter_title, str));
	    
	    // With a super manga discount, the stored fraction is shown times ten with one decimal,
	    // e.g. vipDiscount 0.8 becomes 8.0; the select text is replaced only for a VIP user.
	    if(chapterInfo.isSuperManga && chapterInfo.vipDiscount > 0)
        {
            double temp = MathUtils.multiply(chapterInfo.vipDiscount, 10.0);
            String stemp = NumberFormatter.formatOneDecimal(temp);
            upgradeVipTipView.setText(getResources().getString(
                    R.string.pay_for_chapter_upgrade_vip_super_manga_tips, stemp));
            
            if(chapterInfo.vipStatus == 1)
            {
            	selectView.setText(getResources().getString(
                    R.string.detail_vip_super_manga_tips, stemp));
            }
        }else{
            upgradeVipTipView.setText(R.string.pay_for_chapter_upgrade_vip_common_manga_tips);
            selectView.setText(R.string.pay_for_chapter_select);
        }
	    
	    int visibility = canBuyChapter ? View.VISIBLE : View.GONE;
	    superVipTipsLayout.setVisibility(visibility);

	    if(!TextUtils.isEmpty(chapterInfo.taskText)){
	    	taskView.setVisibility(View.VISIBLE);
	    	taskView.setText(chapterInfo.taskText);
	    }else{
	    	taskView.setVisibility(View.GONE);
	    }
	    
	    // priceBuka is divided by 1000 for display, e.g. 1500 shows as 1.50; a zero price leaves
	    // the previous text in place.
	    if(chapterInfo.priceBuka > 0)
	    {
	    	double bukaMoney = MathUtils.divide(chapterInfo.priceBuka, 1000.0);
            String stemp = NumberFormatter.formatTwoDecimals(bukaMoney);
            buyPriceView.setText(getResources().getString(
                    R.string.n_buka_money, stemp));	            
	    }
	    
	    if(chapterInfo.couponNum > 0)
	    {
	    	couponNumView.setVisibility(View.VISIBLE);
	    	couponNumView.setText(getResources().getString(R.string.available_coupon_num, chapterInfo.couponNum));
	    }else{
	    	couponNumView.setVisibility(View.GONE);
	    }	    
	    
	    bindFreeView();
	}
	
	/**
	 * The free-card row appears only when the chapter is covered and a wait applies. remainingDays
	 * 0 means ready to unlock; below 0 (set to -1 when the response had no free-card block) shows
	 * the exception text; above 0 shows the count.
	 */
	private void bindFreeView()
	{
		if (chapterInfo.unlockable && chapterInfo.waitDays > 0) {
            freeReadLayout.setVisibility(View.VISIBLE);
            waitDaysView.setText(chapterInfo.waitDays + getResources().getString(R.string.free_read_wait_days));
            if(UserSession.getInstance().isLoggedIn())
            {
                if(chapterInfo.remainingDays == 0)
                {
                	remainingDaysView.setText(getResources().getString(R.string.unlock_to_free_read));
                    remainingDaysView.setTextColor(getResources().getColor(R.color.progress_completed));
                }
                else if(chapterInfo.remainingDays < 0){
                    remainingDaysView.setText(getResources().getString(R.string.free_read_exception));
                    remainingDaysView.setTextColor(getResources().getColor(R.color.gray_text));
                }
                else{
                    remainingDaysView.setText(getResources().getString(R.string.free_read_remaining_days, chapterInfo.remainingDays));
                    remainingDaysView.setTextColor(getResources().getColor(R.color.text_title));
                }
            }
            else{
                remainingDaysView.setEnabled(true);
                remainingDaysView.setText(getResources().getString(R.string.login_to_read));
                remainingDaysView.setTextColor(getResources().getColor(R.color.login_read_text_color));
            }
		} else {
			freeReadLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inflated and attached before the child lookups, because the coupon and price views are found
	 * through this view's own findViewById, which sees them only once payView is in the hierarchy.
	 */
	private void initPayView(){	    	    
        payView = LayoutInflater.from(context).inflate(R.layout.layout_pay_for_chapter, this, false);
        container.addView(payView,0,createLayoutParams());
        payView.setVisibility(getChildrenInvisible());   	    
	    payTitleView = (TextView) payView.findViewById(R.id.pay_for_chapter_title);
	    balanceView = (TextView) payView.findViewById(R.id.pay_for_chapter_balance);
	    originalPriceView = (TextView) payView.findViewById(R.id.pay_for_chapter_original_price);
	    upgradeVipButton = (TextView) payView.findViewById(R.id.upgrade_vip);
	    upgradeVipButton.setOnClickListener(this);
	    autoPayLayout = payView.findViewById(R.id.pay_for_chapter_auto_pay_layout);
	    autoPayLayout.setOnClickListener(this);
	    autoPayCheckBox = (RadioButton) payView.findViewById(R.id.pay_for_chapter_auto_pay);
	    // Checked unless the user has changed the preference and switched it off, so it starts
	    // checked for a user who never touched it.
	    autoPayCheckBox.setChecked(!SettingsPrefs.getInstance().isChapterAutoPayChanged(getContext())
            || autoPayChecked);
	    payOkButton = (Button) payView.findViewById(R.id.pay_for_chapter_ok);
	    payOkButton.setOnClickListener(this);
	    couponLayout = findViewById(R.id.pay_for_chapter_coupon_layout);
	    couponLayout.setOnClickListener(this);
	    minusPriceView = (TextView) findViewById(R.id.pay_for_chapter_minus_price);
	    priceView = (TextView) findViewById(R.id.pay_for_chapter_price);
	}
	
	/**
	 * Balance, price and coupon all come from chapterInfo; this runs after fillChapterInfo and
	 * again after a recharge updates the balance.
	 */
	private void bindPayView()
	{
		double userBalance = MathUtils.divide(chapterInfo.balance, 1000.0);
	    String chapterTitle = UnitFormatter.formatUnitIfEmpty(
				context, chapterInfo.chapterName, chapterInfo.chapterId);
	    payTitleView.setText(chapterTitle);
	    
	    String balanceStr = NumberFormatter.formatTwoDecimals(userBalance);
        balanceView.setText(getContext().getString(R.string.user_balance, balanceStr));
        if(originalPriceView != null)
        {
            //给原价的价格加删除线
            int basePrice = chapterInfo.isSuperManga && chapterInfo.vipStatus == 1 ? 
                    chapterInfo.originalPriceBuka : chapterInfo.priceBuka;
            double d = MathUtils.divide(basePrice, 1000.0);
            String originalPrice = NumberFormatter.formatTwoDecimals(d);
            originalPriceView.setText(getResources().getString(R.string.super_manga_original_price, originalPrice));
            originalPriceView.getPaint()
                    .setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        if(chapterInfo.isSuperManga)
        {
            double discount = MathUtils.multiply(chapterInfo.vipDiscount, 10.0);
            String discountStr = NumberFormatter.formatOneDecimal(discount);
            upgradeVipButton.setText(getResources().getString(R.string.upgrage_vip_to_get_discount, discountStr));
        }else{
            upgradeVipButton.setText(R.string.upgrage_vip_to_free_read);
        }
        autoPayLayout.setVisibility(chapterInfo.showAutoPay ? View.VISIBLE : View.GONE);                
        int payPrice = chapterInfo.getPayPriceBuka();
        // Uses the same balance test as onPayClick, so the button label matches what pressing it
        // does: pay, or open recharge.
        if(chapterInfo.balance >= payPrice)
        {
            payOkButton.setText(R.string.pay_for_chapter_buy);
        }else{
            payOkButton.setText(R.string.pay_for_chapter_recharge);
        }
        
        // VIP users see the original price instead of the upsell; non-VIP users see the upsell
        // only when canBuyChapter is set.
        if(chapterInfo.vipStatus == 1)
        {
            upgradeVipButton.setVisibility(View.GONE);
            originalPriceView.setVisibility(View.VISIBLE);
            
        }else if(canBuyChapter)
        {
            upgradeVipButton.setVisibility(View.VISIBLE);
            originalPriceView.setVisibility(View.GONE);
            
        }else{
            upgradeVipButton.setVisibility(View.GONE);
            originalPriceView.setVisibility(View.VISIBLE);
        }
        
        bindCoupon();
        bindPriceText();
	}
	
	/**
	 * The coupon's own minus text is preferred; without it, the saving is computed on priceRmb and
	 * divided by 100, e.g. a discount of 250 shows as 2.50.
	 */
	private void bindCoupon()
	{
	    if(chapterInfo.selectedCoupon != null)
        {
            String displayText = chapterInfo.selectedCoupon.minus;
            if(TextUtils.isEmpty(displayText))
            {
                minusPriceView.setTextColor(getResources().getColor(R.color.text_content));
                int minusPrice = chapterInfo.selectedCoupon.discountAmount(chapterInfo.priceRmb);
                double d = MathUtils.divide(minusPrice, 100.0);
                String sp = NumberFormatter.formatTwoDecimals(d);
                displayText = getResources().getString(R.string.minus_price, sp);
            }
            
            minusPriceView.setText(displayText);
        }else{
            // With no coupon chosen, the text reports either that none is available or how many
            // can be picked.
            if(chapterInfo.couponNum == 0)
            {
                minusPriceView.setTextColor(getResources().getColor(R.color.text_light));
                minusPriceView.setText(getResources().getString(R.string.no_available_coupon));
            }else{
                minusPriceView.setTextColor(getResources().getColor(R.color.text_light));
                minusPriceView.setText(getResources().getString(R.string.now_available_coupon_num, chapterInfo.couponNum));
            }
        }
	}
	
	/**
	 * Builds the to-pay label from three styled spans: title, amount and currency. Title and
	 * currency change style for VIPs; the amount style does not.
	 */
	private void bindPriceText()
	{
		boolean isVip = chapterInfo.vipStatus == 1;	    
	    SpannableStringBuilder ssb = new SpannableStringBuilder();
	    //试着采用STYLE的形式处理
	    String str = getResources().getString(R.string.to_be_paid_title);

	    SpannableString ss1 = new SpannableString(str);
	    int styleId = isVip ? R.style.price_vip_title_start : R.style.price_title_start;
	    ss1.setSpan(new TextAppearanceSpan(getContext(), styleId), 
	    	0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ssb.append(ss1);

	    // getPayPriceBuka is divided by 1000 like the other priceBuka values, e.g. 2000 becomes
	    // 2.00.
	    double payPrice = MathUtils.divide(chapterInfo.getPayPriceBuka(), 1000.0);
	    String sPayPrice = NumberFormatter.formatTwoDecimals(payPrice);
	    SpannableString ss2 = new SpannableString(sPayPrice);
	    ss2.setSpan(new TextAppearanceSpan(getContext(), R.style.price_vip_title_middle), 
	    	0, sPayPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ssb.append(ss2);

	    ssb.append(" ");

	    str = getResources().getString(R.string.buka_currency);	    
	    SpannableString ss3 = new SpannableString(str);
	    styleId = isVip ? R.style.price_vip_title_end : R.style.price_title_end;
	    ss3.setSpan(new TextAppearanceSpan(getContext(), styleId), 0, 
	    		str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ssb.append(ss3);

	    priceView.setText(ssb);
	}
	
	/**
	 * Entry point for a new chapter. It clears old state first, so a response still in flight for
	 * another manga is later discarded by handlePayInfo.
	 */
	public void bindChapter(ChapterPayInfo chapterPayInfo,boolean canAutoPay)
	{
		reset();
		
		chapterInfo.mangaId = chapterPayInfo.mangaId;
		chapterInfo.chapterId = chapterPayInfo.chapterId;
		chapterInfo.mangaName = chapterPayInfo.mangaName;
		chapterInfo.chapterName = chapterPayInfo.chapterName;
		// The caller decides whether the auto-pay row is offered, and canAutoPay also requires it.
		chapterInfo.showAutoPay = canAutoPay;
		
		if(UserSession.getInstance().isLoggedIn())
		{
			reloadIfLoggedIn();
		}else{
			//需要登录，在阅读器直接显示进入阅读
			chapterInfo.unlockable = chapterPayInfo.unlockable;
			chapterInfo.waitDays = chapterPayInfo.waitDays;
			chapterInfo.priceBuka = chapterPayInfo.priceBuka;
			chapterInfo.isSuperManga = chapterPayInfo.isSuperManga;
			chapterInfo.vipStatus = chapterPayInfo.vipStatus;
			// Logged out, no request is made. The enter view is filled from the passed data so the
			// price and free-card wait can still be shown, and any tap then routes to login.
			enterView.setVisibility(View.VISIBLE);
			loginView.setVisibility(View.GONE);
			bindEnterView();
		}
	}
	
	private void reloadIfLoggedIn()
	{
	    if(isLoggedIn())
	    {
            loadPayInfo();
	    }
	}
	
	/**
	 * The manga id is captured now, so handlePayInfo can tell whether the result still matches the
	 * bound chapter.
	 */
	private void loadPayInfo()
	{
		new PayInfoTask(chapterInfo.mangaId).executeTask();
	}
	
	/**
	 * Hides the status and login views and picks either the enter or the pay view via
	 * shouldShowPayView; when the pay view is chosen and auto-pay applies, payment starts right
	 * away.
	 */
	private void updateVisibility()
	{
		downloadStatusBox.setVisibility(getChildrenInvisible());
		loginView.setVisibility(getChildrenInvisible());
		if(!shouldShowPayView())
	    {
	        enterView.setVisibility(getChildrenInvisible());
	        payView.setVisibility(View.VISIBLE);	    
	        if(canAutoPay())
				startPay();
	    }else{
	        enterView.setVisibility(View.VISIBLE);
	        payView.setVisibility(getChildrenInvisible());
	    }
	}
	
	/**
	 * Copies the response into chapterInfo and canBuyChapter; info.coupons is dereferenced for the
	 * count and the best pick, so it must not be null.
	 */
	private void fillChapterInfo(ChapterBuyInfo info, ChapterPrice price) {
	    canBuyChapter = info.vipTips2;
	    chapterInfo.priceBuka = price.price;
	    chapterInfo.originalPriceBuka = price.originalPrice;
	    chapterInfo.priceRmb = price.reducedPrice;
	    chapterInfo.originalPriceRmb = price.originalReducedPrice;
	    chapterInfo.isSuperManga = info.superManga;
	    chapterInfo.balance = info.balance;
	    chapterInfo.vipStatus = info.vipStatus;
	    chapterInfo.vipDiscount = info.vipDiscount;
	    
	    //便于显示去完成任务
	    chapterInfo.taskText = info.missionText;
	    chapterInfo.taskCtrlType = info.missionCtrlType;
	    chapterInfo.taskCtrlParam = info.missionCtrlParam;
	    chapterInfo.couponNum = info.coupons.size();
	    // 获取优惠券的信息
	    chapterInfo.selectedCoupon = CouponUtil.pickBestCoupon(price.reducedPrice, info.coupons);
	    
	    // 漫画免费卡
        if (info.unlockables != null && info.unlockables.days != 0 
        		&& containsId(info.unlockables.chapters, chapterInfo.chapterId)) {	            
            chapterInfo.unlockable = true;
        } else {	            
            chapterInfo.unlockable = false;
        }    
        
        // Without a free-card block, waitDays 0 hides the free row in bindFreeView, and
        // remainingDays -1 would select its exception text.
        chapterInfo.waitDays = info.unlockables != null ? info.unlockables.days : 0;
		chapterInfo.remainingDays = info.unlockables == null ? -1 : info.unlockables.daysRemaining;
	}	
	
	/**
	 * A null list counts as not containing the id.
	 */
	private boolean containsId(List<Integer> ids, int id) {
	    if (ids != null) {
	        for(int i : ids) {
	            if (i == id)
	                return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Sends priceRmb, reduced by the selected coupon if there is one, with coupon id 0 meaning
	 * none; the result arrives in PayCallback.
	 */
	private void startPay(){
		paying = true;
		if(listener != null)
			listener.onPayStart();
		int couponId = chapterInfo.selectedCoupon == null ? 0 : chapterInfo.selectedCoupon.couponId;
		int payPrice = chapterInfo.selectedCoupon == null ? 
                chapterInfo.priceRmb : chapterInfo.selectedCoupon.discounted(chapterInfo.priceRmb);
		payTask = new ChapterPayment(context,
					chapterInfo.mangaId, 
					chapterInfo.chapterId,
					chapterInfo.mangaName,
					payPrice, couponId);
		payTask.setCallback(new PayCallback());
		payTask.start();
		
		if(downloadStatusBox != null)
			downloadStatusBox.showLoadingRes(1,R.string.paying_loading);
	}
	
	/**
	 * The loading box stays up until a FlagCount or PayForChapterEvent recharge event hides it.
	 */
	private void goRecharge(){
		ActivityBukaRecharge.start(getContext());
		downloadStatusBox.showLoadingRes(1,R.string.paying_loading);				
	}
		
	/**
	 * Opens the coupon picker in select mode for this manga; the choice comes back as a type-1
	 * CouponSelectedEvent, handled by onSelectCouponEvent.
	 */
	private void openCoupons(){
	    String title = getResources().getString(R.string.select_coupon);
        Bundle intentPara = new Bundle();
        intentPara.putInt("type", 1);
        intentPara.putInt("cls", 1);
        intentPara.putInt("mid", chapterInfo.mangaId);
        intentPara.putBoolean("select_mode", true);
        if(chapterInfo.selectedCoupon != null)
        {
        	intentPara.putInt("selected_id", chapterInfo.selectedCoupon.couponId);
        }
        intentPara.putInt("goods_price_rmb", chapterInfo.priceRmb);
        ActivityUserCoupons.launch(context, title, intentPara);		
	}
	
	private boolean isLoggedIn()
	{
		return UserSession.getInstance().isLoggedIn();
	}
	
	private void goLogin(){
		context.startActivity(new Intent(context,ActivityUserLogin.class));
	}
	
	private void goVip(){
		context.startActivity(new Intent(context,ActivityVip.class));
	}
	
	/**
	 * The bus subscription is tied to attachment, so events sent while the view is detached are
	 * not delivered here.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
		
		// Cancels the free-card request and drops its listener, so a late result cannot call into
		// a detached view.
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask.setListener(null);
		}
	}
	
	/**
	 * Cancels any earlier free-card request before starting a new one, so only the latest one
	 * reports back.
	 */
	private void loadFreeRead(int mangaId, int chapterId)
    {
        if(loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadListTask(mangaId,chapterId);
        loadTask.setListener(this);
        loadTask.executeTask();
    }
    
	@Override
	public void onLoadStart() {
		downloadStatusBox.showLoadingRes(1, R.string.paying_free_lock);
		if(listener != null)
			listener.onPayStart();		
	}

	/**
	 * Success means code 0; a null result counts as failure.
	 */
	@Override
	public void onLoadDone(ChapterStatusResponse result) {
		downloadStatusBox.hide();
		boolean success = false;
		if(result != null && result.code == 0)
		    success = true;		
		if(success)
		{
			if(listener != null)
			{
				listener.onPayResult(0);
				listener.onChapterUnlocked(chapterInfo.chapterId);
			}
		}else{
			listener.onPayResult(1);
		}
		LoginExpiredHandler.handleErrorResult(context, result);	
	}
	
	/**
	 * Applies the same steps as the pay branch of updateVisibility, but is entered from the buy
	 * row: with too little balance it opens recharge instead.
	 */
	public void checkBalanceAndPay()
	{
		if(chapterInfo.balance >= chapterInfo.getPayPriceBuka())
		{
			downloadStatusBox.setVisibility(getChildrenInvisible());
			loginView.setVisibility(getChildrenInvisible());
			
			enterView.setVisibility(getChildrenInvisible());
			payView.setVisibility(View.VISIBLE);
			if(canAutoPay())
				startPay();
		}else{
			goRecharge();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBukaRechargeEvent(FlagCount event){
		downloadStatusBox.hide();
		loginView.setVisibility(getChildrenInvisible());

		if(event.flag){
			enterView.setVisibility(getChildrenInvisible());
			payView.setVisibility(View.VISIBLE);
			chapterInfo.balance = event.count;
			bindPayView();
			
			if(chapterInfo.balance >= chapterInfo.getPayPriceBuka())
				startPay();
			if(listener != null)
				listener.onRechargeResult(0);			
		}else{	
			// After a failed recharge, the view returns to the enter view if the chapter can be
			// bought there; otherwise it stays on the pay view.
			if(canBuyChapter)
			{
				enterView.setVisibility(View.VISIBLE);
				payView.setVisibility(getChildrenInvisible());
				
			}else{
				enterView.setVisibility(getChildrenInvisible());
				payView.setVisibility(View.VISIBLE);
			}
			if(listener != null)
				listener.onRechargeResult(1);			
		}
	}
	
	/**
	 * The checkbox state is saved only when the auto-pay row is shown.
	 */
	private void onPayClick(){
		if(autoPayLayout.getVisibility() == View.VISIBLE)
		{
			saveAutoPay();
		}
		if(chapterInfo.balance >= chapterInfo.getPayPriceBuka())
			startPay();
		else
			goRecharge();
	}
	
	private void saveAutoPay(){
		autoPayChecked = autoPayCheckBox.isChecked();
		SettingsPrefs.getInstance().setChapterAutoPay(getContext(), autoPayChecked);
	}

	@Override
	public void onClick(View v) {
		if(!isLoggedIn())
		{
		    goLogin();
			return;
		}
		
		switch(v.getId())
		{
		case R.id.pay_for_chapter_login_btn:
			goLogin();
			break;		
		case R.id.pay_for_chapter_buy_chapter_layout:	
		    checkBalanceAndPay();
			break;
		case R.id.pay_for_chapter_ok:
			onPayClick();
			break;
		case R.id.pay_for_chapter_auto_pay_layout:
			autoPayCheckBox.setChecked(!autoPayCheckBox.isChecked());
			saveAutoPay();
			break;
		case R.id.pay_for_chapter_coupon_layout:
			openCoupons();
			break;
		case R.id.pay_for_chapter_task:
			LinkRouter.dispatch(getContext(), 
					chapterInfo.taskCtrlType, 
					chapterInfo.taskCtrlParam, null);			
			break;
		case R.id.pay_for_chapter_upgrade_vip_layout:
		case R.id.upgrade_vip:
            // For a super manga with a discount, a tip dialog shows the discount before moving to
            // the VIP screen; otherwise the VIP screen opens directly.
            if(chapterInfo.isSuperManga && chapterInfo.vipDiscount > 0)
            {
                double temp = MathUtils.multiply(chapterInfo.vipDiscount, 10.0);
                String stemp = NumberFormatter.formatOneDecimal(temp);
                String tips = getResources().getString(
                        R.string.pay_for_chapter_upgrade_vip_super_manga_tips, stemp);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.TipsTitle);
                builder.setMessage(tips);
                builder.setPositiveButton(R.string.isee, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** 
                         * 跳转至开通VIP 
                         */  
                        goVip();
                    }
                });
                builder.show();
            }else{
                goVip();
            }
            break;
         case R.id.pay_for_chapter_free_read_layout:
         	// The free card is used only when remainingDays is 0, matching the ready-to-unlock
         	// text.
         	if (chapterInfo.remainingDays == 0) {
         		loadFreeRead(chapterInfo.mangaId,chapterInfo.chapterId);
         	}
             break;
		default:
			break;
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginSuccessFinishedEvent(LoginFinishedEvent event){
		if(isLoggedIn())
			loadPayInfo();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectCouponEvent(CouponSelectedEvent event){
		// Only coupons picked in type-1 mode for this manga apply; the two rebinds refresh the
		// saving and the total.
		if(event != null && event.type == 1 && event.mangaId == chapterInfo.mangaId)
		{
			// 保存优惠券信息
			chapterInfo.selectedCoupon = event.coupon;
			// 更新界面显示
			bindCoupon();
			bindPriceText();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRechargeForChapterEvent(PayForChapterEvent event){
		if (chapterInfo.mangaId != event.mangaId || 
				chapterInfo.chapterId != event.chapterId)
			return;
		
		downloadStatusBox.hide();	
		loginView.setVisibility(getChildrenInvisible());
		
		if(event.result == -1){
			enterView.setVisibility(getChildrenInvisible());
			payView.setVisibility(View.VISIBLE);
			
			autoPayChecked = event.autoPay;
			chapterInfo.selectedCoupon = event.coupon;
			autoPayCheckBox.setChecked(autoPayChecked);			
			
			if(listener != null)
				listener.onRechargeResult(0);
				
		}else{	
			if(canBuyChapter)
			{
				enterView.setVisibility(View.VISIBLE);
				payView.setVisibility(getChildrenInvisible());
				
			}else{
				enterView.setVisibility(getChildrenInvisible());
				payView.setVisibility(View.VISIBLE);
			}
			if(listener != null)
				listener.onRechargeResult(1);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVipSuccessFinishedEvent(VipChangedEvent event){
	    // A VIP change unlocks the bound chapter when one is set (id not 0) and the change enables
	    // VIP.
	    if(listener != null && 
	    		chapterInfo.chapterId != 0 && event.enabled)
	    {
	    	listener.onChapterUnlocked(chapterInfo.chapterId);
	    }
	}
	
	/**
	 * Detaches the enter view and drops the references to its children, so that only the
	 * re-inflated copies are bound afterwards.
	 */
	private void clearEnterViews()
	{
		if(enterView != null)
		{
			container.removeView(enterView);
		}		
		enterTitleView = null;
		selectView = null;
		upgradeVipTipView = null;
		superVipTipsLayout = null;
		buyPriceView = null;
		
		taskView = null;
		couponNumView = null;
		//免费卡
		remainingDaysView = null;
	    waitDaysView = null;		
	}
	
	/**
	 * Detaches the pay view and clears its child references before initPayView builds a new one.
	 */
	private void clearPayViews()
	{
		if(payView != null)
		{
			container.removeView(payView);
			payView = null;
		}
		balanceView = null;
		originalPriceView = null;
		upgradeVipButton = null;
		autoPayLayout = null;
		autoPayCheckBox = null;
		payOkButton = null;
		couponLayout = null;
		minusPriceView = null;
		priceView = null;
	}
	
	private void showToast(int strId)
	{
		Toast.makeText(getContext(), strId, Toast.LENGTH_LONG).show();		
	}
	
	/**
	 * Passing null stops the callbacks that check for a listener.
	 */
	public void setPayForChapterListener(PayForChapterListener listener)
	{
		this.listener = listener;
	}		
}
