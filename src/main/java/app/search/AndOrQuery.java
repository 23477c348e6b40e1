/*
 * A connector row that shows an AND or OR label between query rows. It matches no item, and its
 * toJson returns null, so SearchInfo.toJson leaves it out of the saved array.
 */
package app.search;

import com.pelrivo.app.DP;

import app.files.FileItem;

import org.json.JSONObject;

public class AndOrQuery extends SearchQuery
{
    // dummy query for and.or row
    public AndOrQuery(int andOrType)
    {
        // -1 is outside every TYPE_ constant, so SearchQuery.parseQuery has no case that rebuilds
        // this class from JSON.
        setType(-1);
        setAndOrType(andOrType);
    }
    
    public String toString()
    {
        // Only AND_TYPE gets the first label; any other connector value, not just OR_TYPE, gets
        // the second.
        return "" + (getAndOrType() == SearchQuery.AND_TYPE ? DP.getString(505) : DP.getString(506));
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
