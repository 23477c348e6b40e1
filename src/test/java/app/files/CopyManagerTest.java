package app.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.DP;
import com.pelrivo.app.FxTestSupport;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Copies real files through the native stand-in's DP.copyFile, which reports each file and its
 * progress back through DP.copyFileCallback to CopyManager.reportCopyProgress.
 */
class CopyManagerTest {

	@TempDir
	Path tmp;

	static CopyManager copyManager;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		Platform.setImplicitExit(false); // a question shows the copy window, and hiding it must not end the toolkit
		FxTestSupport.dpWithNativePlatform();
		// The copy window's and the job pane's FXML are named by hidden strings, so the job pane
		// is made as CopyPaneSupport makes it, and the window's parent box and stage are supplied here.
		copyManager = new CopyManager() {
			@Override
			public Node createCopyItemNode() {
				VBox node = new VBox();
				node.setUserData(CopyPaneSupport.newCopyFileNode());
				return node;
			}
		};
		Field instance = CopyManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, copyManager);
		onFx(() -> {
			copyManager.copyItemsParent = new VBox();
			copyManager.stage = new Stage();
		});
	}

	/** A job pane as the copy node's hidden FXML would give it, registered with the manager. */
	private static CopyManager.CopyFileNode newJob(File[] from, File to, int action) throws Exception {
		AtomicReference<CopyManager.CopyFileNode> ref = new AtomicReference<>();
		onFx(() -> {
			CopyManager.CopyFileNode n = CopyPaneSupport.newCopyFileNode();
			n.startCopy(from, to, action);
			VBox node = new VBox();
			node.setUserData(n);
			copyManager.copyItemsParent.getChildren().add(node);
			ref.set(n);
		});
		return ref.get();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void copiesAFileThroughTheNativeCopyAndReportsItsProgress() throws Exception {
		File src = tmp.resolve("report.bin").toFile();
		byte[] bytes = new byte[200000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(src.toPath(), bytes);
		File dest = tmp.resolve("dest").toFile();
		dest.mkdirs();

		CopyManager.CopyFileNode job = newJob(new File[] { src }, dest, CopyManager.ACTION_COPY);
		copyManager.computeTotalFiles(job);

		int result = DP.getInstance().copyFile(job.copyId, src.getAbsolutePath(), new File(dest, src.getName()).getAbsolutePath());

		assertEquals(0, result);
		assertArrayEquals(bytes, Files.readAllBytes(new File(dest, src.getName()).toPath()));
		assertEquals(1, job.totalFileCount);
		assertEquals(1, job.filesStarted);
		assertEquals(10, job.lastProgressInt);
		onFx(() -> {
			assertEquals(1.0, job.currentFileProgressBar.getProgress());
			assertEquals(src.getName(), job.fromLabel.getText());
		});
	}

	@Test
	void anApplyToAllChoiceAnswersALaterClashWithoutAsking() throws Exception {
		File srcDir = tmp.resolve("docs").toFile();
		write(new File(srcDir, "a.txt"), "new a");
		write(new File(srcDir, "b.txt"), "new b");
		File dest = tmp.resolve("dest").toFile();
		write(new File(dest, "docs/a.txt"), "old a");

		CopyManager.CopyFileNode job = newJob(new File[] { srcDir }, dest, CopyManager.ACTION_COPY);
		job.userChoice = CopyManager.RESULT_SKIP;
		job.userChoiceType = CopyManager.TYPE_REPLACE;

		int result = DP.getInstance().copyFile(job.copyId, srcDir.getAbsolutePath(), new File(dest, "docs").getAbsolutePath());

		assertEquals(0, result);
		assertEquals("old a", read(new File(dest, "docs/a.txt")));
		assertEquals("new b", read(new File(dest, "docs/b.txt")));
		assertEquals(2, job.filesStarted);
		onFx(() -> assertFalse(job.errorPane.isVisible()));
	}

	@Test
	void aStoppedJobQuitsBeforeCopying() throws Exception {
		File src = tmp.resolve("a.txt").toFile();
		write(src, "text");
		File dest = tmp.resolve("dest").toFile();
		dest.mkdirs();

		CopyManager.CopyFileNode job = newJob(new File[] { src }, dest, CopyManager.ACTION_COPY);
		job.stopped = true;

		DP.getInstance().copyFile(job.copyId, src.getAbsolutePath(), new File(dest, "a.txt").getAbsolutePath());

		assertFalse(new File(dest, "a.txt").exists());
		assertEquals(0, job.filesStarted);
	}

	@Test
	void aMoveThatCannotRenameCopiesTheFileAndDeletesTheSource() throws Exception {
		// a rename across file systems fails, and the native stand-in's fallback takes no name with a quote
		Path shm = Path.of("/dev/shm");
		assumeTrue(Files.isDirectory(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(tmp)));
		File srcDir = Files.createTempDirectory(shm, "move").toFile();
		File src = new File(srcDir, "it's.txt");
		write(src, "moved");
		File dest = tmp.resolve("dest").toFile();
		dest.mkdirs();
		try {
			assertTrue(onFx(() -> copyManager.startCopyFiles(new File[] { src }, dest, CopyManager.ACTION_MOVE)));
			File moved = new File(dest, src.getName());
			for (int i = 0; i < 100 && (!moved.exists() || src.exists()); i++) {
				Thread.sleep(100);
			}
			assertEquals("moved", read(moved));
			assertFalse(src.exists(), "the source is gone: a move, not a copy");
		} finally {
			FileUtils.deleteQuietly(srcDir);
		}
	}

	@Test
	void quitInACopyQuestionStopsTheRemainingFiles() throws Exception {
		File folder = tmp.resolve("folder").toFile();
		folder.mkdirs();
		// a link to a file that is gone can't be read: the copy asks what to do
		Files.createSymbolicLink(new File(folder, "gone.txt").toPath(), tmp.resolve("nowhere.txt"));
		File loose = tmp.resolve("loose.txt").toFile();
		write(loose, "z");
		File dest = tmp.resolve("dest").toFile();
		dest.mkdirs();

		assertTrue(onFx(() -> copyManager.startCopyFiles(new File[] { folder, loose }, dest, CopyManager.ACTION_COPY)));
		CopyManager.CopyFileNode job = onFx(() -> (CopyManager.CopyFileNode) copyManager.copyItemsParent.getChildren()
				.get(copyManager.copyItemsParent.getChildren().size() - 1).getUserData());
		for (int i = 0; i < 100 && !onFx(() -> job.errorPane.isVisible()); i++) {
			Thread.sleep(100);
		}
		onFx(() -> job.quitAction.fire());
		for (int i = 0; i < 100 && onFx(() -> copyManager.copyItemsParent.getChildren().size() > 0); i++) {
			Thread.sleep(100);
		}

		assertFalse(new File(dest, "loose.txt").exists(), "the file after the quit is not copied");
	}

	@Test
	void theJobTotalCountsFilesInsideFoldersButNotTheFolders() throws Exception {
		File folder = tmp.resolve("folder").toFile();
		write(new File(folder, "x.txt"), "x");
		write(new File(folder, "sub/y.txt"), "y");
		File loose = tmp.resolve("loose.txt").toFile();
		write(loose, "z");
		File dest = tmp.resolve("dest").toFile();
		dest.mkdirs();

		CopyManager.CopyFileNode job = newJob(new File[] { folder, loose }, dest, CopyManager.ACTION_COPY);
		copyManager.computeTotalFiles(job);

		assertEquals(3, job.totalFileCount);
	}
}
