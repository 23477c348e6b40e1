/*
 * Keeps in-memory counts of organized and skipped items for the current date and a rolling week,
 * loaded from DatabaseManager2 and written back lazily. The mutators only change fields and set
 * dirty flags; a TickTimer listener registered in init flushes whatever is dirty on each tick and
 * then tells the single ReloadListener what to refresh. When CurrentDateTracker reports a new
 * date, the old day's values are saved first, then currentDate moves and every count is reloaded
 * for it. getInstance must be called first, because init is what loads the counts and wires both
 * listeners.
 */
package app.files;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OrganizedItemsTracker {
	private static OrganizedItemsTracker instance;
	private int currentCount;
	private int dailyOrganized;
	private int dailySkipped;
	private int weeklyOrganized;
	private int weeklySkipped;
	private long currentDate;
	private boolean dailyDirty;
	private boolean countDirty;

	/**
	 * One day in milliseconds (86,400,000), used by getDailyCounts to step back one day per map
	 * entry; the L suffix makes the product a long.
	 */
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The first call creates the instance and runs init once, so the date and tick listeners are
	 * registered exactly once for the application.
	 */
	public static OrganizedItemsTracker getInstance() {
		if (instance == null) {
			instance = new OrganizedItemsTracker();
			instance.init();
		}
		return instance;
	}

	public void markDailyDirty() {
		dailyDirty = true;

	}

	public int getWeeklyOrganized() {
		return weeklyOrganized;
	}

	public int getWeeklySkipped() {
		return weeklySkipped;
	}

	/**
	 * Weekly and daily totals grow together. The daily pair reaches the database on the next tick,
	 * but the listener gets the new weekly pair at once as an Object[] of {organized, skipped}.
	 */
	public void addOrganized(int num) {
		weeklyOrganized += num;
		dailyOrganized += num;
		dailyDirty = true;
		notifyListener(RELOAD_WEEKLY, new Object[] { weeklyOrganized, weeklySkipped });
	}

	public void addSkipped(int num) {
		weeklySkipped += num;
		dailySkipped += num;
		dailyDirty = true;
		notifyListener(RELOAD_WEEKLY, new Object[] { weeklyOrganized, weeklySkipped });
	}

	public void incrementCount() {
		currentCount++;
		countDirty = true;
	}

	/**
	 * With alsoFlush true, the count is written and RELOAD_CURRENT is sent immediately instead of
	 * waiting for the next tick.
	 */
	public void incrementAndRefresh(boolean alsoFlush) {
		incrementCount();

		if (alsoFlush) {
			flushCurrentCount();
		}
	}

	private void init() {

		CurrentDateTracker dateTracker = CurrentDateTracker.getInstance();
		currentDate = dateTracker.getCurrentDate();
		loadCurrentCount();
		loadWeeklyTotals();
		dateTracker.addDateChangeListener(new CurrentDateTracker.DateChangeListener() {

			@Override
			public void onDateChanged(long oldDate, long newDate) {
				// Both writes use the old currentDate, so the finished day's final values are
				// stored under that day even if no tick flushed them yet.
				DatabaseManager2.getInstance().setItemsOrganizedCount(currentDate, currentCount);
				DatabaseManager2.getInstance().setOrganizedAndSkipped(currentDate, dailyOrganized, dailySkipped);

				// currentDate must change before the loads below, since each of them queries by
				// currentDate.
				currentDate = newDate;
				loadCurrentCount();

				notifyListener(RELOAD_ALL, null);

				loadWeeklyTotals();

				notifyListener(RELOAD_DAILY, null);
			}

		});

		// flush pending counts on each tick
		TickTimer.getInstance().addListener(new TickTimer.TickTimerListener(1) {

			@Override
			public void onTick() {
				flushCurrentCount();
				flushDailyCounts();
			}
		});

	}

	protected void loadCurrentCount() {
		currentCount = DatabaseManager2.getInstance().getItemsOrganizedCount(currentDate);

	}

	/**
	 * The daily pair comes from the stored row for currentDate. The weekly totals sum every row
	 * from midnight seven days back to the system clock's now; for example, a call on a Wednesday
	 * at 15:00 covers the previous Wednesday 00:00 through now. The window follows the system
	 * clock, not currentDate.
	 */
	protected void loadWeeklyTotals() {
		int[] countArr = DatabaseManager2.getInstance().getOrganizedAndSkipped(currentDate);
		dailyOrganized = countArr[0];
		dailySkipped = countArr[1];

		// update weekly num

		long now = System.currentTimeMillis();

		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.DAY_OF_MONTH, -7);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		long fromTime = cal.getTimeInMillis();

		Map<Long, Integer[]> countMap = DatabaseManager2.getInstance().getOrganizedAndSkippedRange(fromTime, now);
		Set<Map.Entry<Long, Integer[]>> countSet = countMap.entrySet();
		int totalOrganized = 0;
		int totalSkipped = 0;
		for (Map.Entry<Long, Integer[]> entry : countSet) {
			Integer[] durationTime = entry.getValue();
			totalOrganized += durationTime[0];
			totalSkipped += durationTime[1];
		}

		weeklyOrganized = totalOrganized;
		weeklySkipped = totalSkipped;
	}

	/**
	 * Writes only if the count changed since the last flush, and clears the flag before notifying
	 * with the count as an Integer.
	 */
	void flushCurrentCount() {
		if (countDirty) {
			DatabaseManager2.getInstance().setItemsOrganizedCount(currentDate, currentCount);
			countDirty = false;
			notifyListener(RELOAD_CURRENT, currentCount);
		}
	}

	void flushDailyCounts() {
		if (dailyDirty) {
			DatabaseManager2.getInstance().setOrganizedAndSkipped(currentDate, dailyOrganized, dailySkipped);
			dailyDirty = false;
			notifyListener(RELOAD_DAILY, null);
		}
	}

	/**
	 * For days = 3 the zero keys are currentDate, currentDate - 1 day and currentDate - 2 days,
	 * and startTime ends at currentDate - 3 days. Stored counts in that range then overwrite the
	 * zeros, and currentDate's entry is replaced by the in-memory count. The TreeMap returns keys
	 * oldest first, and days = 0 yields only the live entry.
	 */
	public Map<Long, Integer> getDailyCounts(int days) {
		// one entry per day going back from the current date, current day holds the live count
		Map<Long, Integer> countMap = new TreeMap<>();
		long endTime = currentDate;
		int maxCount = currentCount;
		long startTime = currentDate;
		for (int i = days; i > 0; --i) {
			countMap.put(startTime, 0); // put initial value 0 for now
			startTime -= MILLIS_PER_DAY;
		}

		countMap.putAll(loadCounts(startTime, endTime));

		// add current dates value
		countMap.put(endTime, maxCount);

		return countMap;

	}

	private Map<Long, Integer> loadCounts(long startTime, long endTime) {
		Map<Long, Integer> orgCountMap = DatabaseManager2.getInstance().getItemsOrganizedCounts(startTime, endTime);
		return orgCountMap;

	}

	/**
	 * Only one listener is held; setListener replaces any earlier one, and null turns
	 * notifications off.
	 */
	private ReloadListener listener;

	/**
	 * Operation codes for onReload. Data is null for RELOAD_ALL and RELOAD_DAILY, an Integer for
	 * RELOAD_CURRENT, and an Object[] {weeklyOrganized, weeklySkipped} for RELOAD_WEEKLY.
	 */
	public static final int RELOAD_ALL = 1;
	public static final int RELOAD_CURRENT = 2;
	public static final int RELOAD_DAILY = 3;
	public static final int RELOAD_WEEKLY = 4;

	void notifyListener(int operation, Object data) {
		if (listener != null) {
			listener.onReload(operation, data);
		}
	}

	public void setListener(ReloadListener itemsOrganizedWithTimeListener) {
		this.listener = itemsOrganizedWithTimeListener;
	}

	public interface ReloadListener {
		void onReload(int operation, Object data);
	}

}
