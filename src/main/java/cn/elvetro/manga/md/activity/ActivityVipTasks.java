/*
 * Hosts FragmentVipTasks for the task id passed in the intent and reacts to its callbacks. A
 * completed task's badge URL is loaded by ImageFetcher, and the palette it returns tints the
 * header gradient; onFailed falls back to the default color. When logged out, a non-cancelable
 * dialog offers login: a successful login reloads the fragment, and cancelling finishes the
 * activity. onVipChanged sets a flag that onDestroy reports.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentVipTasks;
import cn.elvetro.manga.md.image.ImageFetcher;
import cn.elvetro.manga.md.model.order.VipChangedEvent;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts FragmentVipTasks. When a task completes, it tints the header from the badge image, and it
 * posts a VipChangedEvent when destroyed.
 */
public class ActivityVipTasks extends BukaTranslucentFragmentActivity implements FragmentVipTasks.VipTasksListener, ImageFetcher.PaletteCallback
{
	/**
	 * Request code matched in onActivityResult for the login result.
	 */
	private static final int REQUEST_LOGIN = 101;

	private FragmentVipTasks mFragmentVipTasks;
	
	private Toolbar mToolbar;
	private View mToolbarBg;
	private View mHeaderBg;
	
	private boolean mVipChanged = false;

	public static void start(Context ctx, int id) {
		Intent intent = new Intent(ctx, ActivityVipTasks.class);
		intent.putExtra("id", id);
		ctx.startActivity(intent);
	}

	/**
	 * Uses the palette's vibrant color, or primary_1 when the palette is null or has none, fading
	 * from that color at the top to transparent at the bottom of the header; the toolbar's own
	 * background is cleared.
	 */
	private void applyToolbarColor(Palette palette)
	{
		int colorDefault = getResources().getColor(R.color.primary_1);
		int color = colorDefault;
		if (palette != null) {
			color = palette.getVibrantColor(colorDefault);
		}
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, 0});
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		mHeaderBg.setBackgroundDrawable(gd);
		mToolbarBg.setBackgroundDrawable(null);
	}
	
	private void showLoginTips()
	{
		// Not cancelable, so the user must either log in or leave the screen.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(baseContext);
		dlgBuilder.setTitle(R.string.TipsTitle);
		dlgBuilder.setMessage(R.string.vip_task_login_tips);
		dlgBuilder.setPositiveButton(R.string.btnOk,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityUserLogin.startForResult(ActivityVipTasks.this, REQUEST_LOGIN);
			}
		});
		dlgBuilder.setNegativeButton(R.string.btnCancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dlgBuilder.setCancelable(false);
		dlgBuilder.show();
	}
	
	@Override public void onInsetsChanged(int left, int top, int right, int bottom)
	{
		super.onInsetsChanged(left, top, right, bottom);
		
		// Moves the toolbar down by the top inset so it sits below the system bar area.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
		lp.topMargin = top;
		mToolbar.requestLayout();
	}

	@Override public void onPaletteReady(Palette palette)
	{
		applyToolbarColor(palette);
	}

	@Override public void onTaskCompleted(String badgeUrl)
	{
		// A new fetcher is made for each completed task and reports its palette back to
		// onPaletteReady.
		ImageFetcher imageFetcher = new ImageFetcher(badgeUrl, this);
		imageFetcher.fetch();
	}
	
	@Override public void onVipChanged()
	{
		mVipChanged = true;
	}
	
	@Override public void onFailed()
	{
		applyToolbarColor(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				mFragmentVipTasks.reload();
			} else {
				finish();
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_vip_tasks);
		setSwipeEnabled(true);
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
		int id = getIntent().getIntExtra("id", 0);
		
		mHeaderBg = findViewById(R.id.header_bg);
		mToolbarBg = findViewById(R.id.toolbar_bg);
		
		// After recreation the fragment manager already holds the fragment under its tag, so it is
		// reused instead of adding a second one.
		mFragmentVipTasks = (FragmentVipTasks) getSupportFragmentManager().findFragmentByTag(FragmentVipTasks.TAG);
		if (mFragmentVipTasks == null) {
			mFragmentVipTasks = FragmentVipTasks.newInstance(id);
			getSupportFragmentManager().beginTransaction().add(R.id.container, mFragmentVipTasks, FragmentVipTasks.TAG).commit();
		}
		
		// The fragment is added either way; the login dialog only decides whether it is reloaded
		// or the screen closes.
		if (!UserSession.getInstance().isLoggedIn()) {
			showLoginTips();
		}
	}

	@Override protected void onDestroy()
	{
		// The event carries false unless onVipChanged was called.
		super.onDestroy();
		EventBus.getDefault().post(new VipChangedEvent(mVipChanged));
	}
}
