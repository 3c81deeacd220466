/*
 * Plays one video in a VideoView and swaps in a child controller fragment that drives it.
 * onViewCreated wires the player events and starts a background load that asks the host activity
 * for episode data. The result fills the video fields, then rebuilds the controller and hands the
 * video URL to the VideoView through a caching HTTP proxy. onPrepared seeks to the saved position,
 * but playback starts only after a network check approves a play click. PlayerControls is the
 * controller's way back into this fragment and holds the prepared, completed and buffer state that
 * the event listeners also update. When a video finishes, the next episode is loaded if continuous
 * playback is on; otherwise the video is marked completed.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.ui.NetworkDialogHelper;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.VideoCacheHolder;
import cn.elvetro.manga.logic.MangaBrief;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.IntentUtil;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import cn.elvetro.wbk.ui.R;

import java.io.File;

public class FragmentVideoPlayer extends BukaBaseSupportFragment {
    /**
     * Implemented by the hosting activity and picked up in onAttach. Every call is guarded by a
     * null check, but without a host doInBackground returns null, so no video is ever loaded.
     */
    public interface VideoPlayerHost {
        MangaBrief loadEpisode(int episodeId);

        MangaBrief loadNextEpisode(int episodeId);

        void reportPosition(int episodeId, int position);

        void onPlayStarted(int episodeId);

        void onFullScreenChanged(boolean fullScreen);

        void onExit();
    }

    private int videoId;
    private String videoPath;
    private String videoName;
    /**
     * Playback offset restored in onPrepared and refreshed on pause; it comes from the load
     * result's pageCount.
     */
    private int seekPosition;
    private String placeHolderUrl;

    private VideoView videoView;
    private View maskView;
    private FragmentVideoPlayerController controller;

    private boolean fullScreen = false;
    private boolean autoPlay = false;
    private VideoPlayerHost host;
    private LoadEpisodeTask loadTask;

    /**
     * Counts play() calls; only the first one can show the mobile-network toast.
     */
    private int playCount = 0;
    /**
     * Set in onDestroy so that a load result arriving later is dropped.
     */
    private boolean destroyed = false;

    /**
     * Each listener is created once, so the same downloadListener instance can be unregistered
     * from the proxy later.
     */
    private PlayerControls playerControls = new PlayerControls();
    private DownloadProgressListener downloadListener = new DownloadProgressListener();
    private PlayerEventListener playerEventListener = new PlayerEventListener();
    private ControlListener controlListener = new ControlListener();

    /**
     * The argument keys must match the ones onCreate reads back.
     */
    public static FragmentVideoPlayer newInstance(int videoId, String videoName, String placeHolderUrl, boolean autoPlay) {
        FragmentVideoPlayer fragment = new FragmentVideoPlayer();
        Bundle args = new Bundle();
        args.putInt("video_id", videoId);
        args.putString("video_name", videoName);
        args.putString("place_holder_image_url", placeHolderUrl);
        args.putBoolean("auto_play", autoPlay);
        fragment.setArguments(args);
        return fragment;
    }

    private void reportPosition(int position) {
        if (host != null) {
            host.reportPosition(videoId, position);
        }
    }

    /**
     * Mode 1 loads the episode with the given id, mode 2 loads the one after it, and any other
     * mode yields null.
     */
    private class LoadEpisodeTask extends BaseAsyncTask<Void, Void, MangaBrief> {
        private int mode;
        private int id;
        private boolean autoPlay;

        public LoadEpisodeTask(int mode, int id, boolean autoPlay) {
            this.mode = mode;
            this.id = id;
            this.autoPlay = autoPlay;
        }

        @Override
        protected MangaBrief doInBackground(Void... voids) {
            if (mode == 1 && host != null) {
                return host.loadEpisode(id);
            } else if (mode == 2 && host != null) {
                return host.loadNextEpisode(id);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaBrief brief) {
            super.onPostExecute(brief);
            // Null results and results arriving after the fragment is gone are dropped without any
            // toast.
            if (brief == null || isDetached() || getChildFragmentManager().isDestroyed() || destroyed) {
                return;
            }
            // 设置数据
            applyLoadResult(brief);
            // Only mangaId 0 carries video data. The controller is rebuilt first because it reads
            // the new name and placeholder; loadVideo then reads the new videoPath.
            if (brief.mangaId == 0) {
                // 设置控制器
                resetController(autoPlay);
                // 设置视频
                loadVideo();
            }
        }
    }

    /**
     * Any earlier task is cancelled before the new one replaces it in loadTask, which onDestroy
     * also cancels.
     */
    private void startLoadTask(int mode, int id, boolean autoPlay) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadEpisodeTask(mode, id, autoPlay);
        loadTask.executeTask(new Void[0]);
    }

    /**
     * mangaId 0 copies the video fields, mangaId 2 shows the loading-completed toast, and any
     * other value or a null brief shows the loading-error toast.
     */
    private void applyLoadResult(MangaBrief brief) {
        if (brief == null) {
            Toast.makeText(getActivity(), R.string.videoLoadingError, Toast.LENGTH_SHORT).show();
        } else {
            if (brief.mangaId == 0) { // 读取到视频数据
                videoId = brief.chapterId;
                videoPath = brief.title;
                videoName = brief.subtitle;
                seekPosition = brief.pageCount; // pageCount中存的是seekPosition
                placeHolderUrl = brief.coverUrl;
            } else if (brief.mangaId == 2) {
                Toast.makeText(getActivity(), R.string.videoLoadingCompleted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.videoLoadingError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The new controller autoplays if the video is playing now or autoplay is requested, so a
     * rebuild during playback keeps playing. The old controller is removed and the new one is
     * added under the tag onActivityCreated looks up. commitAllowingStateLoss lets this run from
     * async callbacks after the state is saved. For example, with fullScreen true the
     * TYPE_FULL_SCREEN variant is created.
     */
    private void resetController(boolean autoPlay) {
        boolean newAutoPlay = videoView.isPlaying() || autoPlay;
        if (controller != null) {
            getChildFragmentManager().beginTransaction().remove(controller).commitAllowingStateLoss();
        }
        controller = FragmentVideoPlayerController.newInstance(
                fullScreen ? FragmentVideoPlayerController.TYPE_FULL_SCREEN :
                        FragmentVideoPlayerController.TYPE_MATCH_WIDTH,
                videoName, placeHolderUrl, true, newAutoPlay);
        controller.setListener(playerControls);
        getChildFragmentManager().beginTransaction().add(R.id.video_player, controller, "FragmentVideoPlayerController")
                .commitAllowingStateLoss();
    }

    private void showToast(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
    }

    private void showMask() {
        maskView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a view or a path. release() first stops any earlier playback, clears
     * prepared and the buffer percent, and shows the mask.
     */
    private void loadVideo() {
        if (videoView == null || TextUtils.isEmpty(videoPath)) {
            return;
        }
        playerControls.release();
        HttpProxyCacheServer loader = VideoCacheHolder.getProxy();
        loader.unregisterCacheListener(downloadListener); // 先删除上一次的监听
        // Registering for this URL only means buffer progress is tracked for the current video
        // alone.
        loader.registerCacheListener(downloadListener, videoPath);
        // The VideoView plays the local proxy URL, so the download is cached and reported through
        // onCacheAvailable.
        String cachedVideoPath = loader.getProxyUrl(videoPath);
        videoView.setVideoPath(cachedVideoPath);
    }

    private void keepScreenOn() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * prepared is set by onPrepared and cleared by release; completed is set on completion and
     * cleared on replay; bufferPercent is written by the download listener.
     */
    private class PlayerControls implements FragmentVideoPlayerController.ControllerListener {
        /**
         * Position returned by the previous poll, used to detect that playback is really
         * advancing.
         */
        private int lastPosition;
        public int bufferPercent;
        public boolean prepared = false;
        public boolean completed = false;
        public boolean started = false;

        @Override
        public void onPlayClicked() {
            NetworkDialogHelper.checkNetworkAndRun(getActivity(), NetworkDialogHelper.TYPE_WIFI,
                    videoId, true, controlListener);
        }

        @Override
        public void onSeek(int position) {
            // Seeks before preparation are ignored; onPrepared applies seekPosition instead.
            if (!prepared) {
                return;
            }
            videoView.seekTo(position);
        }

        @Override
        public void onContinuousPlayChanged(boolean isContinuous) {
            SettingsPrefs.getInstance().setContinuousPlayback(getActivity(), isContinuous);
        }

        @Override
        public void onQualityChanged(int newQuality) {
            SettingsPrefs.getInstance().setReadQuality(getActivity(), newQuality);
            // The playing state is captured before onPause stops the video, so the reload in mode
            // 1 with the same id resumes only if it was playing. The quality is saved before the
            // reload starts.
            boolean autoPlay = videoView.isPlaying();
            onPause();
            startLoadTask(1, videoId, autoPlay);
        }

        @Override
        public void onPause() {
            // The live position is used only once the video is prepared. A pause before that
            // reports the saved seekPosition, for example the value restored from the load result.
            if (prepared) {
                seekPosition = videoView.getCurrentPosition();
            }
            // 无论prepared与否均发出position
            reportPosition(seekPosition);
            allowScreenOff();
            videoView.pause();
        }

        public void play() {
            playCount++;
            started = true;
            keepScreenOn();
            videoView.start();

            // Network types 2 to 4 trigger a long warning toast, but only on the first play of
            // this fragment.
            if(playCount == 1){
                NetworkState network = NetworkState.getInstance();
                int networkType = network.getNetworkType();
                if (networkType >= 2 && networkType <= 4) {
                    Toast.makeText(getActivity(), R.string.using_2g_3g_4g, Toast.LENGTH_LONG).show();
                }
            }

            if (host != null) {
                host.onPlayStarted(videoId);
            }
            // After a completion, the video is started and then seeked to 0, so it plays again
            // from the start.
            if (completed) { // 重新播放
                completed = false;
                onSeek(0);
            }
        }

        @Override
        public void onBrightnessChanged(int newBrightness) {
            SettingsPrefs.getInstance().setVideoBrightness(getActivity(), newBrightness);
        }

        @Override
        public void onVolumeChanged(int newVolume) {
        }

        /**
         * Leaves completed and started unchanged; only preparation, buffering and the screen flag
         * are reset.
         */
        public void release() {
            allowScreenOff();
            prepared = false;
            bufferPercent = 0;
            videoView.stopPlayback();
            maskView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBack() {
            if (host != null) {
                host.onExit();
            }
        }

        @Override
        public int getDuration() {
            return videoView.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            int current = videoView.getCurrentPosition();
            // The mask is hidden only when the position is above 0, has changed since the last
            // poll and the video is playing. For example, polls returning 0, 0 and 120 while
            // playing hide it on the 120 poll.
            if (current > 0 && current != lastPosition && videoView.isPlaying()) {
                // 取出mask
                if (maskView.getVisibility() == View.VISIBLE) {
                    maskView.setVisibility(View.GONE);
                }
            }
            lastPosition = current;
            return current;
        }

        @Override
        public boolean isPrepared() {
            return prepared;
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }

        @Override
        public boolean isPlaying() {
            return videoView.isPlaying();
        }

        @Override
        public int getBufferPercent() {
            return bufferPercent;
        }

        /**
         * Flips the mode, rebuilds the controller while keeping the current play state, then
         * notifies the host.
         */
        @Override
        public void toggleFullScreen() {
            fullScreen = !fullScreen;
            resetController(videoView.isPlaying());
            if (host != null) {
                host.onFullScreenChanged(fullScreen);
            }
        }
    }

    private class DownloadProgressListener implements CacheListener {
        @Override
        public void onCacheAvailable(File cachePath, String originUrl, int percentage) {
            // Progress for any other URL is ignored, so an earlier download cannot overwrite the
            // buffer percent.
            if (originUrl.equals(videoPath)) {
                playerControls.bufferPercent = percentage;
            }
        }
    }

    private class PlayerEventListener implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The final position is reported before the decision below. With continuous playback,
            // the next episode loads in mode 2 with autoplay; otherwise completed is set so that
            // the next play() restarts from 0.
            controller.onReady();
            reportPosition(videoView.getCurrentPosition());
            if (SettingsPrefs.getInstance().isContinuousPlayback(getActivity())) {
                startLoadTask(2, videoId, true);
                showToast(R.string.videoLoadingNext);
            } else {
                playerControls.completed = true;
                allowScreenOff();
                showToast(R.string.videoPlayingOver);
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            showToast(R.string.videoLoadingError);
            playerControls.release();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Only enables seeking and restores the position, for example 65000 ms resumes at 65
            // s; playback still waits for a play click.
            playerControls.prepared = true;
            // 自动设置
            if (seekPosition != 0) {
                videoView.seekTo(seekPosition);
            }
        }
    }

    /**
     * Only a Wi-Fi-type approval starts playback, a denial does nothing, and a retry opens the
     * wireless settings.
     */
    private class ControlListener implements NetworkDialogHelper.NetworkCallback {
        @Override
        public void onAllowed(int type, int chapterId, int mangaId) {
            if (type == NetworkDialogHelper.TYPE_WIFI) {
                playerControls.play();
            }
        }

        @Override
        public void onDenied(int type, int mangaId) {
        }

        @Override
        public void onRetry() {
            IntentUtil.openWirelessSettings(getActivity());
        }
    }

    /**
     * Toggles only when the mode differs, so repeated calls to onShow or onHide change nothing.
     */
    public void onShow() {
        if (!fullScreen) {
            playerControls.toggleFullScreen();
        }
    }

    public void onHide() {
        if (fullScreen) {
            playerControls.toggleFullScreen();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, the restored controller is found again by the tag used in
        // resetController.
        if (savedInstanceState != null) {
            controller = (FragmentVideoPlayerController) getChildFragmentManager()
                    .findFragmentByTag("FragmentVideoPlayerController");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement VideoPlayerHost, host stays null.
        if (activity instanceof VideoPlayerHost) {
            host = (VideoPlayerHost) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            videoId = args.getInt("video_id");
            videoName = args.getString("video_name");
            placeHolderUrl = args.getString("place_holder_image_url");
            autoPlay = args.getBoolean("auto_play");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this fragment's listener, shuts down the shared proxy, clears the path,
        // marks the fragment destroyed and cancels any pending load.
        HttpProxyCacheServer loader = VideoCacheHolder.getProxy();
        loader.unregisterCacheListener(downloadListener);
        loader.shutdown();
        videoView.setVideoPath("");
        destroyed = true;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The mask covers the view on return until getCurrentPosition sees the video advancing
        // again.
        showMask();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        // The listeners are wired before the first load so that the prepared, error and completion
        // events reach PlayerEventListener.
        videoView.setOnCompletionListener(playerEventListener);
        videoView.setOnErrorListener(playerEventListener);
        videoView.setOnPreparedListener(playerEventListener);
        maskView = view.findViewById(R.id.video_mask);
        startLoadTask(1, videoId, autoPlay);
    }
}
