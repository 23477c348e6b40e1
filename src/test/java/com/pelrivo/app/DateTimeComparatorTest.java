package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateTimeComparatorTest {

	@Test
	@SuppressWarnings("unchecked")
	void sortsDateColumnWithNullsFirst() {
		DateValue late = new DateValue(new Date(3000));
		DateValue early = new DateValue(new Date(1000));
		DateValue noDate = new DateValue(null);
		List<DateValue> column = new ArrayList<>(Arrays.asList(late, null, early, noDate));
		column.sort(new DateTimeComparator());
		assertEquals(early, column.get(2));
		assertEquals(late, column.get(3));
		assertEquals(0, new DateTimeComparator().compare(null, noDate));
		assertEquals(0, new DateTimeComparator().compare(new DateValue(new Date(0)), null));
	}
}
