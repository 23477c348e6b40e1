package app.action;

import app.search.SearchInfo;

public interface ItemChangeListener {
    public void onAdded(SearchInfo addedSearchInfo);
    public void onRemoved(SearchInfo removedSearchInfo);
}
