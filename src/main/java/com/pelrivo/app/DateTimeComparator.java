/*
 * Orders DateValue objects by epoch milliseconds, treating a null DateValue or a null date as 0.
 */
package com.pelrivo.app;

import java.util.Comparator;

public class DateTimeComparator implements Comparator {
	
	public int compareDates(DateValue dateTime1, DateValue dateTime2) {
		
		long time1 = 0;
		long time2 = 0;
		
		if(dateTime1 != null && dateTime1.getDate() != null)
			time1 = dateTime1.getDate().getTime();
		
		if(dateTime2 != null && dateTime2.getDate() != null)
			time2 = dateTime2.getDate().getTime();
		
		return Long.compare(time1, time2);
		
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Both arguments must be DateValue or null, because the casts throw for any other type.
		return compareDates((DateValue)obj1, (DateValue)obj2);
	}

}
