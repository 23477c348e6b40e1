package app.action;

import app.files.Tag;

public interface ItemStoreListener {
    public void onInserted(Tag tag);
    public void onDeleted(Tag tag);
}
