/*
 * Wraps a possibly null java.util.Date and renders it through shared static SimpleDateFormat
 * patterns. Every formatter returns an empty string for a null date, and getTimeMillis returns 0
 * in that case. toString uses formatRelative, which compares the time with local midnight today
 * and yesterday to choose a Today, Yesterday or full-date form.
 */
package com.pelrivo.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateValue {
	/**
	 * These formatters are shared static instances of SimpleDateFormat, which keeps mutable state,
	 * so each should be used by one thread at a time.
	 */
	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	public static final SimpleDateFormat mediumDateFormat = new SimpleDateFormat("MMM d, yyyy");
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("E, MMM d, yyyy 'at' hh:mm a");
	public static final SimpleDateFormat isoTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	public static final SimpleDateFormat sortableFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	public static final SimpleDateFormat isoTimestampFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	
	private Date date;

	public DateValue(Date date) {
		this.date = date;
	}
	
	public String toString() {
		if(date == null)
			return "";
		return formatRelative(this);
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public long getTimeMillis() {
		if (date == null)
			return 0;
		return date.getTime();
	}
	
	public String formatDate(SimpleDateFormat format) {
		if(date == null)
			return "";
		return format.format(date);
	}

	public String formatShortDate() {
		if(date == null)
			return "";
		return shortDateFormat.format(date);
	}

	public String formatMediumDate() {
		if(date == null)
			return "";
		return mediumDateFormat.format(date);
	}
	
	public String formatIsoTimestampGmt() {
		if(date == null)
			return "";
		// The GMT zone is set on the shared instance and persists, so the Z field always prints
		// +0000.
		isoTimestampFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return isoTimestampFormatGmt.format(date);
	}

	public String formatIsoTimestamp() {
		if(date == null)
			return "";
		isoTimestampFormat.setTimeZone(TimeZone.getDefault());
		return isoTimestampFormat.format(date);
	}
	
	/**
	 * ISO 8601 in GMT, e.g. 2024-03-05T14:30:00Z, the form of a Spotlight query date.
	 */
	public String formatForMac() {
		if(date == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * The local day as yyyy-MM-dd, the form of a Windows search (AQS) date, e.g. 2024-03-05.
	 */
	public String formatForWindows() {
		if(date == null)
			return "";
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
	
	public String formatSortable() {
		if(date == null)
			return "";
		return sortableFormat.format(date);
	}
	
	/**
	 * Mutates the passed calendar to local midnight of its own day and returns the same object.
	 */
	private static Calendar clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	public static String formatRelative(DateValue dateTime) {
		long val = dateTime.getTimeMillis();
		Calendar today = Calendar.getInstance();
		today = DateValue.clearTime(today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday = DateValue.clearTime(yesterday);
		// The comparisons are strict, so a time exactly at midnight today counts as Yesterday and
		// any future time counts as Today. For example, 09:15 today gives "Today 09:15 AM" and
		// 23:00 yesterday gives "Yesterday 11:00 PM". A null date yields 0, falls through to the
		// last branch and returns "".
		if (val > today.getTimeInMillis()) {
			return "Today " + dateTime.formatDate(DateValue.timeFormat);
		}
		if (val > yesterday.getTimeInMillis()) {
			return "Yesterday " + dateTime.formatDate(DateValue.timeFormat);
		}
		return dateTime.formatDate(DateValue.fullDateFormat);

	}

	public long getEpochSeconds() {
		// Truncates toward zero, so 1500 ms becomes 1 second; a null date gives 0.
		return TimeUnit.MILLISECONDS.toSeconds(getTimeMillis());
	}
	
}
