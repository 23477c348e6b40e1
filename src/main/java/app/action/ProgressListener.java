package app.action;

public interface ProgressListener{
    public void notifyStart(long scrollLevel, long scrollCap, boolean taskCapped, String title);
    public void notifyEnd(long scrollLevel, long scrollCap, boolean taskCapped, String title);
    public void notifyUpdate(long scrollLevel, long scrollCap, boolean taskCapped, String title);
    public void notifyError(long scrollLevel, long scrollCap, boolean taskCapped, String error);
    public void notifyStartWith(long scrollLevel, long scrollCap, boolean taskCapped, String taskTitle, String subtasksTitle);
    public void notifyEndWith(long scrollLevel, long scrollCap, boolean taskCapped, String taskTitle, String subtasksTitle);
}
