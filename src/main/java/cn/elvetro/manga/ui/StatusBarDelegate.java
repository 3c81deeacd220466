/*
 * Helper that an AppCompatActivity attaches to. It lays the content out behind the status bar,
 * fills the top inset with a coloured spacer, and passes inset changes on to the activity and its
 * fragments. It also runs the storage permission flow, on resume and on the permission result,
 * using request code 201 and the permissionPending flag, and forwards resume and pause to
 * StatReporter. attach must be called before any other method, since nearly all of them use the
 * stored activity. inflateWithSpace or wrapWithSpace must run before insets arrive, because
 * onInsetsChanged resizes the spacer they create.
 */
package cn.elvetro.manga.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.fragment.BukaBaseFragment;
import cn.elvetro.manga.md.widget.InsetsView;
import cn.elvetro.manga.util.NightModeManager;
import cn.elvetro.manga.util.PackageUtils;
import cn.elvetro.manga.util.StatusBarUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("deprecation")
public class StatusBarDelegate implements InsetsView.InsetsListener {

	/**
	 * Both arrays list the same two permissions: storagePermissions is what gets requested, and
	 * storagePermissionsRequired is what gets checked.
	 */
	public final static String[] storagePermissions = new String[] {
			// 读取外部存储卡
			Manifest.permission.READ_EXTERNAL_STORAGE,
			// 写外部存储卡
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public final static String[] storagePermissionsRequired = new String[] {
            // 读取外部存储卡
            Manifest.permission.READ_EXTERNAL_STORAGE,
            // 写外部存储卡
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	public interface PermissionCallback {
		void onPermissionDenied();
	}

	public StatusBarDelegate() {
	}

	private View spaceView;

	private boolean fullScreen = false;
	private boolean statusBarLight = false;
	private boolean cacheEnabled = true;

	/**
	 * 防止每次从手机设置页返回后都走一遍权限检查
	 */
	private boolean permissionPending = true;

	private AppCompatActivity activity;
	private PermissionCallback permissionCallback;
	private InsetsView.InsetsListener insetsListener;
	
	/**
	 * Holds the last insets received. getInsets returns this same Rect, so holders of it see later
	 * updates.
	 */
	protected Rect insets = new Rect();

	private boolean isPermissionDenied(String permission) {
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
	}

	/**
	 * Returns true at the first denied permission; an empty list returns false.
	 */
	private boolean anyPermissionDenied(String... permissions) {
		for (String permission : permissions) {
			if (isPermissionDenied(permission)) {
				return true;
			}
		}
		return false;
	}

	private void setSpaceHeight(int height) {
		ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
		lp.height = height;
		spaceView.setLayoutParams(lp);
	}

	private void requestPermissions(String... permissions) {
		// Request code 201 is the only code onPermissionResult acts on.
		ActivityCompat.requestPermissions(activity, permissions, 201);
	}

	private void notifyPermissionRefused() {
		if (permissionCallback != null) {
			permissionCallback.onPermissionDenied();
		}
	}

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.request_permission_tips);
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish whole app (all activities in task stack)
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI with this app's package name opens its system details page, where
        // permissions can be granted.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }

    protected Context wrapContext(Context context) {
        return CalligraphyContextWrapper.wrap(context);
    }


	public View inflateWithSpace(int layoutId) {
		// Builds a RelativeLayout holding an InsetsView, a zero-height spacer with id space_view,
		// and the inflated layout placed below the spacer. Inflating with rootView as the parent
		// gives the content RelativeLayout.LayoutParams, which the cast relies on.
		RelativeLayout rootView = new RelativeLayout(activity);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View contentView = activity.getLayoutInflater().inflate(layoutId, rootView, false);

		spaceView = new View(activity);
		spaceView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		spaceView.setId(R.id.space_view);
		spaceView.setBackgroundResource(R.color.bg_status_bar);

		InsetsView insetsView = new InsetsView(activity);
		insetsView.addInsetsListener(this);
		rootView.addView(insetsView);

		rootView.addView(spaceView);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.space_view);
		contentView.setLayoutParams(lp);
		rootView.addView(contentView);
		return rootView;
	}

	/**
	 * Works like inflateWithSpace for a view that already exists, which gets new match-parent
	 * params in place of its old ones.
	 */
	public View wrapWithSpace(View contentView) {
		RelativeLayout rootView = new RelativeLayout(activity);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		spaceView = new View(activity);
		spaceView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		spaceView.setId(R.id.space_view);
		spaceView.setBackgroundResource(R.color.bg_status_bar);

		InsetsView insetsView = new InsetsView(activity);
		insetsView.addInsetsListener(this);
		rootView.addView(insetsView);

		rootView.addView(spaceView);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.space_view);
		contentView.setLayoutParams(lp);
		rootView.addView(contentView);

		return rootView;
	}

	public void setupStatusBar() {
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);

		// lay out content behind the status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets content draw under the status bar; the spacer
			// then gives back the status bar's height.
			activity.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// default to light status bar
		setStatusBarLight(true);

		// Below API 21 no status bar colour is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarUtils.setStatusBarColor(activity, activity.getResources().getColor(R.color.transparent)); // set colorless status bar
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			StatusBarUtils.setStatusBarColor(activity, activity.getResources().getColor(R.color.quarter_transparent)); // set translucent status bar
		}

		StatReporter.reportLaunch(activity);
	}

	@Override
	public void onInsetsChanged(int left, int top, int right, int bottom) {
		// In full screen the spacer collapses to 0, so content starts at the top edge. Otherwise
		// it matches the top inset: a 72-pixel status bar gives a 72-pixel spacer.
		setSpaceHeight(fullScreen ? 0 : top);

		if (insetsListener != null) {
			insetsListener.onInsetsChanged(left, top, right, bottom);
		}
		
		// 更新activity中Fragment的Insets
		insets.set(left, top, right, bottom);
		List<Fragment> supportFragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment fragment : supportFragments) {
			if (fragment instanceof BukaBaseSupportFragment) {
				((BukaBaseSupportFragment) fragment).setInsets(left, top, right, bottom);
			}
		}
		
        // The framework fragment list is read only on API 26 and above, the level where
        // FragmentManager.getFragments was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
            for (android.app.Fragment fragment : fragments) {
                if (fragment instanceof BukaBaseFragment) {
                    ((BukaBaseFragment) fragment).setPadding(left, top, right, bottom);
                }
            }
        }
	}

	/**
	 * Only code 201 is handled. When no required permission is denied, the callback fires and the
	 * next resume checks again. When one is denied, a dialog offers the app settings or quitting,
	 * and the next resume skips the check once.
	 */
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 201) {
			permissionPending = false;
			if (!anyPermissionDenied(storagePermissionsRequired)) {
                permissionPending = true;
				notifyPermissionRefused();
			} else {
                permissionPending = false;
                showPermissionDialog();
			}
		}
	}

	public void attach(AppCompatActivity activity) {
		this.activity = activity;
		// Inset and permission callbacks reach the activity only if it implements those
		// interfaces; otherwise they are dropped.
		if (activity instanceof InsetsView.InsetsListener) {
			insetsListener = (InsetsView.InsetsListener) activity;
		}
		if (activity instanceof PermissionCallback) {
			permissionCallback = (PermissionCallback) activity;
		}
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void onActivityResumed() {
		StatReporter.onActivityResumed(activity);

		// From API 23, a denied permission triggers a request only while the activity is on top,
		// and the callback is invoked when none is denied. Below API 23 the callback is invoked on
		// every resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionPending) {
				if (anyPermissionDenied(storagePermissionsRequired)) {
					if (PackageUtils.isActivityOnTop(activity)) {
						requestPermissions(storagePermissions);
					}
				} else {
					notifyPermissionRefused();
				}
			} else {
				permissionPending = true;
			}
		} else {
			notifyPermissionRefused();
		}

		// Reapplies the last appearance recorded by setStatusBarLight each time the activity
		// resumes.
		setStatusBarLight(statusBarLight);
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void onActivityPaused() {
		StatReporter.onActivityPaused(activity);
	}

	/**
	 * statusBarLight changes only when StatusBarUtils reports success, so it tracks the last style
	 * that actually took effect.
	 */
	public void setStatusBarLight(boolean light) {
		if (light) {
			if (StatusBarUtils.setDarkStatusBar(activity)) {
				statusBarLight = true;
			}
		} else {
			if (StatusBarUtils.clearDarkStatusBar(activity)) {
				statusBarLight = false;
			}
		}
	}

	public void flushCache() {
		// When caching is disabled, this call does nothing.
		if (cacheEnabled) {
			NightModeManager.getInstance().applyToActivity(activity);
		}
	}
	
	public Rect getInsets() {
		return insets;
	}
}
