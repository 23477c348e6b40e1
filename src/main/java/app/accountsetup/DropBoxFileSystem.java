/*
 * Connects one app profile to a Dropbox account and keeps the local item database in step with it.
 * The profile settings (key, account name, token, listing cursor and a first-sync flag) go in and
 * out as JSON through loadConfig and getTypeName, and the cursor is saved after each processed
 * batch so a restart resumes where it stopped. A background thread started by runSync loads the
 * fixed folder items and pages through a recursive listing until it is complete. It then
 * long-polls for changes until it hits an error it does not retry, after which a login window
 * opens on the UI thread. Per-item extras such as type and tags are kept as small JSON files in a
 * separate Dropbox config folder, named after each item's Dropbox id, and two locked maps cache
 * metadata and the last seen time of those files.
 */
package app.accountsetup;

import com.pelrivo.app.DateValue;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataError;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderLongpollResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;

import app.action.Mapper;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.error.ItemModifyException;
import app.fileview.ActionRecord;
import app.files.AppWindowController;
import app.files.AppWindowManager;
import app.files.AttributeValue;
import app.files.FileItem;
import app.files.MainView;
import app.files.Tag;
import app.files.TagUtils;
import app.toolkit.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * Holds one account's settings plus the folder items and caches that the sync thread, the
 * thumbnail threads and the UI all share.
 */
public class DropBoxFileSystem extends JsonAppProfile {

    /**
     * Account name from the profile config; it is returned as the profile key and used as the root
     * item's label.
     */
    String name;
    String appKey;
    /**
     * Handed to DropboxAuth.createClient each time a client is needed, so every remote call is
     * built from the current value.
     */
    String accessToken;
    /**
     * Dropbox list-folder cursor; null means the next listing starts again from the root. It is
     * saved into the profile config after each processed page or batch of results.
     */
    String cursor;
    /**
     * Set once the recursive first listing reports no more pages; runSync skips listAllFiles while
     * it is true.
     */
    boolean syncComplete;
    /**
     * Latest Metadata by Dropbox id, filled by listing, watching, moves and lookups. Access locks
     * the map itself because the sync thread and the thumbnail threads share this object.
     */
    Map<String, Metadata> metadataCache = new HashMap<>();
    /**
     * Server-modified time in milliseconds of each config file this object uploaded or merged,
     * keyed by the config file's Dropbox id; syncConfigFile skips a file whose time is not newer
     * than this.
     */
    Map<String, Long> versionCache = new HashMap<>();

    static String configFileExtension = "." + DropboxAuth.APP_NAME;
    /**
     * Path prefix of the Dropbox folder holding the per-item config files; isConfigFile keeps
     * everything under it out of the visible tree.
     */
    static String configFolderPath = DP.getString(375) + configFileExtension;

    /**
     * Created in createMenuItems and matched by reference in handleMenuAction.
     */
    MenuItem openLinkMenuItem;
    MenuItem copyLinkMenuItem;

    /**
     * Loaded lazily by getRootItem and getSyncFolderItems; prefsFolderItem also stands in as the
     * parent of every top-level Dropbox entry.
     */
    DropboxFileItem rootItem;
    DropboxFileItem prefsFolderItem;
    DropboxFileItem logsFolderItem;
    DropboxFileItem dataFolderItem;

    /**
     * Fixed local ids of the seeded folder rows from getInitialRows; removeLocalFiles keeps rows
     * with these ids and with id 1. DATA_FOLDER_ID and SUBFOLDER_ID share the value 100.
     */
    public static final int PREFS_FOLDER_ID = 2;
    public static final int LOGS_FOLDER_ID = 3;
    public static final int DATA_FOLDER_ID = 100;
    public static final int SUBFOLDER_ID = 100;
    public static final String PREFS_FOLDER_NAME = DP.getString(380);
    public static final String LOGS_FOLDER_NAME = DP.getString(381);
    public static final String DATA_FOLDER_NAME = DP.getString(382);

    /**
     * Reads the profile JSON that getTypeName writes. The three string keys are required: a
     * missing one throws inside the try, which only logs, so the fields assigned before it keep
     * their new values and the rest keep their old ones. An absent sync flag or cursor resets that
     * field to false or null.
     */
    @Override
    public void loadConfig(String config) throws Exception {
        try {
            JSONObject rootJsonObject = new JSONObject(config);

            appKey = rootJsonObject.getString(DP.getString(358));
            name = rootJsonObject.getString(DP.getString(359));
            accessToken = rootJsonObject.getString(DP.getString(360));
            if(rootJsonObject.has(DP.getString(376))) {
                syncComplete = rootJsonObject.getBoolean(DP.getString(376));
            } else {
                syncComplete = false;
            }

            if(rootJsonObject.has(DP.getString(377))) {
                cursor = rootJsonObject.getString(DP.getString(377));
            } else {
                cursor = null;
            }

        } catch(Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Serialises the profile settings into the JSON that loadConfig reads; this string is what
     * updateProfileConfig stores. org.json drops a key whose value is null, so a null cursor
     * leaves its key out and loadConfig then restores it as null.
     */
    @Override
    public String getTypeName() {
        JSONObject rootJsonObject = new JSONObject();
        try {
            rootJsonObject.put(DP.getString(358), appKey);
            rootJsonObject.put(DP.getString(359), name);
            rootJsonObject.put(DP.getString(360), accessToken);
            rootJsonObject.put(DP.getString(376),
                    syncComplete);
            rootJsonObject.put(DP.getString(377),
                    cursor);
        } catch(Exception e) {
            AppLogger.logException(e);
        }

        String config = rootJsonObject.toString();

        return config;
    }

    /**
     * New items belong to this profile and are marked as already stored in the database.
     */
    @Override
    public FileItem createFileItem() {
        FileItem fileItem = new DropboxFileItem();
        fileItem.setProfileId(getProfileId());
        fileItem.setInDB(true);

        return fileItem;
    }

    /**
     * Loads the stored config string for the item's id and hands it to the item; nothing happens
     * when the profile has no row for that id.
     */
    @Override
    public void registerFileItem(FileItem fileItem) {
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;

        Map<String,Object> map = appDatabase.getFileRecord(getProfileId(), fileItem.getId());
        if(map != null) {
            ((Long) map.get(DP.getString(104))).longValue();
            String config = (String) map.get(DP.getString(141));
            dropBoxFileItem.setConfigData(config);
        }
    }

    /**
     * Creates the item as a new Dropbox folder under its parent and stores it. The parent's
     * Dropbox id comes from the database and its metadata from getMetadata. Returns the created
     * item, or null when there is no client, no parent id or metadata, no new id, or any
     * exception; the config file upload that follows only logs its own failures.
     */
    @Override
    public FileItem getParentFileItem(FileItem fileItem) {
        try {
            DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
            DbxClientV2 drive = getClient();
            if (drive == null) {
                return null;
            }

            String stringParentId = appDatabase.getFileStringId(getProfileId(), fileItem.getParentId());
            if (AppWindow.isBlank(stringParentId)) {
                return null;
            }

            Metadata parentFileMetadata = getMetadata(stringParentId);
            if (parentFileMetadata == null) {
                return null;
            }

            // For parent path /Docs and name Reports the new folder path is /Docs/Reports.
            String filePath = parentFileMetadata.getPathDisplay() + "/" + fileItem.getName();
            // Autorename is off, so a name already taken at that path makes Dropbox reject the
            // call, and the outer catch turns that into null.
            FolderMetadata folderMetadata = drive.files().createFolder(filePath, false);
            if (folderMetadata == null || folderMetadata.getId() == null) {
                return null;
            }

            dropBoxFileItem.setStringId(folderMetadata.getId());
            dropBoxFileItem.setStringParentId(stringParentId);
            // Depends on the string id set just above, since the unique key is built from it.
            String uniqueId = FileItem.buildFileItemKey(fileItem.getStringId(), appDatabase, fileItem.getProfileId());
            fileItem.setUniqueId(uniqueId);

            dropBoxFileItem.pathDisplay = folderMetadata.getPathDisplay();

            // The item's serialised config, including pathDisplay, goes into the database row
            // under the config column key.
            Map<String, Object> additionalConfigs = new LinkedHashMap<String, Object>();
            additionalConfigs.put(DP.getString(141),
                    dropBoxFileItem.toConfigString());

            FileItem fileItemCreated = appDatabase.createFileItem(fileItem, additionalConfigs);

            try {
                String configData = buildConfig(dropBoxFileItem);
                if(configData != null) {
                    // The config file is named by getCloudFileId and placed in the config folder;
                    // findItemByName later maps such a name back to a stored item.
                    String configDataFileName = getCloudFileId(dropBoxFileItem);
                    String configDataFilePath = configFolderPath + "/" + configDataFileName;
                    try {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(configData.getBytes("UTF-8"));
                        FileMetadata configDataFileMetadata = (FileMetadata) drive.files()
                                .uploadBuilder(configDataFilePath)
                                .uploadAndFinish(inputStream);
                        if(configDataFileMetadata != null) {
                            // Recording the upload time means that when the watcher later sees
                            // this same file with that time, syncConfigFile finds it not newer and
                            // skips downloading what was just written.
                            synchronized (versionCache) {
                                Date dateModified = configDataFileMetadata.getServerModified();
                                if(dateModified != null) {
                                    versionCache.put(configDataFileMetadata.getId(), dateModified.getTime());
                                }
                            }
                        }
                    } catch(Exception e) {
                        AppLogger.logException(e);
                    }
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }

            return fileItemCreated;

        } catch(Exception e) {
            AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Applies a local edit to Dropbox and then to the database. The six change flags are, in
     * order, type, name, parent, tags, keywords and attribute values. A rename or move is done
     * with a Dropbox move, and type, tag, keyword or attribute changes are written to the item's
     * config file. Only the parts that succeeded are passed to the database; null is returned when
     * nothing was applied or the move threw.
     */
    @Override
    public FileItem updateFileItem(FileItem editFileItem,
                                   Map<String, Object> paramsMap,
                                   Integer newType,
                                   String newName,
                                   FileItem newParentFileItem,
                                   Tag[] tags, String[] keywords, AttributeValue[] attributeValues)
            throws ItemModifyException {
        // Throws before anything is sent to Dropbox.
        if(editFileItem.isUnModifiable()) {
            throw new ItemModifyException();
        }

        boolean change[] = detectChanges(editFileItem, newType, newName, newParentFileItem,
                tags, keywords, attributeValues);
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) editFileItem;
        DropboxFileItem newParentDropBoxFileItem = (DropboxFileItem) newParentFileItem;
        String updatedPathDisplay = dropBoxFileItem.pathDisplay;
        boolean typeChanged = change[0];
        boolean nameChanged = change[1];
        boolean parentChanged = change[2];
        boolean tagsChanged = change[3];
        boolean keywordsChanged = change[4];
        boolean attributeValuesChanged = change[5];

        boolean filemetadataupdated = false;
        boolean fileconfigdataupdated = false;

        // This copy carries every requested change and is used to build the config file contents;
        // the database copy is rebuilt further down from the masked flags.
        DropboxFileItem updatedFileItem = (DropboxFileItem) applyChanges(change, editFileItem, newType, newName,
                newParentFileItem,
                tags, keywords, attributeValues);

        // Name and parent both live in the Dropbox path, so either one needs a move.
        if(nameChanged || parentChanged) {
            try {
                DbxClientV2 drive = getClient();
                if(drive != null) {
                    Metadata fileToChange = getMetadata(dropBoxFileItem.getStringId());
                    if(fileToChange != null) {
                        String newfileName = editFileItem.getName();
                        if(nameChanged) {
                            newfileName = newName;
                        }

                        // The current parent's stored path is the default; a null one becomes the
                        // empty string, so the target lands at the top level, e.g. /report.pdf.
                        DropboxFileItem parentFileItem =
                                (DropboxFileItem) appDatabase.getFileItem(getProfileId(),
                                editFileItem.getParentId(), 286331153);
                        String newParentPathDisplay = parentFileItem.pathDisplay;
                        if(newParentPathDisplay == null) {
                            newParentPathDisplay = "";
                        }
                        // Only a new parent that has a Dropbox id replaces the path; otherwise the
                        // item is moved within its current parent.
                        if(parentChanged) {
                            String newStringParentId = newParentDropBoxFileItem.getStringId();
                            if(!AppWindow.isBlank(newStringParentId)) {
                                newParentPathDisplay = newParentDropBoxFileItem.pathDisplay;
                            }
                        }

                        String fromPath = dropBoxFileItem.pathDisplay;
                        // For new parent path /Docs and name a.txt the target is /Docs/a.txt.
                        String toPath = newParentPathDisplay + "/" + newfileName;
                        Metadata upadtedMetadata = drive.files().move(fromPath, toPath);
                        if (upadtedMetadata == null) {
                            return null;
                        }
                        // The moved entry's metadata replaces the cached one under the same id, so
                        // later getMetadata calls see the new path.
                        if (upadtedMetadata instanceof FolderMetadata) {
                            FolderMetadata folderMetadata = (FolderMetadata) upadtedMetadata;
                            synchronized (metadataCache) {
                                metadataCache.put(folderMetadata.getId(), upadtedMetadata);
                            }
                        } else if (upadtedMetadata instanceof FileMetadata) {
                            FileMetadata fileMetadata = (FileMetadata) upadtedMetadata;
                            synchronized (metadataCache) {
                                metadataCache.put(fileMetadata.getId(), upadtedMetadata);
                            }
                        }
                        updatedPathDisplay = upadtedMetadata.getPathDisplay();
                        filemetadataupdated = true;
                    }
                }
            } catch(Exception e) {
                // A move that throws abandons the whole update, including any config changes.
                AppLogger.logException(e);

                return null;
            }
        } else {
            // With no name or parent change there is nothing to move, so this half counts as done.
            filemetadataupdated = true;
        }

        // Without type, tag, keyword or attribute changes there is nothing to upload, so this half
        // counts as done.
        if(!typeChanged && !tagsChanged && !keywordsChanged && !attributeValuesChanged) {
            fileconfigdataupdated = true;
        } else {
            try {
                String configData = buildConfig(updatedFileItem);
                if(configData != null) {
                    DbxClientV2 drive = getClient();
                    if (drive != null) {
                        String configDataFileName = getCloudFileId(dropBoxFileItem);
                        String configDataPathDisplay = null;
                        try {
                            // A config file that does not exist yet surfaces as
                            // FileNotFoundException, and the upload then goes to its expected path
                            // in the config folder.
                            Metadata metadata = getConfigMetadata(configDataFileName);
                            FileMetadata configDataFile = (FileMetadata) metadata;
                            if (configDataFile != null) {
                                configDataPathDisplay = configDataFile.getPathDisplay();
                            }
                        } catch(FileNotFoundException e) {
                            configDataPathDisplay = configFolderPath + "/" + configDataFileName;
                        }
                        if (configDataPathDisplay != null) {
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(configData.getBytes("UTF-8"));
                            FileMetadata updateFile = (FileMetadata) drive.files()
                                    .uploadBuilder(configDataPathDisplay)
                                    .uploadAndFinish(inputStream);
                            if(updateFile != null) {
                                synchronized (versionCache) {
                                    // Recorded for the same reason as in getParentFileItem: the
                                    // watcher should not download this upload again.
                                    versionCache.put(updateFile.getId(), updateFile.getServerModified().getTime());
                                }
                            }
                            fileconfigdataupdated = true;
                        }
                    }
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }
        }

        // Masks the change flags by which halves succeeded. For example, a rename whose move
        // returned no metadata plus a tag change that uploaded keeps only the type and tag flags,
        // so the database keeps the old name.
        boolean[] finalChanges = null;
        if(filemetadataupdated && fileconfigdataupdated) {
            finalChanges = change;

        } else if(!filemetadataupdated && fileconfigdataupdated) {
            finalChanges = new boolean[] {
                    typeChanged,
                    false,
                    false,
                    tagsChanged,
                    keywordsChanged,
                    attributeValuesChanged
            };
        } else if(filemetadataupdated && !fileconfigdataupdated) {
            finalChanges = new boolean[] {
                    false,
                    nameChanged,
                    parentChanged,
                    false,
                    false,
                    false
            };
        } else {
            finalChanges = new boolean[] {
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            };
        }

        boolean anyChanges = finalChanges[0] || finalChanges[1] || finalChanges[2] ||
                finalChanges[3] || finalChanges[4] || finalChanges[5];
        if(anyChanges) {
            Map<String,Object> additionalConfigs = null;
            // Rebuilt with the masked flags so the stored item holds only the changes that reached
            // Dropbox.
            updatedFileItem = (DropboxFileItem) applyChanges(finalChanges, editFileItem, newType, newName,
                    newParentFileItem,
                    tags, keywords, attributeValues);
            if(parentChanged) {
                updatedFileItem.setParentId(newParentDropBoxFileItem.getId());
                updatedFileItem.setStringParentId(newParentDropBoxFileItem.getStringId());
            }
            // The new path from the move result is written into the serialised config, which the
            // database stores with the row.
            if(nameChanged || parentChanged) {
                updatedFileItem.pathDisplay = updatedPathDisplay;
                additionalConfigs = new LinkedHashMap<String,Object>();
                additionalConfigs.put(DP.getString(141),
                        updatedFileItem.toConfigString());
            }
            if(updatedFileItem != null) {
                return appDatabase.updateFileItem(dropBoxFileItem, updatedFileItem,
                        additionalConfigs, finalChanges, null);
            }
        }
        return null;
    }

    @Override
    public void renameFileItem(FileItem fileItem, String newName, Mapper<String,Void> doneCallback) {
    }

    @Override
    public int addTag(FileItem fileItem, Tag tag) throws ItemModifyException {
        return 0;
    }

    @Override
    public int removeTag(FileItem fileItem, Tag tag) {
        return 0;
    }

    @Override
    public boolean isFolder(FileItem fileItem) {
        return false;
    }

    /**
     * Deletes each item on Dropbox by its stored path and removes its row only when Dropbox
     * returned metadata for the deletion. An unmodifiable item throws at once, leaving the items
     * before it already deleted. Items with no client or a blank path are skipped, and per-item
     * exceptions are logged. Returns true if any row was removed.
     */
    @Override
    public boolean deleteFileItems(FileItem[] fileItems) throws ItemModifyException {
        boolean deleted = false;
        for(FileItem fileItem : fileItems) {
            if(fileItem.isUnModifiable()) {
                throw new ItemModifyException();
            }
            try {
                DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
                DbxClientV2 drive = getClient();
                if(drive == null) {
                    continue;
                }
                if(AppWindow.isBlank(dropBoxFileItem.pathDisplay)) {
                    continue;
                }

                // The stored display path, not the Dropbox id, addresses the item here.
                Metadata metadata = drive.files().delete(dropBoxFileItem.pathDisplay);
                if(metadata == null) {
                    continue;
                }
                if(appDatabase.deleteFileItem(fileItem)) {
                    deleted = true;
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }
        }
        return deleted;
    }

    /**
     * Turns a listed Dropbox entry into a new stored item. Returns null for anything that is not a
     * file or folder and for entries whose id is already stored, though the metadata cache is
     * still refreshed for those. A saved config file for the id, if present, is parsed into the
     * item, and the parent comes from getParentInfo. Exceptions other than a missing config file
     * reach the caller.
     */
    private DropboxFileItem toFileItem(Metadata metadata) throws Exception {
        if(metadata == null) {
            return null;
        }

        String stringId = null;
        boolean isFile = false;
        if (metadata instanceof FolderMetadata) {
            FolderMetadata folderMetadata = (FolderMetadata) metadata;
            stringId = folderMetadata.getId();
            isFile = false;
        } else if (metadata instanceof FileMetadata) {
            FileMetadata fileMetadata = (FileMetadata) metadata;
            stringId = fileMetadata.getId();
            isFile = true;
        }
        if(stringId == null) {
            return null;
        }

        // Looked up before caching so the cache is refreshed even for entries that are then
        // skipped.
        long fileId = appDatabase.getFileIdByStringId(getProfileId(), stringId);

        synchronized (metadataCache) {
            metadataCache.put(stringId, metadata);
        }

        if(fileId > 0) {
            //already present
            return null;
        }

        DropboxFileItem dropBoxFileItem = (DropboxFileItem) createFileItem();
        dropBoxFileItem.setProfileId(getProfileId());
        dropBoxFileItem.setParentId(-1);
        dropBoxFileItem.setStringId(stringId);
        dropBoxFileItem.setFile(isFile);
        dropBoxFileItem.setName(metadata.getName());

        // The extension keeps its dot and needs a dot after the first character: a.tar.gz gives
        // .gz, while .profile and README give the empty string.
        if(dropBoxFileItem.isFile()) {
            String extension = "";
            String fileName = metadata.getName();
            int i = fileName.lastIndexOf('.');
            if (i > 0) {
                extension = fileName.substring(i);
            }

            // The content type comes from the extension through the registry, and the item type
            // from that content type.
            ContentTypeInfo contentType = ContentTypeRegistry.getInstance().getByExtension(extension);
            dropBoxFileItem.setContentType(contentType);
            dropBoxFileItem.setType(contentType.getFileType());

            dropBoxFileItem.setSize(((FileMetadata) metadata).getSize());

        } else {
            dropBoxFileItem.setType(0);

            ContentTypeInfo contentType = ContentTypeRegistry.getInstance().getFolderType();
            dropBoxFileItem.setContentType(contentType);
        }

        // Starts with an empty tag list; a config file downloaded below may replace it.
        dropBoxFileItem.setTags(TagUtils.tagIdsString((Tag[]) null));

        try {
            DbxClientV2 drive = getClient();
            if (drive != null) {
                String configDataFileName = getCloudFileId(dropBoxFileItem);
                // getConfigMetadata throws FileNotFoundException when the item has no config file;
                // the catch below then leaves these defaults in place.
                Metadata configDataFile = getConfigMetadata(configDataFileName);
                if (configDataFile != null) {
                    DbxDownloader<FileMetadata> dbxDownloader = drive.files()
                            .download(configDataFile.getPathDisplay());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    dbxDownloader.download(outputStream);
                    byte[] byteArray = outputStream.toByteArray();
                    String configData = new String(byteArray, "UTF-8");
                    parseConfig(configData, dropBoxFileItem);
                }
            }
        } catch (FileNotFoundException e) {
            //ignore file not found exceptions
        }

        // Timestamps are the local time of import, not the times Dropbox reports.
        dropBoxFileItem.setCreatedAt(new DateValue(new Date()));
        dropBoxFileItem.setModifiedAt(new DateValue(new Date()));

        // Needs prefsFolderItem loaded first, since top-level entries are parented to it.
        setParentInfo(metadata, dropBoxFileItem);

        dropBoxFileItem.pathDisplay = metadata.getPathDisplay();

        Map<String, Object> additionalConfigs = new LinkedHashMap<String, Object>();
        additionalConfigs.put(DP.getString(141),
                dropBoxFileItem.toConfigString());

        appDatabase.createFileItem(dropBoxFileItem, additionalConfigs);

        return dropBoxFileItem;
    }

    /**
     * Brings a stored item up to date from a change seen on Dropbox, writing only to the database.
     * Besides the six usual flags it treats a differing display path as a change, so a path-only
     * difference still rewrites the stored config. Returns the input item unchanged when nothing
     * differs.
     */
    private FileItem updateFileItemFromMetadata(Metadata metadata, FileItem editFileItem,
                                                Integer newType, String newName,
                                                FileItem newParentFileItem, Tag[] tags,
                                                String[] keywords, AttributeValue[] attributeValues) {
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) editFileItem;
        boolean metadataChanges = false;

        if(metadata != null) {
            // The metadata may be null, as when mergeRemoteConfig calls this, and then only the
            // explicit changes count.
            if(!metadata.getPathDisplay().equals(dropBoxFileItem.pathDisplay)) {
                metadataChanges = true;
            }
        }

        boolean change[] = detectChanges(editFileItem, newType, newName, newParentFileItem,
                tags, keywords, attributeValues);
        boolean anyChanges = change[0] || change[1] || change[2] ||
                change[3] || change[4] || change[5] || metadataChanges;

        if(anyChanges) {
            DropboxFileItem newParentDropBoxFileItem = (DropboxFileItem) newParentFileItem;
            DropboxFileItem updatedFileItem = (DropboxFileItem) applyChanges(change, editFileItem, newType, newName,
                    newParentFileItem,
                    tags, keywords, attributeValues);
            boolean typeChanged = change[0];
            boolean nameChanged = change[1];
            boolean parentChanged = change[2];
            boolean tagsChanged = change[3];
            boolean keywordsChanged = change[4];
            boolean attributeValuesChanged = change[5];

            Map<String,Object> additionalConfigs = null;
            if(parentChanged) {
                updatedFileItem.setParentId(newParentDropBoxFileItem.getId());
                updatedFileItem.setStringParentId(newParentDropBoxFileItem.getStringId());
            }
            // pathDisplay lives in the serialised config, so any path-affecting change rewrites
            // it; without metadata the old path is kept.
            if(nameChanged || parentChanged || metadataChanges) {
                if(metadata != null) {
                    updatedFileItem.pathDisplay = metadata.getPathDisplay();
                }
                additionalConfigs = new LinkedHashMap<String, Object>();
                additionalConfigs.put(DP.getString(141),
                        updatedFileItem.toConfigString());
            }

            // The path-only flag is not part of change, so the database receives the six flags as
            // detected.
            return appDatabase.updateFileItem(editFileItem, updatedFileItem,
                    additionalConfigs, change, null);
        }

        return editFileItem;
    }

    /**
     * Applies a downloaded config file to an item. The JSON is parsed into a throwaway item and
     * only its type and tags are passed on, with name, parent, keywords and attributes left null.
     * Returns the updated item, or null when parsing or the update throws, which syncConfigFile
     * reads as not merged.
     */
    protected FileItem mergeRemoteConfig(Metadata metadata, FileItem editFileItem, String configData) {
        try {
            FileItem dummyFileItem = createFileItem();
            parseConfig(configData, dummyFileItem);
            Integer[] tagsIds = TagUtils.parseTagIds(dummyFileItem.getTags());
            Tag[] tags = appDatabase.getTagsByIds(tagsIds);
            String[] keywords = null;
            AttributeValue[] attributeValues = null;

            return updateFileItemFromMetadata(metadata, editFileItem,
                    dummyFileItem.getType(), null,
                    null,
                    tags, keywords, attributeValues);

        } catch(Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Local-only removal used when Dropbox reports a deletion; nothing is sent back to Dropbox.
     */
    private boolean removeFileItemLocal(FileItem fileItem) {
        return appDatabase.deleteFileItem(fileItem);
    }

    @Override
    public String getProfileKey() {
        return name;
    }

    /**
     * Base menu items come first; the two link items are added here and compared by identity in
     * handleMenuAction.
     */
    @Override
    public void createMenuItems() {
        super.createMenuItems();
        openLinkMenuItem = new MenuItem(DP.getLabel(270));
        copyLinkMenuItem = new MenuItem(DP.getLabel(271));
    }

    /**
     * Both link actions ask Dropbox for a temporary link to the first selected item's id, then
     * copy it or open it. Failures are only logged, and the callback runs either way so the caller
     * is not left waiting.
     */
    @Override
    public void handleMenuAction(AppWindowController appWindow,
                                 MenuItem menuItem, FileItem[] fileItems,
                                 Mapper<Void, String> afterActionCallback) {
        super.handleMenuAction(appWindow, menuItem, fileItems, afterActionCallback);

        if(menuItem == copyLinkMenuItem) {
            DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItems[0];
            String stringId = dropBoxFileItem.getStringId();
            try {
                DbxClientV2 drive = getClient();
                if(drive != null) {
                    GetTemporaryLinkResult linkResult = drive.files().getTemporaryLink(stringId);
                    if(linkResult != null) {
                        AppWindow.copyToClipboard(linkResult.getLink());
                    }
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }
            afterActionCallback.apply(null);
        } else if(menuItem == openLinkMenuItem) {
            DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItems[0];
            String stringId = dropBoxFileItem.getStringId();
            try {
                DbxClientV2 drive = getClient();
                if(drive != null) {
                    GetTemporaryLinkResult linkResult = drive.files().getTemporaryLink(stringId);
                    if(linkResult != null) {
                        AppWindow.openUrl(linkResult.getLink());
                    }
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }
            afterActionCallback.apply(null);
        }
    }

    @Override
    public ArrayList<MenuItem> getMenuItemsFor(FileItem fileItem) {
        return super.getMenuItemsFor(fileItem);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Starts the background sync without clearing stored items.
        runSync(false);
    }

    /**
     * Runs the whole sync on a new thread: an optional wipe of stored items, loading the fixed
     * folder items, the first full listing if it never finished, then the change watcher, which
     * blocks until it stops. The profile is flagged as not required while this runs and flagged
     * again on the UI thread afterwards, where the login window is then opened.
     */
    private void runSync(boolean deleteAllAddedLocalFiles) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppWindowManager.getInstance().setProfileRequired(getProfileId(), false);

                if(deleteAllAddedLocalFiles) {
                    removeLocalFiles();
                }

                // Must come before listing and watching, because getParentInfo, processEntry and
                // findItemByPath all read prefsFolderItem.
                initFolders();
                if(!syncComplete) {
                    listAllFiles();
                }
                watchChanges();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        AppWindowManager.getInstance().setProfileRequired(getProfileId(), true);

                        onClosed();
                    }
                });
            }
        });
        // The thread name carries the profile id and a suffix from AppWindow.randomTwoDigit.
        thread.setName("DBPThread " + getProfileId() + " " +
                AppWindow.randomTwoDigit());
        thread.start();
    }

    /**
     * Drops every stored item of the profile but the root and the seeded sync folders, and the
     * caches, so that the next sync (with a new account's token) rebuilds the tree.
     */
    private void removeLocalFiles() {
        // Depth-first walk with an explicit stack from the root. Children are collected before
        // their parent row is deleted, and children of the kept folders are still visited and
        // removed.
        ArrayList<FileItem> pending = new ArrayList<FileItem>();
        pending.add(getRootItem());
        while (!pending.isEmpty()) {
            FileItem fileItem = pending.remove(pending.size() - 1);
            FileItem[] children = appDatabase.getChildFileItems(getProfileId(), fileItem.getId());
            if (children != null) {
                for (FileItem child : children) {
                    pending.add(child);
                }
            }
            long id = fileItem.getId();
            // The root row and the three seeded folder ids survive; the next sync reuses them.
            if (id != 1L && id != PREFS_FOLDER_ID && id != LOGS_FOLDER_ID && id != DATA_FOLDER_ID) {
                appDatabase.deleteFileItem(fileItem);
            }
        }
        // Cleared so ids from the previous account cannot satisfy getMetadata or suppress config
        // downloads.
        synchronized (metadataCache) {
            metadataCache.clear();
        }
        synchronized (versionCache) {
            versionCache.clear();
        }
    }

    /**
     * Replaces the account settings, persists them, then resyncs after wiping stored items. When
     * the new config has no cursor or sync flag, loadConfig resets them, so a full listing runs.
     */
    public void applyNewConfig(String config) throws Exception {
        loadConfig(config);
        appDatabase.updateProfileConfig(getProfileId(), getTypeName());
        runSync(true);
    }

    /**
     * Opens the Dropbox login window owned by this profile; runSync calls it on the UI thread once
     * the watcher stops. Errors are logged.
     */
    @Override
    public void onClosed() {
        try {
            DropboxLoginController createNewDropBoxProfileController =
                    new DropboxLoginController(this);
            AppWindow.loadWindowWithOwner(DP.getString(34),
                    DP.getString(378),
                    createNewDropBoxProfileController, true, null, null);

        } catch(Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * A new client is built on every call from the current token, so a token changed by
     * applyNewConfig takes effect on the next call. Callers treat a null result as no connection
     * and skip their work.
     */
    DbxClientV2 getClient() {
        return DropboxAuth.createClient(accessToken);
    }

    private void initFolders() {
        rootItem = getRootItem();
        getSyncFolderItems();
    }

    /**
     * First full listing, page by page, from the saved cursor or from the root when it is null.
     * Each page's file and folder entries become new items through toFileItem, and config-folder
     * entries are skipped. The cursor is saved after every page, so an interrupted listing resumes
     * from the last saved page.
     */
    private void listAllFiles() {
        try {
            DbxClientV2 client = getClient();
            if(client == null)
                return;

            ListFolderResult result = null;
            while(true) {
                try {
                    if(cursor != null) {
                        result = client.files().listFolderContinue(cursor);
                    } else {
                        result = client.files().listFolderBuilder("")
                            .withRecursive(true).start();
                    }

                    List<Metadata> entries = result.getEntries();
                    if(entries != null) {
                        for (Metadata metadata : entries) {
                            if(isConfigFile(metadata)) {
                                continue;
                            }

                            String stringId = null;
                            if (metadata instanceof FolderMetadata) {
                                FolderMetadata folderMetadata = (FolderMetadata) metadata;
                                stringId = folderMetadata.getId();
                            } else if (metadata instanceof FileMetadata) {
                                FileMetadata fileMetadata = (FileMetadata) metadata;
                                stringId = fileMetadata.getId();
                            }

                            if(stringId != null) {
                                toFileItem(metadata);
                            }
                        }
                    }

                    cursor = result.getCursor();
                    if(cursor != null) {
                        appDatabase.updateProfileConfig(getProfileId(), getTypeName());
                    }

                    // The last page ends the loop and marks the listing done, so later runs go
                    // straight to watching.
                    if(!result.getHasMore()) {
                        syncComplete = true;
                        appDatabase.updateProfileConfig(getProfileId(), getTypeName());
                        break;
                    }
                } catch(NetworkIOException e) {
                    try {
                        // Network failures wait a second and retry the same page, since the cursor
                        // was not advanced.
                        Thread.sleep(1000);
                    } catch(InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } catch (InvalidAccessTokenException e) {
                    AppLogger.logException(e);
                    break;
                } catch (RetryException e) {
                    AppLogger.logException(e);
                    // Waits the delay Dropbox asked for, if any, then retries the same page.
                    long backoffMillis = e.getBackoffMillis();
                    if(backoffMillis > 0) {
                        try {
                            Thread.sleep(backoffMillis);
                        } catch (Exception ex) {
                            e.printStackTrace();
                        }
                    }
                } catch(BadRequestException e) {
                    AppLogger.logException(e);

                    // Bad requests whose message contains that text end the listing; any other one
                    // drops the cursor, so the next pass restarts the listing from the root.
                    if(e.getMessage().contains(DP.getString(379))) {
                        break;
                    }
                    cursor = null;
                } catch (ServerException e) {
                    AppLogger.logException(e);
                    break;
                } catch(Exception e) {
                    AppLogger.logException(e);
                    break;
                }
            }
        } catch(Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Endless change loop. With no cursor it starts a fresh recursive listing; with one it
     * long-polls, fetches the continuation only when changes are reported, then sleeps for
     * Dropbox's backoff in seconds or one second by default. Each batch is reordered, applied
     * entry by entry, and then the new cursor is saved. It stops on an invalid token, a server
     * error or certain bad requests.
     */
    private void watchChanges() {
        onBeforeSync();

        try {
            DbxClientV2 client = getClient();
            if(client == null)
                return;

            OUTER:
            while(true) {
                try {
                    ListFolderResult result = null;
                    try {
                        if(cursor == null) {
                            result = client.files().listFolderBuilder("")
                                    .withRecursive(true).start();
                        } else {
                            ListFolderLongpollResult longpollResult = client.files()
                                    .listFolderLongpoll(cursor);
                            boolean changes = longpollResult.getChanges();
                            Long backoff = longpollResult.getBackoff();

                            if(changes) {
                                result = client.files().listFolderContinue(cursor);
                            }
                            if(backoff != null) {
                                try {
                                    // The longpoll backoff is in seconds, so a value of 5 becomes
                                    // a 5000 ms sleep.
                                    Thread.sleep(backoff * 1000L);
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } catch(NetworkIOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch(InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    } catch (InvalidAccessTokenException e) {
                        AppLogger.logException(e);
                        break OUTER;
                    } catch (RetryException e) {
                        AppLogger.logException(e);
                        long backoffMillis = e.getBackoffMillis();
                        if(backoffMillis > 0) {
                            try {
                                Thread.sleep(backoffMillis);
                            } catch (Exception ex) {
                                e.printStackTrace();
                            }
                        }
                        // Retries the request with the same cursor and skips processing for this
                        // pass.
                        continue;
                    } catch(BadRequestException e) {
                        AppLogger.logException(e);

                        if(e.getMessage().contains(DP.getString(379))) {
                            break OUTER;
                        }
                        // The next pass starts a new full listing from the root.
                        cursor = null;
                    } catch (ServerException e) {
                        AppLogger.logException(e);
                        break OUTER;
                    } catch(Exception e) {
                        // Other errors leave result null, and the loop polls again.
                        AppLogger.logException(e);
                    }

                    if(result != null) {
                        List<Metadata> entries = result.getEntries();
                        // Deletions are applied after the additions and changes of the same batch.
                        entries = orderEntries(entries);
                        for(Metadata metadata : entries) {
                            // retry the same entry after transient failures
                            INNER:
                            while (true) {
                                try {
                                    // Network errors and rate limits retry this entry; an invalid
                                    // token returns from the whole watcher, and any other error
                                    // logs and moves on to the next entry.
                                    processMetadata(metadata);
                                    break INNER;
                                } catch(NetworkIOException e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch(InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                } catch (InvalidAccessTokenException e) {
                                    AppLogger.logException(e);
                                    return;
                                } catch (RetryException e) {
                                    AppLogger.logException(e);
                                    long backoffMillis = e.getBackoffMillis();
                                    if(backoffMillis > 0) {
                                        try {
                                            Thread.sleep(backoffMillis);
                                        } catch (Exception ex) {
                                            e.printStackTrace();
                                        }
                                    }
                                    continue;
                                } catch(Exception e) {
                                    AppLogger.logException(e);
                                    break;
                                }
                            }
                        }

                        // Saved even when some entries were skipped, so those entries are not
                        // fetched again.
                        cursor = result.getCursor();
                        appDatabase.updateProfileConfig(getProfileId(), getTypeName());
                    }
                } catch(Exception e) {
                    AppLogger.logException(e);
                }
            }
        } catch(Exception e) {
            AppLogger.logException(e);
        }
    }

    // added and changed entries first, deletions last
    private List<Metadata> orderEntries(List<Metadata> entries) {
        // Splits the batch into file and folder entries followed by deletions, keeping the
        // original order inside each group; other entry kinds are dropped. For example [delete A,
        // add B, change C] becomes [add B, change C, delete A].
        ArrayList<Metadata> addedMetadatas = new ArrayList<Metadata>();
        ArrayList<Metadata> deletedMetadatas = new ArrayList<Metadata>();

        for(Metadata metadata : entries) {
            if (metadata instanceof FolderMetadata) {
                addedMetadatas.add(metadata);
            } else if (metadata instanceof FileMetadata) {
                addedMetadatas.add(metadata);
            } else if (metadata instanceof DeletedMetadata) {
                deletedMetadatas.add(metadata);
            }
        }

        ArrayList<Metadata> finalMetadatas = new ArrayList<Metadata>();
        finalMetadatas.addAll(addedMetadatas);
        finalMetadatas.addAll(deletedMetadatas);

        return finalMetadatas;
    }

    /**
     * Applies one non-config change. A deletion is resolved by path and removed locally. A stored
     * file or folder is compared by name and parent path and updated in the database when either
     * differs; one whose id lookup gives -1 is created through toFileItem, and other lookup
     * results are ignored.
     */
    private void processEntry(Metadata metadata) throws Exception {
        String stringId = null;
        if (metadata instanceof FolderMetadata) {
            FolderMetadata folderMetadata = (FolderMetadata) metadata;
            stringId = folderMetadata.getId();
        } else if (metadata instanceof FileMetadata) {
            FileMetadata fileMetadata = (FileMetadata) metadata;
            stringId = fileMetadata.getId();
        } else if (metadata instanceof DeletedMetadata) {
            DeletedMetadata deletedMetadata = (DeletedMetadata) metadata;
            FileItem deletedFileItem = findDeletedItem(deletedMetadata);
            if (deletedFileItem != null) {
                removeFileItemLocal(deletedFileItem);
            }
        }

        // Deletions end here, since they set no string id.
        if(stringId == null) {
            return;
        }

        long fileId = appDatabase.getFileIdByStringId(getProfileId(), stringId);

        if (fileId > 0) {
            FileItem fileItem = appDatabase.getFileItem(getProfileId(),
                    fileId, 286331153);
            if(fileItem == null) {
                return;
            }

            synchronized (metadataCache) {
                metadataCache.put(stringId, metadata);
            }

            // A null new name tells updateFileItemFromMetadata the name is unchanged.
            String newFileName = null;
            if(!fileItem.getName().equals(metadata.getName())) {
                newFileName = metadata.getName();
            }

            DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
            FileItem newParentFileItem = null;
            if(dropBoxFileItem.pathDisplay != null) {
                String parentPathClient = getParentPath(dropBoxFileItem.pathDisplay);
                String parentPathServer = getParentPath(metadata.getPathDisplay());
                if(parentPathServer.isEmpty() && !parentPathClient.isEmpty()) {
                    // moved to the top level, which has no metadata: its item is the synced root, as in getParentInfo
                    newParentFileItem = prefsFolderItem;
                } else if(!parentPathClient.equals(parentPathServer)) {
                    try {
                        // Stored items are keyed by Dropbox id, not path, so the parent path has
                        // to be resolved through Dropbox.
                        Metadata metadataParent = getClient().files().getMetadata(parentPathServer);
                        FolderMetadata folderMetadata = (FolderMetadata) metadataParent;
                        String newStringParentId = folderMetadata.getId();
                        long newParentId = appDatabase.getFileIdByStringId(getProfileId(), newStringParentId);
                        newParentFileItem = appDatabase.getFileItem(getProfileId(),
                                newParentId, 286331153);
                    } catch(Exception e) {
                        // A failed parent lookup is logged and leaves the parent unchanged.
                        AppLogger.logException(e);
                    }
                }
            }

            if(newFileName != null || newParentFileItem != null) {
                updateFileItemFromMetadata(metadata, fileItem,
                        null,
                        newFileName, newParentFileItem,
                        null, null, null);
            }
        } else if (fileId == -1) {
            toFileItem(metadata);
        }
    }

    /**
     * Everything before the last slash: /Docs/a.txt gives /Docs and /a.txt gives the empty string,
     * which processEntry reads as the top level.
     */
    private String getParentPath(String filePath) {
        return filePath.substring(0, filePath.lastIndexOf("/"));
    }

    /**
     * Deleted entries carry no id to look up, so the item is found by its last known path.
     */
    private FileItem findDeletedItem(DeletedMetadata deletedMetadata) {
        FileItem fileItem = findItemByPath(deletedMetadata.getPathDisplay());

        return fileItem;
    }

    /**
     * Returns null as soon as one path segment has no matching child. For /Docs/a.txt the segments
     * are Docs then a.txt; if two children match a name, the last one listed is taken.
     */
    private FileItem findItemByPath(String pathDisplay) {
        if(AppWindow.isBlank(pathDisplay)) {
            return null;
        }

        // walked from the synced root a name at a time; Dropbox paths ignore case
        FileItem fileItem = prefsFolderItem;
        for (String name : pathDisplay.substring(1).split("/")) {
            FileItem parentFileItem = fileItem;
            fileItem = null;
            for (FileItem child : appDatabase.getChildFileItems(getProfileId(), parentFileItem.getId())) {
                if (child.getName().equalsIgnoreCase(name)) {
                    fileItem = child;
                }
            }
            if (fileItem == null) {
                return null;
            }
        }

        return fileItem;
    }

    /**
     * Merges a changed config file into the item it describes. The file is downloaded only when
     * its server time is newer than the time recorded in versionCache. The time is recorded only
     * after a merge returns an item, and download exceptions are rethrown so the watcher can retry
     * network failures.
     */
    private void syncConfigFile(Metadata metadata) throws Exception {
        if (metadata == null) {
            return;
        }
        if(!(metadata instanceof FileMetadata)) {
            return;
        }

        FileMetadata configDataFileMetadata = (FileMetadata) metadata;
        String stringId = configDataFileMetadata.getId();
        if(stringId == null) {
            return;
        }

        // With nothing recorded the value stays -1, so even a file with no server time (0) passes
        // the check below.
        long existingVersion = -1L;
        synchronized (versionCache) {
            Long version = versionCache.get(stringId);
            if(version != null) {
                existingVersion = version;
            }
        }

        Date serverModifiedDate = configDataFileMetadata.getServerModified();
        long serverModifiedDateLong = 0L;

        if(serverModifiedDate != null) {
            serverModifiedDateLong = serverModifiedDate.getTime();
        }

        // E.g. recorded 1700 and server 1700 skips; server 1800 downloads and merges.
        if (serverModifiedDateLong <= existingVersion) {
            //already synced
            return;
        }

        // A config file whose item is not stored yet is skipped, and its time is not recorded.
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) findItemByName(configDataFileMetadata);
        if (dropBoxFileItem == null) {
            return;
        }

        try {
            DbxClientV2 drive = getClient();
            if(drive == null) {
                return;
            }

            DbxDownloader<FileMetadata> dbxDownloader = drive.files()
                    .download(configDataFileMetadata.getPathDisplay());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            dbxDownloader.download(outputStream);
            byte[] byteArray = outputStream.toByteArray();
            String configData = new String(byteArray, "UTF-8");

            FileItem updatedFileItem = mergeRemoteConfig(null, dropBoxFileItem,
                    configData);
            if (updatedFileItem != null) {
                synchronized (versionCache) {
                    versionCache.put(configDataFileMetadata.getId(), serverModifiedDateLong);
                }
            }
        } catch(Exception e) {
            AppLogger.logException(e);

            throw e;
        }
    }

    /**
     * Routes each change entry: files under the config folder merge item settings, and everything
     * else updates the item tree.
     */
    private void processMetadata(Metadata metadata) throws Exception {
        if(isConfigFile(metadata)) {
            syncConfigFile(metadata);
        } else {
            processEntry(metadata);
        }
    }

    /**
     * A plain prefix test on the display path; null metadata counts as not a config file.
     */
    private boolean isConfigFile(Metadata metadata) {
        if(metadata != null && metadata.getPathDisplay().startsWith(configFolderPath)) {
            return true;
        }
        return false;
    }

    // config files are named after the string id of the item they describe
    protected CloudFileItem findItemByName(Metadata configDataFile) {
        // Looks the item up by the config file's name; returns null when that id is not stored.
        String stringId = configDataFile.getName();
        long id = appDatabase.getFileIdByStringId(getProfileId(), stringId);
        if(id > 0) {
            return (CloudFileItem) appDatabase.getFileItem(getProfileId(),
                    id, 286331153);
        }
        return null;
    }

    /**
     * Turns Dropbox's path-not-found error into FileNotFoundException, so callers can tell a
     * missing config file, which they treat as none yet, from other failures, which are logged and
     * rethrown. Returns null only when no client is available.
     */
    private Metadata getConfigMetadata(String configDataFileName) throws Exception {
        DbxClientV2 drive = getClient();
        if(drive != null) {
            try {
                String configDataFilePath = configFolderPath + "/" + configDataFileName;
                Metadata metadata = drive.files().getMetadata(configDataFilePath);
                return metadata;
            } catch(GetMetadataErrorException e) {
                GetMetadataError getMetadataError = e.errorValue;
                if(getMetadataError != null && getMetadataError.isPath())
                {
                    if(getMetadataError.getPathValue().isNotFound()) {
                        throw new FileNotFoundException();
                    }
                }
                AppLogger.logException(e);
                throw e;
            } catch(Exception e) {
                AppLogger.logException(e);
                throw e;
            }
        }

        return null;
    }

    /**
     * Works out an entry's stored parent as a pair of local id and Dropbox id. Top-level entries
     * get prefsFolderItem. Otherwise the parent folder is looked up on Dropbox and its id mapped
     * to a local id; if that throws, the pair stays -1 and the empty string.
     */
    private Object[] getParentInfo(Metadata metadata) {
        String filePath = metadata.getPathDisplay();
        String lastPart = "/" + metadata.getName();
        // For /Docs/a.txt with name a.txt this leaves /Docs; for /a.txt it leaves the empty
        // string.
        String parentPath = filePath.substring(0, filePath.length() - lastPart.length());
        long parentId;
        String stringParentId ;
        if(parentPath.equals("")) {
            parentId = prefsFolderItem.getId();
            stringParentId = prefsFolderItem.getStringId();
        } else {
            parentId = -1;
            stringParentId = "";
            try {
                DbxClientV2 drive = getClient();
                if(drive != null) {
                    Metadata metadataParent = drive.files().getMetadata(parentPath);
                    FolderMetadata folderMetadata = (FolderMetadata) metadataParent;
                    if(folderMetadata != null) {
                        stringParentId = folderMetadata.getId();
                        parentId = appDatabase.getFileIdByStringId(getProfileId(), stringParentId);
                    }
                }
            } catch(Exception e) {
                AppLogger.logException(e);
            }
        }

        return new Object[] { parentId, stringParentId };
    }

    private void setParentInfo(Metadata metadata, DropboxFileItem dropBoxFileItem) {
        Object[] parentInfo = getParentInfo(metadata);
        // Copies the pair from getParentInfo into the item's parent fields.
        dropBoxFileItem.setParentId((long) parentInfo[0]);
        dropBoxFileItem.setStringParentId((String) parentInfo[1]);
    }

    /**
     * Cache first, then Dropbox by id; a fetched result is cached under the id it was requested
     * with. Lookup failures are logged and give null, as does a missing client.
     */
    public Metadata getMetadata(String fileId) {
        Metadata metadata = null;
        synchronized (metadataCache) {
            metadata = metadataCache.get(fileId);
        }
        if(metadata == null) {
            DbxClientV2 drive = getClient();
            if(drive != null) {
                try {
                    metadata = drive.files().getMetadata(fileId);
                    if(metadata != null) {
                        synchronized (metadataCache) {
                            metadataCache.put(fileId, metadata);
                        }
                    }
                    return metadata;
                } catch (Exception e) {
                    AppLogger.logException(e);
                    return metadata;
                }
            }
        }
        return metadata;
    }

    /**
     * Prefers a preview of the local file when the item has an existing location; that path sets
     * the image and calls the callback on the caller's thread. Otherwise a new thread downloads a
     * 128 by 128 PNG thumbnail by Dropbox id and sets it on the UI thread if it has a size. The
     * callback then runs on that background thread with the image or null, and download errors are
     * swallowed.
     */
    @Override
    public void loadThumbnail(FileItem fileItem, final ImageView imageView,
                              int sizeWidth, int sizeHeight,
                              int ifIconCreateSizeWidth,
                              int ifIconCreateSizeHeight,
                              boolean asIcon,
                              boolean imageSave,
                              Callback<Image, Void> imageCallback) {
        Image localImage = null;
        if(!AppWindow.isBlank(fileItem.getLocation())) {
            File file = new File(fileItem.getLocation());
            if (file.exists()) {
                localImage = TagUtils.loadPreview(file, sizeWidth, sizeHeight,
                        ifIconCreateSizeWidth,
                        ifIconCreateSizeHeight,
                        asIcon, imageSave);
            }
        }
        if(localImage != null) {
            if(!(localImage.getWidth() > sizeWidth)) {
                localImage.getHeight();
            }
            imageView.setImage(localImage);
            if(imageCallback != null) {
                imageCallback.call(localImage);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Image image = null;
                DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
                String stringId = dropBoxFileItem.getStringId();
                try {
                    DbxClientV2 drive = getClient();
                    if (drive != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        drive.files().getThumbnailBuilder(stringId)
                                .withFormat(ThumbnailFormat.PNG)
                                .withSize(ThumbnailSize.W128H128)
                                .download(outputStream);
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                        image = new Image(inputStream);
                    }
                } catch(Exception e) {
                }
                if(image != null) {
                    if(image.getHeight() > 0 && image.getWidth() > 0) {
                        if(!(image.getWidth() > sizeWidth)) {
                            image.getHeight();
                        }
                        final Image loadedImage = image;
                        Platform.runLater(() -> imageView.setImage(loadedImage));
                    }
                }
                if(imageCallback != null) {
                    imageCallback.call(image);
                }
            }
        }).start();
    }

    /**
     * Uses the same two sources as loadThumbnail but fetches the larger 640 by 480 thumbnail and
     * has no callback. Images larger than size in either direction are fitted into a size by size
     * box with their ratio kept, e.g. size 64 shows a 640 by 480 image at 64 by 48.
     */
    @Override
    public void loadIcon(FileItem fileItem, final ImageView imageView, final int size) {
        Image localImage = null;
        if(!AppWindow.isBlank(fileItem.getLocation())) {
            File file = new File(fileItem.getLocation());
            if (file.exists()) {
                localImage = TagUtils.loadPreview(file, size, size,
                        size, size,
                        false, false);
            }
        }
        if(localImage != null) {
            if(localImage.getWidth() > size || localImage.getHeight() > size) {
                imageView.setPreserveRatio(true);
                imageView.setFitHeight(size);
                imageView.setFitWidth(size);
            }
            imageView.setImage(localImage);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Image image = null;
                DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
                String stringId = dropBoxFileItem.getStringId();
                try {
                    DbxClientV2 drive = getClient();
                    if (drive != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        drive.files().getThumbnailBuilder(stringId)
                                .withFormat(ThumbnailFormat.PNG)
                                .withSize(ThumbnailSize.W640H480)
                                .download(outputStream);
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                        image = new Image(inputStream);
                    }
                } catch(Exception e) {
                }
                if(image != null) {
                    if(image.getHeight() > 0 && image.getWidth() > 0) {
                        final Image loadedImage = image;
                        // ImageView changes are made on the UI thread.
                        Platform.runLater(() -> {
                            if(loadedImage.getWidth() > size || loadedImage.getHeight() > size) {
                                imageView.setPreserveRatio(true);
                                imageView.setFitHeight(size);
                                imageView.setFitWidth(size);
                            }
                            imageView.setImage(loadedImage);
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Copies pathDisplay onto the base clone, so moves and deletes made through the copy use the
     * same Dropbox path.
     */
    public DropboxFileItem copyFileItem(FileItem fileItem) {
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
        DropboxFileItem dropBoxCopyFileItem = (DropboxFileItem) super.cloneFileItem(fileItem);
        dropBoxCopyFileItem.pathDisplay = dropBoxFileItem.pathDisplay;
        return dropBoxCopyFileItem;
    }

    @Override
    public void editFileItem(FileItem fileItem) {
        DropboxFileItem dropBoxFileItem = (DropboxFileItem) fileItem;
        dropBoxFileItem.getStringId();
    }

    @Override
    public void recordAction(FileItem fileItem, String actionStr) {

    }

    /**
     * Loads row 1 on first use, marks it unmodifiable and labels it with the account name; later
     * calls return the same object. updateFileItem and deleteFileItems refuse unmodifiable items.
     */
    public DropboxFileItem getRootItem() {
        if(rootItem == null) {
            rootItem = (DropboxFileItem) getFileItemById(1L, 286331153);
            rootItem.setUnModifiable(true);
            rootItem.setName(name);
            rootItem.setType(100);
        }
        return rootItem;
    }

    /**
     * Loads the three seeded folder rows on first use, each marked unmodifiable with a fixed type
     * and label, and returns them in the order prefs, logs, data.
     */
    public DropboxFileItem[] getSyncFolderItems() {
        if(prefsFolderItem == null) {
            prefsFolderItem = (DropboxFileItem) getFileItemById(PREFS_FOLDER_ID, 286331153);
            prefsFolderItem.setUnModifiable(true);
            prefsFolderItem.setType(300);
            prefsFolderItem.setName(DP.getLabel(272));
        }
        if(logsFolderItem == null) {
            logsFolderItem = (DropboxFileItem) getFileItemById(LOGS_FOLDER_ID, 286331153);
            logsFolderItem.setUnModifiable(true);
            logsFolderItem.setType(302);
            logsFolderItem.setName(DP.getLabel(273));
        }

        if(dataFolderItem == null) {
            dataFolderItem = (DropboxFileItem) getFileItemById(DATA_FOLDER_ID, 286331153);
            dataFolderItem.setUnModifiable(true);
            dataFolderItem.setType(301);
            dataFolderItem.setName(DP.getLabel(217));
        }

        return new DropboxFileItem[] {
                prefsFolderItem, logsFolderItem, dataFolderItem
        };
    }

    @Override
    public FileItem findFileItem(int createNewType, FileItem parentFileItem, String name,
                                 StringBuilder error) {
        return null;
    }

    /**
     * Seed rows for the three fixed folders, each a child of row 1; removeLocalFiles keeps these
     * ids.
     */
    @Override
    public List<Object[]> getInitialRows() {
        List<Object[]> dataList = new ArrayList<Object[]>();
        dataList.add(new Object[] {PREFS_FOLDER_ID, 1L, PREFS_FOLDER_NAME,
                MainView.STORAGE_KEY, ""});
        dataList.add(new Object[] {LOGS_FOLDER_ID, 1L, LOGS_FOLDER_NAME,
                MainView.STORAGE_KEY, ""});
        dataList.add(new Object[] {DATA_FOLDER_ID, 1L, DATA_FOLDER_NAME,
                MainView.STORAGE_KEY, ""});
        return dataList;
    }

    @Override
    public ActionRecord[] getAvailableActions(FileItem fileItem) {
        return null;
    }

    /**
     * The visible roots are the three seeded folders rather than row 1.
     */
    @Override
    public FileItem[] getRootFileItems() {
        return getSyncFolderItems();
    }

    @Override
    public FileItem getRootFileItem() {
        return getRootItem();
    }

    private void onBeforeSync() {

    }

    /**
     * Routes cloning through copyFileItem so that pathDisplay is kept.
     */
    @Override
    public FileItem cloneFileItem(FileItem fileItem) {
        return copyFileItem(fileItem);
    }
}
