package app.fileview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.files.FileItem;
import com.pelrivo.app.DateValue;

class FileItemSorterTest {

	private static FileItem item(String name, long size, long created, long modified) {
		FileItem fileItem = new FileItem(0, name, true, 0);
		fileItem.setSize(size);
		fileItem.setCreatedAt(new DateValue(new Date(created)));
		fileItem.setModifiedAt(new DateValue(new Date(modified)));
		return fileItem;
	}

	private static String[] names(FileItem[] fileItems) {
		return Arrays.stream(fileItems).map(FileItem::getName).toArray(String[]::new);
	}

	private final FileItem b = item("b.txt", 30, 2000, 9000);
	private final FileItem a = item("a.txt", 10, 3000, 7000);
	private final FileItem c = item("c.txt", 20, 1000, 8000);
	private final FileItem upper = item("Z.txt", 40, 4000, 6000);

	@Test
	void sortsByEachArrangeTypeBothWays() {
		assertArrayEquals(new String[] { "Z.txt", "a.txt", "b.txt", "c.txt" },
				names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c, upper }, FileItemSorter.arrangeByName, true)),
				"names compare case-sensitively, upper case first");
		assertArrayEquals(new String[] { "c.txt", "b.txt", "a.txt", "Z.txt" },
				names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c, upper }, FileItemSorter.arrangeByName, false)));
		assertArrayEquals(new String[] { "a.txt", "c.txt", "b.txt", "Z.txt" },
				names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c, upper }, FileItemSorter.arrangeBySize, true)));
		assertArrayEquals(new String[] { "Z.txt", "a.txt", "b.txt", "c.txt" },
				names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c, upper }, FileItemSorter.arrangeByCreated, false)));
		assertArrayEquals(new String[] { "Z.txt", "a.txt", "c.txt", "b.txt" },
				names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c, upper }, FileItemSorter.arrangeByModified, true)));
	}

	@Test
	void groupingArrangementsAndNoneLeaveTheOrder() {
		for (int arrangeType : new int[] { FileItemSorter.arrangeNone, FileItemSorter.arrangeByFileType,
				FileItemSorter.arrangeByContentType }) {
			assertArrayEquals(new String[] { "b.txt", "a.txt", "c.txt" },
					names(FileItemSorter.sortFileItems(new FileItem[] { b, a, c }, arrangeType, true)));
		}
	}

	@Test
	void insertIndexIsFirstNotSmallerItemOrAppend() {
		List<FileItem> bySizeAscending = Arrays.asList(a, c, b); // 10, 20, 30
		assertEquals(1, FileItemSorter.findInsertIndex(item("n", 15, 0, 0), bySizeAscending, FileItemSorter.arrangeBySize, true));
		assertEquals(1, FileItemSorter.findInsertIndex(item("n", 20, 0, 0), bySizeAscending, FileItemSorter.arrangeBySize, true),
				"an equal item goes before its equal");
		assertEquals(-1, FileItemSorter.findInsertIndex(item("n", 99, 0, 0), bySizeAscending, FileItemSorter.arrangeBySize, true));
		List<FileItem> bySizeDescending = Arrays.asList(b, c, a); // 30, 20, 10
		assertEquals(2, FileItemSorter.findInsertIndex(item("n", 15, 0, 0), bySizeDescending, FileItemSorter.arrangeBySize, false));
		assertEquals(-1, FileItemSorter.findInsertIndex(item("n", 15, 0, 0), bySizeAscending, FileItemSorter.arrangeNone, true),
				"no sort order appends");
	}

	@Test
	void spanCountSplitsSortedFromGroupedArrangements() {
		assertEquals(1, FileItemSorter.getSpanCount(FileItemSorter.arrangeByFileType, FileItemSorter.viewList));
		assertEquals(1, FileItemSorter.getSpanCount(FileItemSorter.arrangeByModified, FileItemSorter.viewGrid));
		assertEquals(2, FileItemSorter.getSpanCount(FileItemSorter.arrangeByContentType, FileItemSorter.viewGrid));
		assertEquals(0, FileItemSorter.getSpanCount(FileItemSorter.arrangeNone, FileItemSorter.viewGrid));
	}
}
