package app.ui.itemview;

/**
 * The top of the attachments app when it has no mail profile yet (OpenAttachmentsAction): nothing
 * to list, so the window opens the profile editor to add one (see BlankItemView).
 */
public class RootFolder extends BlankItemView {

	public RootFolder() {
		super();
	}

	@Override
	public BaseItemView copy() {
		return new RootFolder();
	}
}
