/*
 * Base fragment for player control overlays. newInstance picks the match-width or full-screen
 * subclass by type and passes the title, placeholder image, show-controller flag and autoplay flag
 * as arguments, which onCreate reads back into fields for subclasses. ControllerListener is how
 * subclasses drive and poll the player. The owner must call setListener after creating the
 * fragment.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;

import cn.elvetro.manga.ui.BukaBaseSupportFragment;

public class FragmentVideoPlayerController extends BukaBaseSupportFragment {
    /**
     * Combines user actions such as play, seek, pause, quality and full screen with state queries
     * such as position, duration and buffer percent that subclasses poll.
     */
    public interface ControllerListener {
        void onPlayClicked();

        void onSeek(int progress);

        void onContinuousPlayChanged(boolean continuousPlay);

        void onQualityChanged(int newQuality);

        void onPause();

        void onBrightnessChanged(int newBrightness);

        void onVolumeChanged(int newVolume);

        void onBack();

        int getDuration();

        int getCurrentPosition();

        boolean isPrepared();

        boolean isCompleted();

        boolean isPlaying();

        int getBufferPercent();

        void toggleFullScreen();
    }

    public static final int TYPE_MATCH_WIDTH = 1;
    public static final int TYPE_FULL_SCREEN = 2;

    protected String title;
    protected String placeHolderUrl;
    protected boolean showController;
    protected boolean autoPlay;
    protected ControllerListener listener;


    public static FragmentVideoPlayerController newInstance(int type, String title, String placeHolderUrl,
                                                            boolean showController, boolean autoPlay) {
        // An unknown type returns null, and the arguments are then never attached.
        FragmentVideoPlayerController fragment = null;
        if (type == TYPE_MATCH_WIDTH) {
            fragment = new FragmentMatchWidthVideoPlayerController();
        } else if (type == TYPE_FULL_SCREEN) {
            fragment = new FragmentFullScreenVideoPlayerController();
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("place_holder_image_url", placeHolderUrl);
        args.putBoolean("show_controller", showController);
        args.putBoolean("auto_play", autoPlay);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Called by the player when a video finishes; the base version does nothing, leaving it to
     * subclasses.
     */
    public void onReady() {
    }

    /**
     * The listener is not kept in the arguments, so a recreated fragment has none until
     * setListener is called again.
     */
    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            placeHolderUrl = args.getString("place_holder_image_url");
            showController = args.getBoolean("show_controller");
            autoPlay = args.getBoolean("auto_play");
        }
    }
}
