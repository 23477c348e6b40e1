/*
 * Turns the favorites list into a view's items. load() goes to loadFavoriteItems, which runs the
 * base load and then reads every entry from the FavoritesManager singleton. Only the entries that
 * have a file item are kept, and they are returned as an array. The other overrides fix how the
 * view looks and what it allows: it is file based and shown as a tree with layout type 2, and
 * delete, rename, copy and edit are all turned off. Every item gets the same badge at a fixed
 * scale. There is no background work, so dispose only marks the view finished.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.FavoriteItem;
import app.files.FavoritesManager;
import app.files.FileItem;
import app.files.IconImages;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

// ====================================================================================================
public class FavoritesFolder extends BaseItemView {
	
	// -----------------------------------------------------------------------------------------------------
	public FavoritesFolder() {
		// The base constructor gets 3; each view class in this package passes its own value (1, 2,
		// 3, 5 or 10).
		super(3);
	}

	// -----------------------------------------------------------------------------------------------------
	public FileItem[] loadFavoriteItems() {
		// This calls the base version directly because load() in this class calls this method, so
		// calling load() here would recurse without end.
		super.load();
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

		// The list is rebuilt from the manager on every load, so a reload picks up favorites added
		// or removed since the last one.
		FavoriteItem[] favoriteItems = FavoritesManager.getInstance().getItems();
		for (FavoriteItem favoriteItem : favoriteItems) {
			// Favorites whose file item is null are skipped, so the result can be shorter than the
			// favorites list; for example, 5 favorites with 2 null file items give an array of 3.
			// No favorites gives an empty array, never null.
			if (favoriteItem.getFileItem() != null) {
				fileItems.add(favoriteItem.getFileItem());
			}
		}

		return fileItems.toArray(new FileItem[0]);
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getTitle() {
		// Title and subtitle return the same label.
		return DP.getLabel(242);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getSubtitle() {
		return DP.getLabel(242);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isFileBased() {
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public int getLayoutType() {
		return 2;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public BaseItemView copy() {
		return new FavoritesFolder();
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public List<Integer> getAllowedIds() {
		// Uses the base PAIR_IDS list as is, the same list TagsFolder returns.
		return PAIR_IDS;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canDelete() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canRename() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canCopy() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canEdit() {
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public javafx.scene.image.Image getBadgeIcon(FileItem pairItem) {
		// The pair item is ignored, so every item gets the tag panel icon, drawn at the fixed
		// scale of 0.4 returned below.
		return IconImages.tagPanelIcon;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public double getIconScale(FileItem pairItem) {
		return 0.4;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isControl(FileItem controlFileItem) {
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isTree() {
		return true;
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public void dispose() {
		// A second dispose returns here; no searches or threads belong to this view, so marking it
		// finished is all the cleanup there is.
		if (isFinished()) {
			return;
		}
		markFinished();
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public FileItem[] load() {
		// The base class reaches the item list through this override, so all loading goes through
		// loadFavoriteItems.
		return loadFavoriteItems();
	}
}
