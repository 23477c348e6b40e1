package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelrivo.app.FxTestSupport;

/*
 * The file-type registry: matching the search bar's type text, which icon an item gets, and which
 * item types count as containers.
 */
class FileTypeIconsTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	private static FileItem item(boolean isFile, int type) {
		FileItem fileItem = new FileItem();
		fileItem.setFile(isFile);
		fileItem.setType(type);
		return fileItem;
	}

	@Test
	void typeTextMatchesEitherWayIgnoringCase() {
		Map<String, Integer> found = FileTypeIcons.findFileTypesMatching("PDF");
		assertEquals(Map.of("Pdf files", FileTypeIcons.PDF_TYPE), found);

		found = FileTypeIcons.findFileTypesMatching("show me video files please");
		assertEquals(Map.of("Video files", FileTypeIcons.VIDEO_TYPE), found, "a longer text that holds a type name matches it");

		assertEquals(7, FileTypeIcons.findFileTypesMatching("files").size(), "every name but \"Zip / Archive\"");
		assertTrue(FileTypeIcons.findFileTypesMatching("").isEmpty());
		assertTrue(FileTypeIcons.findFileTypesMatching("spreadsheet").isEmpty());
	}

	@Test
	void filesGetTypeIconsAndFoldersKindIcons() {
		assertSame(FileTypeIcons.PDF_ICON_SMALL, FileTypeIcons.getSmallIcon(item(true, FileTypeIcons.PDF_TYPE)));
		assertSame(FileTypeIcons.DEFAULT_ICON_LARGE, FileTypeIcons.getLargeIcon(item(true, 4242)), "unknown file types get the default icon");
		assertSame(FileTypeIcons.DEFAULT_ICON_SMALL, FileTypeIcons.getSmallIcon(item(true, FileTypeIcons.AUDIO_TYPE)));
		assertSame(FileTypeIcons.CABINET_ICON_16, FileTypeIcons.getSmallIcon(item(false, FileTypeIcons.CABINET_KIND)));
		assertSame(FileTypeIcons.USB_ICON_LARGE, FileTypeIcons.getLargeIcon(item(false, FileTypeIcons.USB_DRIVE_TYPE)));
		assertEquals("Other files", FileTypeIcons.getFileTypeLabel(FileTypeIcons.DEFAULT_TYPE));
	}

	@Test
	void containerTypes() {
		assertTrue(FileTypeIcons.isContainerType(item(false, FileTypeIcons.FOLDER_KIND)));
		assertTrue(FileTypeIcons.isContainerType(item(true, FileTypeIcons.PDF_TYPE)), "types outside 100..302 count as containers");
		assertTrue(FileTypeIcons.isContainerType(item(false, FileTypeIcons.USB_DRIVE_TYPE)));
		assertTrue(FileTypeIcons.isContainerType(item(false, FileTypeIcons.DROPBOX_DRIVE_TYPE)));
		assertTrue(FileTypeIcons.isContainerType(item(false, FileTypeIcons.HARD_DRIVE_TYPE)));
		assertFalse(FileTypeIcons.isContainerType(item(false, FileTypeIcons.DROPBOX_PROFILE)));

		assertTrue(FileTypeIcons.isVirtualItem(item(false, FileTypeIcons.EMAIL_ATTACHMENT_TYPE)));
		assertFalse(FileTypeIcons.isVirtualItem(item(false, FileTypeIcons.FOLDER_KIND)));
	}
}
