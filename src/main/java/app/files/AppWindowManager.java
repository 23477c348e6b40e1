/*
 * Keeps one shared registry of open main application windows and a separate list of file windows,
 * and passes profile, volume, copy progress and favorite events to every registered main window.
 * Each list is guarded by synchronizing on the list itself: windows register on open, unregister
 * on close, and every broadcast iterates while holding that list's lock. Creating the singleton
 * first makes sure LibraryManager and CopyManager exist and, on macOS, wraps the native
 * application event handler to open files passed in by the OS and to confirm before quitting. The
 * window menu is built from both lists, plus an entry for the copy window while copies are active.
 */
package app.files;

import com.pelrivo.app.BaseController;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import com.sun.glass.ui.Application;

import app.accountsetup.AppProfile;
import app.accountsetup.FileSystemProfile;
import app.ui.itemview.BaseItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class AppWindowManager {
	/**
	 * Type codes stored in AppWindowInitials.type.
	 */
	public static final int TYPE_FILE = 0;
	public static final int TYPE_EMPTY = 1;
	
	
	private static AppWindowManager instance;
	
	
	/**
	 * Describes how a new main window starts: empty, or with a file item or a results provider.
	 * forResults also sets TYPE_FILE, so it differs from forFileItem only in which field is
	 * filled.
	 */
	public static class AppWindowInitials {
		int type;
		FileItem fileItem;
		BaseItemView resultsProvider;

		public static AppWindowInitials createDefault() {
			AppWindowInitials appWindowInitials = new AppWindowInitials();
			appWindowInitials.type = AppWindowManager.TYPE_EMPTY;
			return appWindowInitials;
		}

		public static AppWindowInitials forFileItem(FileItem fileItem) {
			AppWindowInitials appWindowInitials = new AppWindowInitials();
			appWindowInitials.type = AppWindowManager.TYPE_FILE;
			appWindowInitials.fileItem = fileItem;
			return appWindowInitials;
		}

		public static AppWindowInitials forResults(BaseItemView resultsProvider) {
			AppWindowInitials appWindowInitials = new AppWindowInitials();
			appWindowInitials.type = AppWindowManager.TYPE_FILE;
			appWindowInitials.resultsProvider = resultsProvider;
			return appWindowInitials;
		}

	}

	/**
	 * File windows, kept apart from main windows; every access synchronizes on this list object,
	 * not on the manager.
	 */
	private ObservableList<BaseController> fileWindows = FXCollections.observableArrayList();

	public void addFileWindow(BaseController fileWindow) {
		synchronized (fileWindows) {
			fileWindows.add(fileWindow);
		}
	}

	public void removeFileWindow(BaseController fileWindow) {
		synchronized (fileWindows) {
			fileWindows.remove(fileWindow);
		}
	}

	/**
	 * Main windows that receive every broadcast below; accessed only while synchronized on this
	 * list.
	 */
	private ObservableList<AppWindowController> appWindows = FXCollections.observableArrayList();
	/**
	 * Stored by reference only; this setter does not add it to appWindows.
	 */
	private AppWindowController dashboardWindow;

	public void setDashboardWindow(AppWindowController myDashBoardAppWindow) {
		this.dashboardWindow = myDashBoardAppWindow;
	}

	public AppWindowController getDashboardWindow() {
		return dashboardWindow;
	}

	/**
	 * Created on first call, which is when the constructor's side effects happen: creating
	 * LibraryManager and CopyManager and, on macOS, replacing the native event handler.
	 */
	public static AppWindowManager getInstance() {
		if (instance == null)
			instance = new AppWindowManager();
		return instance;
	}

	private AppWindowManager() {
		initDataManager();
		initCopyWindow();
		if (Env.isMac()) {
			installEventHandler();
		}
	}

	private void installEventHandler() {
		// Listens to OS application events
		Application.GetApplication().setTerminateWhenLastWindowClosed(false);
		// The existing handler is captured so each override below can delegate to it and keep the
		// default behaviour.
		Application.EventHandler eventHandler = Application.GetApplication().getEventHandler();
		Application.EventHandler newEventHandler = new Application.EventHandler() {

			@Override
			public void handleWillFinishLaunchingAction(Application application, long time) {
				eventHandler.handleWillFinishLaunchingAction(application, time);

			}

			@Override
			public void handleDidFinishLaunchingAction(Application application, long time) {
				eventHandler.handleDidFinishLaunchingAction(application, time);

			}

			@Override
			public void handleWillBecomeActiveAction(Application application, long time) {
				eventHandler.handleWillBecomeActiveAction(application, time);

			}

			@Override
			public void handleDidBecomeActiveAction(Application application, long time) {
				eventHandler.handleDidBecomeActiveAction(application, time);

			}

			@Override
			public void handleWillResignActiveAction(Application application, long time) {
				eventHandler.handleWillResignActiveAction(application, time);

			}

			@Override
			public void handleDidResignActiveAction(Application application, long time) {
				eventHandler.handleDidResignActiveAction(application, time);

			}

			@Override
			public void handleDidReceiveMemoryWarning(Application application, long time) {
				eventHandler.handleDidReceiveMemoryWarning(application, time);

			}

			@Override
			public void handleWillHideAction(Application application, long time) {
				eventHandler.handleWillHideAction(application, time);

			}

			@Override
			public void handleDidHideAction(Application application, long time) {
				eventHandler.handleDidHideAction(application, time);

			}

			@Override
			public void handleWillUnhideAction(Application application, long time) {
				eventHandler.handleWillUnhideAction(application, time);

			}

			@Override
			public void handleDidUnhideAction(Application application, long time) {
				eventHandler.handleDidUnhideAction(application, time);

			}

			@Override
			public void handleOpenFilesAction(Application application, long time, String[] files) {
				// Default handling runs first. Then each non-blank path that exists on disk is
				// looked up in the root profile, and if an item is found, opening it is posted to
				// the FX thread with Platform.runLater.
				eventHandler.handleOpenFilesAction(application, time, files);
				for (String file : files) {
					if (AppWindow.isBlank(file)) {
						continue;
					}
					if (new File(file).exists()) {
						final FileSystemProfile appProfile = DatabaseManager2.getInstance().getRootProfile();
						final FileItem fileItem = appProfile.findFileItem(file,286331153);
						if (fileItem != null) {
							Platform.runLater(new Runnable(){

								@Override
								public void run() {
									appProfile.openFileItem(fileItem);
								}
								
							});
						}
					}
				}

			}

			@Override
			public boolean handleThemeChanged(String themeName) {
				return eventHandler.handleThemeChanged(themeName);

			}

			// Replaces the default quit handling instead of delegating to it: the application
			// exits only when confirmQuit returns true.
			public void handleQuitAction(Application application, long time) {

				if (confirmQuit()) {
					AppWindow.exitApp();
				}
			}

		};
		Application.GetApplication().setEventHandler(newEventHandler);
	}

	/**
	 * Shows a modal confirmation, with copy-specific wording while copies are active, and returns
	 * true only when OK is chosen; any other way of closing the dialog returns false. showAndWait
	 * must be called on the FX application thread.
	 */
	protected boolean confirmQuit() {
		CopyManager copyFilesWindow = CopyManager.getInstance();
		if (copyFilesWindow.hasActiveCopies()) {

			Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.passThrough("Quit App"),
					DP.passThrough("App is in the process of copying items."),
					DP.passThrough("Are you sure, you want to quit App?"), null);
			alert.showAndWait();
			ButtonType result = alert.getResult();
			if (result == ButtonType.OK) {
				return true;

			}

		} else {
			Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.passThrough("Quit App"),
					DP.passThrough("Quit App"), DP.passThrough("Are you sure, you want to quit App?"),
					null);
			alert.showAndWait();
			ButtonType result = alert.getResult();
			if (result == ButtonType.OK) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Exits without asking, but never while copies run: each check that finds active copies arms a
	 * 30000 ms daemon timer whose task cancels that timer and calls scheduleQuit again. The check
	 * therefore repeats every 30 seconds until no copies remain.
	 */
	public void scheduleQuit() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				CopyManager copyFilesWindow = CopyManager.getInstance();
				if (copyFilesWindow.hasActiveCopies()) {
					// Retry later while copies are still running
					final Timer timerTemp = new Timer(true);
					timerTemp.schedule(new TimerTask() {

						@Override
						public void run() {
							timerTemp.cancel();
							scheduleQuit();
						}
					}, 30000);
				} else {
					AppWindow.exitApp();
				}

			}
		});

	}

	/**
	 * Only forces the singleton to be created, running its init; the returned reference is
	 * discarded.
	 */
	private void initDataManager() {
		LibraryManager libraryManager = LibraryManager.getInstance();
	}

	/**
	 * Only forces CopyManager's singleton to be created; the reference is discarded.
	 */
	private void initCopyWindow() {
		CopyManager copyFilesWindow = CopyManager.getInstance();
	}

	/**
	 * Registers before opening the stage, so the window already gets broadcasts and menu entries
	 * while it opens.
	 */
	public void openAppWindow(AppWindowInitials appWindowInitials) {
		AppWindowController appWindow = new AppWindowController(appWindowInitials);
		registerAppWindow(appWindow);
		appWindow.openMainStage();
	}

	public void registerAppWindow(AppWindowController appWindow) {
		synchronized (appWindows) {
			appWindows.add(appWindow);
		}
	}

	public void unregisterAppWindow(AppWindowController appWindow) {
		synchronized (appWindows) {
			appWindows.remove(appWindow);
		}
	}

	public void notifyProfileAdded(AppProfile appProfile) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.onProfileAdded(appProfile);
			}
		}
	}

	public void notifyProfileRemoved(AppProfile appProfile) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.onProfileRemoved(appProfile);
			}
		}
	}


	/**
	 * Builds the window menu: one check item per titled main window, a separator when both lists
	 * are non-empty, one item per titled file window, then a separator and a copy-window item
	 * while copies are active. The item whose window is askingWindow starts checked, and windows
	 * with blank titles get no item.
	 */
	public MenuItem[] buildMenuItems(Object askingWindow) {
		ArrayList<MenuItem> arrayList = new ArrayList<MenuItem>();

		synchronized (appWindows) {

			EventHandler<ActionEvent> eventHandler = new EventHandler<ActionEvent>() {

				public void onAppWindowAction(ActionEvent event) {
					Object source = event.getSource();
					if (source != null) {
						// Each item stores its controller as user data, so one shared handler can
						// serve every item in the loop.
						AppWindowController appWindow = (AppWindowController) ((MenuItem) source).getUserData();
						if (appWindow != null) {
							// A visible window is brought to the front; a hidden one is shown
							// again.
							if (appWindow.getStage().isShowing()) {
								appWindow.getStage().toFront();
							} else {
								appWindow.getStage().show();
							}

						}
					}
				}

				@Override
				public void handle(ActionEvent event) {
					onAppWindowAction(event);
				}

			};
			AppWindowController askingAppWindow = null;
			if (askingWindow instanceof AppWindowController) {
				askingAppWindow = (AppWindowController) askingWindow;
			}
			for (AppWindowController appWindow : appWindows) {
				String title = appWindow.getStage().getTitle();
				if (AppWindow.isBlank(title)) {
					continue;
				}
				CheckMenuItem menuItem = new CheckMenuItem(title);
				menuItem.setOnAction(eventHandler);
				menuItem.setUserData(appWindow);

				if (askingAppWindow == appWindow) {
					menuItem.setSelected(true);
				}
				arrayList.add(menuItem);
			}
		}

		// Sizes are read under each list's own lock, and the separator goes in only when both
		// lists hold at least one window.
		int appWindowsCount = 0;
		synchronized (appWindows) {
			appWindowsCount = appWindows.size();
		}
		int fileWindowsCount = 0;
		synchronized (fileWindows) {
			fileWindowsCount = fileWindows.size();
		}

		if (appWindowsCount > 0 && fileWindowsCount > 0) {
			arrayList.add(new SeparatorMenuItem());
		}

		synchronized (fileWindows) {

			EventHandler<ActionEvent> eventHandler = new EventHandler<ActionEvent>() {

				public void onFileWindowAction(ActionEvent event) {
					Object source = event.getSource();
					if (source != null) {
						BaseController fileWindow = (BaseController) ((MenuItem) source).getUserData();
						if (fileWindow != null) {
							if (fileWindow.getStage().isShowing()) {
								fileWindow.getStage().toFront();
							} else {
								fileWindow.getStage().show();
							}

						}
					}
				}

				@Override
				public void handle(ActionEvent event) {
					onFileWindowAction(event);
				}

			};

			BaseController askingFileWindow = null;

			if (askingWindow instanceof BaseController) {
				askingFileWindow = (BaseController) askingWindow;
			}
			for (BaseController fileWindow : fileWindows) {
				String title = fileWindow.getStage().getTitle();
				if (AppWindow.isBlank(title)) {
					continue;
				}
				CheckMenuItem menuItem = new CheckMenuItem(title);
				menuItem.setOnAction(eventHandler);
				menuItem.setUserData(fileWindow);
				if (askingFileWindow == fileWindow) {
					menuItem.setSelected(true);
				}
				arrayList.add(menuItem);
			}

		}

		// The copy-window entry appears only while copies are running.
		final CopyManager copyFilesWindow = CopyManager.getInstance();
		if (copyFilesWindow.hasActiveCopies()) {
			arrayList.add(new SeparatorMenuItem());
			MenuItem menuItem = new MenuItem(DP.getLabel(192));

			menuItem.setOnAction(new EventHandler<ActionEvent>() {

				public void onCopyWindowAction(ActionEvent event) {
					copyFilesWindow.showWindow();
				}

				@Override
				public void handle(ActionEvent event) {
					onCopyWindowAction(event);
				}

			});

			arrayList.add(menuItem);
		}

		// Passing a zero-length array lets toArray allocate an array of the list's exact size.
		return arrayList.toArray(new MenuItem[0]);
	}

	/**
	 * The two sizes are read under separate locks, so the sum is not one atomic snapshot if a
	 * window opens or closes between the two reads.
	 */
	public int getWindowCount() {
		int appWindowsCount = 0;
		synchronized (appWindows) {
			appWindowsCount = appWindows.size();
		}
		int fileWindowsCount = 0;
		synchronized (fileWindows) {
			fileWindowsCount = fileWindows.size();
		}
		return appWindowsCount + fileWindowsCount;
	}

	public void refreshWindows() {
	}

	public void refreshAttributes() {
	}

	public void refreshAttributeDomains() {
	}

	/**
	 * This and the profile methods after it forward their arguments to the file collection
	 * controller of every registered main window, while holding the appWindows lock.
	 */
	public void setProfileRequired(int profileId, boolean required) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().postRequired(profileId, required);
			}
		}
	}

	public void setProfileStatus(int profileId, String status, int level) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().postStatus(profileId, status, level);
			}
		}
	}

	public void setProfileValue(AppProfile appProfile, double value) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().updateProgress(appProfile, value);
			}
		}

	}

	public void setProfileText(AppProfile appProfile, String value) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().updateStatus(appProfile, value);
			}
		}
	}

	public void setProfileError(AppProfile appProfile, int errorCode) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().showProfileError(appProfile, errorCode);
			}
		}

	}

	public void notifyProfileUpdated(AppProfile appProfile) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFileCollectionController().refreshProfileItem(appProfile);
			}
		}
	}

	public void onItemChanged(FileItem item, AppWindowController appWindow) {

	}
	

	/**
	 * Volume events go to the window controllers themselves, not to their file collection
	 * controllers.
	 */
	public void onVolumeAdded(FileItem volumeFileItem) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.onVolumeAdded(volumeFileItem);
			}
		}

	}

	public void onVolumeRemoved(FileItem volumeFileItem) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.onVolumeRemoved(volumeFileItem);
			}
		}
	}

	/**
	 * Copy progress reaches every main window, so each one can show the same progress value and
	 * text.
	 */
	public void updateProgress(double progress, String progressText) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.updateCopyProgress(progress, progressText);
			}
		}
	}
	
	/**
	 * Appends the favorite through each main window's favorite controller, so all open windows
	 * list it.
	 */
	public void addFavorite(FavoriteItem favoriteItem) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFavoriteController().appendFavorite(favoriteItem);
			}
		}
	}
	
	/**
	 * Removes the favorite from every main window's favorite controller while holding the
	 * appWindows lock.
	 */
	public void removeFavorite(FavoriteItem favoriteItem) {
		synchronized (appWindows) {
			for (AppWindowController appWindow : appWindows) {
				appWindow.getFavoriteController().removeFavorite(favoriteItem);
			}
		}
	}
}
