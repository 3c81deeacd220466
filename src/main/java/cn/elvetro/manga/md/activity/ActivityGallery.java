/*
 * Full-screen image gallery that hosts FragmentGallery with the selected index, the list of
 * picture URLs and the title taken from the intent. The window's bottom inset is tracked and
 * passed to the fragment as the navigator height, at creation and on each later change.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import cn.elvetro.manga.md.fragment.FragmentGallery;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;

public class ActivityGallery extends BukaTranslucentActivity {
	private FragmentGallery galleryFragment;
	/**
	 * Holds the bottom window inset in pixels, not a picture index.
	 */
	private int currentPosition;

	public static void start(Context context, int selectedItem, ArrayList<String> picUrlList, String title) {
		Intent intent = new Intent(context, ActivityGallery.class);
		intent.putExtra("selected_item", selectedItem);
		intent.putStringArrayListExtra("pictures", picUrlList);
		intent.putExtra("article_title", title);
		context.startActivity(intent);
	}
	
	@Override
	public void onInsetsChanged(int left, int top, int right, int bottom) {
		super.onInsetsChanged(left, top, right, bottom);
		currentPosition = bottom;
		// Insets can arrive before the fragment exists; in that case the stored value reaches it
		// through newInstance instead.
		if (galleryFragment != null) {
			galleryFragment.setNavigatorHeight(currentPosition);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeEnabled(true);
		setTranslucentStatusBar(false);

		// The navigation bar is made translucent on KitKat and later, so content extends under it
		// and the bottom inset matters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			getWindow().addFlags(bits);
		}

		setContentView(R.layout.act_gallery);

		int currentItemIndex = getIntent().getIntExtra("selected_item", 0);
		ArrayList<String> picUrlList = getIntent().getStringArrayListExtra("pictures");
		String articleTitle = getIntent().getStringExtra("article_title");
		galleryFragment = (FragmentGallery) getFragmentManager().findFragmentById(R.id.container);
		// After recreation the fragment manager restores the fragment, so a new one is added only
		// when none is found.
		if (galleryFragment == null) {
			galleryFragment = FragmentGallery.newInstance(currentItemIndex, picUrlList, articleTitle, currentPosition);
			getFragmentManager().beginTransaction().add(R.id.container, galleryFragment).commit();
		}
	}
}
