package app.ui.itemview;

/**
 * A view with nothing to show yet: the main view hides its panes for it and opens the profile
 * editor so that a profile can be added (MainView.openResults).
 */
public class BlankItemView extends EmptyItemView {

	public BlankItemView() {
		super(TYPE_12);
	}

	@Override
	public BaseItemView copy() {
		return new BlankItemView();
	}
}
