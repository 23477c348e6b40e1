package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/*
 * Where an item is found: its location on disk, or for items that have none (cloud, mail) its
 * string id.
 */
class FileItemTest {

	@Test
	void effectiveLocationFallsBackToStringId() {
		FileItem fileItem = new FileItem();
		fileItem.setStringId("dbx:/Reports/q1.pdf");
		assertEquals("dbx:/Reports/q1.pdf", fileItem.getEffectiveLocation());

		fileItem.setLocation("  ");
		assertEquals("dbx:/Reports/q1.pdf", fileItem.getEffectiveLocation(), "a blank location counts as none");

		fileItem.setLocation("/home/user/q1.pdf");
		assertEquals("/home/user/q1.pdf", fileItem.getEffectiveLocation());
	}
}
