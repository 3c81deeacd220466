/*
 * Overlays a video with a top toolbar, a bottom bar (play/pause switcher, time labels, seek bar,
 * enlarge button) and a loading spinner, and drives playback through the inherited listener. A
 * Handler carries two messages. Message 1 is a tick that reschedules itself and refreshes the seek
 * bar and the times from the listener. Message 2 hides the controls 4 seconds after it is sent.
 * controlsVisible and autoPlay are the shared state: showing the controls restarts both messages,
 * hiding cancels both, pausing cancels the hide so the controls stay up, and playing re-arms it.
 * Slide animations built in onCreate move the bars in and out, and their end listener sets a
 * hidden bar to GONE.
 */
package cn.elvetro.manga.md.fragment;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class FragmentMatchWidthVideoPlayerController extends FragmentVideoPlayerController
{

    /**
     * True while the bars are shown or sliding in. It starts true, so with autoPlay set the first
     * background tap hides the controls rather than showing them.
     */
    private boolean controlsVisible;

    private Toolbar toolbar;
    private TextView titleView;

    private LinearLayout bottomBar;
    private ImageView switcher;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private ProgressBar loading;

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 1 drives the
     * progress tick and message 2 the auto-hide.
     */
    private ControllerHandler handler = new ControllerHandler();
    private ControllerClickListener clickListener = new ControllerClickListener();
    private SeekListener seekListener = new SeekListener();

    private Animation showToolbarAnim;
    private Animation hideToolbarAnim;
    private Animation showBottomAnim;
    private Animation hideBottomAnim;

    /**
     * A 48dp toolbar height converted to pixels in onCreate; onViewCreated adds the status bar
     * height to it.
     */
    private int toolbarHeight;

    private ImageView placeHolderImage;

    public FragmentMatchWidthVideoPlayerController()
    {
        controlsVisible = true;
    }

    /**
     * Builds a 300 ms vertical slide measured in multiples of the view's own height: -1 is one
     * height above its place, 1 is one height below, and 0 is where it rests. type tells the end
     * listener which of the four animations this is.
     */
    private Animation createAnimation(int type, int fromDelta, int toDelta)
    {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, fromDelta,
                TranslateAnimation.RELATIVE_TO_SELF, toDelta);
        animation.setDuration(300);
        animation.setAnimationListener(new AnimationEndListener(type));
        return animation;
    }

    private class AnimationEndListener implements Animation.AnimationListener
    {
        private int type;

        public AnimationEndListener(int type)
        {
            this.type = type;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Only the two hide animations (types 2 and 4) end by setting their bar GONE; the show
            // animations leave it VISIBLE.
            if (type == 4)
            {
                bottomBar.setVisibility(View.GONE);
            } else if (type == 2)
            {
                toolbar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public void onAnimationStart(Animation animation)
        {

        }
    }

    private class ControllerHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    int progress = updateProgress();
                    // Waits until the next whole second of playback so the time label changes on
                    // the second: at position 3250 ms the delay is 1000 - 250 = 750 ms. With no
                    // listener the position is 0 and the delay is a full second.
                    int delay = 1000 - (progress % 1000);
                    handler.sendMessageDelayed(handler.obtainMessage(1), delay);
                    break;
                case 2:
                    // The auto-hide fires unless a pause, a seek drag or an earlier hide removed
                    // the message first.
                    hideControls();
                    break;
            }
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Holds the last reported progress (0 to 100) and whether it came from a touch; both are
         * read when the drag ends.
         */
        private int progress;
        private boolean fromUser;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b)
        {
            progress = i;
            fromUser = b;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // Stops the auto-hide and the progress tick while dragging, so the controls stay up
            // and the tick does not move the thumb under the finger.
            if (controlsVisible)
            {
                handler.removeMessages(2);
            }
            handler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (listener != null && fromUser)
            {
                // Progress is a percentage of the duration: 25 on a 200000 ms video seeks to 0.25
                // * 200000 = 50000 ms.
                listener.onSeek((int) (progress * 1.0f / 100 * listener.getDuration()));
            }
            // Restarts the tick cancelled when the drag began. The auto-hide is re-armed only
            // while playing, so a paused player keeps its controls.
            handler.obtainMessage(1).sendToTarget();
            if (controlsVisible)
            {
                if (listener != null && listener.isPlaying())
                {
                    handler.sendMessageDelayed(handler.obtainMessage(2), 4000);
                }
            }
        }
    }

    private class ControllerClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.switcher:
                    // autoPlay records the requested state, so the switcher toggles on it rather
                    // than on the listener's isPlaying.
                    if (autoPlay)
                    {
                        pause();
                    } else
                    {
                        play();
                    }
                    break;
                case R.id.enlarge:
                    if (listener != null)
                    {
                        listener.toggleFullScreen();
                    }
                    break;
                case R.id.match_width_controller_layout:
                    // A background tap shows hidden controls. Visible controls are hidden only
                    // while autoPlay is set, so they stay up while paused.
                    if (!controlsVisible)
                    {
                        showControls();
                    } else if (autoPlay)
                    {
                        hideControls();
                    }
                    break;
            }
        }
    }

    /**
     * Marks playback as not wanted, swaps the icon to play, pauses the listener only if it is
     * playing, and brings the controls up.
     */
    private void pause()
    {
        autoPlay = false;
        switcher.setImageResource(R.drawable.ic_play);
        if (listener != null && listener.isPlaying())
        {
            listener.onPause();
        }
        if (!controlsVisible)
        {
            showControls();
        }
        // Must run after showControls, which schedules a hide. Removing that message here keeps
        // the controls on screen for as long as playback stays paused.
        handler.removeMessages(2);
    }

    /**
     * Marks playback as wanted, swaps the icon to pause, starts the listener only if it is not
     * already playing, and hides the placeholder image.
     */
    private void play()
    {
        autoPlay = true;
        switcher.setImageResource(R.drawable.ic_pause);
        if (listener != null && !listener.isPlaying())
        {
            listener.onPlayClicked();
        }
        placeHolderImage.setVisibility(View.GONE);
        // Clears any pending hide before scheduling a new one, so only one 4-second countdown is
        // pending.
        handler.removeMessages(2);
        Message msg = handler.obtainMessage(2);
        handler.sendMessageDelayed(msg, 4000);
    }

    /**
     * 3725000 ms gives 3725 s, which is hour 1, minute 2, second 5, so "1:02:05". 65000 ms has no
     * hours and gives "01:05". Negative input gives an empty string.
     */
    private String formatTime(int mills)
    {
        if (mills < 0)
        {
            return "";
        }
        int time = mills / 1000;
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 60;

        if (hour > 0)
        {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else
        {
            return String.format("%02d:%02d", minute, second);
        }
    }

    /**
     * Refreshes the spinner, switcher, seek bar and time labels from the listener and returns the
     * current position in milliseconds. It returns 0 when the player is not prepared, and also
     * when there is no listener, in which case no view is touched.
     */
    private int updateProgress()
    {
        int position = 0;
        if (listener != null)
        {
            if (listener.isPrepared() || listener.isCompleted())
            {
                switcher.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
                loading.setVisibility(View.GONE);
                position = listener.getCurrentPosition();
                int bufferPercent = listener.getBufferPercent();
                int duration = listener.getDuration();

                seekBar.setMax(100);

                // Multiplying the buffer percent by 1/100 and then by 100 leaves its value
                // unchanged, so the secondary progress uses the same 0 to 100 scale as the thumb.
                int bufferProgress = (int) (bufferPercent * 1.0f / 100 * 100);
                seekBar.setSecondaryProgress(bufferProgress);

                if (listener.isCompleted())
                {
                    seekBar.setProgress(100);
                } else
                {
                    // Position as a percent of duration: 30000 of 120000 ms gives 25. A zero
                    // duration makes the float quotient infinite or NaN, and the int cast turns
                    // those into Integer.MAX_VALUE or 0.
                    int percent = (int) (position * 1.0f / duration * 100);
                    seekBar.setProgress(percent);
                }

                currentTimeView.setText(formatTime(position));
                durationView.setText(formatTime(duration));
            } else
            {
                // Not yet prepared: shows the spinner in place of the switcher and resets the bar
                // and labels to placeholders.
                switcher.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                seekBar.setMax(100);
                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                currentTimeView.setText("--:--");
                durationView.setText("--:--");
            }
        }
        return position;
    }

    /**
     * Re-arms the 4-second hide and sends the tick at once, so the times are current as the bars
     * slide in.
     */
    private void showControls()
    {
        controlsVisible = true;
        handler.sendMessageDelayed(handler.obtainMessage(2), 4000);
        handler.sendMessage(handler.obtainMessage(1));
        switcher.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.startAnimation(showToolbarAnim);
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.startAnimation(showBottomAnim);
    }

    /**
     * Cancels both the hide and the tick, so no progress refresh runs while the controls are
     * hidden. The bars are set VISIBLE so the slide-out can be seen, and the end listener then
     * sets them GONE.
     */
    private void hideControls()
    {
        controlsVisible = false;
        handler.removeMessages(2);
        handler.removeMessages(1);
        switcher.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.startAnimation(hideToolbarAnim);
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.startAnimation(hideBottomAnim);
    }

    /**
     * The type numbers match the AnimationEndListener checks: 1 and 2 slide the toolbar down from
     * above and back up, and 3 and 4 slide the bottom bar up from below and back down.
     */
    private void createAnimations()
    {
        showToolbarAnim = createAnimation(1, -1, 0);
        hideToolbarAnim = createAnimation(2, 0, -1);
        showBottomAnim = createAnimation(3, 1, 0);
        hideBottomAnim = createAnimation(4, 0, 1);
    }

    @Override
    public void onReady()
    {
        // Puts the controller into its paused state, with the play icon shown and the controls
        // held up.
        pause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createAnimations();
        toolbarHeight = DisplayUtil.dipToPx(48.0f, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_match_width_video_player_controller, container, false);
    }

    @Override
    public void onDestroy()
    {
        // Drops pending ticks and hides so the handler stops touching this fragment's views after
        // it is destroyed.
        super.onDestroy();
        handler.removeMessages(2);
        handler.removeMessages(1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the fragment pauses playback through the same path as the switcher.
        pause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        placeHolderImage = (ImageView) view.findViewById(R.id.place_holder_image);
        // The placeholder covers the video until play() hides it.
        placeHolderImage.setVisibility(autoPlay ? View.GONE : View.VISIBLE);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The navigation button hands back handling to the listener, if one is set.
                if (listener != null)
                {
                    listener.onBack();
                }
            }
        });

        titleView = (TextView) view.findViewById(R.id.title);

        bottomBar = (LinearLayout) view.findViewById(R.id.bottom_bar);
        switcher = (ImageView) view.findViewById(R.id.switcher);
        switcher.setOnClickListener(clickListener);

        currentTimeView = (TextView) view.findViewById(R.id.current_time);
        durationView = (TextView) view.findViewById(R.id.duration);

        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        loading = (ProgressBar) view.findViewById(R.id.loading);

        View enlargeView = view.findViewById(R.id.enlarge);
        enlargeView.setOnClickListener(clickListener);

        View bgView = view.findViewById(R.id.match_width_controller_layout);
        bgView.setOnClickListener(clickListener);

        titleView.setText(title);
        if (!TextUtils.isEmpty(placeHolderUrl))
        {
            placeHolderImage.setImageURI(Uri.parse(placeHolderUrl));
        }

        // Extend the toolbar under the translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int statusBarHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
            toolbar.setPadding(0, statusBarHeight, 0, 0);
            // The top padding takes space from the toolbar, so its height grows by the same amount
            // to keep the 48dp content area: a 72 px status bar and a 144 px toolbar give 216 px.
            toolbar.getLayoutParams().height = statusBarHeight + toolbarHeight;
            toolbar.requestLayout();
        }

        if (autoPlay)
        {
            // With autoPlay set, playback and the auto-hide start right away.
            play();
        }

        // Starts the progress tick, which handleMessage then keeps rescheduling.
        handler.obtainMessage(1).sendToTarget();
    }
}
