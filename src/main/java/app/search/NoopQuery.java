/*
 * A no-op placeholder query type that matches no item and returns null from toJson, so
 * SearchInfo.toJson drops it.
 */
package app.search;

import app.files.FileItem;

import org.json.JSONObject;

public class NoopQuery extends SearchQuery
{
    public NoopQuery()
    {
        setType(TYPE_NOOP);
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
}
