/*
 * Tracks the current local date as the millisecond timestamp of today's midnight and tells
 * registered listeners when it changes. The first getInstance call creates the single instance and
 * registers a TickTimer listener. On each tick that listener recomputes midnight; if it differs,
 * it updates currentDate before notifying listeners with the old and new values.
 */
package app.files;

import java.util.ArrayList;
import java.util.Calendar;

import app.toolkit.AppLogger;

public class CurrentDateTracker {
	
	private static CurrentDateTracker instance;
	
	private long currentDate;
	public static CurrentDateTracker getInstance() {
		if (instance == null) {
			instance = new CurrentDateTracker();
			instance.startTimer();
		}
		return instance;
	}
	
	public long getCurrentDate() {
		return currentDate;
	}
	
	private void startTimer() {
		
		currentDate = computeToday();
		
		TickTimer.TickTimerListener tickTimerListener = new TickTimer.TickTimerListener(2) {
			
			@Override
			public void onTick() {
				
				long nowCurrentDate = computeToday();
				
				if (nowCurrentDate != currentDate) {
					long oldDate = currentDate;
					long newDate = nowCurrentDate;
					
					currentDate = nowCurrentDate;
					
					notifyDateChanged(oldDate,newDate);
				}
			}
		};
		
		TickTimer.getInstance().addListener(tickTimerListener);
	}

	protected void notifyDateChanged(long oldDate, long newDate) {
		
		CurrentDateTracker.DateChangeListener[] snapshot;
		synchronized (listeners) {
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during its callback. A listener that throws is logged, and the rest
			// still run.
			snapshot = listeners.toArray(new CurrentDateTracker.DateChangeListener[]{});
		}
		for (CurrentDateTracker.DateChangeListener currentDateChangedListener : snapshot) {
			try {
				currentDateChangedListener.onDateChanged(oldDate,newDate);
			} catch (Throwable tt) {
				AppLogger.logException(tt);
			}
		}
	}

	/**
	 * Get today as a timestamp at local midnight
	 */
	private long computeToday() {
		
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY,0);
		date.set(Calendar.MINUTE,0);
		date.set(Calendar.SECOND,0);
		date.set(Calendar.MILLISECOND,0);
		
		return date.getTimeInMillis();
	}
	
	ArrayList<DateChangeListener> listeners = new ArrayList<DateChangeListener>();
	
	public interface DateChangeListener {
		public void onDateChanged(long oldDate, long newDate);
	}
	
	public void addDateChangeListener(DateChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeDateChangeListener(DateChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
