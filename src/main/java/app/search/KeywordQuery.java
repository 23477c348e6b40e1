/*
 * Holds keyword text and a whole-word or any-part mode, and saves both to JSON. As written,
 * matches returns false for every item, toString returns an empty string and buildSearchString
 * returns null on every platform. The saved mode and text are the only data this row passes on.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;

import app.files.FileItem;
import app.files.TagConstants;
import app.toolkit.AppLogger;

import org.json.JSONObject;

public class KeywordQuery extends SearchQuery
{
    public static final int WHOLE_WORD    = 0;
    public static final int ANY_PART      = 1;
    
    private int mode;
    private String text;
    
    public KeywordQuery()
    {
        setType(TYPE_KEYWORD);
    }
    
    public KeywordQuery(int opType, String text)
    {
        this();
        this.text = text;
        this.mode = opType;
    }
    
    public String toString()
    {
        return "";
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public void setMode(int opType)
    {
        this.mode = opType;
    }
    
    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public boolean matches(FileItem item)
    {
        boolean res = false;
        
        // containstr is computed for each mode but is not used in the result. res stays false.
        String containstr;
        if (mode == WHOLE_WORD)
        {
            // For WHOLE_WORD, the text is wrapped in TagConstants.commaSeparator on both sides and
            // then lowercased. ANY_PART only lowercases it.
            containstr = TagConstants.commaSeparator + text + TagConstants.commaSeparator;
            containstr = containstr.toLowerCase();
        }
        else if (mode == ANY_PART)
        {
            containstr = text;
            containstr = containstr.toLowerCase();
        }
        
        return res;
    }
    
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            super.writeBaseJson(jsonObject);
            jsonObject.put(DP.getString(501), mode);
            jsonObject.put(DP.getString(510), text);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
        
        return jsonObject;
    }
    
    public void fromJson(JSONObject jsonObject)
    {
        try
        {
            super.readBaseJson(jsonObject);
            // optInt and optString fall back to the current fields when a key is absent, so a
            // partial object keeps the existing mode or text.
            mode = jsonObject.optInt(DP.getString(501), mode);
            text = jsonObject.optString(DP.getString(510), text);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }
    
    public String buildSearchString()
    {
        if (Env.isMac())
        {
            switch (mode)
            {
                case WHOLE_WORD:
                {
                    break;
                }
                
                case ANY_PART:
                {
                    break;
                }
            }
        }
        else if (Env.isWindows())
        {
            
        }
        
        return null;
    }
}
