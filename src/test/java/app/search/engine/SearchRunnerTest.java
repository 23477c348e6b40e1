package app.search.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.accountsetup.FileSystemProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.search.FileNameQuery;
import app.search.SearchInfo;
import app.search.SearchQuery;
import com.pelrivo.app.DP;

class SearchRunnerTest {

	@TempDir
	Path folder;

	@BeforeAll
	static void app() {
		// the instance DP.start runs as; SpotlightSearcher hands the query to it
		if (DP.getInstance() == null) {
			new DP();
		}
	}

	@Test
	void searchInAFolderOfTheRootProfileGoesToTheOsSearch() throws Exception {
		assertTrue(DatabaseManager2.getInstance().getProfile(0) instanceof FileSystemProfile);

		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setSearchQueries(new SearchQuery[] { new FileNameQuery(FileNameQuery.CONTAINS, "report") });
		searchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
		searchInfo.setSearchInSpecificParents(
				new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(0, folder.toString()) });

		SearchRunner runner = new SearchRunner(searchInfo, noResults(), true);
		runner.start();

		assertEquals(1, runner.searchers.size());
		SpotlightSearcher searcher = (SpotlightSearcher) runner.searchers.get(0);
		assertNotNull(searcher.sessionId, "the OS search was handed to DP.searchFiles");
		runner.stop();
		assertTrue(runner.searchers.isEmpty());
	}

	@Test
	void aParentWithoutAProfileIsSkipped() {
		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
		searchInfo.setSearchInSpecificParents(new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(9999, "/nowhere") });
		SearchRunner runner = new SearchRunner(searchInfo, noResults(), true);
		runner.start();
		assertTrue(runner.searchers.isEmpty());
	}

	/** A callback for searches whose results the test doesn't read. */
	private static SearchCallback noResults() {
		return new SearchCallback() {
			@Override
			public void onResults(int profileId, String[] searchResults, long[] dbSearchFileIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
			}

			@Override
			public void onDone() {
			}
		};
	}
}
