package app.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.files.FileItem;
import app.files.TagConstants;
import app.files.TagUtils;

class NoTagsFilterTest {

	@Test
	void matchesItemsWithoutAnyTagId() {
		FileItem item = new FileItem(0, "a.txt", true, 0);
		NoTagsFilter filter = new NoTagsFilter();
		item.setTags(null);
		assertTrue(filter.matches(item));
		item.setTags("");
		assertTrue(filter.matches(item));
		item.setTags(TagConstants.commaSeparator + TagConstants.commaSeparator);
		assertTrue(filter.matches(item), "separators alone hold no tag id");
		item.setTags(TagUtils.idsString(new Integer[] { 7 }));
		assertFalse(filter.matches(item));
	}
}
