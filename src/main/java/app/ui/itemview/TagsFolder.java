/*
 * Shows every tag as a TagItem and gives a single selected tag a context menu. The three menu
 * items are fields built once in the constructor. createMenuItems decides which ones to show, and
 * runMenuAction finds the chosen action by comparing the clicked item by identity with those same
 * fields. So both methods need the fields to stay the same instances until dispose clears them.
 * Exactly one selected tag gives the view item plus one of two others, chosen by whether the tag
 * is inactive; zero or several tags give no menu. Almost every editing, drag, drop and paste
 * capability is turned off.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.AppWindowController;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.IconImages;
import app.files.LibraryManager;
import app.files.Tag;
import app.files.TagItem;
import app.action.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;

// ====================================================================================================
public class TagsFolder extends BaseItemView {
	/**
	 * Kept as fields because runMenuAction finds the action by comparing references against these
	 * instances.
	 */
	MenuItem viewTagItem = new MenuItem();
	MenuItem unfavoriteTagItem = new MenuItem();
	MenuItem favoriteTagItem = new MenuItem();
	
	// -----------------------------------------------------------------------------------------------------
	public TagsFolder() {
		super(5);
		
		// Each item carries a HashMap user data with a TYPE entry: 14, 15 and 16 in order.
		viewTagItem.setUserData(new HashMap());
		unfavoriteTagItem.setUserData(new HashMap());
		favoriteTagItem.setUserData(new HashMap());
		((HashMap)viewTagItem.getUserData()).put("TYPE", 14);
		((HashMap)unfavoriteTagItem.getUserData()).put("TYPE", 15);
		((HashMap)favoriteTagItem.getUserData()).put("TYPE", 16);
		
	}

	// -----------------------------------------------------------------------------------------------------
	public TagItem[] loadTagItems() {
		// Calls the base load directly because load() here leads back to this method.
		super.load();
		
		Tag[] tags = DatabaseManager2.getInstance().getTags(false, true);
		
		// One TagItem per tag, in the order getTags returns them; no tags gives an empty array.
		TagItem[] tagFileItems = new TagItem[tags.length];
		for (int i = 0; i < tags.length; i++) {
			tagFileItems[i] = new TagItem(tags[i]);
		}
		return tagFileItems;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getTitle() {
		return DP.getLabel(243);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getSubtitle() {
		return DP.getLabel(243);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isFileBased() {
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public int getLayoutType() {
		return 3;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public BaseItemView copy() {
		return new TagsFolder();
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public List<Integer> getAllowedIds() {
		return PAIR_IDS;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public Image getIcon(FileItem fileItem) {
		Image displayIcon;
		if (fileItem instanceof TagItem) {
			TagItem tagItem = (TagItem)fileItem;
			Tag tag = tagItem.getTag();
			// Inactive tags get inactiveTagIconLarge; active tags and anything that is not a
			// TagItem get hugeIcon322.
			if (tag.isInactive()) {
				displayIcon = IconImages.inactiveTagIconLarge;
			}
			else {
				displayIcon = IconImages.hugeIcon322;
			}
		}
		else {
			displayIcon = IconImages.hugeIcon322;
		}		
		return displayIcon;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canSelectAll() {
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean canDrag() {
		return false;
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
	public boolean canPaste() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean supportsDrop() {
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean hasPendingAction() {
		return true;
	}
			
	// -----------------------------------------------------------------------------------------------------
	@Override
	public ArrayList<MenuItem> createMenuItems(FileItem[] fileItems) {
		ArrayList<Tag> tags = new ArrayList();
		// Items that are not TagItems are skipped, so they don't count toward the single-tag
		// check.
		for(FileItem fileItem : fileItems) {
			if (fileItem instanceof TagItem) {
				TagItem tagItem = (TagItem)fileItem;
				tags.add(tagItem.getTag());
			}
		}

		if (tags.size() > 0) {
			ArrayList<MenuItem> menuItems = new ArrayList();

			// A menu is built only for exactly one tag; for example, two selected tags skip this
			// and return null.
			if (tags.size() == 1) {
				Tag tag = tags.get(0);
				viewTagItem.setText(DP.getLabel(335));
				menuItems.add(viewTagItem);
				// An inactive tag gets the item labelled 336, any other tag the item labelled 337;
				// the view item comes first either way.
				if (tag.isInactive()) {
					unfavoriteTagItem.setText(DP.getLabel(336));
					menuItems.add(unfavoriteTagItem);
				}
				else {
					favoriteTagItem.setText(DP.getLabel(337));
					menuItems.add(favoriteTagItem);
				}
				return menuItems;
			}
		}
		// Reached with zero tags or with more than one.
		return null;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public void runMenuAction(AppWindowController appWindow, MenuItem menuItem, FileItem[] fileItems, Mapper<Void, String> afterActionCallback) {
		ArrayList<Tag> tags = new ArrayList();
		for(FileItem fileItem : fileItems) {
			if (fileItem instanceof TagItem) {
				TagItem tagItem = (TagItem)fileItem;
				tags.add(tagItem.getTag());
			}
		}

		if (tags.size() > 0) {
			// With several tags this returns without running anything and without calling the
			// callback.
			if (tags.size() != 1) {
				return;
			}
			
			Tag tag = tags.get(0);
			// The menu item is matched by reference against the fields, so it only matches items
			// from this instance's createMenuItems.
			if (menuItem == viewTagItem) {
				getFileItemsView().getFileCollectionController().openResults(new TagSearchFolder(tag));
				afterActionCallback.apply((Void)null);
			}
			else if (menuItem == unfavoriteTagItem) {
				// The unfavorite item removes the tag with removeTag, then the callback runs.
				LibraryManager.getInstance().removeTag(tag);
				afterActionCallback.apply((Void)null);
			}
			else if (menuItem == favoriteTagItem) {
				// The favorite item calls deleteTag on the library manager, then the callback
				// runs.
				LibraryManager.getInstance().deleteTag(tag);
				afterActionCallback.apply((Void)null);
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean supportsSearch() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isTree() {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public void dispose() {
		// The guard keeps a second dispose from running the cleanup again; after the first, the
		// three menu item fields are null.
		if (isFinished()) {
			return;
		}
		markFinished();
		viewTagItem = null;
		unfavoriteTagItem = null;
		favoriteTagItem = null;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public FileItem[] load() {
		return loadTagItems();
	}
	
}
