/*
 * Represents one file, folder or package entry, keeping most attributes as JavaFX properties that
 * views can bind to and the rest as plain fields. Display tags are derived lazily: the first
 * access to displayTagsProperty builds the text from the tags and registers a listener, so later
 * tag changes rebuild it. getEffectiveLocation falls back to the string id when no location is
 * set. buildFileItemKey composes a key from platform, device id, app id, profile and string id.
 */
package app.files;

import app.contenttype.ContentTypeInfo;
import app.model.Item;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;

public class FileItem implements Item{
	
	public int getLoadType() {
		return loadType;
	}
	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}


	/**
	 * Integer codes that tell apart a plain file, a folder and a package.
	 */
	public static final int KIND_FILE = 0;
	public static final int KIND_FOLDER = 1;
	public static final int KIND_PACKAGE = 2;
	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;
	public static final int ICON_SIZE=16;
	/**
	 * The load type the favorites loader passes when it looks up items by path.
	 */
	public static final int DEFAULT_LOAD_TYPE = 286331153;
	private int loadType;
	
	/**
	 * Observable holders, so bound views update when a setter changes a value.
	 */
	private final LongProperty id = new SimpleLongProperty();
	private final LongProperty parentId = new SimpleLongProperty();
	private final StringProperty stringId = new SimpleStringProperty();
	private final StringProperty stringParentId = new SimpleStringProperty();
	private final StringProperty uniqueId = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
	private final BooleanProperty isFile = new SimpleBooleanProperty();
	private final IntegerProperty type = new SimpleIntegerProperty();
	private final SimpleObjectProperty<ContentTypeInfo> contentType = new SimpleObjectProperty<>();
	private final StringProperty tags = new SimpleStringProperty();
	private final SimpleObjectProperty<DateValue> createdAt = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<DateValue> modifiedAt = new SimpleObjectProperty<>();
	private final LongProperty size = new SimpleLongProperty();

	
	/**
	 * A plain field, not a property, so setLocation does not notify any listener.
	 */
	private String location;
	/**
	 * Null until displayTagsProperty is first called.
	 */
	private StringProperty displayTags;
	/**
	 * Calls displayTagsProperty first so the property exists and holds the derived text before it
	 * is read.
	 */
	public String getDisplayTags() {
		displayTagsProperty();
		return this.displayTags.get();
	}
	public void setDisplayTags(String displayTags) {
		displayTagsProperty();
		this.displayTags.set(displayTags);
	}
	public StringProperty displayTagsProperty(){
		if(displayTags==null){
			this.displayTags = new SimpleStringProperty();
			String tagNames = buildDisplayTags();
			// The field is already non-null here, so the nested displayTagsProperty call inside
			// setDisplayTags returns at once instead of recursing.
			setDisplayTags(tagNames);
			// Registered only once, because the null check above guards it, and keeps the display
			// text in step with every later tag change.
			tags.addListener(new ChangeListener<String>() {
				
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					String tagNames = buildDisplayTags();
					setDisplayTags(tagNames);	
				}
			});
		}
		return displayTags;
	}
	private String buildDisplayTags() {
		// getTags never returns null, so tagNamesOf always receives a string.
		return TagUtils.tagNamesOf(getTags());	
	}
	
	/**
	 * Plain state values with no change notification, unlike the properties above.
	 */
	private int organizedStatus;
	private int profileId;
	private boolean isInDB;
	private boolean isEjectable;
	private boolean unModifiable;
	private boolean isHidden;
	private boolean childrenLoaded;
	private boolean isFilePackage;
	
	public int getOrganizedStatus() {
		return organizedStatus;
	}
	public void setOrganizedStatus(int organizedStatus) {
		this.organizedStatus = organizedStatus;
	}
	public int getProfileId() {
		return profileId;
	}
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	public boolean isInDB() {
		return isInDB;
	}
	public void setInDB(boolean isInDB) {
		this.isInDB = isInDB;
	}
	public boolean isEjectable() {
		return isEjectable;
	}
	public void setEjectable(boolean isEjectable) {
		this.isEjectable = isEjectable;
	}
	public boolean isUnModifiable() {
		return unModifiable;
	}
	public void setUnModifiable(boolean unModifyAble) {
		this.unModifiable = unModifyAble;
	}
	public boolean isHidden() {
		return isHidden;
	}
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	public boolean areChildrenLoaded() {
		return childrenLoaded;
	}
	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}
	public boolean isFilePackage() {
		return isFilePackage;
	}
	public void setFilePackage(boolean isFilePackage) {
		this.isFilePackage = isFilePackage;
	}
	private final SimpleObjectProperty<Image> image = new SimpleObjectProperty<>();
	
	public LongProperty idProperty() {
		return this.id;
	}


	public LongProperty parentIdProperty() {
		return this.parentId;
	}


	public StringProperty stringIdProperty() {
		return this.stringId;
	}


	public StringProperty stringParentIdProperty() {
		return this.stringParentId;
	}
	

	public StringProperty uniqueIdProperty() {
		return this.uniqueId;
	}
	
	
	public StringProperty nameProperty() {
		return this.name;
	}
	

	public BooleanProperty isFileProperty() {
		return this.isFile;
	}
	public IntegerProperty typeProperty(){
		return type;
	}
	public SimpleObjectProperty<ContentTypeInfo> contentTypeProperty() {
		return this.contentType;
	}
	
	public StringProperty tagsProperty() {
		return this.tags;
	}
	

	public SimpleObjectProperty<DateValue> createdAtProperty() {
		return this.createdAt;
	}
	
	public SimpleObjectProperty<DateValue> modifiedAtProperty() {
		return this.modifiedAt;
	}
	
	public LongProperty sizeProperty() {
		return this.size;
	}
	
	
	public SimpleObjectProperty<Image> imageProperty() {
		return this.image;
	}
	
	
	public FileItem() {
	}
	
	/**
	 * Goes through the setters so the values land in the bindable properties.
	 */
	public FileItem(long id, String name, boolean isFile,int type){
		setId(id);
		setName(name);
		setFile(isFile);
		setType(type);
	}
	
	@Override
	public String toString() {
		// Returns null when no name has been set.
		return getName();
	}
	
	public long getId() {
		return this.id.get();
	}

	public void setId(long id) {
		this.id.set(id);
	}

	public long getParentId() {
		return this.parentId.get();
	}

	public void setParentId(long id) {
		this.parentId.set(id);
	}

	public String getStringId() {
		return this.stringId.get();
	}

	public void setStringId(String id) {
		this.stringId.set(id);
	}

	public String getStringParentId() {
		return this.stringParentId.get();
	}

	public void setStringParentId(String id) {
		this.stringParentId.set(id);
	}

	public String getUniqueId() {
		return this.uniqueId.get();
	}

	public void setUniqueId(String id) {
		this.uniqueId.set(id);
	}

	public String getName() {
		return this.name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public boolean isFile() {
		return this.isFile.get();
	}

	public void setFile(boolean isFile) {
		this.isFile.set(isFile);
	}
	public int getType(){
		return this.type.get();
	}
	
	public void setType(int type){
		this.type.set(type);
	}

	public ContentTypeInfo getContentType() {
		return this.contentType.get();
	}

	public void setContentType(ContentTypeInfo contentType) {
		this.contentType.set(contentType);
	}

	

	public String getTags() {
		// A null value is replaced by an empty string and stored; because null to "" is a change,
		// any attached display-tags listener runs once.
		if(this.tags.get()==null) {
			this.tags.set("");
		}
		return this.tags.get();
	}

	public void setTags(String tags) {
		this.tags.set(tags);
	}


	public DateValue getCreatedAt() {
		return this.createdAt.get();
	}

	public void setCreatedAt(DateValue createdAt) {
		this.createdAt.set(createdAt);
	}
	
	public DateValue getModifiedAt() {
		return this.modifiedAt.get();
	}

	public void setModifiedAt(DateValue modifiedAt) {
		this.modifiedAt.set(modifiedAt);
	}

	public long getSize() {
		return this.size.get();
	}

	public void setSize(long size) {
		this.size.set(size);
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	public Image getImage() {
		return this.image.get();
	}

	public void setImage(Image image) {
		this.image.set(image);
	}
	
	
	/**
	 * Example: with a blank location and string id "42", this returns "42"; with location "/tmp/a"
	 * it returns "/tmp/a".
	 */
	public String getEffectiveLocation() {
		if(!AppWindow.isBlank(location)) {
			return location;
		}
		return getStringId();
	}
	
	/**
	 * The profile looked up by profileId must exist, since its type goes into the key. Example on
	 * Windows with device id "d1", app id "x", profileId 3, profile type 1 and stringId "42":
	 * "f_a_x_v_2_s_0_W_d1_pi_3_pt_1_i_42".
	 */
	public static String buildFileItemKey(String stringId, DatabaseManager2 project,int profileId) {
		String session = "";
		if(Env.isMac()) {
			session = "0_M_"+project.getDeviceId();
		}
		else if(Env.isWindows()) {
			session = "0_W_"+project.getDeviceId();
		}
		else {
			session = "0_O_"+project.getDeviceId();
		}
		String fileItemKey = "f_" + "a_" + DP.getInstance().getAppConfig().getAppId()
				+"_"+"v_"+2+"_"+
				"s_"+session+"_pi_"+profileId+"_pt_"+project.getProfile(profileId).getProfileType()+"_i_"+stringId;
		return fileItemKey;
	}

	/**
	 * Unlike getEffectiveLocation, this gives the stored location with no fallback, so it may be
	 * null or blank.
	 */
	public String getRawLocation(){
		return location;
	}
	public boolean isAvailable() {
		return true;
	}
	public void copyFrom(FileItem fileItem) {
		
	}
}
