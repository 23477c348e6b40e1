package app.search.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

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
	void searchOverTheRootProfileReportsDone() throws Exception {
		Files.createFile(folder.resolve("report.txt"));
		assertTrue(DatabaseManager2.getInstance().getProfile(0) instanceof FileSystemProfile);

		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setSearchQueries(new SearchQuery[] { new FileNameQuery(FileNameQuery.CONTAINS, "report") });
		searchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
		searchInfo.setSearchInSpecificParents(
				new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(0, folder.toString()) });

		AtomicInteger done = new AtomicInteger();
		SearchRunner runner = new SearchRunner(searchInfo, countingDone(done), true);
		runner.start();

		assertEquals(1, done.get());
		assertEquals(1, runner.searchers.size());
		SpotlightSearcher searcher = (SpotlightSearcher) runner.searchers.get(0);
		assertNotNull(searcher.sessionId, "the OS search was handed to DP.searchFiles");
		runner.stop();
		assertTrue(runner.searchers.isEmpty());
	}

	@Test
	void aParentWithoutAProfileIsSkippedAndStillReportsDone() {
		SearchInfo searchInfo = new SearchInfo();
		searchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
		searchInfo.setSearchInSpecificParents(new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(9999, "/nowhere") });
		AtomicInteger done = new AtomicInteger();
		SearchRunner runner = new SearchRunner(searchInfo, countingDone(done), true);
		runner.start();
		assertEquals(1, done.get());
		assertTrue(runner.searchers.isEmpty());
	}

	/** A callback that counts the runner's done reports. */
	private static SearchCallback countingDone(AtomicInteger done) {
		return new SearchCallback() {
			@Override
			public void onResults(int profileId, String[] searchResults, long[] dbSearchFileIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
			}

			@Override
			public void onDone() {
				done.incrementAndGet();
			}
		};
	}
}
