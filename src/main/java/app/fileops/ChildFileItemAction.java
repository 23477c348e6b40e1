package app.fileops;

import app.files.FileItem;

public class ChildFileItemAction extends FileItemAction {
    private FileItem parentFileItem;
    public FileItem getParentFileItem() {return parentFileItem;}
    public ChildFileItemAction(FileItem parentFileItem) {
        this.parentFileItem = parentFileItem; }
    @Override public boolean isEnabled() { return false;  }
}
