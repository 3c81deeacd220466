/*
 * About screen that opens the site link and hides a switch between the test server and the normal
 * server. Each tap on the Facebook row raises a counter. From the 5th tap on, a toast shows the
 * count; on the 7th, a dialog offers to enable TestMode and the "switch normal" view is revealed.
 * That view turns TestMode off and hides itself again, and onCreate shows it only while TestMode
 * is enabled.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.TestMode;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityFollowUs extends BukaTranslucentActivity implements View.OnClickListener {
	private Toolbar toolbar;
	private TextView siteAboutView;
	private TextView switchNormalView;
	/**
	 * Never reset while the activity lives, so only the exact 7th tap triggers the switch; later
	 * taps only show the count.
	 */
	private int facebookClickCount;

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	private void switchToNormalServer() {
		// Does nothing, and shows no toast, when already on the normal server.
		if (TestMode.getInstance().isEnabled()) {
			TestMode.getInstance().setEnabled(false);
			Toast.makeText(this, R.string.switch_normal_sever_success, Toast.LENGTH_LONG).show();
		}
	}

	private void confirmSwitchToTestServer() {
		// When test mode is already on, no dialog appears, but the caller still reveals the
		// switch-back view.
		if (!TestMode.getInstance().isEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.switch_test_sever);
			builder.setNegativeButton(R.string.btnCancel, null);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TestMode.getInstance().setEnabled(true);
					Toast.makeText(ActivityFollowUs.this, R.string.switch_test_sever_success, Toast.LENGTH_LONG).show();
				}
			});
			Dialog dialog = builder.create();
			// The dialog can only be closed through its buttons, not by back or by touching
			// outside it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facebook_layout:
			// repeated taps unlock the test server switch
			facebookClickCount++;
			if (facebookClickCount >= 5) {
				Toast.makeText(this, Integer.toString(facebookClickCount), Toast.LENGTH_SHORT).show();
			}

			if (facebookClickCount == 7) {
				confirmSwitchToTestServer();
				switchNormalView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.site_layout:
			openUrl("http://www.manga-site.example");
			break;
		case R.id.switch_normal:
			switchToNormalServer();
			switchNormalView.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_follow_us);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		siteAboutView = (TextView) findViewById(R.id.tv_site_about);
		// The resource string is interpreted as HTML.
		siteAboutView.setText(Html.fromHtml(getString(R.string.aboutSite2)));

		findViewById(R.id.site_layout).setOnClickListener(this);
		findViewById(R.id.facebook_layout).setOnClickListener(this);
		switchNormalView = (TextView) findViewById(R.id.switch_normal);
		switchNormalView.setOnClickListener(this);

		switchNormalView.setVisibility(TestMode.getInstance().isEnabled() ? View.VISIBLE : View.GONE);
	}
}
