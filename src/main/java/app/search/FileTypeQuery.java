/*
 * Matches files by a numeric file-type code, in an "is" or an "is not" mode, and keeps a separate
 * display text for toString. buildSearchString resolves the code to a ContentTypeInfo through the
 * ContentTypeRegistry singleton and caches that result in contentType. On Mac it then writes a UTI
 * clause. On Windows it writes a fixed kind: clause for some codes and falls back to
 * ContentTypeQuery.buildExtensionQuery for the rest. toJson and fromJson save only the mode and
 * the code.
 */
package app.search;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;

import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.files.FileItem;
import app.toolkit.AppLogger;

import org.json.JSONObject;

public class FileTypeQuery extends SearchQuery
{
    
    public static final int MODE_IS            = 0;
    public static final int MODE_IS_NOT        = 1;
    
    private int mode;
    private int fileType;
    private String fileTypeText;
    /**
     * A lazily filled cache of the type for fileType. setFileType clears it so that a new code is
     * looked up again.
     */
    private ContentTypeInfo contentType;
    
    public FileTypeQuery()
    {
        setType(TYPE_FILE_TYPE);
    }
    
    /**
     * The constructor sets fileType directly and leaves contentType null, so the first
     * buildSearchString call does the lookup.
     */
    public FileTypeQuery(int opType, int type, String text)
    {
        this();
        this.fileTypeText = text;
        this.mode = opType;
        this.fileType = type;
    }
    
    public String toString()
    {
        // Any mode other than MODE_IS shows the negative label.
        return DP.getString(507)
                + (mode == MODE_IS ? DP.getString(503)
                        : DP.getString(504))
                + " '" + fileTypeText + "'";
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public void setMode(int opType)
    {
        this.mode = opType;
    }
    
    public int getFileType()
    {
        return fileType;
    }
    
    public void setFileType(int type)
    {
        this.fileType = type;
        // Clearing the cache here keeps contentType in step with fileType. Without it, a changed
        // code would still produce the old type's clause.
        this.contentType = null;
    }
    
    public String getFileTypeText()
    {
        return fileTypeText;
    }
    
    public void setFileTypeText(String text)
    {
        this.fileTypeText = text;
    }
    
    public boolean matches(FileItem fileItem)
    {
        boolean res = false;
        
        // Folders never match in either mode, and an unknown mode gives false.
        if (fileItem.isFile() || fileItem.isFilePackage())
        {
            if (mode == MODE_IS)
            {
                res = (fileItem.getType() == fileType);
            }
            else if (mode == MODE_IS_NOT)
            {
                res = (fileItem.getType() != fileType);
            }
        }
        
        return res;
    }
    
    /**
     * Only the mode and the numeric code are written; fileTypeText and contentType are not part of
     * the JSON.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            super.writeBaseJson(jsonObject);
            jsonObject.put(DP.getString(501), mode);
            jsonObject.put(DP.getString(508), fileType);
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
            
            if (jsonObject.has(DP.getString(501)))
            {
                setMode(jsonObject.getInt(DP.getString(501)));
            }
            
            if (jsonObject.has(DP.getString(508)))
            {
                // Goes through setFileType, so the cached content type is also reset when a row is
                // loaded.
                setFileType(jsonObject.getInt(DP.getString(508)));
            }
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
            if (contentType == null)
            {
                contentType = ContentTypeRegistry.getInstance().getByFileType(fileType);
            }
            // A code that resolves to the registry's unknown type gives no Mac clause, and neither
            // does MODE_IS_NOT.
            if (contentType != null && contentType != ContentTypeRegistry.getInstance().getUnknownType())
            {
                if (mode == MODE_IS)
                {
                    return DP.getString(491) + "==" + contentType.getUti();
                }
            }
        }
        else if (Env.isWindows())
        {
            if (contentType == null)
            {
                contentType = ContentTypeRegistry.getInstance().getByFileType(fileType);
            }
            
            if (mode == MODE_IS)
            {
                // Four codes map straight to fixed kind: clauses. Any other code needs a resolved,
                // known content type with extensions; otherwise null is returned.
                switch (fileType)
                {
                    case 1003:
                        return "kind:pics";
                        
                    case 1005:
                        return "kind:text";
                        
                    case 1008:
                        return "kind:videos";
                        
                    case 1009:
                        return "kind:music";
                        
                    default:
                    {
                        if (contentType != null && contentType != ContentTypeRegistry.getInstance().getUnknownType())
                        {
                            return ContentTypeQuery.buildExtensionQuery(contentType);
                        }
                    }
                }
                
            }
        }
        
        return null;
    }
}
