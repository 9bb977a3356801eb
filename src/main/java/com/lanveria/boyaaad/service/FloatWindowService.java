package com.lanveria.boyaaad.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanveria.boyaaad.widget.MyWindowManager;

/**
 * Keeps the SDK clock (server time plus seconds passed) and the recommend bar's windows.
 */
public class FloatWindowService extends Service {

	/** Server time (ms) from init; the device clock until then. */
	public static long firstServerTime = System.currentTimeMillis();

	/** Whole seconds passed since firstServerTime was set, ticked while the service runs. */
	public static long pastTime;

	/** How long (ms) the small window stays untouched before giving way to the sidebar. */
	private static final long SIDEBAR_DELAY = 5000;

	private Handler handler = new Handler(Looper.getMainLooper());

	private boolean ticking;

	private Runnable tick = new Runnable() {

		@Override
		public void run() {
			pastTime++;
			if (MyWindowManager.isShow && MyWindowManager.isWindowShowing()
					&& System.currentTimeMillis()
							- MyWindowManager.lastTouchFloatViewTime > SIDEBAR_DELAY) {
				MyWindowManager.removeSmallWindow(getApplicationContext());
				MyWindowManager.createSidebarWindow(getApplicationContext());
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!ticking) {
			ticking = true;
			handler.postDelayed(tick, 1000);
		}
		// 1: show the recommend bar, 2: init succeeded (clock only), 3: take the bar away.
		int type = intent.getIntExtra("type", 0);
		if (type == 1) {
			if (MyWindowManager.isShow) {
				MyWindowManager.createSmallWindow(getApplicationContext());
			}
		} else if (type == 3) {
			MyWindowManager.removeSmallWindow(getApplicationContext());
			MyWindowManager.removeSidebarWindow(getApplicationContext());
		}
		// Not restarted after being killed, so intent is never null here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		ticking = false;
		super.onDestroy();
	}
}
