package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.files.AppWindowController;
import app.files.AppWindowManager;
import app.files.MainView;
import app.search.AndOrQuery;
import app.search.KeywordQuery;
import app.search.SearchQuery;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.SavedSearchFolder;
import cm.dp.dap;
import com.pelrivo.app.FxTestSupport;
import javafx.scene.Node;

/**
 * The search bar's chips: each chosen suggestion becomes a chip, and the chips become the queries
 * of the search that the main view opens. An operator may not lead, two operators may not follow
 * each other, and two queries side by side get an operator between them.
 */
class SearchBarTest {

	@TempDir
	static Path home;

	static SearchBar searchBar;
	static final List<BaseItemView> opened = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		// the start as far as it runs here gives the app config the main view's parts read
		FxTestSupport.startAsApp5(home);
		System.clearProperty(dap.APP_PROPERTY);

		searchBar = onFx(() -> {
			AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.createDefault());
			MainView mainView = new MainView(appWindow, null) {
				@Override
				public void openResults(BaseItemView view) {
					opened.add(view);
				}
			};
			return new SearchBar(mainView);
		});
	}

	@BeforeEach
	void clearChips() throws Exception {
		onFx(() -> {
			searchBar.chips.clear();
			return null;
		});
		opened.clear();
	}

	@Test
	void twoQueriesGetAnOperatorBetweenThemAndAreSearched() throws Exception {
		KeywordQuery invoice = choose(keyword("invoice"));
		KeywordQuery march = choose(keyword("march"));

		assertEquals(3, searchBar.chips.size());
		assertSame(invoice, queryOf(searchBar.chips.get(0)));
		assertInstanceOf(AndOrQuery.class, queryOf(searchBar.chips.get(1)));
		assertEquals(0, queryOf(searchBar.chips.get(1)).getAndOrType());
		assertSame(march, queryOf(searchBar.chips.get(2)));

		SearchQuery[] queries = lastSearch();
		assertEquals(2, queries.length);
		assertSame(invoice, queries[0]);
		assertSame(march, queries[1]);
		assertEquals(0, march.getAndOrType());
	}

	@Test
	void aLeadingOperatorIsDroppedAndNothingIsSearched() throws Exception {
		choose(searchBar.createOperatorSuggestions()[1]);

		assertTrue(searchBar.chips.isEmpty());
		assertTrue(opened.isEmpty());
	}

	@Test
	void aSecondOperatorInARowIsDroppedAndTheFirstJoinsTheNextQuery() throws Exception {
		KeywordQuery invoice = choose(keyword("invoice"));
		choose(searchBar.createOperatorSuggestions()[1]);
		choose(searchBar.createOperatorSuggestions()[0]);
		assertEquals(2, searchBar.chips.size());
		assertEquals(1, queryOf(searchBar.chips.get(1)).getAndOrType());

		KeywordQuery receipt = choose(keyword("receipt"));
		assertEquals(3, searchBar.chips.size());

		SearchQuery[] queries = lastSearch();
		assertEquals(2, queries.length);
		assertSame(invoice, queries[0]);
		assertSame(receipt, queries[1]);
		assertEquals(1, receipt.getAndOrType());
	}

	@Test
	void typedTextIsSearchedForInTheFileNames() throws Exception {
		List<AutoCompleteTextField.Entry> suggestions = onFx(() -> searchBar.suggestionProvider.call("invoice"));

		SearchQuery nameQuery = (SearchQuery) suggestions.stream().filter(s -> s.kind == 2).findFirst().get().userData;
		assertTrue(nameQuery.buildSearchString().contains("\"invoice\""), nameQuery.buildSearchString());
		assertTrue(nameQuery.toString().endsWith("'invoice'"));
	}

	private static AutoCompleteTextField.Entry keyword(String text) {
		KeywordQuery query = new KeywordQuery(0, text);
		AutoCompleteTextField.Entry entry = new AutoCompleteTextField.Entry(text);
		entry.kind = 2;
		entry.userData = query;
		ArrayList<SearchQuery> alternatives = new ArrayList<>();
		alternatives.add(query);
		entry.extraData = alternatives;
		return entry;
	}

	@SuppressWarnings("unchecked")
	private static <T> T choose(AutoCompleteTextField.Entry entry) throws Exception {
		onFx(() -> searchBar.suggestionHandler.call(entry));
		return (T) entry.userData;
	}

	private static SearchQuery queryOf(Node chip) {
		return (SearchQuery) chip.getUserData();
	}

	private static SearchQuery[] lastSearch() {
		BaseItemView view = opened.get(opened.size() - 1);
		return ((SavedSearchFolder) view).getSavedSearch().getSearchQueries();
	}
}
