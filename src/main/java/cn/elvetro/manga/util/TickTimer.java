package cn.elvetro.manga.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onTick on the main thread every interval until stopped.
 */
public abstract class TickTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int interval;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			onTick();
			if (running) {
				handler.postDelayed(this, interval);
			}
		}
	};

	protected abstract void onTick();

	/**
	 * Starts ticking every interval ms; a running timer restarts with the new interval.
	 */
	public void start(int interval) {
		stop();
		this.interval = interval;
		running = true;
		handler.postDelayed(tick, interval);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
