package app.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.files.FileItem;

class FileNameQueryTest {

	@Test
	void matchesNamesIgnoringCase() {
		FileItem report = new FileItem(1, "Annual Report.pdf", true, 0);
		assertTrue(new FileNameQuery(FileNameQuery.CONTAINS, "report").matches(report));
		assertTrue(new FileNameQuery(FileNameQuery.EQUALS, "annual report.PDF").matches(report));
		assertFalse(new FileNameQuery(FileNameQuery.EQUALS, "Annual Report").matches(report));
		assertFalse(new FileNameQuery(FileNameQuery.CONTAINS, "invoice").matches(report));
	}
}
