/*
 * Shows another user's favorite manga in a dialog-sized window. onCreate reads the uid and
 * username extras and sizes the window through DialogSizer. It then adds FragmentUserFavoriteGrid
 * with uid and title arguments. FavoriteGridCallback receives the fragment's events: closing
 * finishes the activity, and picking a manga opens its detail screen. The window is sized again
 * when the orientation changes.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DialogSizer;
import cn.elvetro.manga.util.IntPair;

public class HDActivityUserFavoriteGrid extends BukaHDBaseFragmentActivity {
	private int uid;
	private String username;
	private int orientation;

	private FavoriteGridCallback favoriteGridCallback = new FavoriteGridCallback();

	class FavoriteGridCallback implements FragmentUserFavoriteGrid.FavoriteGridListener {
		@Override
		public void onClose() {
			finish();
		}

		@Override
		public void onMangaSelected(MangaInfo info) {
			Intent intent = new Intent();
			// A null pick opens nothing. Otherwise the detail screen gets id, name, author, cover
			// and rate, with finished true only when finish equals 1.
			if (info != null) {
				intent.setClass(HDActivityUserFavoriteGrid.this,
						HDActivityMangaDetail.class);
				intent.putExtra("mid", info.mid);
				intent.putExtra("mname", info.name);
				intent.putExtra("author", info.author);
				intent.putExtra("cover", info.logoPath);
				intent.putExtra("rate", info.rate);
				intent.putExtra("finished", info.finish == 1);
				startActivity(intent);
			}
		}
	}

	private void applyWindowSize() {
		// Used both at creation and after each orientation change, so the window follows the
		// current screen.
		IntPair size = DialogSizer.getDialogSize(this, 450);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = size.first;
		params.height = size.second;
		getWindow().setAttributes(params);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Comparing with the stored orientation skips resizing when the configuration changed in
		// some other way.
		if (orientation != newConfig.orientation) {
			applyWindowSize();
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_user_favorite_grid);

		orientation = getResources().getConfiguration().orientation;

		applyWindowSize();

		Intent intent = getIntent();
		uid = intent.getIntExtra("uid", 0);
		username = intent.getStringExtra("username");
		if (uid <= 0)
			finish();

		FragmentUserFavoriteGrid fragment = new FragmentUserFavoriteGrid();
		Bundle args = new Bundle();
		args.putInt("uid", uid);
		args.putString("title", username);
		fragment.setArguments(args);
		fragment.setMangaSelectListener(favoriteGridCallback);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment).commit();
	}
}
