package app.ui.itemview;

import app.files.FileItem;

/**
 * A view with no items, shown in place of a view whose profile went away.
 */
public class EmptyItemView extends BaseItemView {

	public EmptyItemView() {
		this(TYPE_11);
	}

	protected EmptyItemView(int viewType) {
		super(viewType);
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
		return new EmptyItemView();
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
