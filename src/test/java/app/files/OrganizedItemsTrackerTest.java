package app.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/*
 * The dashboard's organized/skipped statistics as the incoming-files section reports items. Loading
 * and flushing go through DatabaseManager2 (hidden SQL), so the tracker is used here without the
 * stored counts that getInstance loads: only the in-memory counting and what the chart listener is told.
 */
class OrganizedItemsTrackerTest {

	@Test
	void organizedAndSkippedItemsReachTheWeeklyChartAtOnce() {
		OrganizedItemsTracker tracker = new OrganizedItemsTracker();
		List<Object[]> weekly = new ArrayList<>();
		tracker.setListener((operation, data) -> {
			assertEquals(OrganizedItemsTracker.RELOAD_WEEKLY, operation);
			weekly.add((Object[]) data);
		});

		tracker.addOrganized(3);
		tracker.addSkipped(2);
		tracker.addOrganized(1);

		assertEquals(3, weekly.size());
		assertArrayEquals(new Object[] { 3, 0 }, weekly.get(0));
		assertArrayEquals(new Object[] { 3, 2 }, weekly.get(1));
		assertArrayEquals(new Object[] { 4, 2 }, weekly.get(2), "payload is {organized, skipped}");
		assertEquals(4, tracker.getWeeklyOrganized());
		assertEquals(2, tracker.getWeeklySkipped());

		tracker.setListener(null);
		tracker.addSkipped(1);
		assertEquals(3, weekly.size(), "no listener, no calls");
	}
}
