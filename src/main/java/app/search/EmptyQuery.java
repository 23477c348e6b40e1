/*
 * A placeholder query type that matches no item and returns null from toJson, so SearchInfo.toJson
 * drops it.
 */
package app.search;

import app.files.FileItem;

import org.json.JSONObject;

public class EmptyQuery extends SearchQuery
{
    public EmptyQuery()
    {
        setType(TYPE_EMPTY);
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
