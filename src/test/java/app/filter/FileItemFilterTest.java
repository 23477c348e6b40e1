package app.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.files.FileItem;

class FileItemFilterTest {

	private static FileItemFilter fixed(boolean result, int[] calls) {
		return new FileItemFilter() {
			@Override
			public boolean matches(FileItem fileItem) {
				calls[0]++;
				return result;
			}
		};
	}

	private final FileItem item = new FileItem(0, "Report.pdf", true, 0);

	@Test
	void matchAllNeedsEveryFilterAndStopsAtTheFirstMiss() {
		int[] calls = new int[1];
		assertTrue(FileItemFilter.matchesFilters(item, new FileItemFilter[] { new NameFilter("rep"), new NameFilter(".pdf") }, false));
		assertFalse(FileItemFilter.matchesFilters(item,
				new FileItemFilter[] { new NameFilter("rep"), fixed(false, calls), fixed(true, calls) }, false));
		assertTrue(calls[0] == 1, "filters after the first miss are not asked");
	}

	@Test
	void matchAnyNeedsOneFilterAndStopsAtTheFirstHit() {
		int[] calls = new int[1];
		assertTrue(FileItemFilter.matchesFilters(item,
				new FileItemFilter[] { new NameFilter("zzz"), fixed(true, calls), fixed(false, calls) }, true));
		assertTrue(calls[0] == 1, "filters after the first hit are not asked");
		assertFalse(FileItemFilter.matchesFilters(item, new FileItemFilter[] { new NameFilter("zzz"), new NameFilter("doc") }, true));
	}

	@Test
	void noFiltersMatchAllButNotAny() {
		assertTrue(FileItemFilter.matchesFilters(item, new FileItemFilter[0], false));
		assertFalse(FileItemFilter.matchesFilters(item, new FileItemFilter[0], true));
	}
}
