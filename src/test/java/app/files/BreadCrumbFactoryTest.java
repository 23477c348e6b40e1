package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.controlsfx.control.BreadCrumbBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.accountsetup.FileSystemProfile;
import com.pelrivo.app.FxTestSupport;
import javafx.scene.control.TreeItem;

class BreadCrumbFactoryTest {

	@TempDir
	Path root;

	@Test
	void aFolderTwoLevelsDownListsTheTopFolderAndEachFolderOnTheWay() throws Exception {
		FxTestSupport.startFx();
		FxTestSupport.dpWithNativePlatform();
		File grandchild = Files.createDirectories(root.resolve("Projects").resolve("2026")).toFile();
		FileSystemProfile drive = new FileSystemProfile();
		drive.setProfileId(4);
		drive.setProfileType(1);
		drive.loadConfig(FileSystemProfile.buildConfig(root.toString(), "My Drive"));

		BreadCrumbBar<FileItem> bar = BreadCrumbFactory.create(drive, drive.getFileItemByPath(grandchild.getAbsolutePath(), 0), null);

		List<String> names = new ArrayList<>();
		for (TreeItem<FileItem> crumb = bar.getSelectedCrumb(); crumb != null; crumb = crumb.getParent()) {
			names.add(0, crumb.getValue().getName());
		}
		assertEquals(List.of("My Drive", "Projects", "2026"), names);
	}
}
