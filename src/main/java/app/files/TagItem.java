/*
 * Shows a Tag as a FileItem with profile id -1. refresh copies the tag's name and picks the active
 * or inactive icon, and isAvailable always returns false.
 */
package app.files;

public class TagItem extends FileItem {
	
	private Tag tag;

	public TagItem(Tag tag) {
		this.tag = tag;
		setProfileId(-1);
		refresh();
	}
	public void refresh() {
		setName(tag.getName());
		if(tag.isInactive()) {
			setImage(IconImages.inactiveTagIcon);
		}else {
			setImage(IconImages.activeTagIcon);
		}
	}

	public Tag getTag() {
		return tag;
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}

}
