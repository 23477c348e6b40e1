/*
 * Pairs one file item with the action records tied to it. TimelineView holds a list of these per
 * day and gives that list to an ActionsItemView when the day is selected.
 */
package app.fileview;

import app.files.FileItem;

import java.util.List;

public class TimelineGroup {
    private FileItem fileItem;
    private List<ActionRecord> actions;

    public TimelineGroup(FileItem fileItem, List<ActionRecord> actions) {
        this.fileItem = fileItem;
        this.actions = actions;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public void setFileItem(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    public List<ActionRecord> getActions() {
        return actions;
    }

    public void setActions(List<ActionRecord> actions) {
        this.actions = actions;
    }
}
