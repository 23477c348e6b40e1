package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateValueTest {

	private static Date daysAgoAt(int daysAgo, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Test
	void relativeTextIsTodayYesterdayOrFullDate() {
		assertEquals("Today 09:15 AM", new DateValue(daysAgoAt(0, 9, 15)).toString());
		assertEquals("Yesterday 11:00 PM", new DateValue(daysAgoAt(1, 23, 0)).toString());
		// midnight today is not after midnight, so it counts as yesterday
		assertEquals("Yesterday 12:00 AM", new DateValue(daysAgoAt(0, 0, 0)).toString());
		Date old = daysAgoAt(3, 14, 5);
		assertEquals(DateValue.fullDateFormat.format(old), new DateValue(old).toString());
		assertTrue(new DateValue(old).toString().endsWith("at 02:05 PM"));
	}

	@Test
	void nullDateGivesEmptyTextAndZeroTime() {
		DateValue empty = new DateValue(null);
		assertEquals("", empty.toString());
		assertEquals("", empty.formatShortDate());
		assertEquals("", empty.formatMediumDate());
		assertEquals("", empty.formatIsoTimestampGmt());
		assertEquals("", empty.formatSortable());
		assertEquals("", empty.formatForMac());
		assertEquals("", empty.formatForWindows());
		assertEquals(0, empty.getTimeMillis());
		assertEquals(0, empty.getEpochSeconds());
	}

	@Test
	void formatsForTheOsSearchQueries() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(2024, Calendar.MARCH, 5, 14, 30, 7);
		DateValue value = new DateValue(c.getTime());
		assertEquals("2024-03-05T14:30:07Z", value.formatForMac());
		assertEquals("2024-03-05 14:30:07 +0000", value.formatIsoTimestampGmt());

		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(2024, Calendar.DECEMBER, 31, 23, 59, 0);
		assertEquals("2024-12-31", new DateValue(local.getTime()).formatForWindows());
		assertEquals("12/31/2024 23:59:00", new DateValue(local.getTime()).formatSortable());
	}

	@Test
	void epochSecondsTruncate() {
		assertEquals(1, new DateValue(new Date(1999)).getEpochSeconds());
		assertEquals(1700000000L, new DateValue(new Date(1700000000123L)).getEpochSeconds());
	}
}
