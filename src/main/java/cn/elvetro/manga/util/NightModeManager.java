/*
 * Process-wide night mode: a single instance holds an on/off flag and a dim level, both stored in
 * the default shared preferences. It darkens windows by adding a black view tagged "tag_night"
 * over an activity's or dialog's decor view. loadPreferences must run before setEnabled or
 * savePreferences, since prefs stays null until then. setEnabled saves and notifies registered
 * listeners only when the flag changes; callers then reapply or remove overlays on their own
 * windows.
 */
package cn.elvetro.manga.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NightModeManager {
	public static interface NightModeListener {
		void onNightModeChanged(boolean nightMode);
	}

	private SharedPreferences prefs;
	private boolean enabled = true;
	/**
	 * Used as the overlay's alpha byte, so 150 gives the color 0x96000000. Values above 255 do not
	 * fit: 256 << 24 is 0, which gives a fully clear overlay.
	 */
	private int brightness = 150;
	private final List<NightModeListener> listeners = new ArrayList<NightModeListener>();

	private static NightModeManager INSTANCE = new NightModeManager();

	public static NightModeManager getInstance() {
		return INSTANCE;
	}

	private NightModeManager() {
	}

	public void setBrightness(int brightness) {
		// Not saved or shown until savePreferences or the next applyTo call.
		this.brightness = brightness;
	}

	public void applyToActivity(final Activity activity) {
		// An embedded child activity is skipped, so only top-level activities get their own
		// overlay.
		if (activity.getParent() != null) {
			return;
		}

		if (enabled) {
			final int alpha = brightness << 24;
			final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			// Looking the overlay up by tag makes repeated calls recolor one overlay instead of
			// stacking new ones.
			View maskView = decorView.findViewWithTag("tag_night");
			if (maskView == null) {
				maskView = new View(activity);
				maskView.setTag("tag_night");
				maskView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				decorView.addView(maskView);
			}
			maskView.setBackgroundColor(alpha);
		} else {
			removeOverlay(activity);
		}
	}

	public void applyToDialog(final Dialog dialog) {
		if (this.enabled) {
			final int alpha = this.brightness << 24;
			final ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
			View maskView = decorView.findViewWithTag("tag_night");
			if (maskView == null) {
				// 等decorView布局完成后再按其内容区尺寸添加遮罩
				decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						View overlayView = new View(dialog.getContext());
						overlayView.setTag("tag_night");
						overlayView.setBackgroundColor(alpha);

						// The overlay spans the decor's content area: a 600 px wide decor with 20
						// px padding on each side gives a width of 560.
						int width = decorView.getWidth() - decorView.getPaddingLeft()
								- decorView.getPaddingRight();
						int height = decorView.getHeight() - decorView.getPaddingTop()
								- decorView.getPaddingBottom();
						overlayView.setLayoutParams(new LayoutParams(width, height));
						decorView.addView(overlayView);

						decorView.getViewTreeObserver().removeOnPreDrawListener(this);
						// Returning false cancels this draw pass, so the next pass draws with the
						// overlay in place.
						return false;
					}
				});
			} else {
				maskView.setBackgroundColor(alpha);
			}
		} else {
			removeOverlay(dialog);
		}
	}

	public void loadPreferences(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		enabled = prefs.getBoolean("useNightMode", false);
		brightness = prefs.getInt("nightModeBrightness", 150);
	}

	public void addListener(NightModeListener listener) {
		if (listener != null) {
			// There is no duplicate check, so adding the same listener twice makes it notified
			// twice.
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	public void setEnabled(boolean newEnabled) {
		if (this.enabled != newEnabled) {
			this.enabled = newEnabled;
			savePreferences();
			notifyListeners(newEnabled);
		}
	}

	public void removeOverlay(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		View maskView = decorView.findViewWithTag("tag_night");
		if (maskView != null) {
			decorView.removeView(maskView);
		}
	}

	public void removeOverlay(Dialog dialog) {
		ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
		View maskView = decorView.findViewWithTag("tag_night");
		if (maskView != null) {
			decorView.removeView(maskView);
		}
	}

	public void removeListener(NightModeListener listener) {
		synchronized (listeners) {
			Iterator<NightModeListener> iter = listeners.iterator();
			while (iter.hasNext()) {
				// Matches by identity and removes only the first occurrence.
				if (iter.next() == listener) {
					iter.remove();
					break;
				}
			}
		}
	}

	public void notifyListeners(boolean isNightModeEnabled) {
		synchronized (listeners) {
			// The list is iterated under its lock, so callbacks must not add or remove listeners
			// while it runs.
			for (NightModeListener listener : listeners) {
				if (listener != null) {
					listener.onNightModeChanged(isNightModeEnabled);
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void savePreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useNightMode", enabled);
		editor.putInt("nightModeBrightness", brightness);
		// commit writes synchronously and blocks until the preferences are stored.
		editor.commit();
	}
}
