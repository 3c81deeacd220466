/*
 * Tabbed goods screen with a list tab for class id 2 and a goods grid tab. Taps in either tab go
 * through reportSelection to ActivityNavigator.dispatch, along with this screen's referrer and the
 * func and param launch extras. Opening the screen clears the goods update badge and posts
 * GoodsUpdateEvent so subscribers can refresh.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.logic.ActivityNavigator;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.GoodsItem;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.fragment.FragmentGoodsGrid;
import cn.elvetro.manga.md.model.event.GoodsUpdateEvent;
import org.greenrobot.eventbus.EventBus;

public class ActivityGoodsList extends ActivityTabPager implements FragmentGoodsGrid.GoodsClickListener,
		ViewComicGoodsList.OnGoodsClickListener {

	public static void start(Context context) {
		context.startActivity(new Intent(context, ActivityGoodsList.class));
	}

	private int func;
	private String param;
	private ActivityNavigator goodsPresenter;

	public GoodsListFragment createListFragment(int goodsClassId) {
		GoodsListFragment fragment = new GoodsListFragment();
		Bundle args = new Bundle();
		args.putInt("clsid", goodsClassId);
		fragment.setArguments(args);
		return fragment;
	}

	public void onItemClick(GoodsItem recordInfo) {
		reportSelection(recordInfo);
	}

	@Override
	public void onGoodsClick(GoodsItem recordInfo) {
		reportSelection(recordInfo);
	}

	public void reportSelection(GoodsItem recordInfo) {
		if (recordInfo != null) {
			// Null items are ignored. The extra string joins func and param with a comma, e.g.
			// func 3 and param "a" give "3,a", and with no extras it is "0,".
			goodsPresenter.dispatch(recordInfo.classId, recordInfo.goodsId,
					ReferConstants.REF_GOODS_LIST, func + "," + param);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 清空红点提示
		SettingsPrefs.getInstance().setGoodsUpdateTips(this, false);
		// Marks the latest update as seen by copying its time into the last-open time. This
		// happens before the event is posted, so any subscriber reading these settings finds them
		// already updated.
		SettingsPrefs.getInstance().setGoodsLastOpenTime(this,
				SettingsPrefs.getInstance().getGoodsLastUpdateTime(this));
		EventBus.getDefault().post(new GoodsUpdateEvent());

		func = getIntent().getIntExtra("func", 0);
		// param falls back to "" when absent, so the joined string never holds "null".
		if (getIntent().hasExtra("param")) {
			param = getIntent().getStringExtra("param");
		} else {
			param = "";
		}

		addFragmentTab(R.string.comicShow, createListFragment(2));
		addFragmentTab(R.string.physicalGoods, FragmentGoodsGrid.newInstance(4,false,2,true));
		refreshTabs();

		goodsPresenter = new ActivityNavigator(this);
	}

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
}
