package app.accountsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DropboxFileItemTest {

	@Test
	void theConfigKeptInTheDatabaseIsReadBack() {
		DropboxFileItem item = new DropboxFileItem();
		item.pathDisplay = "/Photos/Summer \"24\"/a b.jpg";

		DropboxFileItem stored = new DropboxFileItem();
		stored.setConfigData(item.toConfigString());

		assertEquals("/Photos/Summer \"24\"/a b.jpg", stored.pathDisplay);
	}

	@Test
	void anItemWithoutPathKeepsNone() {
		DropboxFileItem stored = new DropboxFileItem();
		stored.setConfigData(new DropboxFileItem().toConfigString());
		assertNull(stored.pathDisplay);

		// a row without config leaves the item as it is
		stored.pathDisplay = "/x";
		stored.setConfigData("");
		assertEquals("/x", stored.pathDisplay);
	}
}
