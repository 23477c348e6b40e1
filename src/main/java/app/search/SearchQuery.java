/*
 * The abstract base of every query row. It stores a type code that selects the subclass and an
 * AND/OR connector to the row before it. Subclasses supply matches, toJson and fromJson, and share
 * writeBaseJson and readBaseJson for those two keys. parseQuery is the factory: it reads the type
 * code, creates the matching subclass and then lets it fill itself through fromJson.
 * buildSearchString, getDbQuery and isValid default to null or false. Subclasses that build native
 * clauses can use the paren flags through wrapQuery.
 */
package app.search;

import com.pelrivo.app.DP;

import app.files.FileItem;
import app.toolkit.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchQuery
{    
    public static final int OR_TYPE            = 1;
    public static final int AND_TYPE           = 0;
    
    // search keys:
    public static final int TYPE_FILE_NAME     = 0;
    public static final int TYPE_TAG           = 1;
    public static final int TYPE_KEYWORD       = 2;
    public static final int TYPE_ATTRIBUTE     = 3;
    public static final int TYPE_EMPTY         = 4;
    public static final int TYPE_NOOP          = 5;
    public static final int TYPE_DATE_RANGE    = 6;
    public static final int TYPE_FILE_TYPE     = 7; // pictures, music, videos
    public static final int TYPE_CONTENT_TYPE  = 8;
    public static final int TYPE_TAG_QUERY     = 9;
    
    private int type;
    /**
     * Defaults to 0, which is AND_TYPE, when it is never set.
     */
    private int andOrType;
    
    /**
     * Set only through setOpenParen or setCloseParen; nothing in this class clears them.
     */
    protected boolean openParen;  //wrap current query in open bracket
    protected boolean closeParen; //wrap current query in close bracket
    
    public SearchQuery()
    {
        
    }
    
    public int getType()
    {
        return type;
    }
    
    public void setType(int t)
    {
        type = t;
    }
    
    public int getAndOrType()
    {
        return andOrType;
    }
    
    public void setAndOrType(int t)
    {
        andOrType = t;
    }
    
    public abstract boolean matches(FileItem item);
    
    public abstract JSONObject toJson();
    
    public abstract void fromJson(JSONObject jsonObject);
    
    /**
     * Subclasses call this first, and then add their own keys to the same object.
     */
    protected void writeBaseJson(JSONObject jsonObject) throws JSONException
    {
        jsonObject.put(DP.getString(514), andOrType);
        jsonObject.put(DP.getString(140), type);
    }
    
    /**
     * Each key is optional. A missing key keeps the type set by the subclass constructor and the
     * current connector.
     */
    protected void readBaseJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has(DP.getString(514)))
            setAndOrType(jsonObject.getInt(DP.getString(514)));
        if (jsonObject.has(DP.getString(140)))
            setType(jsonObject.getInt(DP.getString(140)));
    }
    
    /**
     * The type key selects the subclass, and that object then reads the whole JSON itself, base
     * keys included. A missing key or an unknown code returns null. TYPE_ATTRIBUTE is handed to
     * AttributeQuery.parseAttributeQuery instead of a constructor. Exceptions are logged, and
     * whatever searchQuery holds at that point is returned.
     */
    public static SearchQuery parseQuery(JSONObject jsonObject)
    {
        SearchQuery searchQuery = null;
        try
        {
            if (jsonObject.has(DP.getString(140)))
            {
                int type = jsonObject.getInt(DP.getString(140));
                switch (type)
                {
                    case TYPE_FILE_NAME:
                    {
                        searchQuery = new FileNameQuery();
                        break;
                    }
                    
                    case TYPE_TAG:
                    {
                        searchQuery = new TagCondition();
                        break;
                    }
                    
                    case TYPE_KEYWORD:
                    {
                        searchQuery = new KeywordQuery();
                        break;
                    }
                    
                    case TYPE_ATTRIBUTE:
                    {
                        searchQuery = AttributeQuery.parseAttributeQuery(jsonObject);
                        break;
                    }
                    
                    case TYPE_EMPTY:
                    {
                        searchQuery = new EmptyQuery();
                        break;
                    }
                    
                    case TYPE_NOOP:
                    {
                        searchQuery = new NoopQuery();
                        break;
                    }
                    
                    case TYPE_DATE_RANGE:
                    {
                        searchQuery = new DateRangeQuery();
                        break;
                    }
                    
                    case TYPE_FILE_TYPE:
                    {
                        searchQuery = new FileTypeQuery();
                        break;
                    }
                    
                    case TYPE_CONTENT_TYPE:
                    {
                        searchQuery = new ContentTypeQuery();
                        break;
                    }
                    
                    case TYPE_TAG_QUERY:
                    {
                        searchQuery = new TagQuery();
                        break;
                    }
                }
                
                // A null from the attribute path skips fromJson, so null is returned.
                if (searchQuery != null)
                {
                    searchQuery.fromJson(jsonObject);
                }
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
        
        return searchQuery;
    }
    
    /**
     * Null means the row adds no clause to a native search. Subclasses override this per platform.
     */
    public String buildSearchString()
    {
        return null;
    }
    
    public boolean isValid()
    {
        return false;
    }
    
    public String getDbQuery()
    {
        return null;
    }
    
    public void setOpenParen()
    {
        openParen = true;
    }
    
    public void setCloseParen()
    {
        closeParen = true;
    }
    
    /**
     * Adds the row's parentheses around a built clause. For example, "x" with both flags gives
     * "(x)", and with only the open flag it gives "(x". A null clause stays null, so an empty row
     * adds no stray parenthesis.
     */
    protected String wrapQuery(String query)
    {
        if (query != null)
        {
            if (openParen)
            {
                query = "(" + query;
            }
            
            if (closeParen)
            {
                query += ")";
            }
        }
        
        return query;
    }

}
