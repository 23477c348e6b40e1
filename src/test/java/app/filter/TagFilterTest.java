package app.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.files.FileItem;
import app.files.Tag;
import app.files.TagUtils;

class TagFilterTest {

	private static Tag tag(int id) {
		Tag tag = new Tag();
		tag.setId(id);
		return tag;
	}

	@Test
	void matchesOnlyAWholeTagIdInTheItemsTags() {
		FileItem item = new FileItem(0, "a.txt", true, 0);
		item.setTags(TagUtils.tagIdsString(new Tag[] { tag(3), tag(15) }));
		assertTrue(new TagFilter(tag(3)).matches(item));
		assertTrue(new TagFilter(tag(15)).matches(item));
		assertFalse(new TagFilter(tag(5)).matches(item), "5 is only part of 15");
		assertFalse(new TagFilter(tag(1)).matches(item));
	}

	@Test
	void itemWithoutTagsMatchesNoTag() {
		FileItem item = new FileItem(0, "a.txt", true, 0);
		item.setTags(null);
		assertFalse(new TagFilter(tag(3)).matches(item));
		item.setTags("");
		assertFalse(new TagFilter(tag(3)).matches(item));
	}
}
