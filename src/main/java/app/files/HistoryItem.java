package app.files;

import app.ui.itemview.BaseItemView;

/**
 * One entry of MainView's back/forward history: the view (list or thumbnails) a provider was
 * shown in, and the provider that goBack/goForward open again.
 */
public class HistoryItem {

	private final int subViewType;
	private final BaseItemView provider;

	public HistoryItem(int subViewType, BaseItemView provider) {
		this.subViewType = subViewType;
		this.provider = provider;
	}

	public BaseItemView getProvider() {
		return provider;
	}
}
