package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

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
}
