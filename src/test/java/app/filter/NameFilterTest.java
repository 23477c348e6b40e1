package app.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.files.FileItem;

class NameFilterTest {

	@Test
	void matchesLowerCaseTextAnywhereInTheNameIgnoringItsCase() {
		FileItem item = new FileItem(0, "Holiday PHOTO.JPG", true, 0);
		assertTrue(new NameFilter("photo").matches(item));
		assertTrue(new NameFilter("y p").matches(item));
		assertTrue(new NameFilter("").matches(item));
		assertFalse(new NameFilter("photos").matches(item));
		assertFalse(new NameFilter("PHOTO").matches(item), "the caller lowercases the text");
	}
}
