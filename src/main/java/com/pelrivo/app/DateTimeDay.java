/*
 * Reduces a DateValue to a calendar day. The constructor stores local midnight of that day as
 * dayMillis, plus a label of Today, Yesterday or the medium date. compareTo and both comparator
 * factories order by dayMillis, while equals compares only the label. So 08:00 and 20:00 on the
 * same day are equal and sort together.
 */
package com.pelrivo.app;

import java.util.Calendar;
import java.util.Comparator;

public class DateTimeDay implements Comparable{
	private long dayMillis;
	private String label;
	public long getDayMillis() {
		return dayMillis;
	}
	public String getLabel() {
		return label;
	}
	
	public DateTimeDay(DateValue dateTime) {
		Calendar dateCalendar = Calendar.getInstance();
		// A null date gives 0 millis, so dayMillis becomes the local midnight of the epoch day and
		// the label falls through to an empty formatDate result.
		dateCalendar.setTimeInMillis(dateTime.getTimeMillis());
		dateCalendar = clearTime(dateCalendar);
		dayMillis = dateCalendar.getTimeInMillis();
		long val = dateTime.getTimeMillis();
		Calendar today = Calendar.getInstance();
		today = clearTime(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday = clearTime(yesterday);
		// The test is strict, so a time exactly at midnight today is labelled Yesterday.
		if (val > today.getTimeInMillis()) {
			label = "Today";
		}else if (val > yesterday.getTimeInMillis()) {
			label = "Yesterday";
		}else {
			label = dateTime.formatDate(DateValue.mediumDateFormat);
		}
	}
	
	public boolean equals(Object obj) {
		if(obj != null) {
			// Casts without a type check, so a non-DateTimeDay argument throws ClassCastException.
			return ((DateTimeDay)obj).label.equals(this.label);
		}
		return false;
	}
	
	public int hashCode() {
		return label.hashCode();
	}
	
	public String toString() {
		return this.label;
	}
	
	private static Calendar clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public int compareDay(DateTimeDay o) {
		return dayMillis < o.dayMillis ? -1 : (dayMillis == o.dayMillis ? 0 : 1);
	}

	/** Date Ascending order Comparator */
	public static Comparator<DateTimeDay> dayAscendingComparator() {
		return new Comparator() {
			public int compareDays(DateTimeDay dateTimeDay1, DateTimeDay dateTimeDay2) {
				return dateTimeDay1.dayMillis < dateTimeDay2.dayMillis ? -1 : (dateTimeDay1.dayMillis == dateTimeDay2.dayMillis ? 0 : 1);
			}

			@Override
			public int compare(Object obj1, Object obj2) {
				return compareDays((DateTimeDay) obj1, (DateTimeDay) obj2);
			}
		};
	}
	
	/** Date Descending order Comparator */
	public static Comparator<DateTimeDay> dayDescendingComparator() {
		return new Comparator() {
			public int compareDays(DateTimeDay dateTimeDay1, DateTimeDay dateTimeDay2) {
				// The reversed test puts later days first, for example today's midnight before
				// yesterday's.
				return dateTimeDay1.dayMillis > dateTimeDay2.dayMillis ? -1 : (dateTimeDay1.dayMillis == dateTimeDay2.dayMillis ? 0 : 1);
			}

			@Override
			public int compare(Object obj1, Object obj2) {
				return compareDays((DateTimeDay) obj1, (DateTimeDay) obj2);
			}
		};
	}

	@Override
	public int compareTo(Object obj) {
		return compareDay((DateTimeDay)obj);
	}
	
}
