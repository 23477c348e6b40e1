package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.contenttype.ContentTypeRegistry;

/**
 * The sidecar attribute store as DP.start sets it up on this machine: Env resolves to Windows
 * here, so the platform is NativeFileAccess.
 */
class NativeFileAccessTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
		if (DP.getInstance() == null) {
			new DP();
		}
	}

	private File newFile(String name) throws Exception {
		return Files.writeString(dir.resolve(name), "x").toFile();
	}

	@Test
	void attributesLiveInTheSidecarAndFollowARename() throws Exception {
		assertTrue(Env.isWindows());
		PlatformSupport platform = new NativeFileAccess();
		File file = newFile("report.txt");

		assertNull(platform.getAttribute(file.getPath(), "k"));
		assertNull(platform.getAttributes(file.getPath(), new String[] { "k" }, new int[] { 0 }));

		assertTrue(platform.setAttribute(file.getPath(), "k", "v1"));
		File sidecar = new File(new File(dir.toFile(), "_OMD"), "report.txt.omxmd");
		assertTrue(sidecar.isFile());
		assertEquals("v1", platform.getAttribute(file.getPath(), "k"));
		assertEquals(file, platform.getItemForMetadata(sidecar));
		assertEquals(file, platform.getMetadataFile(sidecar.getPath()));

		File renamed = new File(dir.toFile(), "renamed.txt");
		assertTrue(platform.renameFile(file, renamed));
		assertFalse(sidecar.exists());
		assertEquals("v1", platform.getAttribute(renamed.getPath(), "k"));
		assertEquals(renamed, platform.getItemForMetadata(platform.getOrCreateMetadataFile(renamed.getPath(), false)));
	}

	@Test
	void pairsMapsAndRemovalMergeIntoOneSidecar() throws Exception {
		PlatformSupport platform = new NativeFileAccess();
		File file = newFile("a.pdf");
		platform.setAttribute(file.getPath(), "keep", "1");
		platform.setAttributePairs(file.getPath(), new String[][] { { "p", "2" }, { "bad" }, { "q", "3" } });
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("m", "4");
		map.put("skip", Integer.valueOf(5));
		platform.setAttributeMap(file.getPath(), map);

		Object[] values = platform.getAttributes(file.getPath(), new String[] { "keep", "p", "bad", "q", "m", "skip" },
				new int[] { 0, 0, 0, 0, 0, 0 });
		assertArrayEquals(new Object[] { "1", "2", null, "3", "4", null }, values);

		platform.removeAttributes(file.getPath(), "p", "absent");
		assertNull(platform.getAttribute(file.getPath(), "p"));
		assertEquals("3", platform.getAttribute(file.getPath(), "q"));
	}

	@Test
	void aSidecarThatCannotBeReadIsNotOverwritten() throws Exception {
		PlatformSupport platform = new NativeFileAccess();
		File file = newFile("c.txt");
		platform.setAttribute(file.getPath(), "keep", "1");
		File sidecar = new File(new File(dir.toFile(), "_OMD"), "c.txt.omxmd");
		String unreadable = "keep=1\nbad=\\u12\n";
		Files.writeString(sidecar.toPath(), unreadable);

		assertFalse(platform.setAttribute(file.getPath(), "k", "v"));
		platform.removeAttributes(file.getPath(), "keep");
		assertEquals(unreadable, Files.readString(sidecar.toPath()));
	}

	@Test
	void folderMetadataAndCopyCarryOver() throws Exception {
		PlatformSupport platform = new NativeFileAccess();
		File folder = dir.resolve("docs").toFile();
		assertTrue(folder.mkdir());
		platform.setAttribute(folder.getPath(), "tag", "t");
		File folderSidecar = new File(new File(folder, "_OMD"), "_.omxmd");
		assertTrue(folderSidecar.isFile());
		assertEquals(folder, platform.getItemForMetadata(folderSidecar));

		File file = newFile("b.txt");
		platform.setAttribute(file.getPath(), "tag", "b");
		File copy = new File(folder, "b.txt");
		Object[] captured = platform.captureFileMetadata(file, copy);
		Files.copy(file.toPath(), copy.toPath());
		platform.moveFileMetadata(file, copy, captured);
		assertEquals("b", platform.getAttribute(copy.getPath(), "tag"));
		assertEquals("b", platform.getAttribute(file.getPath(), "tag"));
	}

	@Test
	void contentTypeComesFromTheFileNameExtension() {
		PlatformSupport platform = new NativeFileAccess();
		ContentTypeRegistry registry = ContentTypeRegistry.getInstance();
		assertEquals(registry.getByExtension(".pdf"), platform.open(dir.resolve("report.PDF").toString()));
	}
}
