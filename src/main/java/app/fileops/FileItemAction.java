package app.fileops;

import app.accountsetup.AppProfile;
import app.action.ConditionalFileAction;

public abstract class FileItemAction {
    public abstract boolean isEnabled();
    public void prepare(ConditionalFileAction fileItemListener, AppProfile appProfile){}
    public void finish(ConditionalFileAction fileItemListener, AppProfile appProfile){}
}
