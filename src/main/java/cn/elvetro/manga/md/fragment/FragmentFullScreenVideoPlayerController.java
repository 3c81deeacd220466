/*
 * Fragment that overlays full-screen video playback with top and bottom control bars, a seek bar,
 * quality and continuous-play toggles, and swipe gestures that change volume and screen
 * brightness. Control flow runs through one Handler: it re-posts a progress tick roughly once per
 * second while the controls are shown, and a delayed hide message auto-hides them five seconds
 * after they appear. Touch, seek and click listeners cancel or reschedule those two messages. User
 * changes go out through the inherited `listener`. `onViewCreated` must bind the views before
 * `loadSettings`, `initAnimations` and `startPlayback` run, because all three touch those views or
 * animations.
 */
package cn.elvetro.manga.md.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.widget.VideoGestureDetectorView;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class FragmentFullScreenVideoPlayerController extends FragmentVideoPlayerController {

	private static final int MESSAGE_HIDE_CONTROLS = 1;
	private static final int MESSAGE_UPDATE_PROGRESS = 2;

	private RelativeLayout topBar;
	private FrameLayout bottomBar;

	private Animation topBarShow, topBarHide;
	private Animation bottomBarShow, bottomBarHide;

	/**
	 * Maps a row of the quality popup to the value passed to `setQuality`: row 0 gives 0 and row 1
	 * gives 1. It must stay as long as `qualityTexts`, or a click on a later row would index past
	 * its end.
	 */
	private int[] qualityValues = new int[] {
			0, 1
	};

	private String[] qualityTexts;

	/**
	 * True from the start of a show animation until a hide begins. It decides whether a single tap
	 * shows or hides the bars, and whether an auto-hide is rescheduled.
	 */
	private boolean controlsVisible = true;

	private TextView videoQuality;

	private TextView continuousPlay;

	private TextView progressText;
	private SeekBar progressBar;

	private ImageView switcherButton;

	private int quality;

	/**
	 * Boolean state behind the `continuousPlay` TextView; it is flipped on each click of that
	 * view.
	 */
	private boolean continuousPlay_;

	private QualityAdapter qualityAdapter;
	private ListPopupWindow qualityPopup;

	/**
	 * Tracks the quality popup so that a finished seek does not start the auto-hide while the
	 * popup is open.
	 */
	private boolean qualityPopupShowing = false;

	private PlayerHandler handler = new PlayerHandler();

	private ControlClickListener clickListener = new ControlClickListener();
	private ProgressSeekListener seekBarListener = new ProgressSeekListener();
	private BarsTouchListener touchListener = new BarsTouchListener();
	private GestureCallback gestureCallback = new GestureCallback();

	/**
	 * Window brightness captured in `onAttach` and written back in `onDetach`, so the brightness
	 * set by gestures applies only while this fragment is attached.
	 */
	private float originalBrightness;
	/**
	 * Brightness on a 0 to 100 scale, the range the gesture clamps to. It is the base that each
	 * left-side scroll adds its delta to.
	 */
	private float brightnessLevel;
	private SeekBar brightnessBar;
	private VideoGestureDetectorView gestureDetectorView;
	/**
	 * Drag distance in pixels, 180dp, that covers the full range of a setting. A drag of half this
	 * distance moves brightness by 50 points.
	 */
	private int gestureDistance;
	private AudioManager audioManager;
	/**
	 * Stream volume kept as a float, so small scroll deltas can add up before `setStreamVolume`
	 * truncates them to a whole step.
	 */
	private float volumeLevel;
	private SeekBar volumeBar;
	private RelativeLayout leftBar;
	private RelativeLayout rightBar;

	/**
	 * Hides both side indicator bars once the finger lifts or the gesture is cancelled. It returns
	 * false so the gesture view still receives every event.
	 */
	private class BarsTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_UP) {
				leftBar.setVisibility(View.GONE);
				rightBar.setVisibility(View.GONE);
			}
			return false;
		}

	}

	/**
	 * Runs both timed jobs on the thread that created it. The progress tick re-posts itself, so it
	 * runs until `hideControls` or `onDestroy` removes it.
	 */
	private class PlayerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_HIDE_CONTROLS:
				hideControls();
				break;
			case MESSAGE_UPDATE_PROGRESS:
				// Aligns the next tick to the next whole second of playback: at position 12345 ms,
				// 12345 % 1000 = 345, so the delay is 655 ms. When nothing is prepared, the
				// position is 0 and the delay is a full 1000 ms.
				int delay = 1000 - (updateProgress() % 1000);
				handler.sendMessageDelayed(
						handler.obtainMessage(MESSAGE_UPDATE_PROGRESS), delay);
				break;
			}
		}

	}

	/**
	 * Records the last progress value and whether a user changed it. It acts only when the drag
	 * ends, so playback seeks once and not on every move.
	 */
	private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

		private int progress;
		private boolean fromUser;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = progress;
			this.fromUser = fromUser;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the ticks while the thumb is held, so `updateProgress` cannot move the bar
			// under the finger. It also stops the controls from hiding mid-drag.
			handler.removeMessages(MESSAGE_HIDE_CONTROLS);
			handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.video_progress:
				handler.sendMessage(handler
						.obtainMessage(MESSAGE_UPDATE_PROGRESS));
				if (controlsVisible && !qualityPopupShowing) {
					handler.sendMessageDelayed(
							handler.obtainMessage(MESSAGE_HIDE_CONTROLS), 5000);
				}

				// `fromUser` holds the flag from the most recent change. A bar value of 25 on a
				// 200000 ms video seeks to 50000 ms.
				if (listener != null && fromUser) {
					int duration = listener.getDuration();
					listener.onSeek((int) (progress * 1.0f / 100 * duration));
				}
				break;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(MESSAGE_HIDE_CONTROLS);
		handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Puts back the brightness saved in `onAttach`, undoing what `setBrightness` wrote to the
		// host window.
		WindowManager.LayoutParams params = getActivity().getWindow()
				.getAttributes();
		params.screenBrightness = originalBrightness;
		getActivity().getWindow().setAttributes(params);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		originalBrightness = getActivity().getWindow().getAttributes().screenBrightness;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also loaded again by `loadSettings` in `onViewCreated`, which pushes the value into the
		// brightness bar and the window.
		brightnessLevel = SettingsPrefs.getInstance().getVideoBrightness(
				getActivity());
		gestureDistance = DisplayUtil.dipToPx(180.0F, getActivity());
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		qualityAdapter = new QualityAdapter();
		qualityTexts = getResources().getStringArray(
				R.array.video_quality_texts);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_full_screen_video_player_controller,
				container, false);
	}

	private class QualityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return qualityTexts.length;
		}

		@Override
		public Object getItem(int position) {
			return qualityTexts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_video_quality_selector, parent, false);
			}

			((TextView) convertView.findViewById(R.id.quality_text))
					.setText(qualityTexts[position]);
			return convertView;
		}
	}

	/**
	 * Listens on each of the four slide animations. Type 2 (top bar hide) and type 4 (bottom bar
	 * hide) set their bar to GONE once the slide ends. Types 1 and 3 (the show slides) leave the
	 * bar visible.
	 */
	private class AnimationEndListener implements Animation.AnimationListener {
		private int animationType;

		public AnimationEndListener(int animationType) {
			this.animationType = animationType;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// 2: top bar hidden, 4: bottom bar hidden
			if (animationType == 2) {
				topBar.setVisibility(View.GONE);
			} else if (animationType == 4) {
				bottomBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * One listener shared by every clickable control, which it tells apart by view id.
	 */
	private class ControlClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.video_quality:
				showQualityPopup();
				break;
			case R.id.continuous_play:
				continuousPlay_ = !continuousPlay_;
				setContinuousPlay(continuousPlay_, true);
				break;
			case R.id.switcher:
				// `autoPlay` serves as the play/pause state, so the switcher button toggles
				// between the two.
				if (autoPlay) {
					pausePlayback();
				} else {
					startPlayback();
				}
				break;
			// Both restore and back ask the listener to leave full screen.
			case R.id.restore:
			case R.id.back:
				if (listener != null) {
					listener.onBack();
				}
				break;
			}
		}
	}

	/**
	 * Turns milliseconds into clock text. 3725000 ms gives "1:02:05", 65000 ms gives "01:05", and
	 * any negative value gives an empty string.
	 */
	private String formatTime(int duration) {
		String temp;
		if (duration < 0) {
			temp = "";
		} else {
			duration /= 1000;
			int hour = duration / 3600;
			int minute = (duration % 3600) / 60;
			int second = duration % 60;
			if (hour > 0) {
				temp = String.format("%d:%02d:%02d", hour, minute, second);
			} else {
				temp = String.format("%02d:%02d", minute, second);
			}
		}

		return temp;
	}

	/**
	 * Refreshes the seek bar and time text, then returns the playback position in milliseconds,
	 * which sets the next tick's delay. When playback has completed, the bar is pinned at 100.
	 * With no listener, nothing is drawn and 0 is returned.
	 */
	private int updateProgress() {
		int currentPosition = 0;
		int duration;
		int bufferProgressPercentage;
		if (listener != null) {
			if (listener.isPrepared() || listener.isCompleted()) {
				currentPosition = listener.getCurrentPosition();
				duration = listener.getDuration();
				bufferProgressPercentage = listener.getBufferPercent();
				progressBar.setMax(100);
				if (listener.isCompleted()) {
					progressBar.setProgress(100);
				} else {
					// Progress is a percentage of the duration: 30000 ms of 120000 ms gives 25.
					progressBar
							.setProgress((int) (currentPosition * 1.0f / duration * 100));
				}
				progressBar
						.setSecondaryProgress((int) (bufferProgressPercentage * 1.0f / 100 * 100));
				progressText.setText(formatTime(currentPosition) + "/"
						+ formatTime(duration));
			} else {
				progressBar.setMax(100);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				progressText.setText("--:--/--:--");
			}
		}

		return currentPosition;
	}

	/**
	 * Starts in the paused state once the player is ready, so the controls stay visible until the
	 * user presses play.
	 */
	@Override
	public void onReady() {
		pausePlayback();
	}

	private void startPlayback() {
		switcherButton.setImageResource(R.drawable.ic_simple_pause);
		autoPlay = true;
		if (listener != null && !listener.isPlaying()) {
			listener.onPlayClicked();
		}
		// Starts the five-second auto-hide now that playback is running.
		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDE_CONTROLS),
				5000);
	}

	private void pausePlayback() {
		switcherButton.setImageResource(R.drawable.ic_simple_play);
		autoPlay = false;
		if (listener != null && listener.isPlaying()) {
			listener.onPause();
		}
		// A paused video always shows its controls. The hide message is removed after
		// `showControls`, which cancels the auto-hide that `showControls` itself just posted.
		if (!controlsVisible) {
			showControls();
		}

		// remove hide control message
		handler.removeMessages(MESSAGE_HIDE_CONTROLS);
	}

	/**
	 * `fromUser` is false when values are loaded from settings, so restoring saved state does not
	 * notify the listener again.
	 */
	private void setContinuousPlay(boolean continuousPlay, boolean fromUser) {
		String text = getString(R.string.continuous_play_selector,
				getString(continuousPlay ? R.string.opened : R.string.closed));
		this.continuousPlay.setText(Html.fromHtml(text));
		if (listener != null) {
			if (fromUser) {
				listener.onContinuousPlayChanged(continuousPlay);
			}
		}
	}

	private void setQuality(int quality, boolean fromUser) {
		this.quality = quality;
		// Value 0 is labelled with `video_quality_2` and any other value with `video_quality_1`.
		String text = getString(
				R.string.video_quality_selector,
				getString(quality == 0 ? R.string.video_quality_2
						: R.string.video_quality_1));
		videoQuality.setText(Html.fromHtml(text));
		if (listener != null) {
			if (fromUser) {
				listener.onQualityChanged(quality);
			}
		}
	}

	/**
	 * Needs the views bound in onViewCreated and audioManager from onCreate. Volume comes from the
	 * current music stream, the other settings from SettingsPrefs.
	 */
	private void loadSettings() {
		continuousPlay_ = SettingsPrefs.getInstance().isContinuousPlayback(
				getActivity());
		setContinuousPlay(continuousPlay_, false);
		quality = SettingsPrefs.getInstance().getReadQuality(getActivity());
		setQuality(quality, false);
		setBrightness(
				SettingsPrefs.getInstance().getVideoBrightness(getActivity()),
				false);
		volumeLevel = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		setVolume(volumeLevel, false);
	}

	/**
	 * The numbers are the `AnimationEndListener` types. The from/to values are fractions of each
	 * bar's own height, so the top bar slides in from one height above and the bottom bar from one
	 * height below.
	 */
	private void initAnimations() {
		topBarShow = createSlideAnimation(1, -1, 0);
		topBarHide = createSlideAnimation(2, 0, -1);
		bottomBarShow = createSlideAnimation(3, 1,
				0);
		bottomBarHide = createSlideAnimation(4, 0,
				1);
	}

	@SuppressLint("NewApi")
	private void showQualityPopup() {
		// Cancels the auto-hide while the popup is open, so the anchor bar stays put under the
		// list.
		qualityPopupShowing = true;
		handler.removeMessages(MESSAGE_HIDE_CONTROLS);
		qualityPopup = new ListPopupWindow(getActivity());
		qualityPopup.setAnchorView(videoQuality);

		// `setDropDownGravity` is only called from API 19 upward, because the guard skips it on
		// older versions.
		if (Build.VERSION.SDK_INT >= 19) {
			qualityPopup.setDropDownGravity(Gravity.END);
		}

		qualityPopup.setWidth(videoQuality.getWidth());
		qualityPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
		qualityPopup.setModal(true);
		qualityPopup.setVerticalOffset(DisplayUtil.dipToPx(5.0F, getActivity()));
		qualityPopup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_bar_half_transparent_round_corner_2));
		qualityPopup.setAdapter(qualityAdapter);
		qualityPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking the quality already in use just closes the popup, without telling the
				// listener.
				if (qualityValues[position] != quality) {
					setQuality(qualityValues[position], true);
				}
				qualityPopup.dismiss();
				qualityPopupShowing = false;
				if (controlsVisible && !qualityPopupShowing) {
					handler.sendMessageDelayed(
							handler.obtainMessage(MESSAGE_HIDE_CONTROLS), 5000);
				}
			}

		});

		qualityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clears the flag when the modal popup closes for any reason, including
				// `hideControls` dismissing it.
				qualityPopupShowing = false;
			}

		});

		qualityPopup.show();
	}

	private class GestureCallback implements VideoGestureDetectorView.VideoGestureListener {

		@Override
		public boolean onSingleTap() {
			// A tap while the controls are shown hides them only during playback. While paused
			// they stay on screen.
			if (controlsVisible) {
				if (listener != null && listener.isPlaying()) {
					hideControls();
				}
			} else {
				showControls();
			}
			return true;
		}

		@Override
		public boolean onRightScroll(float deltaY) {
			// A scroll on the right side shows the left bar, which is the one that holds the
			// volume indicator.
			leftBar.setVisibility(View.VISIBLE);
			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The delta is scaled so that one `gestureDistance` of travel covers the full stream
			// range. With a maximum of 15, a drag of half that distance adds 7.5 to `volumeLevel`.
			float delta = deltaY / gestureDistance * maxVolume;
			if (delta != 0) {
				float volume = volumeLevel + delta;
				if (volume < 0) {
					volume = 0;
				} else if (volume > maxVolume) {
					volume = maxVolume;
				}
				setVolume(volume, true);
			}
			
			return true;
		}

		@Override
		public boolean onLeftScroll(float deltaY) {
			rightBar.setVisibility(View.VISIBLE);
			// The same scaling on a 0 to 100 scale. Each scroll event adds to `brightnessLevel`,
			// the level stored by the last call.
			float delta = deltaY / gestureDistance * 100;
			if (delta != 0) {
				float brightness = brightnessLevel + delta;
				if (brightness < 0) {
					brightness = 0;
				} else if (brightness > 100) {
					brightness = 100;
				}
				setBrightness(brightness, true);
			}
			
			return true;
		}

	}

	private void setBrightness(float brightness, boolean fromUser) {
		brightnessLevel = brightness;
		brightnessBar.setMax(100);
		brightnessBar.setProgress((int) brightness);
		WindowManager.LayoutParams params = getActivity().getWindow()
				.getAttributes();
		// Maps the 0 to 100 level onto the window's 0.0 to 1.0 brightness. Level 0 is written as
		// 1, giving 0.01, so the window never gets a brightness of zero. The keep-screen-on flag
		// is set each time.
		params.screenBrightness = (brightness <= 0 ? 1 : brightness) / 100;
		params.flags |=  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getActivity().getWindow().setAttributes(params);

		if (listener != null) {
			if (fromUser) {
				listener.onBrightnessChanged((int) brightness);
			}
		}
	}

	private void setVolume(float volume, boolean fromUser) {
		volumeLevel = volume;
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setMax(100);
		// The bar shows volume as a percentage of the stream maximum: 7.5 of 15 shows as 50, while
		// the stream itself is set to step 7.
		volumeBar.setProgress((int) (volume / maxVolume * 100));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) volume, 0);
		
		if (listener != null) {
			if (fromUser) {
				listener.onVolumeChanged((int) volume);
			}
		}
	}
	
	private Animation createSlideAnimation(int type, int from, int to) {

		// Slides only on the Y axis, measured in multiples of the view's own height, over 300 ms.
		TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, from,
				TranslateAnimation.RELATIVE_TO_SELF, to);

		anim.setAnimationListener(new AnimationEndListener(type));
		anim.setDuration(300);
		return anim;
	}

	private void showControls() {
		controlsVisible = true;

		// Sets both bars VISIBLE before the show slide. A hide animation may have left them GONE,
		// and a GONE view would not draw the slide.
		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		topBar.startAnimation(topBarShow);
		bottomBar.startAnimation(bottomBarShow);
		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDE_CONTROLS),
				5000);

		// enable update progress
		handler.sendMessage(handler.obtainMessage(MESSAGE_UPDATE_PROGRESS));
	}

	/**
	 * Keeps the bars VISIBLE during the hide slide. `AnimationEndListener` makes them GONE once
	 * the slide ends.
	 */
	private void hideControls() {
		controlsVisible = false;

		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		topBar.startAnimation(topBarHide);
		bottomBar.startAnimation(bottomBarHide);

		// remove hide control message
		handler.removeMessages(MESSAGE_HIDE_CONTROLS);

		// remove update progress message
		handler.removeMessages(MESSAGE_UPDATE_PROGRESS);

		// hide quality popup
		if (qualityPopup != null && qualityPopup.isShowing()) {
			// Dismissing the popup fires its dismiss listener, which clears `qualityPopupShowing`.
			qualityPopup.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the foreground pauses playback, which also brings the controls back.
		pausePlayback();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gestureDetectorView = (VideoGestureDetectorView) view
				.findViewById(R.id.gesture_detector);
		gestureDetectorView.setVideoGestureListener(gestureCallback);
		gestureDetectorView.setOnTouchListener(touchListener);
		topBar = (RelativeLayout) view.findViewById(R.id.top_bar);
		bottomBar = (FrameLayout) view.findViewById(R.id.bottom_bar);
		leftBar = (RelativeLayout) view.findViewById(R.id.left_bar);
		rightBar = (RelativeLayout) view.findViewById(R.id.right_bar);

		videoQuality = (TextView) view.findViewById(R.id.video_quality);
		videoQuality.setOnClickListener(clickListener);
		continuousPlay = (TextView) view.findViewById(R.id.continuous_play);
		continuousPlay.setOnClickListener(clickListener);
		progressBar = (SeekBar) view.findViewById(R.id.video_progress);
		progressBar.setOnSeekBarChangeListener(seekBarListener);
		volumeBar = (SeekBar) view.findViewById(R.id.volume);
		brightnessBar = (SeekBar) view.findViewById(R.id.brightness);
		switcherButton = (ImageView) view.findViewById(R.id.switcher);
		switcherButton.setOnClickListener(clickListener);
		progressText = (TextView) view.findViewById(R.id.progress_text);
		view.findViewById(R.id.back).setOnClickListener(clickListener);
		view.findViewById(R.id.restore).setOnClickListener(clickListener);

		// The order matters here. `loadSettings` writes to the bound views, and `startPlayback`
		// posts the hide message that later runs the animations built by `initAnimations`.
		loadSettings();
		initAnimations();
		if (autoPlay) {
			startPlayback();
		}
		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_UPDATE_PROGRESS), 1000);
	}
}
