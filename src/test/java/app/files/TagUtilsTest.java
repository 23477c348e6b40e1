package app.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/*
 * The tag-id list an item carries (",1,2,") and what is read from it: membership, the favourite
 * (root) tag, and the popularity order of tags over a selection.
 */
class TagUtilsTest {

	private static Tag tag(int id) {
		Tag tag = new Tag();
		tag.setId(id);
		return tag;
	}

	private static FileItem itemWithTags(String tags) {
		FileItem fileItem = new FileItem();
		fileItem.setTags(tags);
		return fileItem;
	}

	@Test
	void tagIdListRoundTrip() {
		String tags = TagUtils.tagIdsString(new Tag[] { tag(3), tag(12), tag(0) });
		assertEquals(",3,12,0,", tags);
		assertEquals(tags, TagUtils.idsString(new Integer[] { 3, 12, 0 }));
		assertArrayEquals(new Integer[] { 3, 12, 0 }, TagUtils.parseTagIds(tags));
	}

	@Test
	void emptyAndDamagedLists() {
		assertEquals("", TagUtils.tagIdsString(new Tag[0]));
		assertEquals("", TagUtils.tagIdsString(null));
		assertEquals("", TagUtils.idsString(null));
		assertArrayEquals(new Integer[0], TagUtils.parseTagIds(""));
		assertArrayEquals(new Integer[0], TagUtils.parseTagIds(null));
		assertArrayEquals(new Integer[] { 4, 9 }, TagUtils.parseTagIds(",4,x,,9,"), "bad tokens are skipped");
	}

	@Test
	void membershipMatchesWholeIdsOnly() {
		FileItem fileItem = itemWithTags(",10,21,");
		assertTrue(TagUtils.hasTagId(fileItem, 10));
		assertTrue(TagUtils.hasTag(fileItem, tag(21)));
		assertFalse(TagUtils.hasTagId(fileItem, 1));
		assertFalse(TagUtils.hasTagId(fileItem, 2));
		assertFalse(TagUtils.hasRootTag(fileItem), "the root tag 0 is not in ,10,21,");

		assertTrue(TagUtils.hasRootTag(itemWithTags(",5,0,")), "the root tag id 0 is in ,5,0,");
		assertFalse(TagUtils.hasTagId(new FileItem(), 0), "an item without tags has none");
	}

	@Test
	void popularTagsComeMostUsedFirst() {
		FileItem[] selection = { itemWithTags(",1,2,"), itemWithTags(",2,"), itemWithTags(",2,3,"), itemWithTags(",3,") };
		assertArrayEquals(new Integer[] { 2, 3, 1 }, TagUtils.popularTagIds(selection));

		Tag rare = tag(7);
		rare.setUsedCount(1);
		Tag common = tag(8);
		common.setUsedCount(40);
		Tag middle = tag(9);
		middle.setUsedCount(5);
		assertArrayEquals(new Tag[] { common, middle, rare }, TagUtils.popularTags(new Tag[] { rare, common, middle }));
	}
}
