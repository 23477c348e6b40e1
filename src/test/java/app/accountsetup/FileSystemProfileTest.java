package app.accountsetup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.error.ItemModifyException;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.Tag;
import app.filter.TagFilter;
import com.pelrivo.app.DP;
import com.pelrivo.app.FxTestSupport;
import com.pelrivo.app.PlatformSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemProfileTest {

	static PlatformSupport platform;

	@TempDir
	Path tmp;

	FileSystemProfile profile;
	File folder;

	@BeforeAll
	static void startPlatform() throws Exception {
		FxTestSupport.startFx();
		// the platform layer DP.start builds when the OS is not a Mac
		FxTestSupport.dpWithNativePlatform();
		platform = DP.getInstance().getPlatform();
	}

	@BeforeEach
	void setUp() throws Exception {
		folder = tmp.toFile();
		Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(folder, "b.txt").toPath(), "world!".getBytes());
		new File(folder, "sub").mkdir();
		profile = new FileSystemProfile();
		profile.setProfileId(0);
		profile.setProfileType(0);
		profile.loadConfig(null);
	}

	FileItem child(String name) {
		for (FileItem fileItem : profile.getChildFileItems(profile.getFileItemByPath(folder.getAbsolutePath(), 0))) {
			if (fileItem.getName().equals(name)) {
				return fileItem;
			}
		}
		return null;
	}

	static Tag tag(int id, String stringId, String name) {
		Tag tag = new Tag();
		tag.setId(id);
		tag.setStringId(stringId);
		tag.setUniqueId("u-" + stringId);
		tag.setName(name);
		return tag;
	}

	@Test
	void listsTheChildrenOfAFolder() {
		FileItem folderItem = profile.getFileItemByPath(folder.getAbsolutePath(), 0);
		assertNotNull(folderItem);
		assertFalse(folderItem.isFile());

		FileItem[] children = profile.getChildFileItems(folderItem);
		String[] names = Arrays.stream(children).map(FileItem::getName).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] { "a.txt", "b.txt", "sub" }, names);

		FileItem a = child("a.txt");
		assertTrue(a.isFile());
		assertEquals(5, a.getSize());
		assertEquals(new File(folder, "a.txt").getAbsolutePath(), a.getLocation());
		assertNotNull(a.getModifiedAt());
		assertNotNull(a.getContentType());
		FileItem sub = child("sub");
		assertFalse(sub.isFile());
		assertEquals(FileTypeIcons.FOLDER_KIND, sub.getType());
		assertTrue(profile.isFolder(sub));
		// the folder a file is in; a folder stands for itself
		assertEquals(folder.getAbsolutePath(), profile.getParentOf(a).getLocation());
		assertSame(sub, profile.getParentOf(sub));
	}

	@Test
	void tagsAreKeptAsAttributesOfTheFiles() throws Exception {
		FileItem a = child("a.txt");
		FileItem b = child("b.txt");
		Tag work = tag(7, "work", "Work");
		Tag home = tag(9, "home", "Home");

		assertEquals(1, profile.addTag(a, work));
		assertEquals(1, profile.addTag(a, home));
		assertEquals(1, profile.addTag(b, work));
		assertEquals(0, profile.addTag(b, work));
		assertEquals(1, profile.removeTag(b, work));
		assertEquals(0, profile.removeTag(b, work));

		String aPath = a.getLocation();
		String bPath = b.getLocation();
		assertEquals(",work,home,", platform.getAttribute(aPath, FileSystemProfile.AttributeKeys.tagIdsAttribute));
		assertEquals(",Work,Home,", platform.getAttribute(aPath, FileSystemProfile.AttributeKeys.tagNamesAttribute));
		assertEquals("", platform.getAttribute(bPath, FileSystemProfile.AttributeKeys.tagIdsAttribute));

		// as TagFilter reads the items
		assertTrue(new TagFilter(work).matches(a));
		assertTrue(new TagFilter(home).matches(a));
		assertFalse(new TagFilter(work).matches(b));

		// the metadata folder is not listed among the children
		assertNull(child(com.pelrivo.app.Env.SUFFIX_OMD));
	}

	@Test
	void renamesAndDeletesToTheTrash() throws Exception {
		FileItem a = child("a.txt");
		String[] done = new String[1];
		profile.renameFileItem(a, "c.txt", param -> {
			done[0] = param;
			return null;
		});
		assertEquals("done", done[0]);
		assertTrue(new File(folder, "c.txt").exists());
		assertFalse(new File(folder, "a.txt").exists());
		assertEquals(new File(folder, "c.txt").getAbsolutePath(), a.getLocation());

		// a name that exists is refused and nothing moves
		FileItem b = child("b.txt");
		assertThrows(ItemModifyException.class, () -> profile.renameFileItem(b, "c.txt", null));
		assertTrue(new File(folder, "b.txt").exists());

		// to the recycle bin with the window's handle, as MainView deletes where the OS is not a Mac
		assertTrue(profile.shareFileItems(0, true, new FileItem[] { b }));
		assertFalse(new File(folder, "b.txt").exists());
	}

	@Test
	void makesANewFolderAndTextFileAsTheNewFileDialogDoes() {
		FileItem folderItem = profile.getFileItemByPath(folder.getAbsolutePath(), 0);
		StringBuilder error = new StringBuilder();

		FileItem newFolder = profile.findFileItem(0, folderItem, "New Folder", error);
		assertNotNull(newFolder);
		assertTrue(new File(folder, "New Folder").isDirectory());
		assertFalse(newFolder.isFile());

		FileItem newText = profile.findFileItem(1, folderItem, "note.txt", error);
		assertNotNull(newText);
		assertTrue(new File(folder, "note.txt").isFile());
		assertTrue(newText.isFile());
		assertEquals(0, error.length());

		assertEquals("note 2", profile.generateFileName(folderItem, "note", ".txt"));

		// a scan book is a folder the profile shows as a scanned document, edited in its editor
		FileItem book = profile.findFileItem(3, folderItem, "Receipts", error);
		assertNotNull(book);
		assertTrue(book.isFilePackage());
		assertTrue(FileTypeIcons.isScannedFile(book));
		assertTrue(profile.isEditable(book));

		assertNull(profile.findFileItem(1, folderItem, "note.txt", error));
		assertTrue(error.length() > 0);
	}

	@Test
	void marksItemsOrganizedThenSkipped() {
		String path = new File(folder, "a.txt").getAbsolutePath();
		assertEquals(FileSystemProfile.STATUS_NONE, profile.getFileIdByPath(path));

		assertTrue(profile.setOption(path, true));
		assertEquals(FileSystemProfile.STATUS_ORGANIZED, profile.getFileIdByPath(path));
		assertEquals(FileSystemProfile.STATUS_ORGANIZED, child("a.txt").getOrganizedStatus());

		assertTrue(profile.clearOption(path, true));
		assertEquals(FileSystemProfile.STATUS_SKIPPED, profile.getFileIdByPath(path));

		assertFalse(profile.setOption(new File(folder, "missing").getAbsolutePath(), true));
	}

	@Test
	void aLocalDriveProfileListsItsFolder() throws Exception {
		FileSystemProfile drive = new FileSystemProfile();
		drive.setProfileId(4);
		drive.setProfileType(1);
		drive.loadConfig(FileSystemProfile.buildConfig(folder.getAbsolutePath(), "My Drive"));

		FileItem[] roots = drive.getRootFileItems();
		assertEquals(1, roots.length);
		assertEquals("My Drive", roots[0].getName());
		assertEquals(folder.getAbsolutePath(), roots[0].getLocation());
		assertEquals(4, roots[0].getProfileId());

		String[] names = Arrays.stream(drive.getChildFileItems(roots[0])).map(FileItem::getName).sorted()
				.toArray(String[]::new);
		assertArrayEquals(new String[] { "a.txt", "b.txt", "sub" }, names);
		assertSame(roots[0], drive.getParentOf(roots[0]));
	}
}
