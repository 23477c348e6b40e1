/*
 * Base type for file item filters, with a helper that combines the results of several filters by
 * OR or by AND.
 */
package app.filter;

import app.files.FileItem;

public abstract class FileItemFilter {

    public abstract boolean matches(FileItem fileItem);
    
    /**
     * In OR mode the loop stops at the first match, and an empty array gives false. In AND mode it
     * stops at the first failure, and an empty array gives true.
     */
    public static boolean matchesFilters(FileItem fileItem, FileItemFilter[] fileItemsFilters, boolean isCheckOr) {
        
        {
            if (isCheckOr) {
                
                boolean ret = false;
                
                for (FileItemFilter fileItemsFilter : fileItemsFilters) {
                    ret = ret || fileItemsFilter.matches(fileItem);
                    if (ret)
                        break;
                }
                
                return ret;
            } else {
                
                boolean ret = true;
                
                for (FileItemFilter fileItemsFilter : fileItemsFilters) {
                    ret = ret && fileItemsFilter.matches(fileItem);
                    if (!ret) 
                        break;
                }
                
                return ret;
            }
        }
        
    }
    
}
