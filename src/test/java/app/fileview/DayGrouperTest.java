package app.fileview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import app.files.FileItem;
import com.pelrivo.app.DateTimeDay;
import com.pelrivo.app.DateValue;

class DayGrouperTest {

	// Days at least two days back, so no Today/Yesterday label depends on the clock.
	private static DateValue daysAgoAt(int daysAgo, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new DateValue(c.getTime());
	}

	private static FileItem createdAt(String name, DateValue createdAt) {
		FileItem fileItem = new FileItem(0, name, true, 0);
		fileItem.setCreatedAt(createdAt);
		return fileItem;
	}

	@Test
	void groupsItemsByCreationDayNewestDayFirst() {
		FileItem oldest = createdAt("oldest", daysAgoAt(9, 10));
		FileItem morning = createdAt("morning", daysAgoAt(3, 8));
		FileItem evening = createdAt("evening", daysAgoAt(3, 20));
		FileItem middle = createdAt("middle", daysAgoAt(5, 12));
		FileItem undated = new FileItem(0, "undated", true, 0);

		TreeMap<DateTimeDay, List<TimelineGroup>> days = DayGrouper
				.groupItemsByDay(new FileItem[] { oldest, morning, undated, middle, evening });

		List<DateTimeDay> keys = new ArrayList<>(days.keySet());
		assertEquals(3, keys.size(), "one entry per day; an item without a creation date has none");
		assertEquals(new DateTimeDay(daysAgoAt(3, 0)), keys.get(0));
		assertEquals(new DateTimeDay(daysAgoAt(5, 0)), keys.get(1));
		assertEquals(new DateTimeDay(daysAgoAt(9, 0)), keys.get(2));

		List<TimelineGroup> sameDay = days.get(keys.get(0));
		assertEquals(2, sameDay.size());
		assertSame(morning, sameDay.get(0).getFileItem());
		assertSame(evening, sameDay.get(1).getFileItem());
		ActionRecord created = sameDay.get(1).getActions().get(0);
		assertEquals(1, sameDay.get(1).getActions().size());
		assertEquals(1, created.getType());
		assertSame(evening.getCreatedAt(), created.getWhen());
	}
}
