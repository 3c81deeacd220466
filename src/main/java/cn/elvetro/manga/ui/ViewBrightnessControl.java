/*
 * A LinearLayout shown in a frameless dialog that sets the brightness of the host activity's
 * window, either by following the system or from a seek bar. showBrightnessDialog builds the
 * control and gives it the activity window. When the view is attached, refreshBrightness loads the
 * saved preferences into the check box, the bar and the window. Starting a drag turns system mode
 * off, each progress change is applied to the window at once, and releasing the bar saves the
 * position. The window field must be set before attach, because both refreshBrightness and
 * setBrightness write its attributes.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.util.DeviceInfo;

public class ViewBrightnessControl extends LinearLayout {
	private Context context;
	@BindView(R.id.brightness)
	SeekBar seekBar;
	@BindView(R.id.brightnessSys)
	CheckBox checkBox;
	/**
	 * Window whose brightness this control overrides; it must be non-null by the time the view is
	 * attached.
	 */
	public Window window;

	public ViewBrightnessControl(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.viewbrightness, this);
		ButterKnife.bind(this);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
	}

	/**
	 * Any drag takes over from the system setting, so the preference is cleared before the
	 * progress callbacks start changing the window.
	 */
	protected void onBrightnessDragStart() {
		// 选择了非系统模式
		SettingsPrefs.getInstance().setUserSysBrightness(context, false);
		checkBox.setChecked(false);
	}

	protected void onBrightnessChanged(int progress, boolean fromUser) {
		setBrightness(progress);
	}

	/**
	 * Only the position on release is persisted; intermediate progress changes affect the window
	 * but not the preferences.
	 */
	protected void saveBrightnessProgress() {
		int rate = seekBar.getProgress();
		SettingsPrefs.getInstance().setBrightness(context, rate);
	}

	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			saveBrightnessProgress();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			onBrightnessDragStart();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onBrightnessChanged(progress, fromUser);
		}
	}

	public static Dialog showBrightnessDialog(final Activity activity) {
		Dialog d = new Dialog(activity, R.style.dialogNoFrame);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		final ViewBrightnessControl control = new ViewBrightnessControl(activity);
		control.window = activity.getWindow();
		control.onFinishInflate();
		d.setContentView(control);
		Window window = d.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A dim amount of zero with FLAG_DIM_BEHIND leaves the activity behind undarkened, so the
		// brightness change stays visible.
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (!DeviceInfo.isTipsDisabled()) {
			d.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The tip appears only when the device's own brightness mode is automatic, not
					// when the app preference says to follow the system.
					if (control.isSystemBrightnessMode()) {
						Toast toast = Toast.makeText(activity, R.string.brightnessTips, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				}
			});
		}
		return d;
	}

	@OnClick(R.id.brightnessSys)
	protected void onCheckBoxClick() {
		SettingsPrefs.getInstance().setUserSysBrightness(context, checkBox.isChecked());
		refreshBrightness();
	}

	/**
	 * Reads the system setting rather than the app preference, and falls back to true when the
	 * setting cannot be found.
	 */
	public boolean isSystemBrightnessMode() {
		// Treated as automatic when the setting is missing
		boolean autoBrightness = true;
		try {
			int mode = Settings.System.getInt(getContext().getApplicationContext().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			autoBrightness = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} catch (Settings.SettingNotFoundException exceptions) {
		}
		return autoBrightness;
	}

	private void setBrightness(int rate) {
		WindowManager.LayoutParams lp = window.getAttributes();
		// Progress 0 to 20 holds the window at 0.1 and darkens further with a black overlay whose
		// alpha is 178 - 178*rate/20, shifted into the top byte; e.g. rate 0 gives alpha 178, rate
		// 10 gives 89 and rate 20 gives 0.
		if (rate <= 20) {
			lp.screenBrightness = 0.1f;
			setBackgroundColor(255 - 77 - ((255 - 77) * rate / 20) << 24);
			setVisibility(View.VISIBLE);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			// Above 20 brightness rises by 0.01125 per step from 0.1; e.g. rate 100 gives 0.1 +
			// 80*0.01125 = 1.0.
			lp.screenBrightness = (float) (0.01125f * (rate - 20) + 0.1);
		}
		window.setAttributes(lp);
	}

	private void refreshBrightness() {
		// 获取配置
		SettingsPrefs settings = SettingsPrefs.getInstance();
		boolean bUserSysBrightness = settings.isUserSysBrightness(context);
		int brightness = settings.getBrightness(context);
		// A stored brightness of -1 means nothing has been saved yet, so system mode is enabled
		// and 50 is stored as the bar's starting point.
		if (!bUserSysBrightness && brightness == -1) {
			// 首次设置为跟随系统亮度设置
			settings.setUserSysBrightness(context, true);
			bUserSysBrightness = true;
			brightness = 50;
			settings.setBrightness(context, brightness);
		}
		if (bUserSysBrightness) {
			if (brightness > -1) {
				// setProgress can fire onProgressChanged and apply a manual level, so the override
				// is cleared only after the bar is moved.
				seekBar.setProgress(brightness);
			}
			checkBox.setChecked(true);
			// 使用系统亮度
			WindowManager.LayoutParams lp = window.getAttributes();
			// A negative screenBrightness drops the window's own level.
			lp.screenBrightness = -1;
			window.setAttributes(lp);
		} else {
			checkBox.setChecked(false);
			if (brightness > -1) {
				// 更新亮度值
				setBrightness(brightness);
				seekBar.setProgress(brightness);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Preferences are re-read on each attach, so the bar and check box reflect the latest
		// saved values whenever the dialog shows the control.
		refreshBrightness();
	}
}
