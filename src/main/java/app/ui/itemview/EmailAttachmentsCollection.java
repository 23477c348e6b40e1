/*
 * Shows the attachments of one email as a flat, non-tree list of files, read through the email
 * attachments profile each time load runs. load delegates to loadAttachments, which refreshes the
 * email item first and then hides deleted attachments unless the view's extra-info setting is on;
 * getBadgeIcon then gives any deleted ones that were kept a different badge. Rename, copy and drag
 * are allowed only under one app id, while select-all, delete, edit and paste are always off.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.DriveItemPane;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.MainView;

import java.util.ArrayList;
import java.util.List;

import app.accountsetup.AppProfile;
import app.accountsetup.AttachmentItem;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.EmailItem;

public class EmailAttachmentsCollection extends BaseItemView {

	public static final double ITEM_SCALE = 0.80;
	
	EmailAttachmentsProfile emailAttachmentsProfile;
	EmailItem emailItem;
	
	public EmailAttachmentsCollection(EmailAttachmentsProfile emailAttachmentsProfile, EmailItem emailItem) {
		super(9);
		
		this.emailAttachmentsProfile = emailAttachmentsProfile;
		this.emailItem = emailItem;
	}

	public AttachmentItem[] loadAttachments() {

		super.load();
		
		boolean alsoIncludeDeleted = getFileItemsView().getDisplaySettings().isExtraInfoShown();
		
		// The email is refreshed before its attachments are listed, so the listing works from the
		// item's current state.
		AppProfile.refreshFileItem(emailItem);
		
		AttachmentItem[] items = emailAttachmentsProfile.listAttachments(emailItem);
		
		// Filter out deleted items as necessary
		if (alsoIncludeDeleted) {
			return items;
		}
		
		// Only attachments whose isDeleted is false are kept, in their original order; e.g. three
		// items with the middle one deleted give a two-element array, and an empty listing gives
		// an empty array.
		ArrayList<AttachmentItem> snapshot = new ArrayList<>();
		for (AttachmentItem item : items) {
			if (!item.isDeleted()) {
				snapshot.add(item);
			}
		}
		
		return snapshot.toArray(new AttachmentItem[0]);
	}
		
	@Override
	public String getTitle() {
		return DP.getLabel(73) + " - " +
				emailItem.getSubject();
	}
	
	@Override
	public boolean isFileBased() {
			return true;
	}
	
	@Override
	public int getLayoutType() {
		return 5;
	}

	@Override
	public boolean canSelectAll() {
			return false;
	}
	@Override
	public boolean canDelete() {
			return false;
	}
	@Override
	public boolean canRename() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}
	@Override
	public boolean canCopy() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}
	@Override
	public boolean canEdit() {
			return false;
	}
	@Override
	public boolean canPaste() {
			return false;
	}
	@Override
	public boolean canDrag() {
		if (DP.getInstance().getAppConfig().getAppId()==3) {
			return true;
		}
		return false;
	}

	@Override
	public String getSubtitle() {
		return DP.getLabel(73) + " - " +
				emailItem.getSubject();
	}
	
	// Return the drive item containing this control
	@Override
	public DriveItemPane findDriveItem(MainView fileCollectionController) {
		for (DriveItemPane item : fileCollectionController.getMailItems()) {
			// The match is by identity, so the mail pane's user data must be this exact profile
			// object; with no match the result is null.
			if (item.getUserData()==emailAttachmentsProfile) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public BaseItemView copy() {
		return new EmailAttachmentsCollection(emailAttachmentsProfile, emailItem);
	}
	
	@Override
	public List<Integer> getAllowedIds() {
			return BASE_IDS;
	}

	@Override
	public javafx.scene.image.Image getBadgeIcon(FileItem fileItem) {
		// The cast assumes every item shown here is an AttachmentItem, as loadAttachments returns.
		AttachmentItem eaAttachmentItem = (AttachmentItem)fileItem;
		return eaAttachmentItem.isDeleted() ? FileTypeIcons.TRASH_EMAIL_ICON_32_ALT : FileTypeIcons.EMAIL_ATTACHMENT_ICON_32_ALT;
	}
	
	@Override
	public double getIconScale(FileItem fileItem) {
		return ITEM_SCALE;
	}

	@Override
	public AppProfile getProfile() {
			return emailAttachmentsProfile;
	}
		
	@Override
	public boolean isTree() {
			return false;
	}
	
	@Override
	public void dispose() {
		// The finished check makes every dispose call after the first do nothing.
		if (isFinished()) {
			return;
		}
		markFinished();
	}

	@Override
	public FileItem[] load() {
			return loadAttachments();
	}
}
