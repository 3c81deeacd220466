/*
 * Plain screen that shows the game center layout, with a toolbar whose navigation button closes
 * it.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityGameCenter extends BukaTranslucentFragmentActivity {

	/**
	 * Launches the screen; no extras are passed.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ActivityGameCenter.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_game_center);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
