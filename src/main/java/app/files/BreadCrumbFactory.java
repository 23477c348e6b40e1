package app.files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.controlsfx.control.BreadCrumbBar;

import app.accountsetup.AppProfile;
import javafx.scene.control.TreeItem;

/**
 * Builds the bread crumb bar of a folder: one crumb per folder from the profile's top folder down
 * to the given item; choosing a crumb opens that folder in the main view.
 */
public class BreadCrumbFactory {

	private static final int MAX_CRUMBS = 256;

	public static BreadCrumbBar<FileItem> create(AppProfile profile, FileItem fileItem, MainView mainView) {
		List<FileItem> crumbs = new ArrayList<>();
		FileItem top = profile != null ? profile.getRootFileItem() : null;
		FileItem item = fileItem;
		while (item != null && crumbs.size() < MAX_CRUMBS) {
			crumbs.add(item);
			if (profile == null || (top != null && top.getStringId() != null && top.getStringId().equals(item.getStringId()))) {
				break;
			}
			FileItem parent = profile.getParentOf(item);
			if (parent == null || parent == item) {
				// a folder is its own parent there: climb by its parent path, up to the top folder
				String parentPath = item.getStringParentId();
				if (parentPath == null) {
					parent = null;
				} else if (top != null && parentPath.equals(top.getStringId())) {
					parent = top;
				} else {
					parent = profile.getFileItemByPath(parentPath, 0);
				}
			}
			item = parent;
		}
		Collections.reverse(crumbs);

		BreadCrumbBar<FileItem> breadCrumbBar = new BreadCrumbBar<>();
		breadCrumbBar.setAutoNavigationEnabled(false);
		breadCrumbBar.setCrumbFactory((TreeItem<FileItem> crumb) -> {
			FileItem value = crumb.getValue();
			return new BreadCrumbBar.BreadCrumbButton(value != null ? value.getName() : "");
		});
		if (!crumbs.isEmpty()) {
			TreeItem<FileItem> last = BreadCrumbBar.buildTreeModel(crumbs.toArray(new FileItem[0]));
			breadCrumbBar.setSelectedCrumb(last);
		}
		breadCrumbBar.setOnCrumbAction(event -> {
			FileItem selected = event.getSelectedCrumb().getValue();
			if (selected != null && mainView != null) {
				mainView.openFileItem(selected);
			}
		});
		return breadCrumbBar;
	}
}
