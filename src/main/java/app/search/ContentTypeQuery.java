/*
 * A query row that compares an item's ContentTypeInfo with a chosen one, in either an "is" or an
 * "is not" mode. matches checks items in memory. buildSearchString turns the row into a native
 * search clause: a UTI comparison on Mac and an extension filter on Windows. toJson and fromJson
 * save the mode and the content type's UTI, and rebuild the type through the ContentTypeRegistry
 * singleton. The static buildExtensionQuery is also used by FileTypeQuery, which makes it the
 * shared path for extension clauses.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.files.FileItem;
import app.toolkit.AppLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentTypeQuery extends SearchQuery
{
    
    /**
     * Stored in mode; it is also the value written under the mode key in JSON.
     */
    public static final int MODE_IS            = 0;
    public static final int MODE_IS_NOT        = 1;
    
    private int mode;
    /**
     * Must be non-null before toString, toJson or buildSearchString are called, since each one
     * dereferences it.
     */
    private ContentTypeInfo contentType;
    
    public ContentTypeQuery()
    {
        setType(TYPE_CONTENT_TYPE);
    }
    
    public ContentTypeQuery(int opType, ContentTypeInfo contentType)
    {
        this();
        this.contentType = contentType;
        this.mode = opType;
    }
    
    public String toString()
    {
        // Only MODE_IS gets the first label; every other mode value shows the second, negative
        // one.
        return DP.getString(502) + (mode == MODE_IS ? DP.getString(503) : DP.getString(504)) + " '" + contentType.getDescription() + "'";
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public void setMode(int opType)
    {
        this.mode = opType;
    }
    
    public ContentTypeInfo getContentType()
    {
        return contentType;
    }
    
    public void setContentType(ContentTypeInfo contentType)
    {
        this.contentType = contentType;
    }
    
    public boolean matches(FileItem fileItem)
    {
        boolean res = false;
        
        // Folders and other non-file items never match, even in MODE_IS_NOT, so "is not" means a
        // file or package of another type. A mode that is neither constant also leaves res false.
        if (fileItem.isFile() || fileItem.isFilePackage())
        {
            if (mode == MODE_IS)
            {
                // Relies on ContentTypeInfo.equals, and getContentType on the item must not be
                // null.
                res = fileItem.getContentType().equals(contentType);
            }
            else if (mode == MODE_IS_NOT)
            {
                res = !fileItem.getContentType().equals(contentType);
            }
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
            // The content type is saved only by its UTI string; fromJson resolves that UTI back
            // through the registry.
            jsonObject.put(DP.getString(154), contentType.getUti());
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
            
            // Each key is optional. A missing key keeps the value set by the constructor or an
            // earlier call.
            if (jsonObject.has(DP.getString(501)))
            {
                setMode(jsonObject.getInt(DP.getString(501)));
            }
            
            if (jsonObject.has(DP.getString(154)))
            {
                // The registry lookup decides which ContentTypeInfo instance is restored; whatever
                // it returns for an unknown UTI is stored as is.
                ContentTypeInfo contentType = ContentTypeRegistry.getInstance().getByUti(jsonObject.getString(DP.getString(154)));
                setContentType(contentType);
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
        }
    }
    
    public String buildSearchString()
    {
        // MODE_IS_NOT produces no clause on either platform, and other platforms get none at all.
        // A null return means this row adds nothing to the native search string.
        if (Env.isMac())
        {
            if (mode == MODE_IS)
            {
                return DP.getString(491) + "==" + contentType.getUti();
            }
        }
        else if (Env.isWindows())
        {
            // A blank extension list gives null on Windows before the mode is checked.
            if (!AppWindow.isBlank(contentType.getExtension()))
            {
                if (mode == MODE_IS)
                {
                    return buildExtensionQuery(contentType);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Splits the comma-separated extension list, trims each entry and drops blank ones. For
     * example, "jpg, ,jpeg" yields [jpg, jpeg], which becomes the passThrough prefix followed by
     * "(jpg OR jpeg)". A single "png" becomes the prefix followed by "png" with no parentheses.
     */
    static String buildExtensionQuery(ContentTypeInfo contentType)
    {
        String exts = contentType.getExtension();
        if (!AppWindow.isBlank(exts))
        {
            ArrayList<String> extList = new ArrayList<String>();
            String[] extsSplit = exts.split(",");
            for (String ext : extsSplit)
            {
                ext = ext.trim();
                if (!AppWindow.isBlank(ext))
                {
                    extList.add(ext);
                }
            }
            
            // If every entry was blank, for example ", ,", no clause is built and null is
            // returned.
            if (extList.size() > 0)
            {
                if (extList.size() == 1)
                {
                    return DP.passThrough("ext:") + extList.get(0);
                }
                else
                {
                    String extsWithORs = extList.get(0);
                    for (int i = 1; i < extList.size(); i++)
                    {
                        extsWithORs += " OR " + extList.get(i);
                    }
                    
                    return DP.passThrough("ext:") + "(" + extsWithORs + ")";
                }
            }
        }
        
        return null;
    }
}
