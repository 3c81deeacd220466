/*
 * Presents an about screen as a fixed-size window whose rows open external web pages, an in-app
 * web view or a mail composer. The window is sized in onCreate and again whenever the orientation
 * value changes.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

public class HDActivityAboutBuka extends BukaHDBaseActivity implements View.OnClickListener {
	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW for it.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * Opens HDActivityWebView with the title text resolved from resTitle, the URL and a flag of 0
	 * as extras.
	 */
	private void openPage(int resTitle, String url) {
		Intent intent = new Intent(HDActivityAboutBuka.this, HDActivityWebView.class);
		intent.putExtra("key_title", getString(resTitle));
		intent.putExtra("key_url", url);
		intent.putExtra("key_flag", 0);
		startActivity(intent);
	}
	
	private void sendMail(String mailTo) {
		// Any exception while starting the mail app, such as no handler for mailto, is caught and
		// the click does nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + mailTo));
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_official_website:
				openUrl("http://www.comicreader.example");
				break;
			case R.id.layout_forum:
				openUrl("http://forum.comicreader.example/");
				break;
			case R.id.layout_cooperation:
				sendMail("business@comicreader.example");
				break;
			case R.id.layout_join_us:
				openPage(R.string.hd_join_us, "http://pages.comicreader.example:8000/recruit/index.php?hd=1");
				break;
			case R.id.copyright:
				openPage(R.string.copyrightStatement, "http://pages.comicreader.example:8000/copyright.php?hd=1");
				break;
		}
	}
	
	/**
	 * Starts at 0 and holds the last orientation handled.
	 */
	private int orientation;
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (orientation != config.orientation) {
			adjustWindowSize();
			orientation = config.orientation;
		}
	}
	
	private void adjustWindowSize() {
		// Looks up the system status bar height by resource name and subtracts it from the screen
		// height.
		int statusBarHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
		int maxOffset = 20;
		int screenHeight = (DisplayUtil.getScreenHeight(this)-statusBarHeight);
		int windowWidth = DisplayUtil.dipToPx(506, this);
		// The height is 4/3 of a 506 dp width, capped at the screen height minus the status bar
		// minus 20 dp. Example at density 1: width 506 and height 674; with 700 px left after the
		// status bar the cap is 680 and 674 stays, with 600 px it drops to 580.
		int windowHeight = windowWidth*4/3;
		windowHeight = Math.min(windowHeight, screenHeight-DisplayUtil.dipToPx(maxOffset, this));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = windowWidth;
		params.height = windowHeight;
		getWindow().setAttributes(params);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_about_buka);
		
		// Sized right after setContentView so the window has its size before the first layout.
		adjustWindowSize();
		
		findViewById(R.id.layout_official_website).setOnClickListener(this);
		findViewById(R.id.layout_forum).setOnClickListener(this);
		findViewById(R.id.layout_cooperation).setOnClickListener(this);
		findViewById(R.id.layout_join_us).setOnClickListener(this);
		findViewById(R.id.layout_weibo).setOnClickListener(this);
		findViewById(R.id.layout_weixin).setOnClickListener(this);
		findViewById(R.id.layout_qq).setOnClickListener(this);
		findViewById(R.id.layout_test_qq).setOnClickListener(this);	
		findViewById(R.id.copyright).setOnClickListener(this);	
	}
}
