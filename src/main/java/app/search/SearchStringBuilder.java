/*
 * Builds the readable description of a search. It joins each non-null row's toString with AND or
 * OR labels, then puts labels for the result type and the scope in front. When the scope is a
 * folder and a parent item with a name is given, that name replaces the generic folder label.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.files.FileItem;

public class SearchStringBuilder
{
    public static String describe(int result_type, int search_in, FileItem parentCollectionFileItem, SearchQuery[] queries)
    {
        String res = "";
        SearchQuery queryLine;
        // Rows A and B, with B set to OR_TYPE, give " A ", then the OR label, then " B ". The
        // first row's own connector is never shown.
        for (int i = 0; i < queries.length; i++)
        {
            queryLine = queries[i];
            if (queryLine != null)
            {
                // The test is on the index, so if the first element is null, the first non-null
                // row still gets a connector label in front.
                if (i > 0)
                    res += (queryLine.getAndOrType() == SearchQuery.OR_TYPE ? DP.getString(506) : DP.getString(505));
                res += " " + queryLine.toString() + " ";
            }
        }
        
        String resultTypeString = "";
        if (result_type == SearchInfo.RESULT_TYPE_FIRST)
            resultTypeString = DP.getLabel(237);
        else if (result_type == SearchInfo.RESULT_TYPE_SECOND)
            resultTypeString = DP.getLabel(238);
        else if (result_type == SearchInfo.RESULT_TYPE_THIRD)
            resultTypeString = DP.getLabel(239);
        
        String searchInString = "";
        if (search_in == SearchInfo.SEARCH_IN_ALL)
            searchInString = DP.getLabel(316);
        else if (search_in == SearchInfo.SEARCH_IN_FOLDER)
        {
            searchInString = DP.getLabel(317);
            // A blank or missing parent name keeps the generic folder label.
            if (parentCollectionFileItem != null && !AppWindow.isBlank(parentCollectionFileItem.getName()))
            {
                searchInString = parentCollectionFileItem.getName();
            }
        }
        
        String finalres = DP.getString(495) + resultTypeString
                + DP.getString(496) + searchInString
                + DP.getString(497) + res;
        
        return finalres;
    }
}
