/*
 * Base for profiles whose items are stored in the app database and whose settings are a JSON
 * string. parseConfig and buildConfig write and read a string ID, a unique ID and a collection
 * type under a version key, and both use the same ConfigKeys names. Lookups go through
 * appDatabase, scoped to this profile's ID. The item with ID 1 is treated as the root, whose
 * children come from getRootFileItems, and searches run through a DatabaseSearcher. Most per-item
 * permission checks and option setters return false. All lookups need appDatabase to be set first,
 * which the AppProfile factories do.
 */
package app.accountsetup;

import app.files.FileItem;
import app.search.SearchInfo;
import app.search.engine.DatabaseSearcher;
import app.search.engine.ProfileSearcher;
import app.search.engine.SearchCallback;
import app.toolkit.AppLogger;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class JsonAppProfile extends AppProfile {

    /**
     * Keys of the JSON configuration of a profile.
     */
    public interface ConfigKeys {
        /**
         * The key names come from DP when the interface is first initialized. The JSON field names
         * are whatever those calls return, and parsing and building agree only because both use
         * these constants.
         */
        String KEY_VERSION = DP.getString(343);

        String KEY_STRING_ID = DP.getString(344);

        String KEY_UNIQUE_ID = DP.getString(345);

        String KEY_COLLECTION_TYPE = DP.getString(346);

        String KEY_OPTION_A = DP.getString(347);
        String KEY_OPTION_B = DP.getString(348);
        String KEY_OPTION_C = DP.getString(349);

    }

    @Override
    public boolean canEditNames() {
        return false;
    }

    @Override
    public boolean canUpload() {
        return true;
    }

    @Override
    public boolean canDownload() {
        return false;
    }

    @Override
    public boolean canSearch() {
        return true;
    }

    /**
     * Only version 1 is read; any other version leaves the item as it was. All three values are
     * read before any setter runs, so a missing key or malformed JSON throws before the item
     * changes. The exception is then logged, not rethrown.
     */
    protected void parseConfig(String config, FileItem destFileItem) {
        try {

            JSONObject jsonObject = new JSONObject(config);
            int version = jsonObject.getInt(ConfigKeys.KEY_VERSION);

            if (version == 1) {

                String stringId = jsonObject.getString(ConfigKeys.KEY_STRING_ID);
                String uniqueId = jsonObject.getString(ConfigKeys.KEY_UNIQUE_ID);

                int folderType = jsonObject.getInt(ConfigKeys.KEY_COLLECTION_TYPE);

                destFileItem.setStringId(stringId);
                destFileItem.setUniqueId(uniqueId);
                destFileItem.setType(folderType);

                if (jsonObject.has(ConfigKeys.KEY_OPTION_A) && jsonObject.has(ConfigKeys.KEY_OPTION_B)) {
                    jsonObject.has(ConfigKeys.KEY_OPTION_C);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Always writes version 1. If serialization throws, the error is logged and null is returned.
     * A null string ID or unique ID leaves its key out, because org.json's put removes a key when
     * given null. parseConfig then fails on that key and changes nothing.
     */
    protected String buildConfig(FileItem sourceFileItem) {
        int version = 1;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ConfigKeys.KEY_VERSION, version);

            String stringId = sourceFileItem.getStringId();
            String uniqueId = sourceFileItem.getUniqueId();
            int type = sourceFileItem.getType();

            jsonObject.put(ConfigKeys.KEY_STRING_ID, stringId);
            jsonObject.put(ConfigKeys.KEY_UNIQUE_ID, uniqueId);
            jsonObject.put(ConfigKeys.KEY_COLLECTION_TYPE, type);

            String tags = sourceFileItem.getTags();
            AppWindow.isBlank(tags);
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * The cloud-side ID of an item is its string ID.
     */
    protected String getCloudFileId(CloudFileItem fileItem) {
        return fileItem.getStringId();
    }

    /**
     * Attaches the stored children that have no parent yet to the given file item,
     * matching them by its string ID.
     */
    protected void reparentOrphans(CloudFileItem cloudFileItem) {
        // Only children whose parent ID is still -1 are moved under this item, and nothing is
        // written when there are none. For example, three children with parent IDs -1, 7 and -1
        // give two reparented items.
        String stringId = cloudFileItem.getStringId();
        FileItem[] children = appDatabase.getChildFileItemsByStringParent(getProfileId(), stringId);
        ArrayList<FileItem> orphans = new ArrayList();
        for (FileItem child : children) {
            if (child.getParentId() == -1L) {
                orphans.add(child);
            }
        }
        if (orphans.size() > 0) {
            appDatabase.reparentChildFileItems(cloudFileItem, orphans.toArray(new FileItem[0]));
        }

    }

    @Override
    public boolean isTreeBased() {
        // Items here form a parent-child tree, in contrast to the base default.
        return true;
    }

    @Override
    public ProfileSearcher createSearchTask(SearchInfo searchInfo,
                                            SearchCallback callbackObject) {
        // Searches run against this profile's stored items through a DatabaseSearcher.
        return new DatabaseSearcher(this, searchInfo, callbackObject);
    }

    @Override
    public FileItem getFileItemById(long id, int loadType) {
        // Both ID lookups are scoped to this profile's ID and pass the load type on to the
        // database.
        return appDatabase.getFileItem(getProfileId(), id, loadType);
    }

    @Override
    public FileItem getFileItemByPath(String path, int loadType) {
        // The path argument is used directly as the item's string ID.
        return appDatabase.getFileItemByStringId(getProfileId(), path, loadType);
    }

    /**
     * The root item (ID 1) lists the root file items; any other item lists its stored children.
     */
    @Override
    public FileItem[] getChildFileItems(FileItem parentFileItem) {
        long rootId = 1;
        // The root is recognized by its ID alone.
        if (parentFileItem.getId() == rootId) {
            return getRootFileItems();
        }

        return appDatabase.getChildFileItems(getProfileId(), parentFileItem.getId());
    }

    @Override
    public void flushFileItem(FileItem fileItem) {

    }

    @Override
    public void reloadFileItem(FileItem fileItem, int loadType)  {

    }

    @Override
    public boolean setOption(String pathOrStringId, boolean recursively) {
        return false;
    }

    @Override
    public boolean clearOption(String pathOrStringId, boolean recursively) {
        return false;
    }

    @Override
    public int getFileIdByPath(String pathOrStringId) {
        return 0;
    }

    @Override
    public FileItem getParentOf(FileItem fileItem) {
        return null;
    }

    @Override
    public int getMaxDepth() {
        return 1;
    }

    @Override
    public boolean canDelete(FileItem fileItem) {
        return false;
    }

    @Override
    public boolean isEditable(FileItem fileItem) { return false; }

    @Override
    public boolean canShare(FileItem fileItem) {
        return false;
    }

    @Override
    public boolean canOpen(FileItem fileItem) {
        return false;
    }

    @Override
    public boolean canCopy(FileItem fileItem) {
        return false;
    }

    @Override
    public String getDisplayPath(FileItem fileItem) {
        // Shows only the name after a fixed prefix, for example ".../Report" for an item named
        // Report.
        return new StringBuilder(".../").append(fileItem.getName()).toString();
    }

    @Override
    public String generateFileName(FileItem parent, String name, String type) {
        return null;
    }

    @Override
    public boolean shareFileItems(long ownerHandle, boolean ownershipTransfer, FileItem[] fileItems) {
        return false;
    }
}
