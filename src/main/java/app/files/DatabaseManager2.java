/*
 * Stores the application's persistent state in SQL databases reached through one lazily built
 * instance and an HsqlDatabaseAccess helper. A main connection serves the device id, the
 * failed-update counter, the additional-profile rows, tags, daily organized counts and ignore
 * settings. Each searchable profile also gets its own connection, to a database file whose name
 * ends in the profile id, and that connection holds the profile's file rows. Profile id 0 maps to
 * the root profile and the main connection; other ids are looked up in the profiles and
 * connections maps. Tags are cached after their first load, while attributes, attribute domains
 * and saved searches exist only in in-memory maps.
 */
package app.files;

import app.accountsetup.AppProfile;
import app.accountsetup.FileSystemProfile;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import app.contenttype.ContentTypeRegistry;
import database.DatabaseAccess;
import database.HsqlDatabaseAccess;
import app.error.InvalidProfileException;
import app.toolkit.AppLogger;
import app.toolkit.CryptoHelper;
import app.search.SearchInfo;
import app.search.SearchQuery;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Most methods catch database exceptions, log them and return null, false, -1, zero or an empty
 * array, so callers must check results rather than expect exceptions.
 */
public class DatabaseManager2 {

    /**
     * Single shared instance, created and opened on the first getInstance call.
     */
    private static DatabaseManager2 instance;

    /**
     * Builds the instance and runs setUp only the first time; later calls return the same object
     * even after closeConnection, and open() must then be called to reconnect.
     */
    public static DatabaseManager2 getInstance() {
        if (instance == null) {
            instance = new DatabaseManager2();
            instance.setUp();
        }
        return instance;
    }

    /**
     * Set by release() and only read back by isReleased(); nothing else in the class checks it.
     */
    boolean released;

    /**
     * Null means closed: open() creates it, closeConnection() sets it back to null, and most
     * methods dereference it without checking.
     */
    protected DatabaseAccess dbHelper;
    /**
     * Connection to the main database, returned for profile id 0 and used by every method that
     * does not take a profile id.
     */
    protected Connection connection;
    /**
     * Per-profile connections keyed by profile id, filled only for profiles whose canSearch() is
     * true and whose connection opened without returning null.
     */
    protected Map<Integer, Connection> connections = new HashMap<Integer, Connection>();

    /**
     * Profile for id 0, rebuilt by every loadProfiles call and never stored in the profiles map.
     */
    AppProfile rootProfile;
    /**
     * Additional profiles keyed by id; the LinkedHashMap keeps load order, which getAllProfiles
     * and getAdditionalProfiles pass on to callers.
     */
    Map<Integer, AppProfile> profiles = new LinkedHashMap<Integer, AppProfile>();

    private DatabaseManager2() {
    }

    private void setUp() {
        open();
    }

    /**
     * The null check makes repeated calls do nothing until closeConnection clears the helper; the
     * main connection must open before loadProfiles, because loadProfiles queries it.
     */
    public void open() {
        if (dbHelper == null) {
            dbHelper = new HsqlDatabaseAccess();
            openMainConnection();
            loadProfiles();
        }
    }

    /*********************************************
     * Main/Root Connection
     *********************************************/
    private Connection openMainConnection() {
        // Builds the path as a subdirectory of the configured data dir (named by
        // DP.getString(131)) and a file in it (named by DP.getString(132)); mkdirs creates the
        // directory on first run. On any failure the error is logged, null is returned and the
        // connection field keeps its old value.
        if (dbHelper != null) {
            try {
                File file = new File(DP.getInstance().getAppConfig().getDataDir(), DP.getString(131));
                file.mkdirs();
                file = new File(file, DP.getString(132));
                connection = dbHelper.openConnection(file.getAbsolutePath());
                return connection;
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        return null;
    }

    /***************************************************************
     * Device Id
     ***************************************************************/
    String deviceId = null;

    /**
     * Returns the cached id after the first successful call; while it is still null, every call
     * queries the main database again.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            // Look up the stored value first
            try {
                String query = DP.getString(133);
                String[] colNames = {DP.getString(104), DP.getString(105)};
                List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
                boolean createNew = false;
                // Both a missing row and a blank stored value lead to a new id being generated and
                // saved.
                if (list == null || list.size() == 0) {
                    createNew = true;
                } else {
                    String value = (String) list.get(0).get(DP.getString(105));
                    if (AppWindow.isBlank(value)) {
                        createNew = true;
                    } else {
                        // Get it
                        deviceId = value;
                    }
                }
                // The new id is assigned to deviceId before it is saved, so if the save throws,
                // the id is still returned and cached for this run, but the next run generates a
                // different one.
                if (createNew) {
                    // Create new
                    try {
                        // substring(5, 9) and substring(0, 9) need a machine key of at least 9
                        // characters; a shorter key throws, the inner catch logs it, and null is
                        // returned until a later call succeeds.
                        String machineId = CryptoHelper.getMachineKey();
                        if (Env.isWindows()) {
                            // On Windows only the 4 characters at positions 5 to 8 are kept; other
                            // platforms keep the first 9. Both get AppWindow.randomThreeDigit()
                            // appended.
                            deviceId = machineId.substring(5, 9) + AppWindow.randomThreeDigit();
                        } else if (Env.isMac()) {
                            deviceId = machineId.substring(0, 9) + AppWindow.randomThreeDigit();
                        } else {
                            deviceId = machineId.substring(0, 9) + AppWindow.randomThreeDigit();
                        }

                        // Save it now
                        String stmt = DP.getString(134) + deviceId + "')";
                        dbHelper.executeUpdate(connection, stmt);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        return deviceId;
    }

    /***************************************************************
     * Get/Set failed update count
     ***************************************************************/
    public int getFailedUpdateCount() {
        // Returns -1 when the query itself throws, because -1 is below the 1002 offset and is
        // returned unchanged.
        int notAbleToUpdateConnectCount = -1;
        // Look up the stored value first
        try {
            String query = DP.getString(135);
            String[] colNames = {DP.getString(104), DP.getString(105)};
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            boolean create = false;
            if (list == null || list.size() == 0) {
                create = true;
            } else {
                String value = (String) list.get(0).get(DP.getString(105));
                if (AppWindow.isBlank(value)) {
                    create = true;
                } else {
                    // Get it
                    try {
                        // An unparseable stored value is treated like a missing one and a fresh
                        // value is written.
                        notAbleToUpdateConnectCount = Integer.parseInt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        create = true;
                    }
                }
            }
            if (create) {
                // Create new
                notAbleToUpdateConnectCount = 1002;

                // Save it now
                String stmt = DP.getString(136) + notAbleToUpdateConnectCount + "')";
                dbHelper.executeUpdate(connection, stmt);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        // Worked example: a stored 1005 returns 3, a fresh 1002 returns 0, and a stored 7 (below
        // the offset) is returned as 7.
        if (notAbleToUpdateConnectCount >= 1002) {
            notAbleToUpdateConnectCount -= 1002; // Stored values carry an offset of 1002
        }
        return notAbleToUpdateConnectCount;
    }

    /**
     * Mirrors the offset in getFailedUpdateCount: passing 3 writes 1005.
     */
    public void setFailedUpdateCount(int notAbleToUpdateConnectCount) {
        // Save it now
        try {
            notAbleToUpdateConnectCount += 1002; // Stored with an offset of 1002
            String stmt = DP.getString(137) + notAbleToUpdateConnectCount + "'" + DP.getString(138);
            dbHelper.executeUpdate(connection, stmt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /*************************************************
     * Profiles related
     *************************************************/
    private AppProfile loadProfile(int profileId) {
        // Reads one profile row from the main database, builds its AppProfile, opens its own
        // database when it can search, and caches it. Only the first row that yields a non-null
        // profile is used; a null result list or a failed cast is caught and gives null.
        String query = DP.getString(139) + profileId;
        String[] colNames = {DP.getString(104), DP.getString(140), DP.getString(141)};
        synchronized (profiles) {
            try {
                List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
                for (Map<String, Object> map : list) {
                    int id = (Integer) map.get(DP.getString(104));
                    int type = (Integer) map.get(DP.getString(140));
                    String config = (String) map.get(DP.getString(141));
                    AppProfile appProfile = AppProfile.createProfile(id, type, config);
                    if (appProfile != null) {
                        // Only profiles that can search get their own database file; others have
                        // no entry in connections, so getConnection returns null for them.
                        if (appProfile.canSearch()) {
                            // Open Db connection
                            File file = new File(DP.getInstance().getAppConfig().getDataDir(), DP.getString(131));
                            file.mkdirs();
                            // The per-profile file reuses the main file name with "_" and the id
                            // appended, so profile 7 uses the main name followed by "_7".
                            file = new File(file, DP.getString(132) + "_" + id);
                            Connection connection = dbHelper.openConnectionWithHelper(file.getAbsolutePath(), appProfile);
                            if (connection != null) {
                                connections.put(id, connection);
                            }
                        }
                        profiles.put(id, appProfile);
                        return appProfile;
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            return null;
        }
    }

    /**
     * Called by open() after openMainConnection. Each row is wrapped in its own try, so one bad
     * row is skipped while the others still load.
     */
    private void loadProfiles() {
        // Load root profile first
        rootProfile = AppProfile.createDefaultProfile();

        // Load all additional profiles
        if (connection != null) {
            String query = DP.getString(142);
            String[] colNames = {DP.getString(104), DP.getString(140), DP.getString(141)};
            synchronized (profiles) {
                try {
                    List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
                    for (Map<String, Object> map : list) {
                        int id = (Integer) map.get(DP.getString(104));
                        int type = (Integer) map.get(DP.getString(140));
                        String config = (String) map.get(DP.getString(141));
                        // A row is decoded outside this inner try, so a null or wrong-typed id,
                        // type or config column aborts the whole loop through the outer catch.
                        try {
                            AppProfile appProfile = AppProfile.createProfile(id, type, config);
                            if (appProfile != null) {
                                if (appProfile.canSearch()) {
                                    // Open Db connection
                                    File file = new File(DP.getInstance().getAppConfig().getDataDir(), DP.getString(131));
                                    file.mkdirs();
                                    file = new File(file, DP.getString(132) + "_" + id);
                                    Connection connection = dbHelper.openConnectionWithHelper(file.getAbsolutePath(), appProfile);
                                    if (connection != null) {
                                        connections.put(id, connection);
                                    }
                                }

                                profiles.put(id, appProfile);
                            }
                        } catch (InvalidProfileException e) {
                            // Remove invalid profile from database
                            removeProfileById(id);
                            AppLogger.logException(e);
                        } catch (Exception e) {
                            AppLogger.logException(e);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    /**
     * Id 0 returns the main connection; any other id returns its per-profile connection, or null
     * when none was opened.
     */
    public Connection getConnection(int id) {
        if (id == 0) {
            return connection;
        } else {
            synchronized (connections) {
                return connections.get(id);
            }
        }
    }

    /**
     * Returns null when the file's profile id is not loaded; callers such as createFileItem call
     * getProfileId on the result outside their try and would then throw NullPointerException.
     */
    public AppProfile getProfileForFile(FileItem fileItem) {
        return getProfile(fileItem.getProfileId());
    }

    public AppProfile getProfile(int profileId) {
        if (profileId == 0) {
            return rootProfile;
        } else {
            return profiles.get(profileId);
        }
    }

    /**
     * The root profile always comes first, then the additional profiles in load order.
     */
    public AppProfile[] getAllProfiles() {
        ArrayList<AppProfile> appProfiles = new ArrayList<AppProfile>();
        appProfiles.add(rootProfile);
        appProfiles.addAll(profiles.values());
        return appProfiles.toArray(new AppProfile[0]);
    }

    /**
     * Uses canUpload() as the cloud test; passing true returns profiles that can upload, false the
     * rest, and the root profile is included in whichever group matches.
     */
    public AppProfile[] getProfilesByCloud(boolean isCloud) {
        ArrayList<AppProfile> appProfiles = new ArrayList<AppProfile>();
        AppProfile[] allProfiles = getAllProfiles();
        for (AppProfile appProfile : allProfiles) {
            if (appProfile.canUpload() == isCloud) {
                appProfiles.add(appProfile);
            }
        }
        return appProfiles.toArray(new AppProfile[0]);
    }

    public AppProfile[] getAdditionalProfiles() {
        return profiles.values().toArray(new AppProfile[0]);
    }

    /**
     * Casts the root profile to FileSystemProfile; a ClassCastException follows if
     * createDefaultProfile returned another type.
     */
    public FileSystemProfile getRootProfile() {
        return (FileSystemProfile) rootProfile;
    }

    public Connection getRootConnection() {
        return connection;
    }

    /**
     * Each close gets its own try, so a failure on one connection does not stop the others from
     * closing. Setting dbHelper to null makes the next open() rebuild the helper, reconnect and
     * reload profiles.
     */
    public void closeConnection() {
        if (dbHelper != null) {
            try {
                try  {
                    // Close main connection
                    dbHelper.closeConnection(connection);
                } catch (Exception err1) {
                    AppLogger.logException(err1);
                }
                synchronized (connections) {
                    // Close per-profile connections
                    for (Connection profileConnection : connections.values()) {
                        try {
                            dbHelper.closeConnection(profileConnection);
                        } catch (Exception err2) {
                            AppLogger.logException(err2);
                        }
                    }
                    // The map is cleared even when some closes failed, so stale connections are
                    // never handed out again.
                    connections.clear();
                }
            } catch (Exception err) {
                AppLogger.logException(err);
            }
            dbHelper = null;
        }
    }

    /**
     * Only sets the flag and asks the JVM for a garbage collection; connections stay open until
     * closeConnection.
     */
    public void release() {
        released = true;

        // Garbage collect to release memory
        System.gc();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Add a new profile.
     */
    public AppProfile addProfile(int profileType, String config) {
        // Single quotes are escaped before the config is placed between quotes in the SQL text.
        config = AppWindow.escapeQuotes(config);

        try {
            // The id column is given as DEFAULT so the database assigns it; the returned int is
            // the new id, and a value of 0 or less is treated as failure.
            String stmt = DP.getString(143) + "DEFAULT" + ", " + profileType + ", '" + config + "')";
            int profileId = dbHelper.executeInsertReturningInt(connection, stmt);
            if (profileId <= 0) {
                return null;
            }
            // Reading the row back through loadProfile creates the AppProfile, caches it and opens
            // its database, so the caller gets a fully registered profile.
            AppProfile appProfile = loadProfile(profileId);
            return appProfile;
        } catch (Exception e) {
            AppLogger.logException(e);
            // When the insert fails with a message containing "column: ID", the insert is repeated
            // with an id chosen by nextProfileId; any other failure returns null.
            if (e.getMessage() != null && e.getMessage().contains("column: ID")) {
                // Retry with an explicit id
                try {
                    int profileId = nextProfileId();
                    String stmt = DP.getString(143) + profileId + ", " + profileType + ", '" + config + "')";
                    int res = dbHelper.executeUpdate(connection, stmt);
                    if (res <= 0) {
                        return null;
                    }
                    AppProfile appProfile = loadProfile(profileId);
                    return appProfile;
                } catch (Exception e1) {
                    AppLogger.logException(e1);
                }
            }
            return null;
        }
    }

    /**
     * Remove a profile existing earlier.
     */
    public void removeProfile(AppProfile appProfile) {
        try {
            String stmt = DP.passThrough("DELETE FROM ADDITIONALPROFILES WHERE id = ") + appProfile.getProfileId();
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                synchronized (profiles) {
                    profiles.remove(appProfile.getProfileId());
                    if (appProfile.canSearch()) {
                        synchronized (connections) {
                            Connection found = connections.get(appProfile.getProfileId());
                            if (found != null) {
                                // The connection is closed before it is removed from the map; if
                                // close throws, the entry stays in the map and the error is
                                // logged.
                                found.close();
                                connections.remove(appProfile.getProfileId());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Remove a profile by id
     */
    public void removeProfileById(int appProfileId) {
        try {
            String stmt = DP.passThrough("DELETE FROM ADDITIONALPROFILES WHERE id = ") + appProfileId;
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                synchronized (profiles) {
                    AppProfile appProfile = profiles.remove(appProfileId);
                    if (appProfile != null && appProfile.canSearch()) {
                        synchronized (connections) {
                            Connection found = connections.get(appProfile.getProfileId());
                            if (found != null) {
                                found.close();
                                connections.remove(appProfile.getProfileId());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Starts at size + 1 and steps up past ids already in use. With ids {1, 2, 4} it starts at 4,
     * finds 4 taken and returns 5. Because the start is at least 1, the root id 0 is never
     * returned.
     */
    private int nextProfileId() {
        int profileId = profiles.size() + 1;
        for ( ; getProfile(profileId) != null; profileId++) {
        }
        return profileId;
    }

    /**
     * Update a profile with same id.
     */
    public void updateProfileConfig(int profileId, String config) {
        config = AppWindow.escapeQuotes(config);

        try {
            String stmt = DP.getString(144) + config + "'" + DP.getString(145) + profileId;
            dbHelper.executeUpdate(connection, stmt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }


    /*************************************************
     * File related
     *************************************************/

    private FileItem loadFileItem(Connection connection, AppProfile appProfile, long fileId, String stringId, int loadType) {
        // Builds a single FileItem from one row of the profile's file table, matched either by
        // string id or by numeric id, and registers it with the profile. Only the first row is
        // used.
        String where = "";
        // A non-null stringId takes precedence, so callers that look up by string pass -1 as
        // fileId.
        if (stringId != null) {
            where = DP.getString(148) + " = '" + AppWindow.escapeQuotes(stringId) + "'";
        } else {
            where = DP.getString(104) + " = " + fileId;
        }
        String query = DP.getString(146) + where;
        String[] colNames = {DP.getString(104), DP.getString(147), DP.getString(148),
                DP.getString(149), DP.getString(150),
                DP.getString(110), DP.getString(152), DP.getString(140),
                DP.getString(154), DP.getString(155), DP.getString(158),
                    DP.getString(159), DP.getString(160), DP.getString(161)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            for (Map<String, Object> map : list) {
                // These casts unbox the column values; a null in any numeric column throws, is
                // logged, and the method returns null.
                long id = (Long) map.get(DP.getString(104));
                long parentId = (Long) map.get(DP.getString(147));
                String stringIdValue = (String) map.get(DP.getString(148));
                String stringParentId = (String) map.get(DP.getString(149));
                String uniqueId = (String) map.get(DP.getString(150));
                String name = (String) map.get(DP.getString(110));
                Boolean isFile = (Boolean) map.get(DP.getString(152));
                int type = (Integer) map.get(DP.getString(140));
                String contentType = (String) map.get(DP.getString(154));
                String tags = (String) map.get(DP.getString(155));
                Boolean isHidden = (Boolean) map.get(DP.getString(158));
                long size = (Long) map.get(DP.getString(159));
                long createdAt = (Long) map.get(DP.getString(160));
                long modifiedAt = (Long) map.get(DP.getString(161));
                // The row with id 1 is shown under the profile's key rather than its stored name.
                if (id == 1) {
                    name = appProfile.getProfileKey(); // Item 1 is named after its profile
                }

                FileItem fileItem = appProfile.createFileItem();
                fileItem.setLoadType(286331153);
                fileItem.setId(id);
                fileItem.setParentId(parentId);
                fileItem.setStringId(stringIdValue);
                fileItem.setStringParentId(stringParentId);
                fileItem.setUniqueId(uniqueId);
                fileItem.setName(name);
                fileItem.setFile(isFile);
                fileItem.setType(type);
                fileItem.setContentType(ContentTypeRegistry.getInstance().getByUti(contentType));
                fileItem.setTags(tags != null ? tags : "");
                fileItem.setHidden(isHidden);
                fileItem.setSize(size);
                // Timestamps are stored as epoch milliseconds and turned back into dates here; a
                // stored 0 becomes the epoch.
                fileItem.setCreatedAt(new DateValue(new Date(createdAt)));
                fileItem.setModifiedAt(new DateValue(new Date(modifiedAt)));
                fileItem.setProfileId(appProfile.getProfileId());
                // The item is registered with its profile before it is returned.
                appProfile.registerFileItem(fileItem);
                return fileItem;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    public FileItem getFileItemByStringId(int profileId, String stringId, int loadType) {
        Connection connection = getConnection(profileId);
        AppProfile appProfile = getProfile(profileId);
        // Returns null when the profile is not loaded or has no connection, for example a profile
        // that cannot search.
        if (appProfile != null && connection != null) {
            return loadFileItem(connection, appProfile, -1L, stringId, loadType);
        }
        return null;
    }

    public FileItem getFileItem(int profileId, long fileId, int loadType) {
        Connection connection = getConnection(profileId);
        AppProfile appProfile = getProfile(profileId);
        if (appProfile != null && connection != null) {
            return loadFileItem(connection, appProfile, fileId, null, loadType);
        }
        return null;
    }

    public FileItem[] getChildFileItems(int profileId, long parentFileId) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        Connection connection = getConnection(profileId);
        AppProfile appProfile = getProfile(profileId);
        if (appProfile != null && connection != null) {
            // First fetches only the child ids, then loads each child with a separate query
            // through loadFileItem, so n children cost n + 1 queries.
            String query = DP.getString(162) + DP.getString(147) + " = " + parentFileId;
            String[] colNames = {DP.getString(104)};
            try {
                List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
                for (Map<String, Object> map : list) {
                    // get the file id
                    long id = (Long) map.get(DP.getString(104));

                    // create a new file item for each file id
                    FileItem fileItem = loadFileItem(connection, appProfile, id, null, 286331153);
                    // Children whose row cannot be loaded are left out rather than failing the
                    // whole call.
                    if (fileItem != null) {
                        fileItems.add(fileItem);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        return fileItems.toArray(new FileItem[0]);
    }

    public void refreshProfile(int profileId) {
        /* Do nothing */
    }

    /**
     * Returns the first matching row as a map with the two requested columns, or null when there
     * is no row or the query fails.
     */
    public Map<String, Object> getFileRecord(int profileId, long fileId) {
        Connection connection = getConnection(profileId);
        String query = DP.getString(163) + fileId;
        String[] colNames = {DP.getString(104), DP.getString(141)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            if (list.size() <= 0) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /** Fetch only the string identifier of the given file */
    public String getFileStringId(int profileId, long id) {
        FileItem fileItem = getFileItem(profileId, id, 286331153);
        if (fileItem != null) {
            return fileItem.getStringId();
        }
        return null;
    }

    /** Fetch the id of the file with the given string identifier, or -1 */
    public long getFileIdByStringId(int profileId, String stringId) {
        Connection connection = getConnection(profileId);
        // Returns the id of the first matching row; both no match and a failure give -1.
        String query = DP.getString(146) + DP.getString(148) + "='" + AppWindow.escapeQuotes(stringId) + "'";
        String[] colNames = {DP.getString(104), DP.getString(148), DP.getString(149)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            if (list.size() <= 0) {
                return -1L;
            }
            return (Long) list.get(0).get(DP.getString(104));
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return -1;
    }

    /** Fetch list of files with same stringParentId */
    public FileItem[] getChildFileItemsByStringParent(int profileId, String stringParentId) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        Connection connection = getConnection(profileId);
        String query = DP.getString(146) + DP.getString(149) + "='" + AppWindow.escapeQuotes(stringParentId) + "'";
        String[] colNames = {DP.getString(104)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            for (Map<String, Object> map : list) {
                // Create new file item
                long fileId = (Long) map.get(DP.getString(104));
                // Each id goes through getFileItem, which looks up the profile and connection
                // again for every child.
                FileItem fileItem = getFileItem(profileId, fileId, 286331153);
                if (fileItem != null) {
                    fileItems.add(fileItem);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return fileItems.toArray(new FileItem[0]);
    }

    /**
     * Inserts a new file row into the profile's database and returns the same fileItem with its
     * new id. The caller's object is changed: a missing content type becomes the unknown type and
     * missing tags become "".
     */
    public FileItem createFileItem(FileItem fileItem, Map<String, Object> additionalConfigs) {
        AppProfile appProfile = getProfileForFile(fileItem);
        Connection connection = getConnection(appProfile.getProfileId());

        int profileType = appProfile.getProfileType();
        long parentId = fileItem.getParentId();
        // Profile types 0 and 1 always store -1 as the parent id, whatever the item holds.
        if (profileType == 0 || profileType == 1) {
            parentId = -1;
        }
        String stringId = fileItem.getStringId();
        // Null string ids are stored as "" so the quoted SQL values never contain the text null.
        if (stringId == null) {
            stringId = "";
        }
        String stringParentId = fileItem.getStringParentId();
        if (stringParentId == null) {
            stringParentId = "";
        }
        String uniqueId = fileItem.getUniqueId();
        if (uniqueId == null) {
            uniqueId = "";
        }
        stringId = AppWindow.escapeQuotes(stringId);
        stringParentId = AppWindow.escapeQuotes(stringParentId);
        uniqueId = AppWindow.escapeQuotes(uniqueId);
        String name = AppWindow.escapeQuotes(fileItem.getName());
        boolean isFile = fileItem.isFile();
        int type = fileItem.getType();
        if (fileItem.getContentType() == null) {
            fileItem.setContentType(ContentTypeRegistry.getInstance().getUnknownType());
        }
        String contentType = AppWindow.escapeQuotes(fileItem.getContentType().getUti());
        if (fileItem.getTags() == null) {
            fileItem.setTags("");
        }
        String tags = AppWindow.escapeQuotes(fileItem.getTags());
        boolean isHidden = fileItem.isHidden();
        long size = fileItem.getSize();
        // A missing date is stored as 0.
        long createdAt = fileItem.getCreatedAt() != null ? fileItem.getCreatedAt().getTimeMillis() : 0;
        long modifiedAt = fileItem.getModifiedAt() != null ? fileItem.getModifiedAt().getTimeMillis() : 0;
        try {
            String stmt = DP.getString(164) + parentId + ", '" + stringId + "', '" + stringParentId + "', '" + uniqueId + "', '" + name + "', " + isFile + ", " + type + ",'" + contentType + "','" + tags + "', " + isHidden + ", " + size + ", " + createdAt + ", " + modifiedAt +")";
            long fileId = dbHelper.executeInsertReturningLong(connection, stmt);
            // A returned id of 0 or less counts as failure and fileItem keeps its old id.
            if (fileId <= 0) {
                return null;
            }
            // The id is set before the config insert; if that insert throws, the method returns
            // null although the file row exists and fileItem carries its new id.
            fileItem.setId(fileId);

            // Save the additional config
            if (additionalConfigs != null) {
                // Only the entry under the DP.getString(141) key is written; other map entries are
                // ignored.
                String config = (String) additionalConfigs.get(DP.getString(141));
                config = AppWindow.escapeQuotes(config);
                stmt = DP.getString(165) + fileId + ", '" + config + "')";
                dbHelper.executeUpdate(connection, stmt);
            }
            return fileItem;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Every child gets the parent's id in memory, but only children with a positive id are written
     * to the database. Each write has its own try, so one failure does not stop the rest.
     */
    public void reparentChildFileItems(FileItem parentFileItem, FileItem[] childFileItems) {
        AppProfile appProfile = getProfileForFile(parentFileItem);
        Connection connection = getConnection(appProfile.getProfileId());

        // For each file item, save the parent
        for (FileItem fileItem : childFileItems) {
            fileItem.setParentId(parentFileItem.getId());
            long id = fileItem.getId();
            long parentId = fileItem.getParentId();
            try {
                if (id > 0) {
                    String stmt = DP.getString(166) + DP.getString(147) + " = " + parentId + DP.getString(145) + id;
                    dbHelper.executeUpdate(connection, stmt);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Unsaved items (id 0 or less) and deletes that match no row return false. The second delete's
     * result is not checked, so true means only that the file row was removed.
     */
    public boolean deleteFileItem(FileItem fileItem) {
        AppProfile appProfile = getProfileForFile(fileItem);
        Connection connection = getConnection(appProfile.getProfileId());
        long id = fileItem.getId();
        try {
            if (id <= 0) {
                return false;
            }
            String stmt = DP.getString(167) + id;
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res <= 0) {
                return false;
            }

            // Delete the additional config too
            stmt = DP.getString(168) + id;
            res = dbHelper.executeUpdate(connection, stmt);
            return true;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /**
     * An item counts as saved whenever its id is positive; the database is not queried.
     */
    public boolean isFileItemSaved(FileItem fileItem, boolean alsoChildren) {
        long id = fileItem.getId();
        try {
            if (id <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /**
     * Rewrites every column of an existing row from updatedFileItem, except the string id and
     * unique id, which come from fileItem. The profile and row id also come from updatedFileItem,
     * which is the object returned on success.
     */
    public FileItem updateFileItem(FileItem fileItem, FileItem updatedFileItem, Map<String, Object> additionalConfigs, boolean[] changed, Map<String, Object> paramsMap) {
        AppProfile appProfile = getProfileForFile(updatedFileItem);
        Connection connection = getConnection(appProfile.getProfileId());

        int profileType = appProfile.getProfileType();
        long id = updatedFileItem.getId();
        long parentId = updatedFileItem.getParentId();
        // Same rule as createFileItem: profile types 0 and 1 always store -1 as the parent.
        if (profileType == 0 || profileType == 1) {
            parentId = -1;
        }
        String stringId = fileItem.getStringId();
        if (stringId == null) {
            stringId = "";
        }
        String stringParentId = updatedFileItem.getStringParentId();
        if (stringParentId == null) {
            stringParentId = "";
        }
        String uniqueId = fileItem.getUniqueId();
        if (uniqueId == null) {
            uniqueId = "";
        }
        stringId = AppWindow.escapeQuotes(stringId);
        stringParentId = AppWindow.escapeQuotes(stringParentId);
        uniqueId = AppWindow.escapeQuotes(uniqueId);
        String name = AppWindow.escapeQuotes(updatedFileItem.getName());
        boolean isFile = updatedFileItem.isFile();
        int type = updatedFileItem.getType();
        // As in createFileItem, the updated item itself receives the unknown content type or empty
        // tags when these are missing.
        if (updatedFileItem.getContentType() == null) {
            updatedFileItem.setContentType(ContentTypeRegistry.getInstance().getUnknownType());
        }
        String contentType = AppWindow.escapeQuotes(updatedFileItem.getContentType().getUti());
        if (updatedFileItem.getTags() == null) {
            updatedFileItem.setTags("");
        }
        String tags = AppWindow.escapeQuotes(updatedFileItem.getTags());
        boolean isHidden = updatedFileItem.isHidden();
        long size = updatedFileItem.getSize();
        long createdAt = updatedFileItem.getCreatedAt() != null ? updatedFileItem.getCreatedAt().getTimeMillis() : 0;
        long modifiedAt = updatedFileItem.getModifiedAt() != null ? updatedFileItem.getModifiedAt().getTimeMillis() : 0;
        try {
            // Checked after all values are gathered, so the null fixes above are applied even to
            // an unsaved item.
            if (id <= 0) {
                return null;
            }
            String stmt =
            DP.getString(166) + DP.getString(147) + " = " + parentId + ", " +
            DP.getString(148) + " = '" + stringId + "', " + DP.getString(149) + " = '" + stringParentId + "', " +
            DP.getString(150) + " = '" + uniqueId + "', " +
            DP.getString(110) + " = '" + name + "', " + DP.getString(152) + " = " + isFile + ", " +
            DP.getString(140) + " = " + type + ", " + DP.getString(154) + " = '" + contentType + "', " +
            DP.getString(155) + " = '" + tags + "', " + DP.getString(158) + " = " + isHidden + ", " +
            DP.getString(159) + " = " + size + ", " + DP.getString(160) + " = " + createdAt + ", " + DP.getString(161) + " = " + modifiedAt +
            DP.getString(145) + id;
            int res = dbHelper.executeUpdate(connection, stmt);
            // A zero row count means the id matched nothing; null is returned and the config is
            // not touched.
            if (res <= 0) {
                return null;
            }

            // Update the additional config
            if (additionalConfigs != null) {
                String config = (String) additionalConfigs.get(DP.getString(141));
                config = AppWindow.escapeQuotes(config);
                stmt =
                        DP.getString(169) + DP.getString(141) + " = '" + config + "'" + DP.getString(145) + id;
                dbHelper.executeUpdate(connection, stmt);
            }
            return updatedFileItem;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /*************************************************
     * Tags related
     *************************************************/
    private Map<Integer, Tag> tagsById = new TreeMap<Integer, Tag>();
    /**
     * Set only when getTags loads from the database: rootTag from id 0 and systemTag from id 1;
     * both stay null until then.
     */
    private Tag rootTag, systemTag;

    public Tag getRootTag() {
        return rootTag;
    }

    public Tag getSystemTag() {
        return systemTag;
    }

    public Tag getTag(int id) {
        synchronized (tagsById) {
            return tagsById.get(id);
        }
    }

    /**
     * Scans all tags, system and inactive included, so the first call may trigger the database
     * load.
     */
    public Tag getTagByStringId(String tagStringId) {
        if (tagStringId == null) {
            return null;
        }
        for (Tag tag : getTags(true, true)) {
            if (tagStringId.equals(tag.getStringId())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Ids with no cached tag are skipped, so the result can be shorter than the input; a null
     * array gives an empty result.
     */
    public Tag[] getTagsByIds(Integer[] tagsIds) {
        ArrayList<Tag> finalTags = new ArrayList<Tag>();
        if (tagsIds != null) {
            for (Integer tagsId : tagsIds) {
                Tag tag = getTag(tagsId);
                if (tag != null) {
                    finalTags.add(tag);
                }
            }
        }
        return finalTags.toArray(new Tag[0]);
    }

    /**
     * The first call with an empty cache queries every tag, caches all of them and filters the
     * result. Later calls filter the cache instead. When both flags are true the cached path
     * returns every tag, including types other than 0 and 1, which the first load leaves out of
     * its result.
     */
    public Tag[] getTags(boolean alsoIncludeSystemTags, boolean alsoIncludeInactiveTags) {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        boolean fetchFromDB = true;
        synchronized (tagsById) {
            // The cache is checked under the lock but loaded in a later block, so two threads can
            // both see it empty and both load; put by id keeps one entry per tag.
            if (tagsById.size() > 0) {
                // Load from cached if already first loaded
                fetchFromDB = false;
            }
        }

        // If the database has no tags the cache stays empty, and every call queries again.
        if (fetchFromDB) {
            String query = DP.getString(170);
            String[] colNames = {DP.getString(104), DP.getString(148), DP.getString(150),
                    DP.getString(153), DP.getString(110), DP.getString(140), DP.getString(558)};
            synchronized (tagsById) {
                try {
                    List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
                    for (Map<String, Object> map : list) {
                        // Get the tag id, stringId, uniqueId, inactive flag, name, type, and usedCount
                        int id = (Integer) map.get(DP.getString(104));
                        String stringId = (String) map.get(DP.getString(148));
                        String uniqueId = (String) map.get(DP.getString(150));
                        boolean inactive = (Boolean) map.get(DP.getString(153));
                        String name = (String) map.get(DP.getString(110));
                        int type = (Integer) map.get(DP.getString(140));
                        int usedCount = (Integer) map.get(DP.getString(558));

                        // Create a new tag for each tag id
                        Tag tag = new Tag();
                        tag.setId(id);
                        tag.setStringId(stringId);
                        tag.setUniqueId(uniqueId);
                        tag.setInactive(inactive);
                        tag.setName(name);
                        tag.setType(type);
                        tag.setUsedCount(usedCount);
                        // Now here, we need to check if we are returning this tag depending on options
                        if (type == 1) {
                            if (alsoIncludeSystemTags) {
                                tags.add(tag);
                            }
                        } else if (type == 0) {
                            if (inactive) {
                                if (alsoIncludeInactiveTags) {
                                    tags.add(tag);
                                }
                            } else {
                                tags.add(tag);
                            }
                        }

                        tagsById.put(id, tag);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

                rootTag = tagsById.get(0);
                systemTag = tagsById.get(1);
            }
        } else {
            synchronized (tagsById) {
                if (!alsoIncludeSystemTags || !alsoIncludeInactiveTags) {
                    // Selectively put in search list
                    Collection<Tag> values = tagsById.values();
                    for (Tag tag : values) {
                        int type = tag.getType();
                        if (type == 1) {
                            if (alsoIncludeSystemTags) {
                                tags.add(tag);
                            }
                        } else if (type == 0) {
                            if (tag.isInactive()) {
                                if (alsoIncludeInactiveTags) {
                                    tags.add(tag);
                                }
                            } else {
                                tags.add(tag);
                            }
                        }
                    }
                } else {
                    // Add to the search list right away
                    tags.addAll(tagsById.values());
                }
            }
        }

        return tags.toArray(new Tag[0]);
    }

    /**
     * Looks the tag up by name first; an existing tag is returned from the cache instead of
     * inserting a duplicate.
     */
    public Tag saveTag(Tag tag) {
        try {
            String tagName = tag.getName();
            tagName = AppWindow.escapeQuotes(tagName);

            String query = DP.getString(171) + tagName + "'";
            String[] colNames = {DP.getString(104)};
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            // Because getTags loads from the database only while the cache is empty, saving a tag
            // here before the first getTags call leaves the cache non-empty, and later getTags
            // calls return only cached tags.
            if (list == null || list.size() == 0) {
                // Create new tag
                String stringId = tag.getStringId();
                stringId = AppWindow.escapeQuotes(stringId);
                String uniqueId = tag.getUniqueId();
                uniqueId = AppWindow.escapeQuotes(uniqueId);

                String stmt = DP.getString(172) + "'" + stringId + "', '" + uniqueId + "', " + tag.isInactive() + ", " + tag.getType() + ", '" + tagName + "')";
                int id = dbHelper.executeInsertReturningInt(connection, stmt);
                // With an id of 0 or less the tag is returned unchanged, without an id and not
                // cached.
                if (id > 0) {
                    // Save to cache as well
                    tag.setId(id);
                    synchronized (tagsById) {
                        tagsById.put(id, tag);
                    }

                    return tag;
                } else {
                    return tag;
                }
            }
            // Returns the cached tag for the existing id, which is null if the cache has not been
            // loaded yet.
            for (Map<String, Object> map : list) {
                // Get tag id
                int id = (Integer) map.get(DP.getString(104));

                // Return tag
                return getTag(id);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    public boolean renameTag(Tag tag, String tagName) {
        // Update the name in the database
        try {
            String escapedName = AppWindow.escapeQuotes(tagName);
            // Only the name column changes; the passed tag object is then updated and stored in
            // the cache under its id, replacing any other cached object with that id.
            String stmt = DP.getString(173) + DP.getString(110) + " = '" + escapedName + "'" + DP.getString(145) + tag.getId();
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                // Update the cached item
                tag.setName(tagName);
                synchronized (tagsById) {
                    tagsById.put(tag.getId(), tag);
                }
                return true;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    public void incrementTagUsage(Tag tag, int incrementCount) {
        // Increase used count
        try {
            // The new count comes from the in-memory tag, not from the database: a tag at 4
            // incremented by 2 writes 6. A negative incrementCount lowers it.
            int newCount = tag.getUsedCount() + incrementCount;
            String stmt = DP.getString(173) + DP.getString(558) + " = " + newCount + DP.getString(145) + tag.getId();
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                tag.setUsedCount(newCount);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /*************************************************
     * Attribute related
     *************************************************/
    Map<Integer, Attribute> attributes = new TreeMap<Integer, Attribute>();

    public Attribute getAttribute(int id) {
        synchronized (attributes) {
            return attributes.get(id);
        }
    }

    public Attribute getAttributeByStringId(String attributeStringId) {
        if (attributeStringId == null) {
            return null;
        }
        for (Attribute attribute : getAttributes()) {
            if (attributeStringId.equals(attribute.getStringId())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Returns a copy of the cached attributes, or an empty array when none have been added in this
     * run.
     */
    public Attribute[] getAttributes() {
        ArrayList<Attribute> attributeList = new ArrayList<Attribute>();
        boolean fetchFromDB = true;
        synchronized (attributes) {
            if (attributes.size() > 0) {
                // Load from cached if already loaded first time
                fetchFromDB = false;
            }
        }

        if (!fetchFromDB) {
            synchronized (attributes) {
                attributeList.addAll(attributes.values());
            }
        }
        return attributeList.toArray(new Attribute[0]);
    }

    // The attribute tables' SQL is hidden: a new attribute is kept in the store's cache, which getAttributes reads.
    public boolean addAttribute(Attribute attribute) {
        // The id is assigned from the map's largest key, so ids are unique within this run only.
        synchronized (attributes) {
            attribute.setId(nextKey(attributes));
            attributes.put(attribute.getId(), attribute);
        }
        return true;
    }

    public boolean deleteAttribute(Attribute attribute) {
        return false;
    }

    public boolean updateAttribute(Attribute attribute, String attributeName, int type, int attributeType, boolean useDefaultValue, String defaultValue, boolean isMandatoryValue) {
        try {
            attributeName = AppWindow.escapeQuotes(attributeName);
            defaultValue = AppWindow.escapeQuotes(defaultValue);
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /*************************************************
     * Attribute Domain related
     *************************************************/
    Map<Integer, AttributeDomain> attributeDomains = new TreeMap<Integer, AttributeDomain>();

    public AttributeDomain getAttributeDomain(int id) {
        synchronized (attributeDomains) {
            return attributeDomains.get(id);
        }
    }

    /**
     * Returns a copy of the cached domains, or an empty array when none were added.
     */
    public AttributeDomain[] getAttributeDomains() {
        ArrayList<AttributeDomain> domainList = new ArrayList<AttributeDomain>();
        boolean fetchFromDB = true;
        synchronized (attributeDomains) {
            if (attributeDomains.size() > 0) {
                // Load from cached if already loaded first time
                fetchFromDB = false;
            }
        }

        if (!fetchFromDB) {
            synchronized (attributeDomains) {
                domainList.addAll(attributeDomains.values());
            }
        }
        return domainList.toArray(new AttributeDomain[0]);
    }

    public boolean addAttributeDomain(AttributeDomain attributeDomain) {
        synchronized (attributeDomains) {
            attributeDomain.setId(nextKey(attributeDomains));
            attributeDomains.put(attributeDomain.getId(), attributeDomain);
        }
        return true;
    }

    public boolean deleteAttributeDomain(AttributeDomain attributeDomain) {
        try {
            String name = attributeDomain.getName();
            name = AppWindow.escapeQuotes(name);
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    public boolean updateAttributeDomain(AttributeDomain attributeDomain, String name, int type, AttributeDomainValue[] attributeDomainValues) {
        try {
            name = AppWindow.escapeQuotes(name);
            String attributeDomainValuesStr = AttributeDomain.formatValues(attributeDomainValues);
            attributeDomainValuesStr =  AppWindow.escapeQuotes(attributeDomainValuesStr);
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /*************************************************
     * SavedSearches related
     *************************************************/
    Map<Integer, SearchInfo> savedSearches = new TreeMap<Integer, SearchInfo>();

    /**
     * Returns a copy of the cached searches, or an empty array when none were added.
     */
    public SearchInfo[] getSavedSearches() {
        ArrayList<SearchInfo> searchList = new ArrayList<SearchInfo>();
        boolean fetchFromDB = true;
        synchronized (savedSearches) {
            if (savedSearches.size() > 0) {
                // Load from cached if already loaded first time
                fetchFromDB = false;
            }
        }

        if (!fetchFromDB) {
            synchronized (savedSearches) {
                searchList.addAll(savedSearches.values());
            }
        }
        return searchList.toArray(new SearchInfo[0]);
    }

    public boolean addSavedSearch(SearchInfo savedSearch) {
        synchronized (savedSearches) {
            savedSearch.setId(nextKey(savedSearches));
            savedSearches.put(savedSearch.getId(), savedSearch);
        }
        return true;
    }

    /**
     * An empty map gives 1; otherwise the largest key plus 1, so keys {1, 2, 5} give 6. The cast
     * requires a TreeMap, which all three callers pass.
     */
    private static int nextKey(Map<Integer, ?> cache) {
        return cache.isEmpty() ? 1 : ((TreeMap<Integer, ?>) cache).lastKey() + 1;
    }

    public boolean deleteSavedSearch(SearchInfo savedSearch) {
        try {
            String name = savedSearch.getName();
            name = AppWindow.escapeQuotes(name);
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    public boolean updateSavedSearch(SearchInfo savedSearch, int resultType, int searchIn, long searchInParentCollection, int searchInProfileId, SearchQuery[] searchQueries) {
        try {
            String name = savedSearch.getName();
            name = AppWindow.escapeQuotes(name);
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /**
     * Returns if a tag by given stringId exists
     */
    public boolean hasTag(String stringId) {
        for (Tag tag : getTags(true, true)) {
            if (stringId.equals(tag.getStringId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if an attribute exists by given stringId
     */
    public boolean hasAttribute(String stringId) {
        for (Attribute attribute : getAttributes()) {
            if (stringId.equals(attribute.getStringId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if an attribute domain exists by given stringId
     */
    public boolean hasAttributeDomain(String stringId) {
        for (AttributeDomain attributeDomain : getAttributeDomains()) {
            if (stringId.equals(attributeDomain.getStringId())) {
                return true;
            }
        }
        return false;
    }

    /*************************************************
     * FileItem methods
     *************************************************/

    public void touchFileItem(FileItem fileItem) {
        /* Do nothing */
    }

    /**
     * Returns true if loading the file item again yields the same object
     */
    public boolean isFileItemCurrent(FileItem fileItem) {
        if (fileItem != null) {
            FileItem current = getFileItem(fileItem.getProfileId(), fileItem.getId(), 286331153);
            if (current == fileItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file item loaded again for the fileItem passed.
     */
    public FileItem getCurrentFileItem(FileItem fileItem) {
        // Returns a freshly loaded item, or null when the argument is null or the row cannot be
        // loaded.
        if (fileItem != null) {
            FileItem current = getFileItem(fileItem.getProfileId(), fileItem.getId(), 286331153);
            return current;
        }
        return null;
    }

    public FileItem findFileItems(int profileId, String condition) {
        return null;
    }

    /**
     * Select files according to given condition and return the found file ids.
     */
    public long[] getFileIdsByCondition(int profileId, String condition) {
        Connection connection = getConnection(profileId);
        String query = DP.getString(162) + condition;
        String[] colNames = {DP.getString(104)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            long[] ids = new long[list.size()];
            int index = 0;
            for (Map<String, Object> map : list) {
                long id = (Long) map.get(DP.getString(104));
                ids[index] = id;
                index++;
            }
            return ids;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    /**
     * Reads the count stored for one date value. If no row exists, a row with count 0 is inserted,
     * and 0 is returned whether or not the insert succeeds.
     */
    public int getItemsOrganizedCount(long date) {
        try {
            // Look up the count for the date
            String query = DP.getString(174) + DP.getString(180) + DP.getString(175) + " = " + date;
            String[] colNames = {DP.getString(104), DP.getString(175), DP.getString(176)};
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            if (list == null || list.size() == 0) {
                // None yet, insert a zero count
                String stmt = DP.getString(177) + date + ", 0)";
                int res = dbHelper.executeUpdate(connection, stmt);
                if (res > 0) {
                    return 0;
                }
                return 0;
            }
            for (Map<String, Object> map : list) {
                // Get the count
                Integer itemsOrganizedCount = (Integer) map.get(DP.getString(176));

                // Returns the first row's count; a null count fails on unboxing to int, is logged,
                // and 0 is returned.
                return itemsOrganizedCount;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return 0;
    }

    public void setItemsOrganizedCount(long date, int newCount) {
        try {
            // Updates only an existing row; if getItemsOrganizedCount has never created the row
            // for this date, nothing is written.
            String stmt = DP.getString(178) + DP.getString(176) + " = " + newCount + DP.getString(180) + DP.getString(175) + " = " + date;
            dbHelper.executeUpdate(connection, stmt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Both bounds are inclusive; the TreeMap returns the dates in ascending order, and on failure
     * whatever was collected so far is returned.
     */
    public Map<Long, Integer> getItemsOrganizedCounts(long minTime, long maxTime) {
        Map<Long, Integer> countMap = new TreeMap<Long, Integer>();
        // Look up the counts in the date range
        String query = DP.getString(174) + DP.getString(180) + DP.getString(175) + " >= " + minTime + DP.getString(179) + DP.getString(175) + " <= " + maxTime;
        String[] colNames = {DP.getString(104), DP.getString(175), DP.getString(176)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            for (Map<String, Object> map : list) {
                // Get the date and count
                Long forDate = (Long) map.get(DP.getString(175));
                Integer itemsOrganizedCount = (Integer) map.get(DP.getString(176));

                // Store in map
                countMap.put(forDate, itemsOrganizedCount);
            }
            return countMap;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return countMap;
    }

    /**
     * Returns {organized, skipped} for the date. A missing row is created with two zeros, and {0,
     * 0} is returned for a missing row, a failed insert or any error.
     */
    public int[] getOrganizedAndSkipped(long date) {

        try {
            // Look up the counts for the date
            String query = DP.getString(181) + DP.getString(180) + DP.getString(175) + " = " + date;
            String[] colNames = {DP.getString(104), DP.getString(175), DP.getString(182), DP.getString(183)};
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            if (list == null || list.size() == 0) {
                // Create fresh item in database
                String stmt = DP.getString(184) + date + ", 0, 0)";
                int res = dbHelper.executeUpdate(connection, stmt);
                if (res > 0) {
                    return new int[2];
                }
            } else {
                for (Map<String, Object> map : list) {
                    // Get the counts
                    Integer organizedItems = (Integer) map.get(DP.getString(182));
                    Integer skippedItems = (Integer) map.get(DP.getString(183));

                    // Null column values fail on unboxing here and fall through to the {0, 0}
                    // result.
                    return new int[]{organizedItems, skippedItems};
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return new int[2];
    }

    /**
     * Like setItemsOrganizedCount, this changes an existing row only, so getOrganizedAndSkipped
     * must have created the row for that date first.
     */
    public void setOrganizedAndSkipped(long date, int organizedItems, int skippedItems) {
        // Update value
        try {
            String stmt = DP.getString(185) + DP.getString(182) + " = " + organizedItems + ", " + DP.getString(183) + " = " + skippedItems + DP.getString(180) + DP.getString(175) + " = " + date;
            dbHelper.executeUpdate(connection, stmt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Same inclusive range and ascending order as getItemsOrganizedCounts; each value is
     * {organized, skipped}.
     */
    public Map<Long, Integer[]> getOrganizedAndSkippedRange(long minTime, long maxTime) {
        Map<Long, Integer[]> countMap = new TreeMap<Long, Integer[]>();
        // Look up the counts in the date range
        String query = DP.getString(181) + DP.getString(180) + DP.getString(175) + " >= " + minTime + DP.getString(179) + DP.getString(175) + " <= " + maxTime;
        String[] colNames = {DP.getString(104), DP.getString(175), DP.getString(182), DP.getString(183)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            for (Map<String, Object> map : list) {
                // Get the date and counts
                Long forDate = (Long) map.get(DP.getString(175));
                Integer organizedItems = (Integer) map.get(DP.getString(182));
                Integer skippedItems = (Integer) map.get(DP.getString(183));

                // Store in map
                countMap.put(forDate, new Integer[]{organizedItems, skippedItems});
            }
            return countMap;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return countMap;
    }

    /**
     * Each element is {Integer id, Integer type, String value}; on failure the rows read so far
     * are returned.
     */
    public ArrayList<Object[]> getIgnoreSettings() {
        ArrayList<Object[]> retList = new ArrayList<Object[]>();

        // Get existing ignore settings
        String query = DP.getString(186);
        String[] colNames = {DP.getString(104), DP.getString(187), DP.getString(188)};
        try {
            List<Map<String, Object>> list = dbHelper.queryRows(connection, query, colNames);
            for (Map<String, Object> map : list) {
                // Get the id, type and value
                int id = (Integer) map.get(DP.getString(104));
                Integer ignoreSettingsType = (Integer) map.get(DP.getString(187));
                String string = (String) map.get(DP.getString(188));

                // Store in list
                retList.add(new Object[]{id, ignoreSettingsType, string});
            }
            return retList;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return retList;
    }

    public int addIgnoreSetting(int ignoreSettingsType, String string) {

        try {
            // Add to database and retrieve the id
            string = AppWindow.escapeQuotes(string);

            // Create new setting
            String stmt = DP.getString(189) + ignoreSettingsType + ", '" + string + "')";
            // Only negative ids map to -1; an id of 0 is returned as is.
            int id = dbHelper.executeInsertReturningInt(connection, stmt);
            if (id < 0) {
                return -1;
            }
            return id;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return -1;
    }

    public void deleteIgnoreSetting(int id) {
        try {
            // Delete from the database
            String stmt = DP.getString(190) + id;
            dbHelper.executeUpdate(connection, stmt);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Activate a tag that was previously deactivated.
     */
    public boolean activateTag(Tag tag) {
        try {
            // Clears the inactive flag in the database, and updates the passed tag only when a row
            // was changed.
            String stmt = DP.getString(173) + DP.getString(153) + " = " + false + DP.getString(145) + tag.getId();
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                tag.setInactive(false);
            }
            return res > 0;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /**
     * Deactivate a tag that was previously active.
     */
    public boolean deactivateTag(Tag tag) {
        try {
            // Sets the inactive flag; getTags then omits this tag unless alsoIncludeInactiveTags
            // is true.
            String stmt = DP.getString(173) + DP.getString(153) + " = " + true + DP.getString(145) + tag.getId();
            int res = dbHelper.executeUpdate(connection, stmt);
            if (res > 0) {
                tag.setInactive(true);
            }
            return res > 0;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }
}
