/*
 * A saved search definition. It holds an id, a name, result and scope options, specific parent
 * locations, an ordered array of SearchQuery rows, result limits and a list of command ids. toJson
 * saves only the result type, the scope and the rows; each row saves itself through its own
 * toJson. fromJson reads those same three parts and rebuilds each row through
 * SearchQuery.parseQuery. copy makes a new instance that shares the row and parent arrays.
 */
package app.search;

import com.pelrivo.app.DP;

import app.toolkit.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInfo
{
    public static final int RESULT_OBJECT_FIRST  = 0;
    public static final int RESULT_OBJECT_SECOND = 1;
    
    public static final int RESULT_TYPE_FIRST    = 0;
    public static final int RESULT_TYPE_SECOND   = 1;
    public static final int RESULT_TYPE_THIRD    = 2;
    
    public static final int SEARCH_IN_ALL        = 0;
    public static final int SEARCH_IN_FOLDER     = 1;
    
    private int id;
    
    private String name;

    private int resultType;

    // search options:
    private int searchIn;
    /**
     * Pairs of a profile id and a path or string id, used when searchIn selects specific
     * locations. toJson does not save them.
     */
    private SearchParent[] searchInSpecificParents;
    
    /**
     * Ordered rows. Every row after the first joins the one before it through its own andOrType,
     * as SearchStringBuilder shows.
     */
    private SearchQuery[] searchQueries;
    
    private boolean inOneGo;
    private int maxResultsCount;
    private int resultObjectType;
    
    /**
     * Stays null until the first addCmd call, so getCmds can return null.
     */
    private List<String> cmds;
    
    private boolean indexedSearch;
    
    /**
     * A plain holder with public fields; instances are shared, not cloned, by copy.
     */
    public static class SearchParent
    {
        public int profileId;
        public String pathOrStringId;
        
        public SearchParent(int profileId, String pathOrStringId)
        {
            this.profileId = profileId;
            this.pathOrStringId = pathOrStringId;
        }
    }
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public int getResultType()
    {
        return resultType;
    }
    
    public void setResultType(int t)
    {
        this.resultType = t;
    }
    
    public int getSearchIn()
    {
        return searchIn;
    }
    
    public void setSearchIn(int searchIn)
    {
        this.searchIn = searchIn;
    }
    
    public SearchParent[] getSearchInSpecificParents()
    {
        return searchInSpecificParents;
    }
    
    public void setSearchInSpecificParents(SearchParent[] searchInSpecificParents)
    {
        this.searchInSpecificParents = searchInSpecificParents;
    }
    
    public SearchQuery[] getSearchQueries()
    {
        return searchQueries;
    }
    
    public void setSearchQueries(SearchQuery[] searchQueries)
    {
        this.searchQueries = searchQueries;
    }
    
    public boolean isInOneGo()
    {
        return inOneGo;
    }
    
    public void setInOneGo(boolean inOneGo)
    {
        this.inOneGo = inOneGo;
    }
    
    public int getMaxResultsCount()
    {
        return maxResultsCount;
    }
    
    public void setMaxResultsCount(int maxResultsCount)
    {
        this.maxResultsCount = maxResultsCount;
    }
    
    public int getResultObjectType()
    {
        return resultObjectType;
    }
    
    public void setResultObjectType(int resultObjectType)
    {
        this.resultObjectType = resultObjectType;
    }
    
    public void addCmd(String cmdId)
    {
        if (cmds == null)
            cmds = new ArrayList<String>();
        
        cmds.add(cmdId);
    }
    
    public List<String> getCmds()
    {
        return cmds;
    }
    
    public void setIndexedSearch(boolean indexedSearch)
    {
        this.indexedSearch = indexedSearch;
    }
    
    public boolean isIndexedSearch()
    {
        return indexedSearch;
    }
    
    public String toString()
    {
        return name;
    }
    
    /**
     * Writes only the result type, the scope and the rows; the id, name, parents, limits, flags
     * and commands are left out. searchQueries must be non-null. An exception is logged, and the
     * JSON built up to that point is still returned.
     */
    public String toJson()
    {
        JSONObject rootJsonObject = new JSONObject();
        try
        {
            rootJsonObject.put(DP.getString(511), resultType);
            rootJsonObject.put(DP.getString(512), searchIn);
            
            JSONArray searchQueriesJsonArray = new JSONArray();
            for (SearchQuery searchQuery : searchQueries)
            {
                JSONObject jsonObject = searchQuery.toJson();
                // Rows whose toJson returns null are skipped. For example, rows [FileNameQuery,
                // AndOrQuery, FileTypeQuery] save as a two-element array.
                if (jsonObject != null)
                    searchQueriesJsonArray.put(jsonObject);
            }
            
            rootJsonObject.put(DP.getString(513), searchQueriesJsonArray);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
        return rootJsonObject.toString();
    }
    
    /**
     * Every key is optional, and a missing key leaves that field as it was. An exception, such as
     * a non-object array element, is logged. Fields set before it stay set, and searchQueries is
     * not replaced.
     */
    public void fromJson(String config)
    {
        try
        {
            JSONObject rootJsonObject = new JSONObject(config);
            
            if (rootJsonObject.has(DP.getString(511)))
            {
                int resultType = rootJsonObject.getInt(DP.getString(511));
                this.setResultType(resultType);
            }
            
            if (rootJsonObject.has(DP.getString(512)))
            {
                int searchIn = rootJsonObject.getInt(DP.getString(512));
                this.setSearchIn(searchIn);
            }
            
            if (rootJsonObject.has(DP.getString(513)))
            {
                ArrayList<SearchQuery> arrayList = new ArrayList<SearchQuery>();
                JSONArray searchQueriesJsonArray = rootJsonObject.getJSONArray(DP.getString(513));
                for (int i = 0; i < searchQueriesJsonArray.length(); i++)
                {
                    JSONObject jsonObject = searchQueriesJsonArray.getJSONObject(i);
                    SearchQuery searchQuery = SearchQuery.parseQuery(jsonObject);
                    // Entries that parseQuery cannot rebuild, such as an unknown type code or
                    // attribute rows, are dropped. The restored array can therefore be shorter
                    // than the saved one.
                    if (searchQuery != null)
                    {
                        arrayList.add(searchQuery);
                    }
                }
                
                this.setSearchQueries(arrayList.toArray(new SearchQuery[0]));
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
        
    }
    
    /**
     * The id is not copied, so the copy keeps the int default of 0.
     */
    public SearchInfo copy()
    {
        SearchInfo copySavedSearch = new SearchInfo();
        copySavedSearch.setName(this.name);
        copySavedSearch.setResultType(this.resultType);
        copySavedSearch.setSearchIn(this.searchIn);
        // The same array objects are passed on, so changing a row or a parent element through
        // either instance affects both.
        copySavedSearch.setSearchQueries(this.searchQueries);
        copySavedSearch.setSearchInSpecificParents(this.searchInSpecificParents);
        copySavedSearch.setInOneGo(this.inOneGo);
        copySavedSearch.setMaxResultsCount(this.maxResultsCount);
        copySavedSearch.setResultObjectType(this.resultObjectType);
        copySavedSearch.setIndexedSearch(this.indexedSearch);
        
        // Only the command list is rebuilt as a new list, so adding a command to the copy leaves
        // the original unchanged.
        if (this.cmds != null)
        {
            for (String viewCmd : this.cmds)
            {
                copySavedSearch.addCmd(viewCmd);
            }
        }
        
        return copySavedSearch;
    }
}
