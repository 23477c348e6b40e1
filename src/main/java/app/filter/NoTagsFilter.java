/*
 * Matches items with no tags: either the tag string is blank or TagUtils.parseTagIds finds no ids
 * in it.
 */
package app.filter;

import app.files.FileItem;
import app.files.TagUtils;
import com.pelrivo.dp.AppWindow;

public class NoTagsFilter extends FileItemFilter {

    public NoTagsFilter() {
    }
    
    @Override
    public boolean matches(FileItem fileItem) {
        
        boolean isEmpty = AppWindow.isBlank(fileItem.getTags());
        
        if (isEmpty)
            return true;
        
        Integer[] tagsIds = TagUtils.parseTagIds(fileItem.getTags());
        if (tagsIds.length == 0)
            return true;
        
        return false;
    }

}
