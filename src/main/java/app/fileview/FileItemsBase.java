/*
 * Shared base for the grid, list and timeline views of file items. It loads a view's FXML with
 * itself as controller, holds the current BaseItemView results source, and turns finished
 * context-menu actions into add and remove calls. Each setResults call takes a new showing id from
 * a counter shared by all views and passes it to the results source. The add and remove methods
 * take such an id, and isShowing reports whether an id is still current on a live view.
 * showResultsWindow calls loadFxml before setResults, which TimelineView needs because its
 * setResults fills FXML-injected nodes.
 */
package app.fileview;

import app.accountsetup.AppProfile;
import app.accountsetup.DeletableItem;
import app.action.Mapper;
import app.files.AppWindowController;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.MainView;
import app.files.TagItem;
import app.filter.FileItemFilter;
import app.toolkit.AppLogger;
import app.ui.itemview.BaseItemView;
import com.pelrivo.app.AbstractDisposable;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.fxmls.FXMLLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public abstract class FileItemsBase extends AbstractDisposable {


    /**
     * Shared by every instance, so showing ids differ across views. incrementAndGet makes the
     * first id 1, so 0 is the id before any setResults.
     */
    static AtomicInteger idCounter = new AtomicInteger(0);

    private int showingId;  // every time setResults is called generate a new show id

    protected AppWindowController appWindow;
    /**
     * Taken from the DatabaseManager2 singleton at construction. It finds a file's AppProfile for
     * the profile menu and for the type 4 polling thread.
     */
    protected DatabaseManager2 profileResolver = DatabaseManager2.getInstance();
    protected MainView fileCollectionController;
    protected FileItemsBase.InfoProvider infoProvider;
    protected FileItemsBase.ActionsListener actionsListener;

    private Node rootNode;
    private BaseItemView results;
    protected boolean disposed;

    /**
     * Last filters passed to setFilters. TimelineView reapplies them, with filtersCheckOr, to its
     * inner list each time a day is selected.
     */
    FileItemFilter[] filters;
    boolean filtersCheckOr;

    /**
     * Codes accepted by createView and returned by getViewType.
     */
    public static final int TYPE_GRID = 1;
    public static final int TYPE_LIST = 2;
    public static final int TYPE_TIMELINE = 3;


    /**
     * fileCollectionController may be null, as in showResultsWindow, and appWindow is then null
     * too. Menu paths that read appWindow need a view built with a MainView.
     */
    public FileItemsBase(FileItemsBase.InfoProvider infoProvider, MainView fileCollectionController) {
        this.fileCollectionController = fileCollectionController;
        this.appWindow = fileCollectionController != null ? fileCollectionController.getAppWindow() : null;
        this.infoProvider = infoProvider;
    }

    public AppWindowController getDisplaySettings() {
        return appWindow;
    }

    public MainView getFileCollectionController() {
        return fileCollectionController;
    }

    public void setActionsListener(FileItemsBase.ActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    protected int getShowingId() {
        return showingId;
    }

    public Node getRootNode() {
        return rootNode;
    }

    protected abstract String getFxmlPath();

    public BaseItemView getResults() {
        return results;
    }

    /**
     * Delegates to the InfoProvider, so it is only usable before dispose, which nulls
     * infoProvider.
     */
    public SortOrder getSortOrder() {
        return infoProvider.getSortOrder();
    }

    @Override
    public void dispose() {
        this.disposed = true;
        this.actionsListener = null;
        this.infoProvider = null;
        appWindow = null;
        profileResolver = null;
        fileCollectionController = null;
        rootNode = null;
        if (results != null) {
            this.results.dispose();
        }
        super.dispose();
        System.gc();
    }

    public void setResults(BaseItemView collectionResultsProvider, FileItem... selectedfileItems) {
        // A source whose needsLoad is false is replaced by its copy(); a source that needs loading
        // is used as passed. selectedfileItems is not read here.
        if (!collectionResultsProvider.needsLoad()) {
            collectionResultsProvider = collectionResultsProvider.copy();
        }

        // The previous source is disposed before it is replaced. The new one is linked back to
        // this view so it can reach it.
        if (results != null) {
            results.dispose();
        }
        results = collectionResultsProvider;
        results.setFileItemsView(this);
        // For example, if the shared counter stood at 4, this view now shows id 5 and isShowing(4)
        // returns false.
        this.showingId = idCounter.incrementAndGet();
        results.setShowingID(this.showingId);
        System.gc();
    }

    protected void initialize() {
    }


    public void setFilters(FileItemFilter[] fileItemsFilters, boolean isCheckOr) {
        this.filters = fileItemsFilters;
        filtersCheckOr = isCheckOr;
    }

    public abstract void navigate(boolean forward);

    /**
     * Returns null for a null InfoProvider or an unknown type code. The returned view has no FXML
     * loaded yet.
     */
    public static FileItemsBase createView(int type, FileItemsBase.InfoProvider infoProvider, MainView fileCollectionController) {
        if (infoProvider == null) return null;
        if (type == TYPE_GRID) {
            return new FileItemsController(infoProvider, fileCollectionController);
        }
        if (type == TYPE_LIST) {
            return new FileItemsView(infoProvider, fileCollectionController);
        }
        if (type == TYPE_TIMELINE) {
            return new TimelineView(infoProvider, fileCollectionController);
        }
        return null;
    }

    /**
     * Null and any other subclass fall back to TYPE_GRID, so the result is one of the three codes;
     * a TimelineView gives 3.
     */
    public static int getViewType(FileItemsBase fileItemsView) {
        if (fileItemsView != null) {
            if (fileItemsView instanceof FileItemsController) {
                return TYPE_GRID;
            }
            if (fileItemsView instanceof FileItemsView) {
                return TYPE_LIST;
            }
            if (fileItemsView instanceof TimelineView) {
                return TYPE_TIMELINE;
            }
        }
        return TYPE_GRID;
    }

    public Node loadFxml() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(this.getFxmlPath()));
            fxmlLoader.setController(this);
            this.rootNode = (Node) fxmlLoader.load();
            return this.rootNode;
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    /**
     * Display settings the view reads on demand.
     */
    public interface InfoProvider {

        int getIconSize();

        SortOrder getSortOrder();

    }

    /**
     * notifyActionsListener calls this only while a listener is set.
     */
    public interface ActionsListener {
        public void onActions(List<FileItem> fileItems);
    }

    public abstract FileItem[] getSelectedItems();

    public abstract void selectAll();

    public abstract void select(FileItem fileItem);

    protected void notifyActionsListener(List<FileItem> fileItems) {
        if (this.actionsListener != null) {
            this.actionsListener.onActions(fileItems);
        }
    }


    public abstract void refresh();

    public abstract void reset();


    /**
     * Each add and remove call carries the showing id the caller holds, which can be checked with
     * isShowing. handleMenuAction passes the id current at the time of the call.
     */
    public abstract void addItems(int forShowingId, FileItem[] fileItems);

    public abstract void addPathItem(int forShowingId, int profileId, String pathOrStringId);

    public abstract void addItem(int forShowingId, FileItem fileItem);

    public abstract void removePathItem(int forShowingId, int profileId, String pathOrStringId);

    public abstract void removeItem(int forShowingId, FileItem fileItem);

    /**
     * Opens a non-modal, resizable window that shows the given results in a grid view with
     * 72-pixel icons and no MainView. The view is anchored to all four sides so it fills the
     * window as it resizes, and closing the window disposes the view. A null argument opens
     * nothing.
     */
    public static void showResultsWindow(BaseItemView customCollectionResults) {
        if (customCollectionResults != null) {
            FileItemsBase fileItemsView = createView(TYPE_GRID, new FileItemsBase.InfoProvider() {
                @Override
                public int getIconSize() {
                    return 72;
                }

                @Override
                public SortOrder getSortOrder() {
                    // Sort type 6 with an empty description. The two-argument constructor leaves
                    // ascending false.
                    return new SortOrder("", 6);
                }
            }, null);

            fileItemsView.loadFxml();
            // The bare null is passed as a null varargs array, not as a one-element array.
            fileItemsView.setResults(customCollectionResults, null);

            Stage stage = new Stage();
            Node fileItemsViewUINode = fileItemsView.getRootNode();

            AnchorPane.setBottomAnchor(fileItemsViewUINode, 0D);
            AnchorPane.setTopAnchor(fileItemsViewUINode, 0D);
            AnchorPane.setLeftAnchor(fileItemsViewUINode, 0D);
            AnchorPane.setRightAnchor(fileItemsViewUINode, 0D);

            AnchorPane parent = new AnchorPane(fileItemsViewUINode);

            Scene scene = new Scene(parent);

            scene.getStylesheets().addAll(AppWindow.defaultStyles);

            stage.setTitle("ss");
            stage.setScene(scene);
            stage.initModality(Modality.NONE);
            stage.setResizable(true);
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent windowEvent) {
                    fileItemsView.dispose();
                }
            });
            stage.show();
        }
    }


    /**
     * True only for the id issued by the latest setResults, and only until dispose. For example, a
     * caller holding id 5 gets false once a later setResults issues 6.
     */
    public boolean isShowing(int showID) {
        if (this.getShowingId() == showID && !this.disposed) return true;
        return false;
    }

    /**
     * Adds the results source's general entries. It returns false and leaves the menu unchanged
     * when the source offers null or none. setResults must have run, since getResults is null
     * before that.
     */
    protected boolean addMenuItems(ContextMenu contextMenu) {
        ArrayList<MenuItem> menuItems = this.getResults().createContextMenuItems();
        if (menuItems != null && menuItems.size() > 0) {
            contextMenu.getItems().addAll(menuItems);
            return true;
        }
        return false;
    }


    /**
     * Adds entries specific to the given items. The menu's onAction receives events from its
     * items, so one handler serves every entry. A click hands the item to the results source's
     * runMenuAction with a callback that, when invoked, lets handleMenuAction update this view.
     */
    protected boolean addMenuItemsFor(ContextMenu contextMenu, FileItem[] fileItems) {
        ArrayList<MenuItem> menuItems = this.getResults().createMenuItems(fileItems);
        if (menuItems != null && menuItems.size() > 0) {
            contextMenu.getItems().addAll(menuItems);


            // setOnAction replaces any earlier handler, so if this and addProfileMenuItems both
            // run on one menu, only the later handler remains.
            contextMenu.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent ae) {
                    if (ae.getTarget() instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) ae.getTarget();

                        Mapper<Void, String> afterActionCallback = new Mapper<Void, String>() {
                            @Override
                            public String apply(Void source) {
                                handleMenuAction(menuItem, fileItems);
                                return null;
                            }
                        };

                        FileItemsBase.this.getResults().runMenuAction(FileItemsBase.this.appWindow, menuItem, fileItems, afterActionCallback);
                    }
                }
            });


            return true;
        }
        return false;
    }


    /**
     * Uses the results source's profile if it has one. Otherwise it takes the first file's profile
     * and keeps it only when every file has the same profile id; ids 3, 3, 4 give no profile, no
     * entries and false. In that case fileItems must be non-empty, since element 0 is read.
     */
    protected boolean addProfileMenuItems(ContextMenu contextMenu, FileItem[] fileItems) {
        AppProfile appProfile = this.getResults().getProfile();
        if (appProfile == null) {
            appProfile = profileResolver.getProfileForFile(fileItems[0]);
            int profileId = appProfile.getProfileId();
            for (FileItem fileItem : fileItems) {
                // A mismatch clears the profile and nothing sets it again, so the loop may keep
                // running but the result stays null.
                if (fileItem.getProfileId() != profileId) {
                    appProfile = null;
                }
            }

        }
        if (appProfile != null) {
            AppProfile appProfileF = appProfile;
            ArrayList<MenuItem> menuItems = appProfileF.getCommonMenuItems(fileItems);

            contextMenu.getItems().addAll(menuItems);


            contextMenu.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent ae) {
                    if (ae.getTarget() instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) ae.getTarget();

                        Mapper<Void, String> afterActionCallback = new Mapper<Void, String>() {
                            @Override
                            public String apply(Void source) {
                                handleMenuAction(menuItem, fileItems);
                                return null;
                            }
                        };

                        // Clicks go to the profile's own handler, with the same after-action
                        // callback into this view.
                        appProfileF.handleMenuAction(FileItemsBase.this.appWindow, menuItem, fileItems, afterActionCallback);
                    }
                }
            });
            return true;
        }
        return false;
    }


    /**
     * Called through the after-action callback. It reconciles the shown items using the Integer
     * stored under "TYPE" in the menu item's HashMap user data. Items with no such data or another
     * code change nothing.
     */
    protected void handleMenuAction(MenuItem menuItem, FileItem[] fileItems) {
        if (menuItem.getUserData() != null && menuItem.getUserData() instanceof HashMap) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) menuItem.getUserData();
            Integer type = (Integer) hashMap.get("TYPE");
            if (type != null) {
                // Type 4: a background thread checks the items up to 10 times, one second apart.
                // Each time it removes from the view every item its profile can no longer open and
                // drops it from the pending list. It stops early once the list is empty, so an
                // item that stays openable is checked for about ten seconds.
                if (type == 4) {
                    /*--- Handle Deleted Actions Begin */
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A mutable copy, because the list from Arrays.asList alone rejects
                            // remove.
                            List<FileItem> fileItemsList = new ArrayList<>(Arrays.asList(fileItems));
                            for (int loop = 0; loop < 10; loop++) {
                                if (fileItemsList.size() > 0) {
                                    // Loops over an array snapshot so removing from fileItemsList
                                    // inside the loop does not disturb iteration.
                                    FileItem[] fileItemsArray = fileItemsList.toArray(new FileItem[0]);

                                    for (FileItem fileItem : fileItemsArray) {

                                        AppProfile appProfile = profileResolver.getProfileForFile(fileItem);
                                        boolean isExist = appProfile.canOpen(fileItem);
                                        if (!isExist) {
                                            // Runs on this worker thread, not the JavaFX thread,
                                            // with the showing id read at each call.
                                            FileItemsBase.this.removeItem(getShowingId(), fileItem);
                                            fileItemsList.remove(fileItem);
                                        }
                                    }
                                    try {
                                        // An interrupt is only printed, so it cuts one wait short
                                        // and polling goes on.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }).start();
                    /*--- Handle Deleted Actions End */
                } else if (type == 13) {
                    // Type 13: a deleted DeletableItem is added back while the window shows extra
                    // info and removed otherwise. Items that are not deleted, or not
                    // DeletableItem, are left alone. This reads appWindow.
                    for (FileItem fileItem : fileItems) {
                        if (fileItem instanceof DeletableItem) {
                            DeletableItem emailAttachmentsFileItem = (DeletableItem) fileItem;
                            if (emailAttachmentsFileItem.isDeleted()) {
                                if (this.appWindow.isExtraInfoShown()) {
                                    this.addItem(getShowingId(), fileItem);
                                } else {
                                    this.removeItem(getShowingId(), fileItem);
                                }
                            }
                        }
                    }
                } else if (type == 12) {
                    // Type 12: each DeletableItem that is not deleted is added to the view.
                    for (FileItem fileItem : fileItems) {
                        if (fileItem instanceof DeletableItem) {
                            DeletableItem emailAttachmentsFileItem = (DeletableItem) fileItem;
                            if (!emailAttachmentsFileItem.isDeleted()) {
                                this.addItem(getShowingId(), fileItem);
                            }
                        }
                    }
                } else if (type == 15 || type == 16) {

                    // Types 15 and 16: only TagItem entries are added; other items are ignored.
                    for (FileItem fileItem : fileItems) {
                        if (fileItem instanceof TagItem) {
                            this.addItem(getShowingId(), fileItem);
                        }
                    }
                }

            }
        }
    }


    /**
     * Only defers to the parent and adds no cleanup of its own.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
