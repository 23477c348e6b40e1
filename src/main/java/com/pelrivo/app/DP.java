/*
 * Serves as the JavaFX entry point and as the Java side of a native library. The static
 * initializer loads the library and builds the shared registries. start() sets up configuration,
 * platform support and the undecorated main window, and the native methods expose file, search,
 * drive and watcher operations. Native code reports back through the static @NativeCallback
 * methods, which reach the running object through the instance set by the constructor and dispatch
 * to listeners kept in synchronized maps. Search listeners are keyed by session ID, file-system
 * listeners by profile ID and watchers by their own IDs, so each Java object must be in its map
 * before native code can deliver events for it.
 */
package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import cm.dp.dap;

import com.pelrivo.dp.res.fxmls.FXMLLoad;

import app.action.Mapper;
import app.action.ProgressListener;
import app.files.CopyManager;
import app.sync.MultiFileWatch;
import app.sync.PathWatch;
import app.sync.SingleFileWatch;
import app.toolkit.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class DP extends Application
{
	/**
	 * Declared without an initializer, so the static initializer below assigns it exactly once.
	 */
	public static final String VERSION_NAME;
	public static final int BUILD_NUMBER = 160419;
	public static final int SCHEMA_VERSION = 2;
	private AppConfig appConfig;
	private FeatureSet windowController;
	private AppLauncher appServices;
	private Scene scene;
	/**
	 * Set by the constructor; every static native callback reaches the per-object maps and
	 * callbacks through it, so those callbacks depend on the application object already existing.
	 */
	private static DP instance;
	private PlatformSupport platform;
	private Stage stage;


	public PlatformSupport getPlatform()
	{
		return platform;
	}


	public AppConfig getAppConfig()
	{
		return appConfig;
	}


	public FeatureSet getWindowController()
	{
		return windowController;
	}


	public AppLauncher getAppServices()
	{
		return appServices;
	}


	public Stage getStage()
	{
		return stage;
	}


	public static DP getInstance()
	{
		return instance;
	}


	public DP()
	{
		// JavaFX's launch() constructs this object, which makes it the single instance the static
		// callbacks use.
		instance = this;
	}


	private void initDefaults()
	{

	}


	@Override
	public void start(Stage stage) throws Exception
	{
		// The ID from dap.ai() feeds AppConfig, FeatureSet and AppLauncher alike; an ID that
		// AppConfig reports as unsupported is replaced by 3 before any of them is built, so all
		// three get the same value.
		int appId = dap.ai();

		if (!AppConfig.isSupported(appId))
		{
			appId = 3;
		}
		appConfig = new AppConfig(appId);
		appConfig.initialize();
		windowController = new FeatureSet(appId);
		windowController.enableFeatures();
		appServices = AppLauncher.create(appId);
		// The PlatformSupport implementation is chosen by operating system; later calls such as
		// flush() and the shortcut resolution in spotlightSearchResults go through this field.
		if (Env.isMac())
		{
			platform = new FileAttributeStore();
		}
		else if (Env.isWindows())
		{
			platform = new NativeFileAccess();
		}
		AppLogger.logInfoMessage(getString(2) + new Date().toString());
		platform.flush();
		setupListeners();
		platform.release();
		// Registers four notification names with native code; matching events come back through
		// notificationCallback to the listeners added with addNotificationListener.
		registerNotification(LookupKeys.lookupKey70);
		registerNotification(LookupKeys.lookupKey71);
		registerNotification(LookupKeys.lookupKey72);
		registerNotification(LookupKeys.lookupKey73);
		AppLogger.logInfoMessage(getString(3) + 160419);
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		double screenWidth = bounds.getWidth();
		// Screens narrower than 1700 pixels select mode 1 and others mode 0; a 1440-wide primary
		// screen gives 1 and a 1920-wide one gives 0. The mode is set before the FXML is loaded,
		// so anything read during loading sees it.
		if (screenWidth < 1700.0)
		{
			Env.screenSizeMode = 1;
		}
		else
		{
			Env.screenSizeMode = 0;
		}
		// The FXML path comes from getString(4) and is resolved relative to the FXMLLoad class.
		FXMLLoader loader = new FXMLLoader(FXMLLoad.class.getResource(getString(4)));
		Parent root = (Parent) loader.load();
		MainController controller = (MainController) loader.getController();
		this.stage = stage;
		// JavaFX only accepts initStyle before the stage is first shown, so this must stay ahead
		// of stage.show().
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setTitle(appConfig.getName());
		scene = new Scene(root);
		stage.setScene(scene);
		stage.setResizable(false);
		scene.getStylesheets().add(getString(5));
		scene.getStylesheets().add(getString(6));
		Image logoicon16 = appConfig.getIconSmall();
		Image logoicon32 = appConfig.getIconLarge();
		stage.getIcons().addAll(new Image[] { logoicon16, logoicon32 });
		// Closing the window is routed to AppWindow.exitApp instead of only hiding the stage.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>()
		{
			public void handle(WindowEvent event)
			{
				AppWindow.exitApp();
			}
		});
		stage.show();
		stage.toFront();
	}


	private void setupListeners()
	{
	}


	// Loads the native library and prepares the lazily filled string caches.
	static
	{
		System.loadLibrary("hellodp");
		// The array sizes bound the valid indexes for getString (0 to 559) and getLabel (0 to
		// 339).
		cachedStrings = new String[560];
		cachedLabels = new String[340];
		// mn() and Env.initialize() run after both caches are allocated, so any getString or
		// getLabel call they make finds the arrays in place.
		mn();
		Env.initialize();
		VERSION_NAME = passThrough("2.1");
		// The static maps declared further down have no initializers of their own, so these
		// assignments, made once at class load, are the only ones; they exist before any listener
		// or watcher can register.
		fileSystemListeners = new HashMap<>();
		multiFoldersWatchers = new HashMap<>();
		folderWatchers = new HashMap<>();
		filesWatchers = new HashMap<>();
	}


	public static void logInfo(String message)
	{
	}


	public native void registerNotification(String paramString);

	/**
	 * Maps each notification name to its listeners in order of addition; the map itself is the
	 * lock for every read and write.
	 */
	Map<String, List<AttributeCallback>> notificationListeners = new HashMap<>();


	public void addNotificationListener(String notificationName, AttributeCallback notificationListener)
	{
		synchronized (notificationListeners)
		{
			List<AttributeCallback> listeners = notificationListeners.get(notificationName);
			if (listeners == null)
			{
				// The list is created on first use for a name; adding the same listener twice
				// stores it twice, so it is then called twice per event.
				notificationListeners.put(notificationName, new ArrayList<>());
				listeners = notificationListeners.get(notificationName);
			}
			listeners.add(notificationListener);
		}
	}


	@NativeCallback
	public static void notificationCallback(String notificationName, String userInfo, String data)
	{
		// Listeners run while the map lock is held, so addNotificationListener calls from other
		// threads wait until dispatch finishes.
		Map<String, List<AttributeCallback>> notificationListenersMap = getInstance().notificationListeners;
		synchronized (notificationListenersMap)
		{
			List<AttributeCallback> listeners = notificationListenersMap.get(notificationName);
			if (listeners != null)
			{
				for (AttributeCallback notificationListener : listeners) {
					// Each listener has its own try, so one that throws is logged and the
					// remaining listeners still receive the event.
					try
					{
						notificationListener.apply(notificationName, userInfo, data);
					}
					catch (Throwable e)
					{
						AppLogger.logException(e);
					}
				}
			}
		}
	}


	public native String createDirectoryAtPath(String paramString);

	native void setAttributeValue(String paramString1, String paramString2, String paramString3);

	native String getAttributeValue(String paramString1, String paramString2);

	native void removeAttribute(String paramString1, String paramString2);

	public static void runNoOpOnFxThread()
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	private native void spotlightSearch(String paramString1, String[] paramArrayOfString, String paramString2, boolean paramBoolean, int paramInt);

	public native void spotlightSearchTerminate(String paramString);

	/**
	 * Holds one listener per search session ID; searchFiles adds the entry and spotlightSearchEnds
	 * removes it.
	 */
	Map<String, SpotlightSearchListener> spotlightListeners = new HashMap<>();
	/**
	 * Starts at 1 and searchFiles uses incrementAndGet, so the first session number handed out is
	 * 2.
	 */
	AtomicInteger searchSessionCounter = new AtomicInteger(1);


	@NativeCallback
	public static void spotlightSearchResults(String searchSessionId, String[] searchResults)
	{
		// The lock is held only for the lookup; the listener is called after it is released.
		DP.SpotlightSearchListener spotlightSearchResultsListener = null;
		synchronized (getInstance().spotlightListeners)
		{
			if (getInstance().spotlightListeners.containsKey(searchSessionId)) {
				spotlightSearchResultsListener = getInstance().spotlightListeners.get(searchSessionId);
			}
		}
		// Null or empty result batches and sessions with no listener (never registered or already
		// ended) are ignored.
		if ((searchResults == null) || (searchResults.length <= 0) || (spotlightSearchResultsListener == null)) {
			return;
		}
		// A LinkedHashSet drops repeated paths and keeps the order in which they first appear.
		LinkedHashSet<String> searchResultsList = new LinkedHashSet<>();
		PlatformSupport platform = getInstance().getPlatform();
		for (int i = 0; i < searchResults.length; i++)
		{
			String searchResult = searchResults[i];
			// Entries ending with Env.shortcutSuffix are replaced by the absolute path of the file
			// they resolve to; if resolution fails or the target does not exist, the entry becomes
			// null and is dropped. For a batch of "a", "b" plus suffix (unresolvable) and "a", the
			// listener receives only "a".
			if (searchResult.endsWith(Env.shortcutSuffix))
			{
				String filePath = null;
				File file = platform.resolveFile(searchResult);
				if ((file != null) && (file.exists())) {
					filePath = file.getAbsolutePath();
				}
				searchResult = filePath;
			}
			if (searchResult != null) {
				searchResultsList.add(searchResult);
			}
		}
		// If every entry was dropped, onResultsFound is not called for this batch.
		if (searchResultsList.size() > 0) {
			spotlightSearchResultsListener.onResultsFound(searchResultsList.toArray(new String[0]));
		}
	}


	@NativeCallback
	public static void spotlightSearchStarts(String searchSessionId)
	{
		DP.SpotlightSearchListener spotlightSearchResultsListener = null;
		synchronized (getInstance().spotlightListeners)
		{
			if (getInstance().spotlightListeners.containsKey(searchSessionId)) {
				spotlightSearchResultsListener = getInstance().spotlightListeners.get(searchSessionId);
			}
		}
		if (spotlightSearchResultsListener != null) {
			spotlightSearchResultsListener.onSearchStarted(searchSessionId);
		}
	}


	@NativeCallback
	public static void spotlightSearchEnds(String searchSessionId)
	{
		DP.SpotlightSearchListener spotlightSearchResultsListener = null;
		synchronized (getInstance().spotlightListeners)
		{
			if (getInstance().spotlightListeners.containsKey(searchSessionId)) {
				// Removing the entry here means any result batch arriving after the end is
				// ignored.
				spotlightSearchResultsListener = getInstance().spotlightListeners.remove(searchSessionId);
			}
		}
		if (spotlightSearchResultsListener != null) {
			spotlightSearchResultsListener.onSearchEnded();
		}
	}


	/**
	 * Starts a native search under a new session ID; results reach the listener asynchronously
	 * through the three spotlightSearch callbacks.
	 */
	public void searchFiles(String queryString, String[] searchOptions, SpotlightSearchListener searchResultsListener, boolean inOneGo, int maxResultsCount, Mapper<String, Void> setSearchSessionIdCallback)
	{
		String searchSessionId = null;
		int searchSessionNumber;
		synchronized (searchSessionCounter)
		{
			searchSessionNumber = searchSessionCounter.incrementAndGet();
		}
		// The ID is the text from getString(15) followed by the session number, so IDs stay
		// distinct within a run.
		searchSessionId = getString(15) + searchSessionNumber;
		// The listener is stored before the native search starts, so callbacks arriving
		// immediately can find it; with a null listener every callback for the session is ignored.
		if (searchResultsListener != null) {
			synchronized (spotlightListeners)
			{
				spotlightListeners.put(searchSessionId, searchResultsListener);
			}
		}
		// The caller receives the session ID before the search begins, for example to pass it
		// later to spotlightSearchTerminate.
		if (setSearchSessionIdCallback != null) {
			setSearchSessionIdCallback.apply(searchSessionId);
		}
		spotlightSearch(queryString, searchOptions, searchSessionId, inOneGo, maxResultsCount);
	}


	public native void monitorFileSystem(String paramString);

	public native void unmonitorFileSystem(String paramString);

	/**
	 * One listener per profile ID; adding again with the same ID replaces the earlier listener.
	 */
	static Map<Integer, ProgressListener> fileSystemListeners;


	public static void addFileSystemListener(int profileID, ProgressListener fileSystemEventsListener)
	{
		synchronized (fileSystemListeners)
		{
			fileSystemListeners.put(Integer.valueOf(profileID), fileSystemEventsListener);
		}
	}


	/**
	 * The six file-system callbacks broadcast to every registered listener under the map lock:
	 * added goes to notifyStart, removed to notifyEnd, replaced to notifyUpdate, modified to
	 * notifyError, renamed to notifyStartWith and moved to notifyEndWith.
	 */
	@NativeCallback
	public static void fileWasAdded(long eventsSetId, long eventId, boolean isFile, String path)
	{
		// The try wraps the whole forEach, so an exception from one listener is logged and ends
		// delivery of this event to the listeners after it.
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyStart(eventsSetId, eventId, isFile, path));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	@NativeCallback
	public static void fileWasRemoved(long eventsSetId, long eventId, boolean isFile, String path)
	{
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyEnd(eventsSetId, eventId, isFile, path));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	@NativeCallback
	public static void fileWasReplaced(long eventsSetId, long eventId, boolean isFile, String path)
	{
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyUpdate(eventsSetId, eventId, isFile, path));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	@NativeCallback
	public static void fileWasModified(long eventsSetId, long eventId, boolean isFile, String path)
	{
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyError(eventsSetId, eventId, isFile, path));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	@NativeCallback
	public static void fileWasRenamed(long eventsSetId, long eventId, boolean isFile, String oldPath, String newPath)
	{
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyStartWith(eventsSetId, eventId, isFile, oldPath, newPath));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	@NativeCallback
	public static void fileWasMoved(long eventsSetId, long eventId, boolean isFile, String oldPath, String newPath)
	{
		try
		{
			synchronized (fileSystemListeners)
			{
				fileSystemListeners.values().forEach(item -> item.notifyEndWith(eventsSetId, eventId, isFile, oldPath, newPath));
			}

		}
		catch (Throwable e)
		{
			AppLogger.logException(e);
		}
	}


	public native boolean moveToTrash(String[] paramArrayOfString);

	public native boolean moveToRecyclebin(long paramLong, boolean paramBoolean, String[] paramArrayOfString);

	native boolean renameTo(String paramString1, String paramString2);

	public native int copyFile(int paramInt, String paramString1, String paramString2);

	/**
	 * The int returned by CopyManager is passed back to the native copy code as this callback's
	 * result.
	 */
	@NativeCallback
	public static int copyFileCallback(int id, int what, int stage, String fromPath, String toPath, double bytesCopiedProgress, String bytesCopiedProgressString, int errnum, String errstr)
	{
		return CopyManager.getInstance().reportCopyProgress(id, what, stage, fromPath, toPath, bytesCopiedProgress, bytesCopiedProgressString, errnum, errstr);
	}


	public native void playSound(String paramString);

	public native String valueOfkMDItemContentType(String paramString);

	public native String valueOfkMDItemContentTypeTree(String paramString);

	public native String getSystemTagsOnFile(String paramString);

	public native int valueOfFilePerceivedTypeWIN(String paramString);

	public native boolean createShortcut(String paramString1, String paramString2);

	public native String resolveShortcut(String paramString);

	public native String nativeTestFun1(long paramLong);

	public static native void mn();

	public static native String mm(int paramInt);

	public static native String nn(int paramInt);

	/**
	 * Lazily filled caches indexed by the number passed to mm and nn; a null slot means that entry
	 * has not been fetched yet.
	 */
	private static String[] cachedStrings;
	private static String[] cachedLabels;


	// Fetches the string from native code on first use and caches it; out of range yields "".
	public static String getString(int index)
	{
		if (index < cachedStrings.length)
		{
			if (cachedStrings[index] == null)
			{
				String string = mm(index);
				cachedStrings[index] = string;
			}
			return cachedStrings[index];
		}
		return "";
	}


	// Fetches the label from native code on first use and caches it; out of range yields "".
	public static String getLabel(int index)
	{
		if (index < cachedLabels.length)
		{
			if (cachedLabels[index] == null)
			{
				String string = nn(index);
				cachedLabels[index] = string;
			}
			return cachedLabels[index];
		}
		return "";
	}


	public static void main(String[] args)
	{
		launch(args);
	}


	/**
	 * Returns its argument unchanged.
	 */
	public static String passThrough(String str)
	{
		return str;
	}


	public native String getPreview(String paramString1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, String paramString2);

	/**
	 * Set by registerDriveWatcher and read by the two drive callbacks; a null callback makes the
	 * matching event a no-op.
	 */
	Mapper<String, Void> driveAddedCallback;
	Mapper<String, Void> driveRemovedCallback;
	public native void revealInFinder(String paramString);

	// Shows the file in Explorer on Windows, otherwise in Finder.
	public static boolean revealFile(String path)
	{
		// Returns false without any action when the path is blank or does not exist, and also when
		// the reveal call throws.
		if ((!AppWindow.isBlank(path)) && (new File(path).exists()))
		{
			if (Env.isWindows()) {
				try
				{
					// Passing an array means Runtime.exec does not split a path containing spaces
					// into separate arguments.
					Runtime.getRuntime().exec(new String[] { passThrough("explorer.exe"), passThrough("/select,"), path });
					return true;
				}
				catch (Throwable e)
				{
					AppLogger.logException(e);
					return false;
				}
			}
			try
			{
				getInstance().revealInFinder(path);
				return true;
			}
			catch (Throwable e)
			{
				AppLogger.logException(e);
				return false;
			}
		}
		return false;
	}


	public native boolean isFilePackageAtPath(String paramString);

	public native String getMountedVolumes();

	public native String unmountAndEjectDevice(String paramString);

	public native int getDriveTypeNativeWIN(String paramString);

	native boolean registerDriveWatcherNativeWIN();

	/**
	 * The callbacks are stored before native registration so events fired right away find them; a
	 * later call replaces both. The return value is the native registration result.
	 */
	public boolean registerDriveWatcher(Mapper<String, Void> driveWatcherDriveAddedCallback, Mapper<String, Void> driveWatcherDriveRemovedCallback)
	{
		driveAddedCallback = driveWatcherDriveAddedCallback;
		driveRemovedCallback = driveWatcherDriveRemovedCallback;
		return registerDriveWatcherNativeWIN();
	}


	@NativeCallback
	public static void driveWatcherDriveAdded(String drive)
	{
		if (getInstance().driveAddedCallback != null) {
			getInstance().driveAddedCallback.apply(drive);
		}
	}


	@NativeCallback
	public static void driveWatcherDriveRemoved(String drive)
	{
		if (getInstance().driveRemovedCallback != null) {
			getInstance().driveRemovedCallback.apply(drive);
		}
	}


	private native boolean registerMultiFoldersWatcherNative(int paramInt1, int paramInt2, String[] paramArrayOfString);

	private native boolean unregisterMultiFoldersWatcherNative(int paramInt);

	static Map<Integer, MultiFileWatch> multiFoldersWatchers;


	/**
	 * The watcher goes into the map before native registration, so events sent during registration
	 * are delivered.
	 */
	public boolean registerMultiFoldersWatcher(MultiFileWatch multiFoldersWatcher, String[] paths)
	{
		synchronized (multiFoldersWatchers)
		{
			multiFoldersWatchers.put(Integer.valueOf(multiFoldersWatcher.getId()), multiFoldersWatcher);
		}
		return registerMultiFoldersWatcherNative(multiFoldersWatcher.getId(), multiFoldersWatcher.getWatcherMode(), paths);
	}


	/**
	 * The map entry is removed before native unregistration, so events arriving in between are
	 * dropped.
	 */
	public boolean unregisterMultiFoldersWatcher(MultiFileWatch multiFoldersWatcher)
	{
		synchronized (multiFoldersWatchers)
		{
			multiFoldersWatchers.remove(Integer.valueOf(multiFoldersWatcher.getId()));
		}
		return unregisterMultiFoldersWatcherNative(multiFoldersWatcher.getId());
	}


	/**
	 * Each multi-folder callback looks its watcher up by ID under the map lock, calls it outside
	 * the lock and ignores unknown IDs. Root changed goes to onFileAdded, root attributes modified
	 * to onFileModified, root reload to onFileRemoved, child added to onDirAdded, child removed to
	 * onDirModified, child replaced to onDirRemoved, child modified to onDirDeleted, child renamed
	 * to onFileRenamed and child attributes modified to onError.
	 */
	@NativeCallback
	public static void multiFoldersWatcherRootChanged(int watcherId, String rootFolderPath)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileAdded(rootFolderPath);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherRootAttribsModified(int watcherId, String rootFolderPath)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileModified(rootFolderPath);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherRootReload(int watcherId, String rootFolderPath)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileRemoved(rootFolderPath);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildWasAdded(int watcherId, String file)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirAdded(file);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildWasRemoved(int watcherId, String file)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirModified(file);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildWasReplaced(int watcherId, String file)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirRemoved(file);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildWasModified(int watcherId, String file)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirDeleted(file);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildWasRenamed(int watcherId, String oldFile, String newFile)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileRenamed(oldFile, newFile);
		}
	}


	@NativeCallback
	public static void multiFoldersWatcherChildAttribsModified(int watcherId, String file)
	{
		MultiFileWatch watcher = null;
		synchronized (multiFoldersWatchers)
		{
			watcher = multiFoldersWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onError(file);
		}
	}


	private native boolean registerFolderWatcherNative(int paramInt1, int paramInt2, String paramString);

	private native boolean unregisterFolderWatcherNative(int paramInt);

	static Map<Integer, SingleFileWatch> folderWatchers;


	/**
	 * Stores the watcher before native registration and passes its ID and mode with the path; the
	 * return value is the native result.
	 */
	public boolean registerFolderWatcher(SingleFileWatch fileItemWatcher, String path)
	{
		synchronized (folderWatchers)
		{
			folderWatchers.put(Integer.valueOf(fileItemWatcher.getId()), fileItemWatcher);
		}
		return registerFolderWatcherNative(fileItemWatcher.getId(), fileItemWatcher.getMode(), path);
	}


	/**
	 * Removes the watcher from the map before native unregistration, so late events are ignored.
	 */
	public boolean unregisterFolderWatcher(SingleFileWatch fileItemWatcher)
	{
		synchronized (folderWatchers)
		{
			folderWatchers.remove(Integer.valueOf(fileItemWatcher.getId()));
		}
		return unregisterFolderWatcherNative(fileItemWatcher.getId());
	}


	/**
	 * Folder callbacks use the same lookup and unknown-ID rule as the multi-folder ones. Root
	 * changed goes to onStart, root attributes modified to onStop, root reload to onError, child
	 * added to onDirCreated, child removed to onFileAdded, child replaced to onFileRemoved, child
	 * modified to onFileModified, child renamed to onFileRenamed and child attributes modified to
	 * onDirDeleted.
	 */
	@NativeCallback
	public static void folderWatcherRootChanged(int watcherId)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onStart();
		}
	}


	@NativeCallback
	public static void folderWatcherRootAttribsModified(int watcherId)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onStop();
		}
	}


	@NativeCallback
	public static void folderWatcherRootReload(int watcherId)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onError();
		}
	}


	@NativeCallback
	public static void folderWatcherChildWasAdded(int watcherId, String file)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirCreated(file);
		}
	}


	@NativeCallback
	public static void folderWatcherChildWasRemoved(int watcherId, String file)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileAdded(file);
		}
	}


	@NativeCallback
	public static void folderWatcherChildWasReplaced(int watcherId, String file)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileRemoved(file);
		}
	}


	@NativeCallback
	public static void folderWatcherChildWasModified(int watcherId, String file)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileModified(file);
		}
	}


	@NativeCallback
	public static void folderWatcherChildWasRenamed(int watcherId, String oldFile, String newFile)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileRenamed(oldFile, newFile);
		}
	}


	@NativeCallback
	public static void folderWatcherChildAttribsModified(int watcherId, String file)
	{
		SingleFileWatch watcher = null;
		synchronized (folderWatchers)
		{
			watcher = folderWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onDirDeleted(file);
		}
	}


	private native boolean registerFilesWatcherNative(int paramInt, String[] paramArrayOfString);

	private native boolean updateFilesWatcherNative(int paramInt, String[] paramArrayOfString);

	private native boolean unregisterFilesWatcherNative(int paramInt);

	static Map<Integer, PathWatch> filesWatchers;


	public boolean registerFilesWatcher(PathWatch filesWatcher, String[] files)
	{
		synchronized (filesWatchers)
		{
			filesWatchers.put(Integer.valueOf(filesWatcher.getId()), filesWatcher);
		}
		return registerFilesWatcherNative(filesWatcher.getId(), files);
	}


	/**
	 * Only changes the native file list for this ID and leaves the map alone, so events reach the
	 * watcher only if registerFilesWatcher was called first.
	 */
	public boolean updateFilesWatcher(PathWatch filesWatcher, String[] files)
	{
		return updateFilesWatcherNative(filesWatcher.getId(), files);
	}


	public boolean unregisterFilesWatcher(PathWatch filesWatcher)
	{
		synchronized (filesWatchers)
		{
			filesWatchers.remove(Integer.valueOf(filesWatcher.getId()));
		}
		return unregisterFilesWatcherNative(filesWatcher.getId());
	}


	/**
	 * Both file-watcher callbacks look the watcher up by ID under the map lock, call it outside
	 * the lock and ignore IDs that are not registered.
	 */
	@NativeCallback
	public static void filesWatcherFileWasChanged(int watcherId, String file)
	{
		PathWatch watcher = null;
		synchronized (filesWatchers)
		{
			watcher = filesWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileChanged(file);
		}
	}


	@NativeCallback
	public static void filesWatcherFileWasRenamed(int watcherId, String oldFile, String newFile)
	{
		PathWatch watcher = null;
		synchronized (filesWatchers)
		{
			watcher = filesWatchers.get(Integer.valueOf(watcherId));
		}
		if (watcher != null) {
			watcher.onFileRenamed(oldFile, newFile);
		}
	}


	native boolean setFileHidden(String paramString, boolean paramBoolean);

	native boolean isFileHidden(String paramString);

	public native void startLogs(String paramString);

	private native String[] getIndexedLocationsWIN();

	// Converts the native "file:///" locations to existing folder paths ending with a separator.
	public String[] getIndexedLocations()
	{
		ArrayList<String> arrayList = new ArrayList<>();
		String[] locations = getIndexedLocationsWIN();
		if ((locations != null) && (locations.length > 0))
		{
			String[] ss = locations;int length = locations.length;
			for (int i = 0; i < length; i++)
			{
				String location = ss[i];
				if (location.startsWith("file:///"))
				{
					String path = location.substring(8);
					// Adding a trailing separator makes every returned path end the same way
					// whatever the native list held.
					if (!path.endsWith(File.separator)) {
						path = path + File.separator;
					}
					File file = new File(path);
					// Locations that no longer exist on disk are left out, so the result can be
					// shorter than the native list, or empty.
					if ((file != null) && (file.exists())) {
						arrayList.add(path);
					}
				}
			}
		}
		return arrayList.toArray(new String[0]);
	}


	/**
	 * Wraps the text in double quotes after escaping backslashes and quotes; a"b\c becomes
	 * "a\"b\\c".
	 */
	public static String quoteString(String string)
	{
		String newString = string;
		// Backslashes must be escaped before quotes; otherwise the backslash added in front of
		// each quote would itself be doubled.
		newString = newString.replace("\\", "\\\\");
		newString = newString.replace("\"", "\\\"");

		newString = "\"" + newString + "\"";
		return newString;
	}


	/**
	 * Outer quotes are stripped only when the text both starts and ends with one; then escapes are
	 * undone, so "a\"b\\c" gives back a"b\c.
	 */
	public static String unquoteString(String string)
	{
		String newString = string;
		if ((newString.startsWith("\"")) && (newString.endsWith("\"")))
		{
			newString = newString.substring(1, newString.length() - 1);
		}
		// Escaped quotes are restored before escaped backslashes, the reverse of the order
		// quoteString applies them.
		newString = newString.replace("\\\"", "\"");
		newString = newString.replace("\\\\", "\\");

		return newString;
	}


	public native boolean pathMakeSystemFolderWIN(String paramString);


	/**
	 * Receives the events of one search session: onSearchStarted, then zero or more onResultsFound
	 * batches, then onSearchEnded, after which the listener is no longer kept.
	 */
	public static abstract interface SpotlightSearchListener
	{
		public abstract void onSearchStarted(String paramString);


		public abstract void onResultsFound(String[] paramArrayOfString);


		public abstract void onSearchEnded();
	}
}
