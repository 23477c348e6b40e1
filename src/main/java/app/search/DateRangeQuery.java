/*
 * Holds an optional from date and an optional to date and turns them into a native search clause
 * on creation date. On Mac only a from date can start the clause; on Windows any set bound works.
 * The result is wrapped with the row's parentheses through SearchQuery.wrapQuery. The row matches
 * no item in memory, toJson returns null and fromJson does nothing, so a saved search does not
 * keep the range.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;

import app.files.FileItem;

import org.json.JSONObject;

public class DateRangeQuery extends SearchQuery
{
    private DateValue fromDate;
    private DateValue toDate;
    
    public DateRangeQuery()
    {
        setType(TYPE_DATE_RANGE);
    }
    
    public DateRangeQuery(DateValue fromDateTime, DateValue toDateTime)
    {
        this();
        this.fromDate = fromDateTime;
        this.toDate = toDateTime;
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
    
    public String buildSearchString()
    {
        if (Env.isMac())
        {
            String query = null;
            
            // On Mac the to date is used only together with a from date. A to date alone leaves
            // query null, and wrapQuery returns null unchanged.
            if (fromDate != null)
            {
                query = DP.getString(492) + fromDate.formatForMac() + ")";
                if (toDate != null)
                {
                    // With both bounds, the from clause and the to clause are joined and then put
                    // in their own outer parentheses.
                    query = "(" + query + DP.getString(493) + toDate.formatForMac() + "))";
                }
            }
            
            // Adds "(" or ")" only if setOpenParen or setCloseParen was called on this row.
            query = super.wrapQuery(query);
            
            return query;
        }
        else if (Env.isWindows())
        {
            String query = null;
            // The three branches cover from only (>=), both (the a..b range) and to only (<=).
            // With neither bound, query stays null.
            if (fromDate != null && toDate == null)
            {
                query = DP.passThrough("System.DateCreated:>=") + fromDate.formatForWindows();
            }
            else if (fromDate != null && toDate != null)
            {
                query = DP.passThrough("System.DateCreated:") + fromDate.formatForWindows() + ".." + toDate.formatForWindows();
            }
            else if (fromDate == null && toDate != null)
            {
                query = DP.passThrough("System.DateCreated:<=") + toDate.formatForWindows();
            }
            
            query = super.wrapQuery(query);
            
            return query;
        }
        
        return null;
    }
    
    public String getDbQuery()
    {
        return null;
    }
}
