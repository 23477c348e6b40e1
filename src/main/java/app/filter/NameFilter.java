/*
 * Matches items whose lowercased name contains the text, which is not itself lowercased and so
 * should be passed in lowercase.
 */
package app.filter;

import app.files.FileItem;

public class NameFilter extends FileItemFilter {

    String text;

    public NameFilter(String text) {
        this.text = text;
    }

    @Override
    public boolean matches(FileItem fileItem) {
        return fileItem.getName().toLowerCase().contains(text);
    }

}
