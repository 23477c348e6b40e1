package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;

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
