package app.action;

import app.fileops.FileItemAction;

public abstract class ConditionalFileAction implements FileActionSink{
    private FileItemAction condition;

    public ConditionalFileAction(FileItemAction condition){
        this.condition = condition;
    }

    public FileItemAction getCondition() {
        return condition;
    }
}
