/*
 * A loading overlay for the reader with a secondary-progress fill, a timeout that offers retry,
 * and tips that can link elsewhere. show starts a fill toward 60 over 2 seconds and a 10-second
 * timeout, and the private TimeHandler drives both through message 0 (fill frames), 1 (timeout)
 * and 2 (delayed hide). hideDelayed keeps the overlay up for at least delay milliseconds after
 * show; then hide(true) fills to 100 and fades out, and hide(false) finishes and tells the command
 * listener. Views are looked up in onFinishInflate, which must run before show, because
 * startProgress reads progressBar without a null check.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.ReferConstants;

import java.lang.ref.WeakReference;

public class ViewBukaReaderLoading extends RelativeLayout implements View.OnClickListener {


    /**
     * Holds this view through a WeakReference, so queued messages do not keep a detached overlay
     * alive; messages are ignored once it is collected.
     */
    private final TimeHandler timeHandler = new TimeHandler(this);
    // 显示loading 保证最少时间
    private int loadingStartTime;
    /**
     * Minimum time in ms the overlay stays up, counted from show; 0 makes hideDelayed hide at
     * once.
     */
    private int delay = 0;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    private TextView tipsText;
    private TextView checkNetworkText;
    private String message;
    private ProgressBar mmProgressBar;
    private String url;
    private String tipsExtra;
    /**
     * Tips are enabled when this is non-zero, but a click routes only when it is positive.
     */
    private int sid; // 标记当点击消息 或 小贴士时，跳转
    private ImageButton exitButton;
    private ReaderListeners.BaseListener commandListener;
    /**
     * True from show until hide or hideDelayed; the fade-end and 600 ms checks in hide read it to
     * skip hiding once show has run again.
     */
    private boolean loadingActive;
    /**
     * Sent as the refer_param string when a tip link is followed.
     */
    private int mid;

    public ViewBukaReaderLoading(Context context) {
        super(context);
    }

    public ViewBukaReaderLoading(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public ViewBukaReaderLoading(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
    }

    /**
     * The tips are built as HTML: the message, then tipsExtra wrapped in a colored font tag. With
     * no message, the default FirstLoading1 text is shown disabled and tipsExtra is dropped.
     */
    private void refreshTips() {
        if (message != null && message.length() > 0) {
            String s = message;
            if (tipsExtra != null && tipsExtra.length() > 0) {
                s += "<font color='#0f6d9b'>" + tipsExtra + "</font>";
            }
            tipsText.setText(Html.fromHtml(s));

            if (sid != 0) {
                tipsText.setEnabled(true);
            } else {//不设置或0 不能点击
                tipsText.setEnabled(false);
            }
        } else {
            tipsText.setText(R.string.FirstLoading1);
            tipsText.setEnabled(false);
        }
    }

    /**
     * Resets to the loading state: spinner shown, retry and network warning hidden.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        if (mmProgressBar != null) {
            mmProgressBar.setVisibility(View.VISIBLE);
        }
        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
        if (checkNetworkText != null) {
            checkNetworkText.setVisibility(View.GONE);
        }
        // Cancels a delayed hide left by an earlier hideDelayed, so it cannot close this new
        // showing.
        timeHandler.removeMessages(2);

        loadingActive = true;
        // Start time read by hideDelayed to work out the remaining minimum display time.
        loadingStartTime = (int) SystemClock.elapsedRealtime();

        // Resetting to 0 also stops a running fill, so startProgress takes 0 as its start value.
        setProgress(0);
        startProgress(60, 2000);
        scheduleTimeout(0);
    }

    /**
     * Only one timeout is pending at a time; 0 or a negative time means 10000 ms.
     */
    public void scheduleTimeout(int time) {
        timeHandler.removeMessages(1);//0用作进度条动画
        timeHandler.sendEmptyMessageDelayed(1, time > 0 ? time : 10000);
    }

    /**
     * Fills from the bar's current secondary progress to end over duration ms. Each frame is
     * computed from elapsed time, so late frames still land on the right value.
     */
    public void startProgress(int end, int duration) {
        timeHandler.progressStartTime = (int) SystemClock.elapsedRealtime();
        timeHandler.progressDuration = duration;
        timeHandler.progressStart = progressBar.getSecondaryProgress();
        timeHandler.progressEnd = end;
        timeHandler.sendEmptyMessage(0);//进度条填充动画
    }

    @Deprecated
    public void setLoadingInfo(int newSid, String message, String _url, String tips) {
        // Same as the four-argument form, with the arguments reordered.
        setLoadingInfo(message, tips, newSid, _url);
    }

    public void setLoadingInfo(String message, String tips, int newSid, String _url) {
        this.message = message;
        this.tipsExtra = tips;
        this.sid = newSid;
        this.url = _url;


        refreshTips();
    }

    /**
     * Animated: fill to 100 in 500 ms and fade out over 500 ms, then hide(false). The 600 ms post
     * repeats hide(false) if the view is still visible. Both skip it once show() runs again.
     * Clearing loadingActive first keeps hideDelayed from acting again.
     */
    public void hide(boolean shouldAnimate) {
        timeHandler.removeMessages(1);
        loadingActive = false;
        if (shouldAnimate) {
            startProgress(100, 500);
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!loadingActive) {
                        hide(false);
                    }
                }

            });

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 再隐藏一次，双重保险
                    if (getVisibility() == View.VISIBLE && !loadingActive) {
                        hide(false);
                    }
                }
            }, 600);

            startAnimation(animation);
        } else {
            timeHandler.removeMessages(0); // 停止进度条动画

            // Only the first hide(false) while visible notifies the listener with 600. The fade
            // end, the 600 ms post and onDetachedFromWindow can all call it, and later calls find
            // the view already GONE.
            if (getVisibility() != View.GONE && commandListener != null) {
                commandListener.onPageChanged(600);
            }

            setVisibility(View.GONE);
            if (mmProgressBar != null) {
                mmProgressBar.setVisibility(View.GONE);
            }
            // Clears message, tips, sid and url, so the next show displays the default tips.
            setLoadingInfo(null, null, 0, null);
        }
    }

    @Deprecated
    public void showLoading() {
        show();
    }

    /**
     * Returns true only if loading was active. The remaining time is delay minus the time since
     * show: delay 1500 with the overlay shown 400 ms ago posts message 2 after 1100 ms, while
     * delay 0 or an elapsed delay hides now.
     */
    public boolean hideDelayed() {
        boolean needHide = false;
        if (loadingActive) {
            needHide = true;
            loadingActive = false;

            int remaining = 0;
            if (delay > 0) {
                remaining = delay - ((int) SystemClock.elapsedRealtime() - loadingStartTime);
            }
            if (remaining > 0) {
                timeHandler.sendEmptyMessageDelayed(2, remaining);
            } else {
                hide(true);
            }
        }
        return needHide;
    }

    public boolean isLoading() {
        return loadingActive;
    }

    /**
     * A tip link needs tipsExtra, url and a positive sid, and passes refer READER_LOADING with
     * mid. The buttons only forward fixed codes to the command listener: exit 100, refresh 102,
     * network check 103.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.loadingTips: {
                if (tipsExtra != null && url != null && sid > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("refer", ReferConstants.READER_LOADING);
                    bundle.putString("refer_param", Integer.toString(mid));
                    bundle.putString("title", "");
                    bundle.putInt("support_sort", 0);

                    LinkRouter.dispatch(getContext(), sid, url, bundle);
                }
            }
            break;
            case R.id.viewLoadingExit:
                if (commandListener != null)
                    commandListener.onPageChanged(100);
                break;
            case R.id.checkNetwork: {
                if (commandListener != null)
                    commandListener.onPageChanged(103);
            }
            break;
            case R.id.viewLoadingRefresh:
                if (commandListener != null)
                    commandListener.onPageChanged(102);
                break;
            default:
                break;
        }
    }

    /**
     * Hides without animation, so the fill stops and the listener is told if the overlay was still
     * showing.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hide(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.loadingPro);
        exitButton = (ImageButton) findViewById(R.id.viewLoadingExit);
        refreshButton = (ImageButton) findViewById(R.id.viewLoadingRefresh);
        tipsText = (TextView) findViewById(R.id.loadingTips);
        checkNetworkText = (TextView) findViewById(R.id.checkNetwork);

        mmProgressBar = (ProgressBar) findViewById(R.id.loadingMM);
        // The retry button stays hidden until a timeout or setErrorInfo shows it.
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        tipsText.setOnClickListener(this);
        checkNetworkText.setOnClickListener(this);

        // Makes the overlay itself clickable with no action, so taps on it do not fall through to
        // views beneath.
        setOnClickListener(null);
    }

    public void setCommandListener(ReaderListeners.BaseListener listener) {
        this.commandListener = listener;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Cancels the timeout and shows retry at once, replacing the tips with message and no link.
     */
    public void setErrorInfo(String message) {
        timeHandler.removeMessages(1);
        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
        }
        setLoadingInfo(message, null, 0, null);
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    /**
     * Sets the value directly and stops any running fill.
     */
    public void setProgress(int value) {
        if (progressBar != null)
            progressBar.setSecondaryProgress(value);
        timeHandler.removeMessages(0); // 停止进度条动画
    }

    /**
     * The progress fields hold the current fill and are written by startProgress. Times are
     * elapsedRealtime values cut to int; their differences stay correct across a wrap because int
     * subtraction wraps the same way.
     */
    private static class TimeHandler extends Handler {
        // 用于进度条填充动画
        private int progressStartTime = 0;
        private int progressDuration = 0;
        private int progressStart = 0;
        private int progressEnd = 0;
        private final WeakReference<ViewBukaReaderLoading> viewRef;

        public TimeHandler(ViewBukaReaderLoading loading) {
            viewRef = new WeakReference<>(loading);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewBukaReaderLoading loading = viewRef.get();
            if (loading == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 进度条填充动画
                    if (loading.progressBar != null && progressDuration > 0) {
                        int cur = (int) SystemClock.elapsedRealtime();
                        cur = (cur - progressStartTime) * (progressEnd - progressStart)
                                / progressDuration + progressStart;

                        if (cur < progressStart) {
                            cur = progressStart;
                        } else if (cur > progressEnd) {
                            cur = progressEnd;
                        } else {
                            sendEmptyMessage(0);
                        }
                        if (cur != loading.progressBar.getSecondaryProgress()) {
                            loading.progressBar.setSecondaryProgress(cur);
                        }
                    }
                    break;
                case 1:
                    // 超时后显示重试按钮
                    if (loading.refreshButton != null) {
                        loading.refreshButton.setVisibility(View.VISIBLE);
                    }
                    if (loading.checkNetworkText != null) {//检查网络警告
                        loading.checkNetworkText.setVisibility(View.VISIBLE);
                    }
                    loading.setLoadingInfo(loading.getContext().getResources().getString(R.string.FirstLoading2), null, 0, null);
                    break;
                case 2:
                    // Delayed hide posted by hideDelayed.
                    loading.hide(true);
                    break;
                default:
                    break;
            }
        }
    }
}
