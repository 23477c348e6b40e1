package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

/** Drop folders in shortcut mode (what Env reports here): each is kept as a shortcut in the data folder. */
class DropFolderManagerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void app() throws Exception {
		FxTestSupport.startAsApp5(home);
	}

	@Test
	void addedDropFoldersLoadBack() throws Exception {
		File scans = Files.createDirectories(home.resolve("Scans")).toFile();
		File invoices = Files.createDirectories(home.resolve("Invoices")).toFile();
		DropFolderManager manager = DropFolderManager.getInstance();
		// the dashboard loads them first, then adds
		assertEquals(0, manager.loadDropFolders().length);

		assertTrue(manager.addDropFolder(new DropFolder(scans.getAbsolutePath())));
		assertTrue(manager.addDropFolder(new DropFolder(invoices.getAbsolutePath())));

		Set<String> loaded = Arrays.stream(manager.loadDropFolders()).map(folder -> folder.folderPath).collect(Collectors.toSet());
		assertEquals(Set.of(scans.getAbsolutePath(), invoices.getAbsolutePath()), loaded);
	}
}
