package app.search.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import app.files.Tag;
import app.search.FileNameQuery;
import app.search.FileTypeQuery;
import app.search.SearchQuery;
import app.search.TagCondition;
import com.pelrivo.app.Env;

class SpotlightSearcherTest {

	// The string SpotlightSearcher.start hands to DP.searchFiles.
	private static String queryString(SearchQuery... queries) throws Exception {
		Method buildQueryString = SpotlightSearcher.class.getDeclaredMethod("buildQueryString", SearchQuery[].class);
		buildQueryString.setAccessible(true);
		return (String) buildQueryString.invoke(new SpotlightSearcher(null, null, null), (Object) queries);
	}

	private static SearchQuery[] queries(int andOrType) {
		Tag tag = new Tag();
		tag.setId(7);
		tag.setStringId("t7");
		SearchQuery name = new FileNameQuery(FileNameQuery.CONTAINS, "report");
		SearchQuery pictures = new FileTypeQuery(FileTypeQuery.MODE_IS, 1003, "Pictures");
		SearchQuery tagged = new TagCondition(TagCondition.CONTAINS, tag);
		pictures.setAndOrType(andOrType);
		tagged.setAndOrType(andOrType);
		return new SearchQuery[] { name, pictures, tagged };
	}

	@Test
	void windowsQueryJoinsNameTypeAndTagByTheirOperator() throws Exception {
		assertTrue(Env.isWindows(), "Env resolves to Windows on this machine");
		SearchQuery[] and = queries(SearchQuery.AND_TYPE);
		assertEquals("name:~=\"report\"", and[0].buildSearchString());
		assertEquals("kind:pics", and[1].buildSearchString());
		String tagString = and[2].buildSearchString();
		assertTrue(tagString.endsWith("t7"), tagString);

		String tagPart = " (ext:" + Env.extension + " AND " + tagString + ") ";
		assertEquals(" name:~=\"report\" AND kind:pics AND" + tagPart, queryString(and));
		assertEquals(" name:~=\"report\" OR kind:pics OR" + tagPart, queryString(queries(SearchQuery.OR_TYPE)));
	}

	@Test
	void defaultOperatorIsAndAndTheFirstQuerysOperatorIsIgnored() throws Exception {
		SearchQuery first = new FileNameQuery(FileNameQuery.STARTS_WITH, "a");
		first.setAndOrType(SearchQuery.OR_TYPE);
		SearchQuery second = new FileNameQuery(FileNameQuery.ENDS_WITH, ".pdf");
		assertEquals(" name:~<\"a\" AND name:~>\".pdf\" ", queryString(first, second));
	}

	@Test
	void queriesWithoutAWindowsFormAreSkippedWithTheirOperator() throws Exception {
		SearchQuery notPictures = new FileTypeQuery(FileTypeQuery.MODE_IS_NOT, 1003, "Pictures");
		SearchQuery name = new FileNameQuery(FileNameQuery.EQUALS, "x");
		name.setAndOrType(SearchQuery.OR_TYPE);
		assertEquals(" name:=\"x\" ", queryString(null, notPictures, name));
		assertEquals("", queryString((SearchQuery[]) null));
	}
}
