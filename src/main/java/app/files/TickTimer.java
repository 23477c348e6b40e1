/*
 * Runs one daemon timer that ticks every 15 seconds. getInstance creates it and starts it on first
 * use. The listener list is guarded by its own lock. Each listener counts ticks down from its
 * period and fires at zero.
 */
package app.files;

import com.pelrivo.app.DP;

import app.toolkit.AppLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TickTimer {

	private static TickTimer instance;
	
	/**
	 * Periods are counted in ticks, so GAP_LONG fires every 4 × 15 = 60 seconds.
	 */
	public static final int GAP_SHORT = 1;
	public static final int GAP_MEDIUM = 2;
	public static final int GAP_LONG = 4;
	private static final long TICK_INTERVAL_MS = 15 * 1000l;// 15 sec
	
	public static TickTimer getInstance() {
		if(instance == null) {
			instance = new TickTimer();
			instance.startTimer();
		}
		return instance;
	}
	
	ArrayList<TickTimerListener> listeners = new ArrayList<>();
	
	public static abstract class TickTimerListener {

		int period;
		int remaining;
		
		public TickTimerListener(int timeGapType ) {
			this.period = timeGapType;
			this.remaining = timeGapType;
		}
		
		/**
		 * Called once every {@code period} timer ticks.
		 */
		public abstract void onTick();
		
	}
	
	public void addListener(TickTimerListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(TickTimerListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	private void startTimer() {
		Timer timer = new Timer(DP.getString(99), true);
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				TickTimerListener listeners2[];
				synchronized (listeners) {
					// Iterating over a copy lets listeners add or remove themselves during onTick
					// without a ConcurrentModificationException.
					listeners2 = listeners.toArray(new TickTimerListener[0]);
				}
				for(TickTimerListener tickTimerListener: listeners2) {
					try {
						// With period 2, tick one leaves 1; tick two reaches 0, resets the count
						// to 2 and fires.
						tickTimerListener.remaining--;
						if(tickTimerListener.remaining==0) {
							// reset and continue, even when onTick throws
							tickTimerListener.remaining = tickTimerListener.period;
							tickTimerListener.onTick();
						}
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
				}
			}
		};
		// The first tick comes 15 seconds after start, then ticks follow at a fixed rate.
		timer.scheduleAtFixedRate(task, TICK_INTERVAL_MS, TICK_INTERVAL_MS);
	}

}
