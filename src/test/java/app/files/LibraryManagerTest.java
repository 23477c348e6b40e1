package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.action.ItemChangeListener;
import app.search.SearchInfo;
import com.pelrivo.app.FxTestSupport;

/** The library's create calls add to the store (they called its delete methods before). */
class LibraryManagerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void app() throws Exception {
		// the start as far as it runs here (app 5) builds the app config and the feature set
		FxTestSupport.startAsApp5(home);
	}

	@Test
	void createdAttributesDomainsAndSavedSearchesAreInTheStore() {
		LibraryManager library = LibraryManager.getInstance();
		DatabaseManager2 store = DatabaseManager2.getInstance();

		library.createAttribute(" Client ", 0, 0, false, null, false);
		library.createAttributeDomain("Status", 0, new AttributeDomainValue[0]);
		assertEquals("Client", store.getAttributes()[0].getName());
		assertTrue(store.hasAttribute(store.getAttributes()[0].getStringId()));
		assertEquals("Status", store.getAttributeDomains()[0].getName());

		List<SearchInfo> added = new ArrayList<>();
		library.addSavedSearchListener(new ItemChangeListener() {
			@Override
			public void onAdded(SearchInfo item) {
				added.add(item);
			}

			@Override
			public void onRemoved(SearchInfo item) {
			}
		});
		SearchInfo search = new SearchInfo();
		search.setName("Invoices");
		assertTrue(library.addSavedSearch(search));
		SearchInfo again = new SearchInfo();
		again.setName("invoices");
		assertFalse(library.addSavedSearch(again), "a name already saved is refused");
		assertEquals(List.of(search), added);
		assertEquals(1, store.getSavedSearches().length);
	}
}
