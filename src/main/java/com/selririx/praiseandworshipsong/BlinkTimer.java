/*
 * Repeats a callback by re-posting one Runnable to a main-looper Handler, with running as the
 * switch that start, stop and the loop all check.
 */
package com.selririx.praiseandworshipsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop(). Starting it
 * while it runs changes nothing.
 */
class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			// The first tick comes one interval after start, not at once.
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		// If tick itself calls stop, the loop posts itself once more, but that run sees running
		// false and ends the loop.
		handler.removeCallbacks(loop);
	}
}
