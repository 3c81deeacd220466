/*
 * Drives the reader's status strip that shows chapter and page, a clock, network text and a
 * battery bar. When inflation finishes, initViews looks up the child views, starts a clock task on
 * a Handler that repeats every minute, and builds a battery receiver without registering it.
 * setBatteryListening, usually reached through setInfoVisible, registers or unregisters that
 * receiver, and a flag keeps the two calls paired. On detach, release stops the clock and
 * unregisters the receiver. getMenuBtnRect reports the menu button's screen area and, in one build
 * type, widens it.
 */
package cn.elvetro.manga.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.VersionType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewReadInfo extends RelativeLayout {
    private TextView pageText = null;
    private TextView timeText = null;
    private TextView networkText = null;
    private ProgressBar batteryBar = null;
    /**
     * Read each time getTimeText runs, so a change through setTimeType shows on the next tick or
     * the next updateTime call.
     */
    private boolean use24HourFormat = true;

    private Handler handler = null;
    private Runnable timeRefreshTask = null;
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Tracks whether the receiver is registered, so register and unregister each run once; Android
     * throws if a receiver that is not registered is unregistered.
     */
    private boolean batteryReceiverRegistered = false;

    private View menuBtnView = null;

    public ViewReadInfo(Context context) {
        super(context);
    }

    public ViewReadInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        pageText = (TextView)findViewById(R.id.readPage);
        timeText = (TextView)findViewById(R.id.readTime);
        networkText = (TextView)findViewById(R.id.networkStatus);
        batteryBar = (ProgressBar)findViewById(R.id.battery);
        menuBtnView = findViewById(R.id.menuBtn);
        // Not clickable, so the button does not consume clicks itself; its position is exposed
        // only through getMenuBtnRect.
        menuBtnView.setClickable(false);

        // Bound to the looper of the thread running onFinishInflate, so the clock task runs on
        // that same thread.
        handler = new Handler();
        timeRefreshTask = new Runnable() {
            @Override
            public void run() {
                updateTime();
                // update the time after 60 seconds
                handler.postDelayed(this, 60 * 1000);
            }
        };
        handler.post(timeRefreshTask);

        // Only created here; it receives nothing until setBatteryListening(true) registers it.
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (batteryBar != null &&
                        Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // A missing level reads as 0 and a missing scale as 100, which gives an empty
                    // bar. For example, level 45 and scale 100 fill the bar to 45/100.
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    batteryBar.setMax(scale);
                    batteryBar.setProgress(level);
                }
            }
        };

        // Fills the clock at once, before the task posted above gets its turn on the looper.
        updateTime();
    }

    private void release() {
        if (handler != null && timeRefreshTask != null) {
            handler.removeCallbacks(timeRefreshTask);
        }
        if (batteryReceiver != null) {
            // Must run before batteryReceiver is nulled below, because setBatteryListening does
            // nothing once the receiver is null.
            setBatteryListening(false);
        }

        handler = null;
        batteryReceiver = null;
    }

    private String getTimeText() {
        // A new formatter is built on each call. At 21:05, "H:mm" gives 21:05 and "h:mm" gives
        // 9:05 with no AM/PM marker.
        return new SimpleDateFormat(use24HourFormat ? "H:mm" : "h:mm").format(new Date());
    }

    public void updateTime() {
        if (timeText != null) {
            timeText.setText(getTimeText());
        }
    }

    public void updatePageText(int cur, int total, String chapterName) {
        if (pageText != null) {
            // For example, chapter "Ch 3" on page 5 of 20 shows "Ch 3 5/20".
            pageText.setText(String.format("%s %d/%d", chapterName, cur, total));
        }
    }

    /**
     * register and unregister the battery listener
     */
    public void setBatteryListening(boolean listening) {
        // Before initViews has run the receiver is null, so calls made that early have no effect
        // and leave the flag unchanged.
        if (batteryReceiver != null) {
            if (listening) {
                if (!batteryReceiverRegistered) {
                    getContext().registerReceiver(batteryReceiver,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                }
                batteryReceiverRegistered = true;
            } else {
                if (batteryReceiverRegistered) {
                    getContext().unregisterReceiver(batteryReceiver);
                }
                batteryReceiverRegistered = false;
            }
        }
    }

    public void updateNetworkStatus() {
        if (networkText != null) {
            networkText.setText(NetworkState.getInstance().getNetworkStatusText());
        }
    }

    public void setInfoVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        // Hiding the strip also stops battery updates. Showing it registers again, and because
        // battery-changed is a sticky broadcast, the current level arrives right away.
        setBatteryListening(visible);
    }

    public void setMenuBtnClickListener(final OnClickListener listener) {
    }

    public Rect getMenuBtnRect() {
        Rect rect = new Rect(0, 0, 0, 0);
        if (menuBtnView != null) {
            // Fills rect with the button's coordinates in screen space; if menuBtnView is null,
            // rect stays all zero.
            menuBtnView.getGlobalVisibleRect(rect);
        }

        // extend the clickable size
        if (VersionType.isOfficialVersion()) {
            // Grows the area up by a third of its height and left and right by a third of its
            // width, leaving the bottom as it is. For example, a 90x60 button becomes 150x80.
            rect.top -= rect.height() / 3;
            int left = rect.width() / 3;
            rect.left -= left;
            rect.right += left;;
        }

        return rect;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the clock loop and the battery listening before the view leaves the window, so
        // neither keeps this view reachable.
        release();
        super.onDetachedFromWindow();
    }

    public void setTimeType(boolean use24HourType) {
        use24HourFormat = use24HourType;
    }

    @Override
    protected void onFinishInflate() {
        // All setup happens here rather than in the constructors, because children can be found
        // only after inflation.
        initViews();
    }
}
