package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class DateTimeDayTest {

	private static DateValue daysAgoAt(int daysAgo, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new DateValue(c.getTime());
	}

	@Test
	void labelsAndDayStart() {
		assertEquals("Today", new DateTimeDay(daysAgoAt(0, 8)).getLabel());
		assertEquals("Yesterday", new DateTimeDay(daysAgoAt(1, 20)).getLabel());
		DateValue older = daysAgoAt(5, 12);
		DateTimeDay olderDay = new DateTimeDay(older);
		assertEquals(DateValue.mediumDateFormat.format(older.getDate()), olderDay.getLabel());

		Calendar midnight = Calendar.getInstance();
		midnight.setTime(older.getDate());
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		assertEquals(midnight.getTimeInMillis(), olderDay.getDayMillis());
	}

	@Test
	void sameDayGroupsTogetherInDescendingTreeMap() {
		TreeMap<DateTimeDay, List<String>> byDay = new TreeMap<>(DateTimeDay.dayDescendingComparator());
		String[][] items = { { "a", "2" }, { "b", "0" }, { "c", "2" }, { "d", "1" } };
		for (String[] item : items) {
			DateTimeDay day = new DateTimeDay(daysAgoAt(Integer.parseInt(item[1]), item[0].equals("c") ? 22 : 7));
			byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(item[0]);
		}
		List<String> labels = new ArrayList<>();
		for (DateTimeDay day : byDay.keySet()) {
			labels.add(day.getLabel());
		}
		assertEquals(3, byDay.size());
		assertEquals("Today", labels.get(0));
		assertEquals("Yesterday", labels.get(1));
		assertEquals(List.of("a", "c"), byDay.lastEntry().getValue());
	}

	@Test
	void comparatorsAndCompareToOrderByDay() {
		DateTimeDay today = new DateTimeDay(daysAgoAt(0, 1));
		DateTimeDay todayLater = new DateTimeDay(daysAgoAt(0, 23));
		DateTimeDay lastWeek = new DateTimeDay(daysAgoAt(7, 12));
		assertEquals(0, today.compareTo(todayLater));
		assertTrue(lastWeek.compareTo(today) < 0);
		assertTrue(DateTimeDay.dayAscendingComparator().compare(lastWeek, today) < 0);
		assertTrue(DateTimeDay.dayDescendingComparator().compare(lastWeek, today) > 0);
		assertEquals(0, DateTimeDay.dayDescendingComparator().compare(today, todayLater));
		assertEquals(today, todayLater);
		assertNotEquals(today, lastWeek);
		assertNotEquals(today, null);
	}

	@Test
	void nullDateFallsOnEpochDay() {
		DateTimeDay day = new DateTimeDay(new DateValue(null));
		assertEquals("", day.getLabel());
		Calendar epoch = Calendar.getInstance();
		epoch.setTime(new Date(0));
		epoch.set(Calendar.HOUR_OF_DAY, 0);
		epoch.set(Calendar.MINUTE, 0);
		epoch.set(Calendar.SECOND, 0);
		epoch.set(Calendar.MILLISECOND, 0);
		assertEquals(epoch.getTimeInMillis(), day.getDayMillis());
	}
}
