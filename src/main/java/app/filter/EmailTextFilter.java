/*
 * Matches file items against a search text, and for emails and attachments also searches the
 * email's subject and sender.
 */
package app.filter;

import app.accountsetup.AttachmentItem;
import app.accountsetup.EmailItem;
import app.files.FileItem;

public class EmailTextFilter extends FileItemFilter {

    String text;

    public EmailTextFilter(String text) {
        this.text = text;
    }

    @Override
    public boolean matches(FileItem fileItem) {
        
        // An attachment is searched by its own name plus the subject and sender of the email it
        // belongs to, an email by its name, subject and sender, and any other item only by its
        // name. Only these fields are lowercased, so the text must already be lowercase for a
        // case-insensitive match.
        if (fileItem instanceof AttachmentItem) {
            
            AttachmentItem attachmentItem = (AttachmentItem)fileItem;
            EmailItem emailItem = attachmentItem.getEmailItem();

            if (fileItem.getName().toLowerCase().contains(text) ||
                emailItem.getSubject().toLowerCase().contains(text) ||
                emailItem.getFrom().toLowerCase().contains(text)) {
                return true;
            }
            
        } else if (fileItem instanceof EmailItem) {
            
            EmailItem emailItem = (EmailItem)fileItem;

            if (fileItem.getName().toLowerCase().contains(text) ||
                emailItem.getSubject().toLowerCase().contains(text) ||
                emailItem.getFrom().toLowerCase().contains(text)) {
                return true;
            }
            
        } else {
            return fileItem.getName().toLowerCase().contains(text);
        }
        
        return false;
    }

}
