/*
 * Compares item names with a text in one of four modes: equals, contains, starts with or ends
 * with. matches does the comparison in memory without regard to case. buildSearchString writes a
 * native name clause, using wildcard patterns on Mac and name operators on Windows. toJson and
 * fromJson save the mode and the text next to the shared SearchQuery keys.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;

import app.files.FileItem;
import app.toolkit.AppLogger;

import org.json.JSONObject;

public class FileNameQuery extends SearchQuery
{
    public static final int EQUALS      = 0;
    public static final int CONTAINS    = 1;
    public static final int STARTS_WITH = 2;
    public static final int ENDS_WITH   = 3;
    
    /**
     * Holds one of EQUALS, CONTAINS, STARTS_WITH or ENDS_WITH. Other values make matches false and
     * buildSearchString null.
     */
    private int mode;
    private String text;
    
    public FileNameQuery()
    {
        setType(TYPE_FILE_NAME);
    }
    
    public FileNameQuery(int opType, String text)
    {
        this();
        this.text = text;
        this.mode = opType;
    }
    
    public String toString()
    {
        // Only EQUALS gets the first label; the contains, starts-with and ends-with modes all show
        // the second label.
        return DP.getString(509) + (mode == EQUALS ? DP.getString(498) : DP.getString(499)) + " '" + text + "'";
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
        
        // Case is ignored in every mode. EQUALS uses equalsIgnoreCase, and the other modes
        // lowercase both sides. For example, "Report.PDF" matches CONTAINS "pdf". The item name
        // must be non-null, and so must text in every mode except EQUALS.
        if (mode == EQUALS)
        {
            res = item.getName().equalsIgnoreCase(text);
        }
        else if (mode == CONTAINS)
        {
            res = item.getName().toLowerCase().contains(text.toLowerCase());
        }
        else if (mode == STARTS_WITH)
        {
            res = item.getName().toLowerCase().startsWith(text.toLowerCase());
        }
        else if (mode == ENDS_WITH)
        {
            res = item.getName().toLowerCase().endsWith(text.toLowerCase());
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
    
    /**
     * Each key is optional, and a missing one keeps the current mode or text.
     */
    public void fromJson(JSONObject jsonObject)
    {
        try
        {
            super.readBaseJson(jsonObject);
            
            if (jsonObject.has(DP.getString(501)))
            {
                setMode(jsonObject.getInt(DP.getString(501)));
            }
            
            if (jsonObject.has(DP.getString(510)))
            {
                setText(jsonObject.getString(DP.getString(510)));
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }
    
    /**
     * Text is placed inside the quotes exactly as given. On Mac, CONTAINS "rep" becomes the name
     * key followed by ='*rep*'. STARTS_WITH puts the * only after the text, and ENDS_WITH only
     * before it.
     */
    public String buildSearchString()
    {
        if (Env.isMac())
        {
            if (mode == EQUALS)
            {
                return DP.getString(494) + "=" + "'" + text + "'";
            }
            else if (mode == CONTAINS)
            {
                return DP.getString(494) + "=" + "'*" + text + "*" + "'";
            }
            else if (mode == STARTS_WITH)
            {
                return DP.getString(494) + "=" + "'" + text + "*" + "'";
            }
            else if (mode == ENDS_WITH)
            {
                return DP.getString(494) + "=" + "'*" + text + "'";
            }
            
        }
        else if (Env.isWindows())
        {
            // On Windows each mode maps to its own name operator: := for EQUALS, ~= for CONTAINS,
            // ~< for STARTS_WITH and ~> for ENDS_WITH. The text is put in double quotes.
            if (mode == EQUALS)
            {
                return DP.passThrough("name") + ":=\"" + text + "\"";
            }
            else if (mode == CONTAINS)
            {
                return DP.passThrough("name") + ":~=\"" + text + "\"";
            }
            else if (mode == STARTS_WITH)
            {
                return DP.passThrough("name") + ":~<\"" + text + "\"";
            }
            else if (mode == ENDS_WITH)
            {
                return DP.passThrough("name") + ":~>\"" + text + "\"";
            }
            
        }
        
        return null;
    }
    
}
