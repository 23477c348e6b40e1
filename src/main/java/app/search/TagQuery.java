/*
 * Carries two prebuilt query strings: one for the system search and one for the database.
 * buildSearchString returns the system string only on Mac, and getDbQuery always returns the
 * database string. The row matches no item in memory and toJson returns null, so it is not saved
 * with a SearchInfo.
 */
package app.search;

import com.pelrivo.app.Env;

import app.files.FileItem;

import org.json.JSONObject;

public class TagQuery extends SearchQuery
{
    private String systemSearchQuery;
    private String dbSearchQuery;
    
    public TagQuery()
    {
        setType(TYPE_TAG_QUERY);
    }
    
    public TagQuery(String systemQuery, String dbQuery)
    {
        this();
        this.systemSearchQuery = systemQuery;
        this.dbSearchQuery = dbQuery;
    }
    
    public boolean matches(FileItem item)
    {
        return false;
    }
    
    public JSONObject toJson()
    {
        return null;
    }
    
    public void fromJson(JSONObject jsonObject)
    {
        
    }
    
    /**
     * Returns null on every platform except Mac, so this row adds nothing to a native search on
     * other platforms. The row's paren flags are not applied here.
     */
    public String buildSearchString()
    {
        return Env.isMac() ? systemSearchQuery : null;
    }
    
    public String getDbQuery()
    {
        return dbSearchQuery;
    }
}
