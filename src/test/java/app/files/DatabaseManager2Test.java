package app.files;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

import app.accountsetup.AppProfile;

/**
 * The profile registry: the root profile (the local file system) stands for profile id 0, comes
 * first among all profiles and owns the items built from local paths.
 */
class DatabaseManager2Test {

	@TempDir
	Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.dpWithNativePlatform();
	}

	@Test
	void localItemsBelongToTheRootProfileListedFirst() throws Exception {
		DatabaseManager2 database = DatabaseManager2.getInstance();
		AppProfile root = database.getRootProfile();
		File doc = Files.writeString(tmp.resolve("a.txt"), "x").toFile();
		FileItem item = database.getRootProfile().getFileItemByPath(doc.getAbsolutePath(), 0);

		assertSame(root, database.getProfile(0));
		assertSame(root, database.getAllProfiles()[0]);
		assertSame(root, database.getProfileForFile(item));
	}
}
