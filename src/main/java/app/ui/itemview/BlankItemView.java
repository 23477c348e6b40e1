package app.ui.itemview;

import app.files.FileItem;

/**
 * A view with nothing to show yet: the main view hides its panes for it and opens the profile
 * editor so that a profile can be added (MainView.openResults).
 */
public class BlankItemView extends BaseItemView {

	public BlankItemView() {
		super(TYPE_12);
	}

	@Override
	public FileItem[] load() {
		super.load();
		return new FileItem[0];
	}

	@Override
	public boolean isFileBased() {
		return true;
	}

	@Override
	public int getLayoutType() {
		return 0;
	}

	@Override
	public void dispose() {
		markFinished();
	}

	@Override
	public BaseItemView copy() {
		return new BlankItemView();
	}

	@Override
	public String getSubtitle() {
		return "";
	}

	@Override
	public boolean isTree() {
		return false;
	}

	@Override
	public boolean canRefresh() {
		return false;
	}

	@Override
	public boolean canPaste() {
		return false;
	}

	@Override
	public boolean supportsDrop() {
		return false;
	}
}
