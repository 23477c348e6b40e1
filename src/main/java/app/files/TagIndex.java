/*
 * Builds a map from each tagged file's path to its tag list, but only when a count search finds no
 * tagged items. refreshTags first runs countTaggedFiles, a one-result search under the root
 * profile that reads a number from the first result string. Only a count of exactly zero leads to
 * indexTaggedFiles, which runs a second tag search and stores each returned path with the tags DP
 * reports for it. Both searches receive data through a SearchCallback, and the count is read from
 * its holder as soon as startSearch returns.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.FileSystemProfile;
import app.search.engine.SearchCallback;
import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.TagQuery;
import app.toolkit.StringArrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagIndex {

    /**
     * Keyed by result path; a path that appears again replaces its earlier list, and the map is
     * never cleared here.
     */
    Map<String, List<String>> tagsByPath = new HashMap();

    public void refreshTags() {

        int count = countTaggedFiles();

        // A result of -1 (no result, or a first string that isn't a number) skips indexing, and so
        // does any positive count.
        if (count == 0) {
            indexTaggedFiles();
        }
    }

    private int countTaggedFiles() {

        // A one-element array lets the anonymous callback write the count, since locals captured
        // by it must be effectively final; -1 remains unless onResults sets it before startSearch
        // returns.
        final int[] retCount = new int[1];
        retCount[0] = -1;

        SearchInfo baseSearchInfo = new SearchInfo();

        // Match any tagged item
        String anyTaggedItemsQueryStr = FileSystemProfile.AttributeKeys.tagNamesAttribute + "==*";

        TagQuery anyTaggedItemsQuery = new TagQuery(anyTaggedItemsQueryStr, null);

        baseSearchInfo.setSearchQueries(new SearchQuery[]{anyTaggedItemsQuery});
        baseSearchInfo.setResultType(1);
        // searches are recursive within their scope: SearchInfo has no setRecursive(true)
        baseSearchInfo.setMaxResultsCount(1);
        baseSearchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
        // Limits the count search to the folder given by DP.getString(272) under the root
        // profile's id.
        baseSearchInfo.setSearchInSpecificParents(new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(DatabaseManager2.getInstance().getRootProfile().getProfileId(), DP.getString(272)) });

        SearchCallback searchResultsCallback = new SearchCallback() {

            @Override
            public void onFileItems(FileItem[] fileItems) {
            }

            // The first result string holds the count
            @Override
            public void onResults(int profileId, String[] pathsOrStringIds, long[] fileIds) {

                if (pathsOrStringIds == null || pathsOrStringIds.length == 0) {
                    return;
                }
                // Only the first string is parsed; for example, "42" sets the count to 42, and a
                // non-numeric string prints a stack trace and leaves -1.
                String countStr = pathsOrStringIds[0];
                if (countStr != null) {
                    try {
                        int latestCount = Integer.parseInt(countStr);
                        retCount[0] = latestCount;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDone() {
            }
        };

        SearchFactory.getInstance().startSearch(baseSearchInfo, searchResultsCallback, true);

        return retCount[0];
    }

    private void indexTaggedFiles() {

        SearchInfo baseSearchInfo = new SearchInfo();

        // Match any tagged item
        String anyTaggedItemsQueryStr = DP.getString(268) + "==*";

        TagQuery anyTaggedItemsQuery = new TagQuery(anyTaggedItemsQueryStr, null);

        baseSearchInfo.setSearchQueries(new SearchQuery[]{anyTaggedItemsQuery});
        baseSearchInfo.setResultType(1);
        // searches are recursive within their scope: SearchInfo has no setRecursive(true)
        baseSearchInfo.setMaxResultsCount(1);

        SearchCallback searchResultsCallback = new SearchCallback() {

            @Override
            public void onFileItems(FileItem[] fileItems) {
            }

            @Override
            public void onResults(int profileId, String[] pathsOrStringIds, long[] fileIds) {

                if (pathsOrStringIds != null) {
                    for (String searchResultPath : pathsOrStringIds) {
                        if (!AppWindow.isBlank(searchResultPath)) {

                            List<String> outTags = new ArrayList();

                            String filePath = searchResultPath;
                            String tagsString = DP.getInstance().getSystemTagsOnFile(searchResultPath);
                            // Each non-blank path's tag string is split by
                            // StringArrays.parseStringArray and copied into a new list, one list
                            // per path.
                            String[] tagsStr = StringArrays.parseStringArray(tagsString);

                            System.out.println();

                            for (String tagStr : tagsStr) {
                                outTags.add(tagStr);
                            }

                            if (searchResultPath != null) {
                                tagsByPath.put(filePath, outTags);
                            }
                        }
                    }
                }
            }

            @Override
            public void onDone() {
            }
        };

        SearchFactory.getInstance().startSearch(baseSearchInfo, searchResultsCallback, true);
    }
}
