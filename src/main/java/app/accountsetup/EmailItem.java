package app.accountsetup;

import app.files.FileItem;
import com.pelrivo.app.DateValue;

/**
 * A downloaded mail of an EmailAttachmentsProfile: its subject, sender, received time and the
 * number of files kept for it (its attachments plus the mail itself).
 */
public class EmailItem extends FileItem implements DeletableItem {

	private String subject;
	private String from;
	private DateValue receivedTime;
	private int attachmentsCount;
	private boolean deleted;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public DateValue getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(DateValue receivedTime) {
		this.receivedTime = receivedTime;
	}

	public int getAttachmentsCount() {
		return attachmentsCount;
	}

	public void setAttachmentsCount(int attachmentsCount) {
		this.attachmentsCount = attachmentsCount;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
