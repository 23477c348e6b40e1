package app.accountsetup;

import app.files.FileItem;

/**
 * One attachment file of a downloaded mail; its location is the saved file.
 */
public class AttachmentItem extends FileItem implements DeletableItem {

	private EmailItem emailItem;
	private boolean deleted;

	public EmailItem getEmailItem() {
		return emailItem;
	}

	public void setEmailItem(EmailItem emailItem) {
		this.emailItem = emailItem;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
