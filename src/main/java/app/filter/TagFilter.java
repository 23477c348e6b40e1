/*
 * Matches items whose tag string lists the given tag's id.
 */
package app.filter;

import app.files.FileItem;
import app.files.Tag;
import app.files.TagConstants;

public class TagFilter extends FileItemFilter {

    Tag tag;

    public TagFilter(Tag tag) {
        this.tag = tag;
    }
    
    @Override
    public boolean matches(FileItem fileItem) {
        
        boolean res = false;
        
        if (fileItem.getTags() == null)
            return res;
        
        // The id is wrapped in separators on both sides, so id 1 does not match inside 12 or 21.
        // The stored string therefore needs a separator before its first id and after its last.
        String containstr = TagConstants.commaSeparator + tag.getId() + TagConstants.commaSeparator;
        res = fileItem.getTags().contains(containstr);
        
        return res;
    }

}
