/*
 * Shows the URL from the intent in a full-screen FragmentBaseWeb, reports the activity's launch,
 * pause and resume, and blocks the back key while the fragment reports swipe enabled.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.FragmentBaseWeb;
import cn.elvetro.wbk.ui.R;

public class ActivityWebDialog extends AppCompatActivity
{
	private FragmentBaseWeb mFragmentWeb;

	public static void start(Context ctx, String url)
	{
		Intent intent = new Intent(ctx, ActivityWebDialog.class);
		intent.putExtra("url", url);
		ctx.startActivity(intent);
	}

	@Override public void onBackPressed()
	{
		// While the web fragment has swipe enabled, back presses are swallowed and the activity
		// stays open.
		if (mFragmentWeb != null && mFragmentWeb.isSwipeEnabled()) {
			// skip
		} else {
			super.onBackPressed();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_dialog);

		String url = getIntent().getStringExtra("url");

		// Reuses a restored fragment by tag so recreation does not add a duplicate; the commit is
		// allowed to lose state.
		mFragmentWeb = (FragmentBaseWeb) getSupportFragmentManager().findFragmentByTag(FragmentBaseWeb.TAG);
		if (mFragmentWeb == null) {
			boolean fullScreen = true;
			mFragmentWeb = FragmentBaseWeb.newInstance(url, fullScreen, 1);
			getSupportFragmentManager().beginTransaction().add(R.id.container, mFragmentWeb, FragmentBaseWeb.TAG).commitAllowingStateLoss();
		}

		// Launch, pause and resume are reported to StatReporter.
		StatReporter.reportLaunch(this);
	}

	@Override protected void onPause()
	{
		super.onPause();
		StatReporter.onActivityPaused(this);
	}

	@Override protected void onResume()
	{
		super.onResume();
		StatReporter.onActivityResumed(this);
	}
}
