package app.contenttype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ContentTypeRegistryTest {

	private final ContentTypeRegistry registry = ContentTypeRegistry.getInstance();

	@Test
	void looksUpByExtensionWithDotInAnyCase() {
		assertEquals("com.adobe.pdf", registry.getByExtension(".pdf").getUti());
		assertEquals("com.adobe.pdf", registry.getByExtension(".PDF").getUti());
		assertEquals("public.jpeg", registry.getByExtension(".jpg").getUti(), "second extension of a row");
		assertSame(registry.getUnknownType(), registry.getByExtension("pdf"), "keys carry the leading dot");
		assertSame(registry.getUnknownType(), registry.getByExtension(".nosuchext"));
		assertSame(registry.getUnknownType(), registry.getByExtension(""));
	}

	@Test
	void looksUpByUtiMimeTypeAndFileType() {
		assertEquals(".scpt", registry.getByUti("com.apple.applescript.script").getExtension());
		assertEquals("com.adobe.postscript-lwfn-font",
				registry.getByUti("com.adobe.postscript-lwfn-font").getUti());
		assertSame(registry.getUnknownType(), registry.getByUti("no.such.uti"));
		assertSame(registry.getUnknownType(), registry.getByUti(null));
		assertEquals("com.adobe.pdf", registry.getByMimeType("application/pdf").getUti());
		assertEquals("com.adobe.pdf", registry.getByFileType(1004).getUti());
		assertEquals("public.image", registry.getByFileType(1003).getUti());
		assertEquals("public.folder", registry.getFolderType().getUti());
	}

	@Test
	void typeTreeTakesTheFirstKnownEntry() {
		assertEquals("public.jpeg",
				registry.getByTypeTree("(\n    \"no.such.uti\",\n    \"public.jpeg\",\n    \"public.image\"\n)").getUti());
		assertSame(registry.getUnknownType(), registry.getByTypeTree("(\"no.such.uti\")"));
	}

	@Test
	void descriptionSearchIsCaseInsensitiveSubstring() {
		Set<ContentTypeInfo> found = registry.searchByDescription("APPLESCRIPT");
		assertTrue(found.stream().anyMatch(t -> t.getUti().equals("com.apple.applescript.script")));
		assertTrue(found.stream().allMatch(t -> t.getDescription().toLowerCase().contains("applescript")));
		assertNull(registry.searchByDescription(""));
	}
}
