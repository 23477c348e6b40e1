package app.accountsetup;

import app.action.Mapper;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.error.FolderExistsException;
import app.error.ItemModifyException;
import app.fileview.ActionRecord;
import app.files.AppWindowManager;
import app.files.AttributeValue;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.Tag;
import app.files.TagConstants;
import app.files.TagUtils;
import app.scan.ScanBookStore;
import app.search.SearchInfo;
import app.search.engine.ProfileSearcher;
import app.search.engine.SearchCallback;
import app.search.engine.SpotlightSearcher;
import app.toolkit.AppLogger;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import com.pelrivo.app.PlatformSupport;
import com.pelrivo.dp.AppWindow;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * The profile of the local disk (type 0: the whole machine, its roots and drives) or of one local
 * folder added as a drive (type 1, config {"path","name"}). Items are the files and folders on
 * disk: their location and string id are the absolute path, their id is 0 (they are not stored
 * in a database). Tags and the organized status are kept as attributes of the file through the
 * platform layer (PlatformSupport), which the OS search and the views read.
 */
public class FileSystemProfile extends AppProfile {

	/**
	 * Names of the attributes kept on files through the platform layer.
	 */
	public interface AttributeKeys {
		/** the string ids of the item's tags, as a comma-wrapped list ",a,b," */
		String tagIdsAttribute = "OMTagIds";
		/** the names of the item's tags, as a comma-wrapped list */
		String tagNamesAttribute = "OMTagNames";
		/** 0 new, 1 skipped, 2 organized */
		String organizedStatusAttribute = "OMOrganizedStatus";
	}

	/** the unique ids of the item's tags, in the order of tagIdsAttribute */
	static final String TAG_UNIQUE_IDS_ATTRIBUTE = "OMTagUniqueIds";

	static final String CONFIG_PATH = "path";
	static final String CONFIG_NAME = "name";

	public static final int STATUS_NONE = 0;
	public static final int STATUS_SKIPPED = 1;
	public static final int STATUS_ORGANIZED = 2;

	/** id of the virtual root item whose children are the roots / drives */
	static final long ROOT_ID = 1;

	private String config;
	private File rootFolder;
	private String rootName;

	// ------------------------------------------------------------------ config

	@Override
	public void loadConfig(String config) throws Exception {
		this.config = config;
		if (!AppWindow.isBlank(config)) {
			JSONObject jsonObject = new JSONObject(config);
			if (jsonObject.has(CONFIG_PATH)) {
				rootFolder = new File(jsonObject.getString(CONFIG_PATH));
			}
			rootName = jsonObject.optString(CONFIG_NAME, null);
			if (AppWindow.isBlank(rootName) && rootFolder != null) {
				rootName = rootFolder.getName();
			}
		}
	}

	/**
	 * The JSON config of a local folder profile.
	 */
	public static String buildConfig(String path, String name) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(CONFIG_PATH, path);
		jsonObject.put(CONFIG_NAME, name);
		return jsonObject.toString();
	}

	@Override
	public String getTypeName() {
		return config;
	}

	@Override
	public String getProfileKey() {
		if (rootFolder != null) {
			return rootFolder.getAbsolutePath();
		}
		return "";
	}

	/**
	 * The folder a type 1 profile is rooted at; null for the machine's profile.
	 */
	public File getRootFolder() {
		return rootFolder;
	}

	@Override
	public boolean canSearch() {
		return true;
	}

	@Override
	public boolean canEditNames() {
		return true;
	}

	@Override
	public boolean canUpload() {
		return false;
	}

	@Override
	public boolean canDownload() {
		return false;
	}

	@Override
	public int getMaxDepth() {
		// items are matched by their location
		return 0;
	}

	// ------------------------------------------------------------------ platform

	protected PlatformSupport getPlatform() {
		return DP.getInstance().getPlatform();
	}

	/**
	 * The id of the profile holding a path: a local folder profile whose folder contains it, else
	 * the machine's profile (0).
	 */
	public static int getAppProfileId(String path) {
		if (path != null) {
			AppProfile[] appProfiles = DatabaseManager2.getInstance().getAdditionalProfiles();
			for (AppProfile appProfile : appProfiles) {
				if (appProfile instanceof FileSystemProfile) {
					File folder = ((FileSystemProfile) appProfile).getRootFolder();
					if (folder != null && isInside(new File(path), folder)) {
						return appProfile.getProfileId();
					}
				}
			}
		}
		return 0;
	}

	static boolean isInside(File file, File folder) {
		String folderPath = folder.getAbsolutePath();
		String filePath = file.getAbsolutePath();
		return filePath.equals(folderPath) || filePath.startsWith(folderPath.endsWith(File.separator)
				? folderPath : folderPath + File.separator);
	}

	// ------------------------------------------------------------------ items

	@Override
	public FileItem createFileItem() {
		return new FileItem();
	}

	@Override
	public void registerFileItem(FileItem child) {
		// local items are not stored
	}

	boolean isScanBook(File dir) {
		return dir.isDirectory() && new File(dir, DP.getString(141)).isFile()
				&& new File(dir, DP.getString(475)).isDirectory();
	}

	boolean isPackage(File dir) {
		if (!Env.isMac()) {
			return false;
		}
		try {
			return DP.getInstance().isFilePackageAtPath(dir.getAbsolutePath());
		} catch (Throwable t) {
			AppLogger.logException(t);
			return false;
		}
	}

	/**
	 * Builds the item of a file or folder on disk, with its tags and organized status read from its
	 * attributes; null if it does not exist.
	 */
	public FileItem buildFileItem(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		FileItem fileItem = createFileItem();
		String path = file.getAbsolutePath();
		String name = file.getName();
		if (name.isEmpty()) {
			name = path;
		}
		fileItem.setName(name);
		fileItem.setProfileId(getProfileId());
		fileItem.setLocation(path);
		fileItem.setStringId(path);
		File parent = file.getParentFile();
		if (parent != null) {
			fileItem.setStringParentId(parent.getAbsolutePath());
		}
		fileItem.setInDB(false);
		fileItem.setChildrenLoaded(false);

		ContentTypeRegistry registry = ContentTypeRegistry.getInstance();
		if (file.isDirectory()) {
			if (isScanBook(file)) {
				fileItem.setFile(false);
				fileItem.setFilePackage(true);
				fileItem.setType(FileTypeIcons.SCANNED_TYPE);
				fileItem.setContentType(registry.getItemType());
			} else if (isPackage(file)) {
				fileItem.setFile(false);
				fileItem.setFilePackage(true);
				fileItem.setType(FileTypeIcons.PACKAGE_TYPE);
				fileItem.setContentType(registry.getPackageType());
			} else {
				fileItem.setFile(false);
				fileItem.setType(FileTypeIcons.FOLDER_KIND);
				fileItem.setContentType(registry.getFolderType());
			}
		} else {
			fileItem.setFile(true);
			ContentTypeInfo contentType = contentTypeOf(file);
			fileItem.setContentType(contentType);
			int fileType = contentType != null ? contentType.getFileType() : FileTypeIcons.DEFAULT_TYPE;
			if (fileType < FileTypeIcons.DEFAULT_TYPE) {
				fileType = FileTypeIcons.DEFAULT_TYPE;
			}
			fileItem.setType(fileType);
			fileItem.setSize(file.length());
		}

		try {
			BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			fileItem.setCreatedAt(new DateValue(new Date(attributes.creationTime().toMillis())));
			fileItem.setModifiedAt(new DateValue(new Date(attributes.lastModifiedTime().toMillis())));
		} catch (Exception e) {
			fileItem.setCreatedAt(new DateValue(new Date(file.lastModified())));
			fileItem.setModifiedAt(new DateValue(new Date(file.lastModified())));
		}
		fileItem.setHidden(file.isHidden());
		fileItem.setUnModifiable(!file.canWrite());

		readAttributes(fileItem);
		return fileItem;
	}

	ContentTypeInfo contentTypeOf(File file) {
		ContentTypeInfo contentType = null;
		try {
			contentType = getPlatform().open(file.getAbsolutePath());
		} catch (Throwable t) {
			AppLogger.logException(t);
		}
		if (contentType == null) {
			contentType = contentTypeOf(file.getName());
		}
		return contentType;
	}

	/**
	 * The content type a file name's extension stands for.
	 */
	static ContentTypeInfo contentTypeOf(String name) {
		int dot = name.lastIndexOf('.');
		return ContentTypeRegistry.getInstance().getByExtension(dot >= 0 ? name.substring(dot) : "");
	}

	/**
	 * Reads the tags and the organized status kept as attributes of the item's file.
	 */
	void readAttributes(FileItem fileItem) {
		String path = fileItem.getLocation();
		String[] names = { AttributeKeys.tagIdsAttribute, TAG_UNIQUE_IDS_ATTRIBUTE, AttributeKeys.tagNamesAttribute,
				AttributeKeys.organizedStatusAttribute };
		int[] types = { PlatformSupport.TYPE_SINGLE, PlatformSupport.TYPE_SINGLE, PlatformSupport.TYPE_SINGLE,
				PlatformSupport.TYPE_SINGLE };
		Object[] values = getPlatform().getAttributes(path, names, types);
		if (values == null) {
			return;
		}
		String[] tagStringIds = parseList((String) values[0]);
		if (tagStringIds.length > 0) {
			String[] tagUniqueIds = fit(parseList((String) values[1]), tagStringIds.length);
			String[] tagNames = fit(parseList((String) values[2]), tagStringIds.length);
			Tag[] tags = TagUtils.tagsFromStrings(new String[][] { tagStringIds, tagUniqueIds, tagNames });
			fileItem.setTags(TagUtils.tagIdsString(tags));
		}
		fileItem.setOrganizedStatus(parseStatus((String) values[3]));
	}

	static int parseStatus(String value) {
		if (!AppWindow.isBlank(value)) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				AppLogger.logException(e);
			}
		}
		return STATUS_NONE;
	}

	static String[] fit(String[] values, int length) {
		return values.length == length ? values : Arrays.copyOf(values, length);
	}

	/**
	 * ",a,b," → {"a","b"}
	 */
	static String[] parseList(String value) {
		ArrayList<String> list = new ArrayList<>();
		if (value != null) {
			for (String part : value.split(TagConstants.commaSeparator)) {
				if (!AppWindow.isBlank(part)) {
					list.add(part.trim());
				}
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * {"a","b"} → ",a,b,"; an empty list gives "".
	 */
	static String joinList(List<String> values) {
		if (values.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(TagConstants.commaSeparator);
		for (String value : values) {
			sb.append(value).append(TagConstants.commaSeparator);
		}
		return sb.toString();
	}

	File fileOf(FileItem fileItem) {
		String path = fileItem.getEffectiveLocation();
		return path != null ? new File(path) : null;
	}

	/**
	 * The item's file, which must exist.
	 */
	File existingFileOf(FileItem fileItem) throws ItemModifyException {
		File file = fileOf(fileItem);
		if (file == null || !file.exists()) {
			throw new ItemModifyException();
		}
		return file;
	}

	/**
	 * The virtual root whose children are the roots / drives of this profile.
	 */
	@Override
	public FileItem getRootFileItem() {
		if (rootFolder != null) {
			FileItem fileItem = buildFileItem(rootFolder);
			if (fileItem != null) {
				markRoot(fileItem, FileTypeIcons.LOCAL_DRIVE_TYPE);
				fileItem.setName(AppWindow.isBlank(rootName) ? fileItem.getName() : rootName);
				return fileItem;
			}
		}
		FileItem fileItem = createFileItem();
		fileItem.setId(ROOT_ID);
		fileItem.setParentId(0);
		fileItem.setProfileId(getProfileId());
		fileItem.setName(rootName != null ? rootName : "");
		fileItem.setFile(false);
		fileItem.setType(FileTypeIcons.HARD_DRIVE_TYPE);
		fileItem.setContentType(ContentTypeRegistry.getInstance().getVolumeType());
		fileItem.setUnModifiable(true);
		return fileItem;
	}

	void markRoot(FileItem fileItem, int type) {
		fileItem.setParentId(ROOT_ID);
		fileItem.setType(type);
		fileItem.setContentType(ContentTypeRegistry.getInstance().getVolumeType());
		fileItem.setUnModifiable(true);
	}

	/**
	 * The roots of this machine (drives and mounted volumes) and the folders added as local drives;
	 * for a local drive profile, its folder.
	 */
	@Override
	public FileItem[] getRootFileItems() {
		ArrayList<FileItem> fileItems = new ArrayList<>();
		if (rootFolder != null) {
			FileItem fileItem = getRootFileItem();
			if (fileItem.getId() != ROOT_ID) {
				fileItems.add(fileItem);
			}
			return fileItems.toArray(new FileItem[0]);
		}
		ArrayList<File> roots = new ArrayList<>();
		if (Env.isMac()) {
			File[] volumes = new File("/Volumes").listFiles();
			if (volumes != null) {
				roots.addAll(Arrays.asList(volumes));
			}
		}
		if (roots.isEmpty()) {
			File[] listRoots = File.listRoots();
			if (listRoots != null) {
				roots.addAll(Arrays.asList(listRoots));
			}
		}
		for (File root : roots) {
			FileItem fileItem = buildFileItem(root);
			if (fileItem != null) {
				boolean ejectable = isEjectable(root);
				markRoot(fileItem, ejectable ? FileTypeIcons.USB_DRIVE_TYPE : FileTypeIcons.HARD_DRIVE_TYPE);
				fileItem.setEjectable(ejectable);
				fileItems.add(fileItem);
			}
		}
		DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
		for (AppProfile appProfile : appDatabase.getAdditionalProfiles()) {
			if (appProfile instanceof FileSystemProfile && appProfile != this) {
				fileItems.addAll(Arrays.asList(appProfile.getRootFileItems()));
			}
		}
		return fileItems.toArray(new FileItem[0]);
	}

	boolean isEjectable(File root) {
		try {
			if (Env.isMac()) {
				// the boot volume is a link to "/"
				return !root.getCanonicalPath().equals("/");
			} else if (Env.isWindows()) {
				// 2: removable drive
				return DP.getInstance().getDriveTypeNativeWIN(root.getAbsolutePath()) == 2;
			}
		} catch (Throwable t) {
			AppLogger.logException(t);
		}
		return false;
	}

	public boolean ejectDrive(FileItem driveFileItem) {
		if (!driveFileItem.isEjectable()) {
			return false;
		}
		try {
			String res = DP.getInstance().unmountAndEjectDevice(driveFileItem.getLocation());
			return AppWindow.isBlank(res);
		} catch (Throwable t) {
			AppLogger.logException(t);
			return false;
		}
	}

	@Override
	public FileItem getFileItemById(long id, int loadType) {
		if (id == ROOT_ID) {
			return getRootFileItem();
		}
		return null;
	}

	@Override
	public FileItem getFileItemByPath(String path, int loadType) {
		if (AppWindow.isBlank(path)) {
			return null;
		}
		FileItem fileItem = buildFileItem(new File(path));
		if (fileItem != null) {
			fileItem.setLoadType(loadType);
		}
		return fileItem;
	}

	public FileItem findFileItem(String path, int loadType) {
		return getFileItemByPath(path, loadType);
	}

	@Override
	public FileItem[] getChildFileItems(FileItem parentFileItem) {
		if (parentFileItem.getId() == ROOT_ID && AppWindow.isBlank(parentFileItem.getLocation())) {
			return getRootFileItems();
		}
		ArrayList<FileItem> fileItems = new ArrayList<>();
		File folder = fileOf(parentFileItem);
		File[] files = folder != null ? folder.listFiles() : null;
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().equals(Env.SUFFIX_OMD)) {
					continue;
				}
				FileItem fileItem = buildFileItem(file);
				if (fileItem != null) {
					fileItems.add(fileItem);
				}
			}
		}
		parentFileItem.setChildrenLoaded(true);
		return fileItems.toArray(new FileItem[0]);
	}

	/**
	 * The folder an item stands for: a folder is its own, a file (or package) is in its parent
	 * folder. MainView opens a folder's view and SavedSearchFolder searches in the shown folder
	 * through it.
	 */
	@Override
	public FileItem getParentOf(FileItem fileItem) {
		if (isFolder(fileItem)) {
			return fileItem;
		}
		File file = fileOf(fileItem);
		if (file == null) {
			return null;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent == null) {
			return null;
		}
		if (rootFolder != null && parent.getAbsoluteFile().equals(rootFolder.getAbsoluteFile())) {
			return getRootFileItem();
		}
		return buildFileItem(parent);
	}

	@Override
	public void reloadFileItem(FileItem fileItem, int loadType) {
		flushFileItem(fileItem);
	}

	/**
	 * Refreshes the item from disk: size, dates, hidden flag, tags and status.
	 */
	@Override
	public void flushFileItem(FileItem fileItem) {
		File file = fileOf(fileItem);
		if (file == null || fileItem.getId() == ROOT_ID) {
			return;
		}
		FileItem fresh = buildFileItem(file);
		if (fresh != null) {
			fileItem.setSize(fresh.getSize());
			fileItem.setModifiedAt(fresh.getModifiedAt());
			fileItem.setCreatedAt(fresh.getCreatedAt());
			fileItem.setHidden(fresh.isHidden());
			fileItem.setTags(fresh.getTags());
			fileItem.setOrganizedStatus(fresh.getOrganizedStatus());
		}
	}

	/**
	 * The organized status of a path (0: neither organized nor skipped).
	 */
	@Override
	public int getFileIdByPath(String path) {
		return parseStatus(getPlatform().getAttribute(path, AttributeKeys.organizedStatusAttribute));
	}

	/**
	 * Marks a path (and with recursively, everything inside a folder) organized.
	 */
	@Override
	public boolean setOption(String path, boolean recursively) {
		return writeStatus(new File(path), STATUS_ORGANIZED, recursively);
	}

	/**
	 * Marks a path (and with recursively, everything inside a folder) skipped.
	 */
	@Override
	public boolean clearOption(String path, boolean recursively) {
		return writeStatus(new File(path), STATUS_SKIPPED, recursively);
	}

	boolean writeStatus(File file, int status, boolean recursively) {
		if (!file.exists()) {
			return false;
		}
		boolean res = getPlatform().setAttribute(file.getAbsolutePath(), AttributeKeys.organizedStatusAttribute,
				String.valueOf(status));
		if (recursively && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!child.getName().equals(Env.SUFFIX_OMD)) {
						writeStatus(child, status, true);
					}
				}
			}
		}
		return res;
	}

	// ------------------------------------------------------------------ changes

	@Override
	public boolean isFolder(FileItem src) {
		return !src.isFile() && !src.isFilePackage();
	}

	/**
	 * Creates the folder an item describes: its location, or its name under its parent (string
	 * parent id); the item comes back with its location and dates.
	 */
	@Override
	public FileItem getParentFileItem(FileItem fileItem) throws FolderExistsException {
		File folder;
		if (!AppWindow.isBlank(fileItem.getLocation())) {
			folder = new File(fileItem.getLocation());
		} else if (!AppWindow.isBlank(fileItem.getStringParentId())) {
			folder = new File(fileItem.getStringParentId(), fileItem.getName());
		} else {
			return null;
		}
		if (folder.exists()) {
			throw new FolderExistsException();
		}
		if (!folder.mkdirs()) {
			return null;
		}
		FileItem created = buildFileItem(folder);
		if (created != null && !AppWindow.isBlank(fileItem.getTags())) {
			Integer[] tagIds = TagUtils.parseTagIds(fileItem.getTags());
			for (Tag tag : DatabaseManager2.getInstance().getTagsByIds(tagIds)) {
				try {
					addTag(created, tag);
				} catch (ItemModifyException e) {
					AppLogger.logException(e);
				}
			}
		}
		return created;
	}

	/**
	 * Makes a new folder (type 0), text document (1), rich text document (2) or scan book (3)
	 * named namePath in the parent folder; a failure is written into backReference.
	 */
	@Override
	public FileItem findFileItem(int type, FileItem parentFileItem, String namePath, StringBuilder backReference) {
		File parent = parentFileItem != null ? fileOf(parentFileItem) : null;
		if (parent == null || !parent.isDirectory()) {
			backReference.append("The folder to create in does not exist");
			return null;
		}
		if (AppWindow.isBlank(namePath)) {
			backReference.append("Please enter a name");
			return null;
		}
		File file = new File(parent, namePath);
		if (file.exists()) {
			backReference.append(new FolderExistsException().getMessage());
			return null;
		}
		boolean done = false;
		try {
			switch (type) {
				case 0:
					done = file.mkdir();
					break;
				case 3:
					done = ScanBookStore.createBook(file.getAbsolutePath());
					break;
				default:
					done = file.createNewFile();
					break;
			}
		} catch (IOException e) {
			AppLogger.logException(e);
			backReference.append(e.getMessage());
			return null;
		}
		if (!done) {
			backReference.append("Can't create ").append(namePath);
			return null;
		}
		return buildFileItem(file);
	}

	@Override
	public String generateFileName(FileItem parent, String name, String type) {
		File folder = parent != null ? fileOf(parent) : null;
		if (folder == null) {
			return null;
		}
		String ext = type != null ? type : "";
		String candidate = name;
		for (int i = 2; new File(folder, candidate + ext).exists(); i++) {
			candidate = name + " " + i;
		}
		return candidate;
	}

	@Override
	public void renameFileItem(FileItem fileItem, String newName, Mapper<String, Void> callback)
			throws ItemModifyException {
		File file = fileOf(fileItem);
		if (file == null || !file.exists() || AppWindow.isBlank(newName) || newName.contains(File.separator)) {
			throw new ItemModifyException();
		}
		File newFile = new File(file.getParentFile(), newName);
		if (newFile.exists()) {
			throw new ItemModifyException();
		}
		if (!getPlatform().renameFile(file, newFile)) {
			throw new ItemModifyException();
		}
		fileItem.setName(newName);
		fileItem.setLocation(newFile.getAbsolutePath());
		fileItem.setStringId(newFile.getAbsolutePath());
		if (callback != null) {
			callback.apply("done");
		}
	}

	/**
	 * Renames and/or moves the item and sets its tags; the other changes don't apply to local
	 * files.
	 */
	@Override
	public FileItem updateFileItem(FileItem fileItem, Map<String, Object> additionalConfigs, Integer newType,
			String newName, FileItem parentFileItem, Tag[] tags, String[] keywords,
			AttributeValue[] attributeValues) throws ItemModifyException {
		File file = existingFileOf(fileItem);
		File newFile = file;
		if (!AppWindow.isBlank(newName) && !newName.equals(file.getName())) {
			newFile = new File(file.getParentFile(), newName);
		}
		if (parentFileItem != null) {
			File parent = fileOf(parentFileItem);
			if (parent != null && !parent.equals(file.getParentFile())) {
				newFile = new File(parent, newFile.getName());
			}
		}
		if (!newFile.equals(file)) {
			if (newFile.exists() || !getPlatform().renameFile(file, newFile)) {
				throw new ItemModifyException();
			}
		}
		if (tags != null) {
			List<String[]> tagStrings = new ArrayList<>();
			for (Tag tag : tags) {
				tagStrings.add(new String[] { tag.getStringId(), tag.getUniqueId(), tag.getName() });
			}
			writeTagStrings(newFile, tagStrings);
		}
		FileItem updated = buildFileItem(newFile);
		if (updated == null) {
			throw new ItemModifyException();
		}
		return updated;
	}

	/**
	 * The tags kept on the file, as tag string ids, unique ids and names.
	 */
	List<String[]> readTagStrings(File file) {
		String path = file.getAbsolutePath();
		String[] stringIds = parseList(getPlatform().getAttribute(path, AttributeKeys.tagIdsAttribute));
		String[] uniqueIds = fit(parseList(getPlatform().getAttribute(path, TAG_UNIQUE_IDS_ATTRIBUTE)), stringIds.length);
		String[] names = fit(parseList(getPlatform().getAttribute(path, AttributeKeys.tagNamesAttribute)), stringIds.length);
		ArrayList<String[]> list = new ArrayList<>();
		for (int i = 0; i < stringIds.length; i++) {
			list.add(new String[] { stringIds[i], uniqueIds[i], names[i] });
		}
		return list;
	}

	void writeTagStrings(File file, List<String[]> tagStrings) {
		ArrayList<String> stringIds = new ArrayList<>();
		ArrayList<String> uniqueIds = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		for (String[] strings : tagStrings) {
			stringIds.add(strings[0]);
			uniqueIds.add(strings[1] != null ? strings[1] : "");
			names.add(strings[2] != null ? strings[2] : "");
		}
		getPlatform().setAttributePairs(file.getAbsolutePath(), new String[][] {
				{ AttributeKeys.tagIdsAttribute, joinList(stringIds) },
				{ TAG_UNIQUE_IDS_ATTRIBUTE, joinList(uniqueIds) },
				{ AttributeKeys.tagNamesAttribute, joinList(names) } });
	}

	/**
	 * Adds a tag to the item's file attributes and to the item; 1 when added, 0 when the item had
	 * it already.
	 */
	@Override
	public int addTag(FileItem fileItem, Tag tag) throws ItemModifyException {
		File file = existingFileOf(fileItem);
		List<String[]> tagStrings = readTagStrings(file);
		for (String[] strings : tagStrings) {
			if (strings[0].equals(tag.getStringId())) {
				if (!TagUtils.hasTag(fileItem, tag)) {
					fileItem.setTags(addId(fileItem.getTags(), tag.getId()));
				}
				return 0;
			}
		}
		tagStrings.add(new String[] { tag.getStringId(), tag.getUniqueId(), tag.getName() });
		writeTagStrings(file, tagStrings);
		if (!TagUtils.hasTag(fileItem, tag)) {
			fileItem.setTags(addId(fileItem.getTags(), tag.getId()));
		}
		return 1;
	}

	/**
	 * Removes a tag from the item's file attributes and from the item; 1 when removed, 0 when the
	 * item didn't have it.
	 */
	@Override
	public int removeTag(FileItem fileItem, Tag tag) throws ItemModifyException {
		File file = existingFileOf(fileItem);
		List<String[]> tagStrings = readTagStrings(file);
		boolean removed = tagStrings.removeIf(strings -> strings[0].equals(tag.getStringId()));
		if (removed) {
			writeTagStrings(file, tagStrings);
		}
		String containStr = TagConstants.commaSeparator + tag.getId() + TagConstants.commaSeparator;
		String tags = fileItem.getTags();
		if (tags.contains(containStr)) {
			tags = tags.replace(containStr, TagConstants.commaSeparator);
			fileItem.setTags(tags.equals(TagConstants.commaSeparator) ? "" : tags);
		}
		return removed ? 1 : 0;
	}

	static String addId(String tags, int id) {
		if (AppWindow.isBlank(tags)) {
			return TagConstants.commaSeparator + id + TagConstants.commaSeparator;
		}
		return tags + id + TagConstants.commaSeparator;
	}

	String[] pathsOf(FileItem[] fileItems) {
		String[] paths = new String[fileItems.length];
		for (int i = 0; i < fileItems.length; i++) {
			paths[i] = fileItems[i].getEffectiveLocation();
		}
		return paths;
	}

	/**
	 * Moves the items to the trash through the platform.
	 */
	@Override
	public boolean deleteFileItems(FileItem[] fileItems) throws ItemModifyException {
		if (fileItems == null || fileItems.length == 0) {
			return false;
		}
		return getPlatform().removeFiles(pathsOf(fileItems));
	}

	/**
	 * Moves the items to the recycle bin with the owner window's confirmation (Windows).
	 */
	@Override
	public boolean shareFileItems(long ownerHandle, boolean delete, FileItem[] fileItems) {
		if (fileItems == null || fileItems.length == 0) {
			return false;
		}
		return getPlatform().updateEntry(ownerHandle, delete, pathsOf(fileItems));
	}

	@Override
	public void setHidden(FileItem fileItem, boolean status) {
		File file = fileOf(fileItem);
		if (file != null && file.exists()) {
			getPlatform().setHidden(file, status);
			fileItem.setHidden(file.isHidden());
		}
	}

	// ------------------------------------------------------------------ open / edit

	/**
	 * A scan book opens in its editor; anything else with the desktop's handler.
	 */
	@Override
	public void editFileItem(FileItem fileItem) {
		File file = fileOf(fileItem);
		if (file == null || !file.exists()) {
			return;
		}
		if (FileTypeIcons.isScannedFile(fileItem) || isScanBook(file)) {
			ScanBookStore.showBook(file.getAbsolutePath());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Desktop.getDesktop().open(file);
				} catch (Throwable t) {
					AppLogger.logException(t);
				}
			}
		}).start();
	}

	/**
	 * Opens the item in an app window.
	 */
	public void openFileItem(FileItem fileItem) {
		AppWindowManager.getInstance().openAppWindow(AppWindowManager.AppWindowInitials.forFileItem(fileItem));
	}

	@Override
	public boolean isEditable(FileItem fileItem) {
		return fileItem.isFile() || FileTypeIcons.isScannedFile(fileItem);
	}

	@Override
	public boolean canDelete(FileItem fileItem) {
		File file = fileOf(fileItem);
		return file != null && file.exists() && fileItem.getParentId() != ROOT_ID && !fileItem.isUnModifiable();
	}

	@Override
	public boolean canShare(FileItem fileItem) {
		// MainView opens no item its profile can share
		return false;
	}

	@Override
	public boolean canOpen(FileItem fileItem) {
		File file = fileOf(fileItem);
		return file != null && file.exists();
	}

	@Override
	public boolean canCopy(FileItem fileItem) {
		return canOpen(fileItem);
	}

	@Override
	public String getDisplayPath(FileItem fileItem) {
		String path = fileItem.getEffectiveLocation();
		return path != null ? path : fileItem.getName();
	}

	// ------------------------------------------------------------------ thumbnails

	@Override
	public void loadThumbnail(FileItem fileItem, ImageView imageView, int width, int height, int maxWidth,
			int maxHeight, boolean useCache, boolean forceReload, Callback<Image, Void> callback) {
		File file = fileOf(fileItem);
		if (file == null || !file.exists()) {
			if (callback != null) {
				callback.call(null);
			}
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Image image = null;
				try {
					image = TagUtils.loadPreview(file, width, height, maxWidth, maxHeight, useCache, forceReload);
				} catch (Throwable t) {
					AppLogger.logException(t);
				}
				final Image loaded = image;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && imageView != null) {
							imageView.setImage(loaded);
						}
						if (callback != null) {
							callback.call(loaded);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void loadIcon(FileItem fileItem, ImageView imageView, int typeCode) {
		Image icon = FileTypeIcons.getSmallIcon(fileItem);
		if (icon != null) {
			imageView.setImage(icon);
		}
		File file = fileOf(fileItem);
		if (file == null || !file.exists() || !fileItem.isFile()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Image image = null;
				try {
					image = TagUtils.loadPreview(file, FileItem.ICON_SIZE, FileItem.ICON_SIZE, FileItem.ICON_SIZE,
							FileItem.ICON_SIZE, true, false);
				} catch (Throwable t) {
					AppLogger.logException(t);
				}
				if (image != null) {
					final Image loaded = image;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							imageView.setImage(loaded);
						}
					});
				}
			}
		}).start();
	}

	// ------------------------------------------------------------------ search / actions

	@Override
	public ProfileSearcher createSearchTask(SearchInfo searchInfo, SearchCallback callbackObject) {
		return new SpotlightSearcher(this, searchInfo, callbackObject);
	}

	@Override
	public void recordAction(FileItem fileItem, String action) {
		// local files keep no action log
	}

	@Override
	public ActionRecord[] getAvailableActions(FileItem fileItem) {
		return new ActionRecord[0];
	}

	/**
	 * A local profile's database starts empty.
	 */
	@Override
	public List<Object[]> getInitialRows() {
		return new ArrayList<Object[]>();
	}
}
