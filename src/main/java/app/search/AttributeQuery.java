/*
 * An abstract query that carries an Attribute and saves it by id. writeBaseJson writes the shared
 * SearchQuery keys and then the attribute id. readBaseJson reads them back and resolves the id
 * through the DatabaseManager2 singleton. The static parseAttributeQuery is the entry
 * SearchQuery.parseQuery uses for TYPE_ATTRIBUTE rows.
 */
package app.search;

import com.pelrivo.app.DP;

import app.files.Attribute;
import app.files.DatabaseManager2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttributeQuery extends SearchQuery
{
    /**
     * Set through setAttribute or readBaseJson; the constructor leaves it null.
     */
    protected Attribute attribute;
    
    public AttributeQuery()
    {
        setType(TYPE_ATTRIBUTE);
    }
    
    public Attribute getAttribute()
    {
        return attribute;
    }
    
    public void setAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }
    
    public static SearchQuery parseAttributeQuery(JSONObject jsonObject) throws JSONException
    {
        // parseQuery calls fromJson only when this result is non-null, and SearchInfo.fromJson
        // drops null results.
        SearchQuery searchQuery = null;
        
        if (jsonObject.has(DP.getString(500)))
        {
            // the attribute is looked up, but no query is built from it
            int attributeId = jsonObject.getInt(DP.getString(500));
            DatabaseManager2.getInstance().getAttribute(attributeId);
        }
        
        return searchQuery;
    }
    
    protected void writeBaseJson(JSONObject jsonObject) throws JSONException
    {
        super.writeBaseJson(jsonObject);
        
        // attribute must be set before saving, because its id is read here with no null check.
        jsonObject.put(DP.getString(500), attribute.getId());
    }
    
    protected void readBaseJson(JSONObject jsonObject) throws JSONException
    {
        super.readBaseJson(jsonObject);
        
        // When the key is absent, the current attribute is kept rather than cleared.
        if (jsonObject.has(DP.getString(500)))
        {
            Attribute attribute = DatabaseManager2.getInstance().getAttribute(jsonObject.getInt(DP.getString(500)));
            setAttribute(attribute);
        }
    }
}
