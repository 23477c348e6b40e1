package app.action;

import app.files.FileItem;

import java.util.Map;

public interface FileActionSink {
    public void apply(FileItem fileItem);
    public void applyAll(FileItem parent, FileItem[] items);
    public void removeAll(FileItem parent, FileItem[] items);
    public void applyRecursive(FileItem fileItem, boolean subLevels);
    public void applyWithOptions(FileItem parent, FileItem destinationToo, boolean[] checklist, Map<String, Object> indicies);
}
