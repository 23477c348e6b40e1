/*
 * Drag-and-drop for file items across several kinds of JavaFX controls: table rows and tables,
 * item nodes and their scroll pane, drop-folder list cells, and dashboard queue items. A drag
 * source builds a DragPayload and calls startDrag, which keeps the payload in the static
 * draggedPayload and puts only its hash code on the Dragboard under dragFormat. Each drop target
 * calls getDragPayload to get that payload back, or to build one from files dragged in from
 * outside the application. It then works out a destination folder and calls performDrop, which
 * copies or moves through CopyManager and runs the payload's callback when that succeeds. Tables
 * and scroll panes also auto-scroll near their edges on a Timer, and every handler calls
 * stopAllScrolling first so only one scroll loop runs at a time.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import app.accountsetup.AppProfile;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.FileSystemProfile;
import app.fileview.FileItemsController;
import app.fileview.FileItemsView;
import app.fileview.FileItemsView.FileItemNode;
import app.files.DashboardController.SearchResultObj;
import app.files.IncomingFilesSection.QueueItem;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.FolderCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.util.Callback;

/**
 * Drag and drop support for file items: table rows, tables, item nodes,
 * scroll panes, drop-folder list cells and dashboard queue items.
 */
public class FileDragDrop {
    /**
     * Custom Dragboard format under which startDrag and getDragPayload store only the Integer hash
     * code of the current payload; the payload object itself stays in draggedPayload.
     */
    public final static DataFormat dragFormat = new DataFormat(DP.getString(284));
    /**
     * Background style for a row or list cell while a drop it would accept is over it; drag exit,
     * drop and done reset it to an empty style.
     */
    public final static String highlightStyle = "-fx-background-color: #ABDFF6;";
    /**
     * Looked up once when the class loads; it maps file items to their AppProfile and supplies the
     * root profile used to resolve plain paths.
     */
    static DatabaseManager2 profileManager = DatabaseManager2.getInstance();
    
    /**
     * The one payload of the drag in progress, shared by every installed handler. startDrag and
     * getDragPayload replace it, and getDragPayload only returns it when its hash code matches the
     * marker on the Dragboard.
     */
    static DragPayload draggedPayload;
    
    /**
     * Holds what is being dragged: the file items, the controls that must not take the drop
     * themselves, and an optional callback that performDrop runs after a successful drop.
     */
    static public class DragPayload {
        /**
         * Values for mode and actionType. performDrop passes 1 for MOVE and 0 for COPY to
         * CopyManager, so these constants are not the CopyManager action codes.
         */
        public static final int ACTION_MOVE = 0;
        public static final int ACTION_COPY = 1;
        public static final int ACTION_ASK = 2;
        
        /**
         * Only ACTION_ASK changes anything: performDrop then shows a copy/move/cancel dialog. The
         * default of 0 equals ACTION_MOVE, so a payload whose mode was never set moves without
         * asking.
         */
        int mode;
        /**
         * Written only by performDrop, and only after the user picks from the ask dialog.
         */
        int actionType;
        FileItem[] fileItems;
        /**
         * Controls on the drag's own side, for example the source row and its table. Folder
         * targets reject a drop on these controls, so dropping back into the folder being shown is
         * refused.
         */
        Node[] nonDragAllowedControls;
        /**
         * Runs only after performDrop reports success, and it gets this payload as its argument;
         * the return value is ignored.
         */
        Callback<DragPayload, Void> dropCallback;
        
        /**
         * 
         * @param fileItems
         * @param nonDragAllowedControls can be null
         */
        public DragPayload(FileItem[] fileItems, Node...nonDragAllowedControls){
            this.fileItems = fileItems;
            // Calling with no varargs already gives an empty array; this branch covers an explicit
            // null, so getNonDragControls never wraps null.
            if(nonDragAllowedControls == null){
                this.nonDragAllowedControls = new Node[0];
            }else{
                this.nonDragAllowedControls = nonDragAllowedControls;
            }
        }
        FileItem[] getFileItems(){
            return fileItems;
        }
        /**
         * A fixed-size list over the same array, so writes go through to fileItems. The targets'
         * contains checks on it rely on FileItem equality.
         */
        public List<FileItem> getFileItemList(){
            return Arrays.asList(fileItems);
        }
        public List<Node> getNonDragControls(){
            return Arrays.asList(nonDragAllowedControls);
        }
        public void setDropCallback(Callback<DragPayload, Void> callbackAfterDroppedDone){
            dropCallback = callbackAfterDroppedDone;
        }
    }
    /**
     * Renders the drag image off-screen: the first item's name and icon, plus a green badge when
     * more items follow. The HBox goes into a throwaway Scene because Scene.snapshot needs a scene
     * to lay out and render the nodes.
     */
    private static Image createDragImage(String text, Image image, int moreFiles) {
        Label nameLabel = new Label(text, new ImageView(image));
        nameLabel.setStyle("-fx-background-color: transparent;");
        nameLabel.setFont(Font.font(12));
        nameLabel.setMaxWidth(200);
        
        HBox root = new HBox(3, nameLabel);
        if(moreFiles > 0){
            // The badge shows the number of extra items between two label texts. Dragging 4 items
            // gives moreFiles 3, so the 3 sits between those labels.
            Label countLabel = new Label(DP.getLabel(97)+moreFiles+DP.getLabel(113));
            countLabel.setStyle("-fx-text-fill:white; -fx-background-color: green; -fx-border-radius: 10 10 10 10; -fx-background-radius: 10 10 10 10;");
            countLabel.setFont(Font.font(11));
            countLabel.setPadding(new Insets(2));
            root.getChildren().add(countLabel);
        }
        
        root.setAlignment(Pos.BOTTOM_CENTER);
        root.setStyle("-fx-background-color: transparent;");
        Scene scene = new Scene(root);
        
        // Passing null lets snapshot allocate a WritableImage sized to the rendered scene.
        WritableImage img = scene.snapshot(null);

        return img;
    }

    /**
     * Starts a platform drag from control for the payload's items. It fills the clipboard with a
     * preview image, real File objects for targets outside the application, and the hash marker
     * for targets inside it. The payload is published in draggedPayload before the marker is
     * written.
     */
    private static void startDrag(Node control, DragPayload dragFileItem){
        // Cleared first so that, if there is nothing to drag, a stale payload from an earlier
        // gesture can no longer match a marker.
        draggedPayload = null;
        
        //nothing to drag
        if(dragFileItem.fileItems == null) return;
        if(dragFileItem.fileItems.length <= 0) return;
        
        Dragboard db;
        ClipboardContent content = new ClipboardContent();
        
        // The preview always shows the first item. If that item has no image of its own, the
        // file-type icon is used instead.
        String name = dragFileItem.fileItems[0].getName();
        Image image = dragFileItem.fileItems[0].getImage();
        if(image == null){
            image = FileTypeIcons.getSmallIcon(dragFileItem.fileItems[0]);
        }
        // A single item gives moreFiles 0 and no badge; for 5 items the badge counts 4.
        Image img = createDragImage(name,image, dragFileItem.fileItems.length-1);
        content.putImage(img);
        
        // Set once any item comes from a downloadable source. Those items are copies of
        // attachments, so the whole gesture then offers COPY only.
        boolean transferModeCopy = false;
        List<File> files = new ArrayList<>();
        for(FileItem fileItem : dragFileItem.fileItems){
            AppProfile appProfile = profileManager.getProfileForFile(fileItem);
            // Profiles that can edit names are backed by real paths. An item is exported only when
            // its location is non-blank and exists on disk; otherwise it is silently left out of
            // the file list.
            if(appProfile.canEditNames()){
                String fileLocation = fileItem.getLocation();
                if(AppWindow.isBlank(fileLocation)){
                    continue;
                }
                if(new File(fileLocation).exists()){
                    files.add(new File(fileLocation));
                }
            }else if(appProfile.canDownload()){
                EmailAttachmentsProfile emailAttachmentsProfile = (EmailAttachmentsProfile) appProfile;
                List<File> emailFiles = emailAttachmentsProfile.getAttachmentFiles(fileItem);
                files.addAll(emailFiles);
                transferModeCopy = true;
            }
        }
        // The file list is only added when something resolved, so an internal-only drag carries
        // just the image and the marker.
        if(files.size() > 0){
            content.putFiles(files);
        }
        
        // Published before the marker is written, so getDragPayload can compare
        // draggedPayload.hashCode() with the marker as soon as the first target event arrives.
        draggedPayload = dragFileItem;
        
        // Only an Integer goes on the Dragboard, never the payload itself; inside the process the
        // hash is enough to recognize the gesture's own payload.
        content.put(dragFormat, draggedPayload.hashCode());
        // COPY alone when attachments are included; otherwise targets may choose copy or move.
        if(transferModeCopy){
            db = control.startDragAndDrop(TransferMode.COPY);
        }else{
            db = control.startDragAndDrop(TransferMode.COPY_OR_MOVE);
        }
        // Content is set on the Dragboard returned by startDragAndDrop, inside the drag-detected
        // handler that called startDrag.
        db.setContent(content);
    }

    /**
     * Resolves the payload for any drag event. When the marker matches draggedPayload, that
     * payload is returned. Otherwise, if the Dragboard holds files, which covers drags from
     * outside the application, it wraps them in a new payload and stores it as draggedPayload. It
     * returns null when neither applies.
     */
    static DragPayload getDragPayload(Dragboard db) {
        boolean getFromFiles = false;
        if (db.hasContent(dragFormat)) {
            Object object = db.getContent(dragFormat);
            // A marker that does not match means draggedPayload belongs to a different gesture, so
            // control falls through to the file-based path.
            if (object != null && draggedPayload != null && draggedPayload.hashCode() == ((Integer)object).intValue()) {
                return draggedPayload;
            }
            // may be a drag from file system
            getFromFiles = true;
        }else{
            getFromFiles = true;
        }
        // Each call without a matching marker builds a fresh payload from the files. Writing the
        // marker below makes later calls in the same gesture return that same payload.
        if (getFromFiles && db.hasFiles()) {
            ClipboardContent content = new ClipboardContent();
            FileSystemProfile defaultProfile = profileManager.getRootProfile();
            List<File> files = db.getFiles();
            FileItem[] fileItems = new FileItem[files.size()];
            for(int i = 0; i < fileItems.length; i++){
                // Every external path is resolved through the root profile, whatever folder it
                // lives in. Entries the profile cannot resolve are stored as they come back.
                fileItems[i] = defaultProfile.getFileItemByPath(files.get(i).getAbsolutePath(),0);
            }
            // No controls are passed, so nonDragAllowedControls is empty and no target rejects an
            // external drop as coming from its own view.
            DragPayload dragFileItem = new DragPayload(fileItems);    
            draggedPayload = dragFileItem;

            content.put(dragFormat, draggedPayload.hashCode());
            db.setContent(content);
            return draggedPayload;
        }
        // Neither a matching marker nor files on the Dragboard: every caller treats this as "do
        // not accept".
        return null;
    }
    
    /**
     * Installs drag handlers on the scene of the application window.
     * @param appWindow
     */
    public static void installWindowDragHandlers(AppWindowController appWindow) {
        // Hooks the window's scene so that a drag entering the window from elsewhere has its
        // payload resolved early, before any row or cell handler sees it.
        Scene control = appWindow.getStage().getScene();
        
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                // Gestures that start on the scene itself are skipped; for anything else
                // getDragPayload is called only for its side effect on draggedPayload and the
                // Dragboard.
                if (event.getGestureSource() != control && db != null) {
                    getDragPayload(db);
                }
            }
        });
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() != control && db != null) {
                    if(db.hasContent(dragFormat)){
                        db.getContent(dragFormat);
                    }
                }
            }
        });
    }
    
    /**
     * Installs drag source and drop target handlers on a table row.
     * @param fileItemsView
     * @param control 
     */
    public static void installRowDragHandlers(final FileItemsController fileItemsView, final TableRow<FileItem> control) {
        
        // Starts a drag from a table row. Dragging a row that is part of the selection takes the
        // whole selection; dragging any other row takes only that row. Empty rows start nothing.
        control.setOnDragDetected(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                stopAllScrolling();
                if (control.getItem() != null) {
                    FileItem selectedFileItem = control.getItem();
                    TableView<FileItem> tableView = control.getTableView();
                    List<FileItem> selectedFilesItemsList = tableView.getSelectionModel().getSelectedItems();
                    
                    FileItem[] fileItems;
                    // Example: rows A, B and C are selected and the drag starts on B, so all three
                    // are dragged. If it starts on unselected D, only D is dragged and the
                    // selection is ignored.
                    if(selectedFilesItemsList.contains(selectedFileItem)){
                        fileItems = selectedFilesItemsList.toArray(new FileItem[0]);
                    }else{
                        fileItems = new FileItem[]{selectedFileItem};
                    }
                    // The row and its table are the source controls. Targets use them to refuse a
                    // drop onto the empty area of the same table, which stands for the folder the
                    // items are already in.
                    DragPayload dragingItem = new FileDragDrop.DragPayload(fileItems
                           , control
                           , tableView
                           );
                    
                    startDrag(control, dragingItem);
                }
                // Consumed in every case, so parent nodes do not start their own drag for the same
                // mouse gesture.
                mouseEvent.consume();

            }
        });
        // Decides whether the row can take the drop. If it does not, the event is not accepted and
        // the platform shows a no-drop cursor. The same target resolution is repeated in the
        // entered and dropped handlers, and the three copies must stay in step.
        control.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                // A row never accepts its own drag, so dropping an item back onto its own row does
                // nothing.
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem == null) return;
                        List<Node> nonDragAllowedControls = dragingItem.getNonDragControls();
                        if(nonDragAllowedControls == null) return;
                        
                        FileItem controlFileItem = null;
                        boolean onTableRow = false;
                        BaseItemView collectionResultsProvider = fileItemsView.getResults();
                        
                        // Target resolution: a row with an item targets that item, if the view's
                        // isControl accepts it. An empty row targets the folder the view is
                        // showing, and only when the view is a FolderCollection.
                        if(control.getItem() != null){
                            controlFileItem = control.getItem();
                            onTableRow = true;
                            boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                            if(!isPossible) controlFileItem = null;
                        }else{
                            onTableRow = false;
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                            }
                        }
                        // A file or package row cannot contain items, so the target moves to the
                        // view's folder and is then treated as the table background. In a view
                        // that is not a FolderCollection the target stays a file and is rejected
                        // below.
                        if(onTableRow && controlFileItem != null
                           && (controlFileItem.isFile() || controlFileItem.isFilePackage() )
                           ){
                            //a file or package row redirects the drop to the folder shown in the view
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                                onTableRow = false;
                            }
                        }
                        // Accepts only when the target is a folder (neither file nor package) and
                        // is not one of the dragged items, so a folder cannot be dropped into
                        // itself.
                        if(controlFileItem != null){
                            if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                   // A folder row always accepts. The background only accepts when
                                   // the drag came from another table. Example: dragging from this
                                   // table onto a file row redirects to the shown folder with
                                   // onTableRow false and is refused, because that folder already
                                   // holds the items.
                                   if(onTableRow || !nonDragAllowedControls.contains(control.getTableView())){
                                       event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                                   }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Repeats the drag-over resolution only to choose a highlight. It marks the row for a
        // folder row, or the whole table for a background drop from another source.
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem == null) return;
                        List<Node> nonDragAllowedControls = dragingItem.getNonDragControls();
                        if(nonDragAllowedControls == null) return;
                        
                        FileItem controlFileItem = null;
                        boolean onTableRow = false;
                        BaseItemView collectionResultsProvider = fileItemsView.getResults();
                        
                        if(control.getItem() != null){
                            controlFileItem = control.getItem();
                            onTableRow = true;
                            boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                            if(!isPossible) controlFileItem = null;
                        }else{
                            onTableRow = false;
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                            }
                        }
                        if(onTableRow && controlFileItem != null
                           && (controlFileItem.isFile() || controlFileItem.isFilePackage())
                           ){
                            //a file or package row redirects the drop to the folder shown in the view
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                                onTableRow = false;
                            }
                        }
                        if(controlFileItem != null){
                            if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                    if(onTableRow){
                                        control.setStyle(highlightStyle);
                                    }else{
                                        TableView<FileItem> tableView = control.getTableView();
                                        // An empty row may not be attached to a table, and then
                                        // there is nothing to highlight.
                                        if(tableView == null) return;
                                        if(!nonDragAllowedControls.contains(tableView)){
                                            tableView.setStyle("-fx-background-color: #53caff, -fx-inner-border; -fx-background-insets: -1, 1");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Clears both the row and its table, because drag entered may have styled either one.
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                //reset the highlight set on drag entered
                stopAllScrolling();
                control.setStyle("");
                TableView<FileItem> tableView = control.getTableView();
                if(tableView != null){
                    tableView.setStyle("");
                }
            }
        });
        // Clears the highlight first so it goes away even when the drop is refused. It then
        // repeats the drag-over checks before copying or moving, because a drop event can arrive
        // without the checks having passed.
        control.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                control.setStyle("");
                TableView<FileItem> tableView = control.getTableView();
                if(tableView != null){
                    tableView.setStyle("");
                }
                boolean success = false;
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        // Stays null when no payload resolves, which makes the guard below fall
                        // through with success false.
                        List<Node> nonDragAllowedControls = null;
                        if(dragingItem != null){
                            nonDragAllowedControls = dragingItem.getNonDragControls();
                        }
                        if(dragingItem != null && nonDragAllowedControls != null){
                            FileItem controlFileItem = null;
                            boolean onTableRow = false;
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            
                            if(control.getItem() != null){
                                onTableRow = true;
                                controlFileItem = control.getItem();
                                boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                                if(!isPossible) controlFileItem = null;
                            }else{
                                onTableRow = false;
                                if(collectionResultsProvider instanceof FolderCollection){
                                    FolderCollection parentFileItemCollectionResultsProvider
                                            = (FolderCollection) collectionResultsProvider;

                                    controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                                }
                            }
                            if(onTableRow && controlFileItem != null
                               && (controlFileItem.isFile() || controlFileItem.isFilePackage())
                               ){
                                //a file or package row redirects the drop to the folder shown in the view
                                if(collectionResultsProvider instanceof FolderCollection){
                                    FolderCollection parentFileItemCollectionResultsProvider
                                            = (FolderCollection) collectionResultsProvider;

                                    controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                                    onTableRow = false;
                                }
                            }
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                       if(onTableRow || !nonDragAllowedControls.contains(control.getTableView())){
                                            // success depends on performDrop, which may still
                                            // return false after a cancelled dialog, an excluded
                                            // item type, or a target profile that cannot take
                                            // names.
                                            success = performDrop(control, dragingItem, controlFileItem);
                                       }
                                    }
                                }
                            }
                        }
                    }
                }
                // Always reported, so the source's drag-done sees whether this row took the drop.
                event.setDropCompleted(success);
            }
        });
        // Runs on the source row when the gesture ends, however it ended, and clears any highlight
        // left on the row or its table.
        control.setOnDragDone(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                if (event.getTransferMode() != TransferMode.COPY) {
                    if(event.getTransferMode() == TransferMode.MOVE){
                    }
                }
                control.setStyle("");
                TableView<FileItem> tableView = control.getTableView();
                if(tableView != null){
                    tableView.setStyle("");
                }
            }
        });
    }

    /** 
     * Vertical scroll bar of the table being dragged over, looked up and cached.
     */
    static ScrollBar tableScrollBar;
    /**
     * Height in pixels of the bands along the table's top and bottom edges where a drag over the
     * table auto-scrolls it.
     */
    final static int edgeMargin = 40;
    /**
     * At most one table scroll timer is live; stopTableScroll cancels it and sets it to null, and
     * autoScroll makes a new one for each step.
     */
    static Timer tableScrollTimer;
    
    /**
     * Cancelling the java.util.Timer also ends its background thread, so no scheduled step runs
     * after this.
     */
    static void stopTableScroll(){
        if(tableScrollTimer != null){
            try{
                tableScrollTimer.cancel();
                tableScrollTimer = null;
            }catch(Exception e){e.printStackTrace();}
        }
    }
    
    /**
     * Table-level handlers only auto-scroll and stop scrolling; accepting and dropping are left to
     * the row handlers installed on the table's rows.
     */
    public static void installTableDragHandlers(final FileItemsController fileItemsView, final TableView<FileItem> control) {
        
        // Drag events bubble from a row up to its table. The row handler does not consume them, so
        // this handler also runs while the pointer moves over rows, and the scroll restarts near
        // the edges.
        control.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        autoScroll(event);
                    }
                }
                // Consumed so that ancestors of the table do not react to the same drag-over.
                event.consume();
            }
            
            
            
            // Scrolls one step when the pointer is inside an edge band, then schedules itself
            // again 50 ms later. The next drag event stops the loop through stopAllScrolling; if
            // the pointer holds still, the loop keeps going with the same event coordinates.
            private void autoScroll(final DragEvent event){
                stopAllScrolling();
                boolean outsideBottom = false;
                boolean outsideTop = false;
                // A y at or below 40 is the top band, and a y at or above height minus 40 is the
                // bottom band. On a table less than 80 px high the top test wins.
                if(event.getY() <= edgeMargin){
                    outsideTop = true;
                }else if(event.getY() >= control.getHeight()-edgeMargin){
                    outsideBottom = true;
                }
                if(outsideTop || outsideBottom){
                    // Content height is estimated from a fixed 30 px row height times the item
                    // count, not measured from the table.
                    double rowHeight = 30;
                    double contentHeight = (rowHeight  * control.getItems().size());
                    ScrollBar vScrollBar = getVerticalScrollBar();
                    // No scrolling when the vertical bar is hidden, which happens when everything
                    // already fits, and no timer is scheduled in that case.
                    if(vScrollBar.isVisible()){
                        double vvalue = vScrollBar.getValue();
                        //step grows with the distance into the edge margin
                        double diff = 10;
                        if(outsideTop){
                            // The step grows the deeper the pointer sits in the band. With 100
                            // items, contentHeight is 3000; a pointer at y = 10 gives diff 30 and
                            // lowers the value by 30/3000 × 0.6 = 0.006.
                            diff = (edgeMargin - (event.getY()) );
                            vScrollBar.setValue(vvalue-((diff/contentHeight)*0.6));
                        }else if(outsideBottom){
                            diff = (edgeMargin - (control.getHeight() - event.getY()) );
                            vScrollBar.setValue(vvalue+((diff/contentHeight)*0.6));
                        }
                        // A new Timer is created for every step; the stopAllScrolling at the top
                        // of the next call cancels the previous one.
                        tableScrollTimer = new Timer();
                        tableScrollTimer.schedule(new TimerTask(){
                            public void run(){
                                // Timer tasks run on the timer thread, so the step is passed to
                                // the JavaFX application thread before it touches the scroll bar.
                                Platform.runLater(new Runnable(){
                                    public void run(){
                                        autoScroll(event);
                                    }
                                });
                            }
                        }, 50);
                    }
                }
            }
            /**
             * Looks up the table's vertical scroll bar by the selector .scroll-bar:vertical.
             * @return 
             */
            private ScrollBar getVerticalScrollBar(){
                // Kept in a static field and reused while it is this table's bar; another
                // table (another window or tab) or a new skin looks its own bar up again.
                if( tableScrollBar == null || !control.lookupAll(".scroll-bar").contains(tableScrollBar) ) {
                    ScrollBar scrub = (ScrollBar)control.lookup(".scroll-bar:vertical"); 
                    tableScrollBar = scrub;
                }
                return tableScrollBar;
            }
        });
        // Entering, leaving, dropping on or finishing a drag over the table all end any
        // auto-scroll in progress.
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
            }
        });
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
            }
        });
        control.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
            }
        });
        control.setOnDragDone(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
            }
        });
    }

    /**
     * Installs drag source and drop target handlers on an item node of the file items view.
     * @param fileItemsView
     * @param control
     * 
     */
    public static void installTreeCellDragHandlers(final FileItemsView fileItemsView, final FileItemNode control) {
        
        // Starts a drag from an item node. The same rule as for table rows applies: a selected
        // node drags the whole selection, an unselected node drags only itself.
        control.setOnDragDetected(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                stopAllScrolling();
                if(control.getFileItem() != null){
                    FileItem selectedFileItem = control.getFileItem();
                    // The selection comes from the view rather than a selection model, and the
                    // membership test relies on FileItem equality.
                    List<FileItem> selectedFilesItemsList = Arrays.asList(fileItemsView.getSelectedItems());
                    
                    FileItem[] fileItems;
                    if(selectedFilesItemsList.contains(selectedFileItem)){
                        fileItems = selectedFilesItemsList.toArray(new FileItem[0]);
                    }else{
                        fileItems = new FileItem[]{selectedFileItem};
                    }
                    // The node and the view's scroll pane are the source controls, so the pane's
                    // background refuses this drag. Node targets do not check this list.
                    DragPayload dragingItem = new DragPayload(fileItems
                            , control
                            , fileItemsView.getItemsListScrollPane()
                            );
                    
                    startDrag(control, dragingItem);
                }
                mouseEvent.consume();
            }
        });
        // A node accepts when its item passes isControl, is a folder (neither file nor package),
        // and is not among the dragged items. Unlike a table row, a file node is not redirected to
        // the parent folder.
        control.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null){
                            FileItem controlFileItem = control.getFileItem();
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            // isControl is given the node's item even when that item is null.
                            boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                            if(!isPossible) controlFileItem = null;
                            
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Shows the highlight under the same conditions as drag over, so only nodes that would
        // accept the drop are highlighted.
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null){
                            FileItem controlFileItem = control.getFileItem();
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                            if(!isPossible) controlFileItem = null;
                            
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        control.setStyle("-fx-background-color: #53caff,-fx-outer-border; -fx-background-insets: -1.4, 0, 1; -fx-background-radius: 1.4, 0, 0;");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                //reset the highlight set on drag entered
                stopAllScrolling();
                control.setStyle("");
            }
        });
        // Clears the highlight first, then repeats the drag-over checks before calling performDrop
        // on the node's folder item.
        control.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                control.setStyle("");
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null){
                            FileItem controlFileItem = control.getFileItem();
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            boolean isPossible = collectionResultsProvider.isControl(controlFileItem);
                            if(!isPossible) controlFileItem = null;
                            
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        success = performDrop(control, dragingItem, controlFileItem);
                                    }
                                }
                            }
                        }
                    }
                }
                event.setDropCompleted(success);
            }
        });
        // Clears the source node's highlight when the gesture ends; the transfer-mode checks have
        // no effect.
        control.setOnDragDone(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                control.setStyle("");
                if (event.getTransferMode() != TransferMode.COPY) {
                    if(event.getTransferMode() == TransferMode.MOVE){
                    }
                }
            }
        });
    }
    
    
    
    
    /**
     * Scroll-pane counterpart of tableScrollTimer; stopPaneScroll cancels it and sets it to null.
     */
    static Timer paneScrollTimer;
    static void stopPaneScroll(){
        if(paneScrollTimer != null){
            try{
                paneScrollTimer.cancel();
                paneScrollTimer = null;
            }catch(Exception e){e.printStackTrace();}
        }
    }
    /**
     * Edge band in pixels for auto-scrolling the scroll pane, narrower than the table's 40 px
     * band.
     */
    final static int paneEdgeMargin = 27;
    /**
     * Installs handlers on the scroll pane around the item nodes. Its background stands for the
     * folder the view shows, and it auto-scrolls when a drag comes near its top or bottom edge.
     */
    public static void installScrollPaneDragHandlers(final FileItemsView fileItemsView, final ScrollPane control) {
        
        control.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        List<Node> nonDragAllowedControls = null;
                        if(dragingItem != null){
                            nonDragAllowedControls = dragingItem.getNonDragControls();
                        }
                        // The target is always the folder the view shows, so views that are not a
                        // FolderCollection never accept a drop on the background.
                        if(dragingItem != null && nonDragAllowedControls != null){
                            FileItem controlFileItem = null;
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                            }
                            
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        // Refused when the drag began in this view, because the
                                        // pane is one of the source's controls; the items already
                                        // live in this folder.
                                        if(!nonDragAllowedControls.contains(control)){
                                            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Auto-scroll runs for every drag over the pane that did not start on the pane
                    // itself, even when the drop is refused or no payload resolves.
                    autoScroll(event);
                }
                // Consumed so the drag-over does not reach the pane's ancestors.
                event.consume();
            }
            

            // Same loop as the table's autoScroll, but it reads the real content height and uses
            // the ScrollPane's own vvalue with a 1.2 factor.
            private void autoScroll(final DragEvent event){
                stopAllScrolling();
                boolean outsideBottom = false;
                boolean outsideTop = false;
                if(event.getY() <= paneEdgeMargin){
                    outsideTop = true;
                }else if(event.getY() >= control.getHeight()-paneEdgeMargin){
                    outsideBottom = true;
                }
                if(outsideTop || outsideBottom){
                    
                    // Measured from the content's local bounds at each step, so the step size
                    // follows the content as it grows or shrinks.
                    double contentHeight = (control.getContent().getBoundsInLocal().getHeight());
                    double vvalue = control.getVvalue();
                    //step grows with the distance into the edge margin
                    double diff = 10;
                    if(outsideTop){
                        // With content 2000 px high and the pointer at y = 7, diff is 27 − 7 = 20
                        // and vvalue drops by 20/2000 × 1.2 = 0.012.
                        diff = (paneEdgeMargin - (event.getY()) );
                        control.setVvalue(vvalue-((diff/contentHeight) * 1.2));
                    }else if(outsideBottom){
                        diff = (paneEdgeMargin - (control.getHeight() - event.getY()) );
                        control.setVvalue(vvalue+((diff/contentHeight) * 1.2));
                    }
                    
                    // Each step schedules only the next one. stopAllScrolling, called at the start
                    // of every drag handler and of autoScroll, cancels the pending timer.
                    paneScrollTimer = new Timer();
                    paneScrollTimer.schedule(new TimerTask(){
                        public void run(){
                            Platform.runLater(new Runnable(){
                                public void run(){
                                    autoScroll(event);
                                }
                            });
                        }
                    }, 50);
                }
            }
            
        });
        // Highlights the pane's content under the same conditions as drag over and consumes the
        // event, so the pane's ancestors do not see the entry.
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        List<Node> nonDragAllowedControls = null;
                        if(dragingItem != null){
                            nonDragAllowedControls = dragingItem.getNonDragControls();
                        }
                        if(dragingItem != null && nonDragAllowedControls != null){
                            FileItem controlFileItem = null;
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                            }
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        if(!nonDragAllowedControls.contains(control)){
                                            // The style goes on the content node, not the pane,
                                            // and drag exit, drop and done clear both.
                                            control.getContent().setStyle("-fx-background-color: #53caff, -fx-inner-border; -fx-background-insets: -1, 2");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                event.consume();
            }
        });
        // Clears the style on both the pane and its content, since either may have been set.
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                //reset the highlight set on drag entered
                stopAllScrolling();
                control.setStyle("");
                control.getContent().setStyle("");
                event.consume();
            }
        });
        // Clears the highlight, then repeats the drag-over checks before calling performDrop on
        // the shown folder. The result is reported and the event consumed.
        control.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                control.setStyle("");
                control.getContent().setStyle("");
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        List<Node> nonDragAllowedControls = null;
                        if(dragingItem != null){
                            nonDragAllowedControls = dragingItem.getNonDragControls();
                        }
                        if(dragingItem != null && nonDragAllowedControls != null){
                            FileItem controlFileItem = null;
                            
                            BaseItemView collectionResultsProvider = fileItemsView.getResults();
                            if(collectionResultsProvider instanceof FolderCollection){
                                FolderCollection parentFileItemCollectionResultsProvider
                                        = (FolderCollection) collectionResultsProvider;

                                controlFileItem = parentFileItemCollectionResultsProvider.getParentFileItem();
                            }
                            if(controlFileItem != null){
                                if(!controlFileItem.isFile() && !controlFileItem.isFilePackage()){
                                    if(!dragingItem.getFileItemList().contains(controlFileItem)){
                                        if(!nonDragAllowedControls.contains(control)){
                                            success = performDrop(control, dragingItem, controlFileItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                event.setDropCompleted(success);
                event.consume();
            }
        });
        // Cleanup on the source side when the gesture ends; the transfer-mode branches have no
        // effect.
        control.setOnDragDone(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                if (event.getTransferMode() != TransferMode.COPY) {
                    if(event.getTransferMode() == TransferMode.MOVE){
                    }
                }
                control.setStyle("");
                control.getContent().setStyle("");
                event.consume();
            }
        });
    }
    
    /**
     * Installs drop handlers on a cell of the drop-folder list; dropped items
     * are copied or moved into the cell's folder.
     * @param dashboardController
     * @param control 
     */
    public static void installListCellDragHandlers(final DashboardController dashboardController, final ListCell<DropFolder> control) {
        
        // A non-empty drop-folder cell accepts any payload, including external files, with no
        // check on the dragged items. Whether the folder path really exists is only checked on
        // drop.
        control.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null){
                            DropFolder controlItem = control.getItem();
                            if(controlItem != null){

                                // Copy and move are both offered; which one performDrop does
                                // depends on the payload's mode, not on the transfer mode chosen
                                // here.
                                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                                
                            }
                        }
                    }
                }
            }
        });
        control.setOnDragEntered(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null){
                            DropFolder controlItem = control.getItem();
                            if(controlItem != null){
                                // Highlights only non-empty cells, matching the cells that accept
                                // in drag over.
                                control.setStyle(highlightStyle);
                            }
                        }
                    }
                }
            }
        });
        control.setOnDragExited(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                //reset the highlight set on drag entered
                stopAllScrolling();
                control.setStyle("");
            }
        });
        control.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                control.setStyle("");
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (event.getGestureSource() == control) {
                    //default action will be chosen. no accept mode. shall not allow transfer to sub-items.
                }else{
                    if(db != null){
                        DragPayload dragingItem = getDragPayload(db);
                        if(dragingItem != null ){
                            DropFolder controlItem = control.getItem();
                            // A cell's folder is only used when its path is non-blank and exists
                            // on disk; otherwise the drop completes with success false.
                            if(controlItem != null && !AppWindow.isBlank(controlItem.folderPath) && new File(controlItem.folderPath).exists()){
                                // The folder path goes through the root profile to become the
                                // FileItem that performDrop needs as its target.
                                FileItem fileItem = profileManager.getRootProfile().getFileItemByPath(controlItem.folderPath, 0);
                                if(fileItem != null){
                                    success = performDrop(control, dragingItem, fileItem);
                                }
                            }
                        }
                    }
                }
                event.setDropCompleted(success);
            }
        });
        control.setOnDragDone(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                stopAllScrolling();
                control.setStyle("");
                if (event.getTransferMode() != TransferMode.COPY) {
                    if(event.getTransferMode() == TransferMode.MOVE){
                    }
                }
            }
        });
    }
    
    /**
     * Installs drag start handling on a dashboard queue item. After a successful
     * drop the dragged entries and their relations are skipped.
     */
    public static void installDashboardDragHandlers(final DashboardController dashboardController, final QueueItem control) {
        // Starts a drag from a dashboard queue item. Its search results and all their relations
        // are turned into file items. On a successful drop, every one of those results is marked
        // skipped and the dragged queue items are removed from the UI.
        control.setOnDragDetected(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                stopAllScrolling();
                if(control.getSearchResult() != null){
                    // A selected item drags every selected queue item; an unselected one drags
                    // only itself.
                    List<QueueItem> fileItemUINodesList = control.isSelected() ? dashboardController.getSelectedQueueItems() : List.of(control);
                    FileDragDrop.DragPayload dragingItem = createDashboardPayload(dashboardController, fileItemUINodesList);
                    // No drag starts when nothing loaded, so the queue items are never skipped in
                    // that case.
                    if(dragingItem != null){
                        // Passes no controls, so every target treats this drag as coming from
                        // elsewhere.
                        FileDragDrop.startDrag(control, dragingItem);//this starts the drag ops
                    }
                }
                mouseEvent.consume();
            }
        });
    }

    /**
     * The payload of dashboard queue items: their search results and all their relations turned
     * into file items, with a drop callback that marks every one of those results skipped and
     * removes the queue items from the UI. Null when no file item loaded.
     */
    static DragPayload createDashboardPayload(final DashboardController dashboardController, final List<QueueItem> fileItemUINodesList) {
        List<SearchResultObj> searchResultObjsWithRelations = new ArrayList<>();
        List<FileItem> fileItems = new ArrayList<>();
        // Each result and each of its relations is loaded as a FileItem. Results that
        // fail to load are left out of the drag but still stay in the list that is
        // skipped after the drop.
        for(QueueItem fileItemUINode : fileItemUINodesList){
            SearchResultObj searchResultObj = fileItemUINode.getSearchResult();
            FileItem fileItem = dashboardController.loadFileItem(searchResultObj, 0);
            if(fileItem != null) fileItems.add(fileItem);
            // Example: one result with two relations gives up to three file items, and
            // all three results are skipped on a successful drop.
            searchResultObjsWithRelations.add(searchResultObj);
            if(searchResultObj.hasRelations()){
                List<SearchResultObj> relations = searchResultObj.getRelations();
                for(SearchResultObj searchResultObj2 : relations){
                    FileItem fileItem2 = dashboardController.loadFileItem(searchResultObj2, 0);
                    if(fileItem2 != null) fileItems.add(fileItem2);
                    searchResultObjsWithRelations.add(searchResultObj2);
                }
            }
        }
        if(fileItems.size() == 0){
            return null;
        }
        FileDragDrop.DragPayload dragingItem = new FileDragDrop.DragPayload(fileItems.toArray(new FileItem[0]));
        // The callback is only read when performDrop succeeds.
        dragingItem.setDropCallback(new Callback<DragPayload, Void>(){
            public Void call(DragPayload dragingItem) {
                //set all of them to skip files
                dashboardController.skipItemsAsync(searchResultObjsWithRelations.toArray(new SearchResultObj[0]),true);
                // Removing the nodes from the UI directly, next to the async skip,
                // takes them out of the queue without waiting for the async work.
                QueueItem[] fileItemUINodes = fileItemUINodesList.toArray(new QueueItem[0]);
                //remove the current files from the UI
                dashboardController.removeFromQueues(fileItemUINodes);
                return null;
            }
        });
        return dragingItem;
    }
    
    
                /***********************************************************
                * Copies or moves the dragged items into dropToFileItem
                ***********************************************************/
    public static boolean performDrop(Node control, DragPayload dragingItem, FileItem dropToFileItem){
        // Shared by every drop target. It refuses the whole drop if any item is in FileTypeIcons'
        // type range. In ACTION_ASK mode it asks copy/move/cancel. It then hands the items to
        // CopyManager, but only when the target's profile can edit names. On success it runs the
        // payload's callback.
        stopAllScrolling();
        boolean success = false;
        // A do/while(false) block, so a cancelled dialog can break straight to the callback check
        // with success still false.
        do{
            if(dragingItem != null && dropToFileItem != null){
                List<FileItem> fileItems = dragingItem.getFileItemList();
                for(FileItem fileItem : fileItems){
                    // One such item stops the whole drop before anything else; this return also
                    // skips the callback.
                    if(FileTypeIcons.isInTypeRange(fileItem)){
                        return success;
                    }
                }

                if(fileItems.size() > 0){
                    // Without the ask dialog every drop is a move, whatever transfer mode the
                    // target accepted.
                    int actionType = DragPayload.ACTION_MOVE;
                    if(dragingItem.mode == DragPayload.ACTION_ASK){
                        // The dialog is modal over the window of the target control, and it
                        // reports how many items the drop covers.
                        Alert alert = AppWindow.createAlert(Alert.AlertType.INFORMATION, DP.getLabel(114)
                                , String.format(DP.getLabel(115),fileItems.size()), DP.getLabel(116), control.getScene().getWindow());

                        ButtonType buttonTypeCopy = new ButtonType(DP.getLabel(192));
                        ButtonType buttonTypeMove = new ButtonType(DP.getLabel(104));
                        ButtonType buttonTypeCancel = new ButtonType(DP.getLabel(27), ButtonBar.ButtonData.CANCEL_CLOSE);

                        alert.getButtonTypes().setAll(buttonTypeCopy, buttonTypeMove, buttonTypeCancel);

                        Optional<ButtonType> result = alert.showAndWait();
                        // Copy and move set the action. Any other result, including cancel, leaves
                        // the loop without copying.
                        if (result.get() == buttonTypeCopy){
                            actionType = DragPayload.ACTION_COPY;
                        } else if (result.get() == buttonTypeMove) {
                            actionType = DragPayload.ACTION_MOVE;
                        }else{
                            break;
                        }
                        // The choice is written back to the payload; actionType is only set on
                        // this path.
                        dragingItem.actionType = actionType;
                    }
                    AppProfile dropToProfile = profileManager.getProfileForFile(dropToFileItem);
                    if(dropToProfile != null){
                        // Only a target profile that can edit names takes the drop; any other
                        // target leaves success false.
                        if(dropToProfile.canEditNames()){
                            //copy manager action: 1 moves, 0 copies
                            int action = 0;
                            if(actionType == DragPayload.ACTION_MOVE){
                                action = 1;
                            }
                            // action is 1 for a move and 0 for a copy, derived from actionType as
                            // above.
                            success = CopyManager.getInstance().copyFileItems(fileItems.toArray(new FileItem[0]), dropToFileItem, action);
                        }
                    }
                }
            }
        }while(false);
        
        // Here dragingItem is non-null, because success can only be true after the null check at
        // the top.
        if(success){
            if(dragingItem.dropCallback != null){
                dragingItem.dropCallback.call(dragingItem);
            }
        }
        return success;
    }

    /**
     * Called at the start of every drag handler and of each auto-scroll step, so any new drag
     * event cancels whichever table or pane scroll loop is running.
     */
    public static void stopAllScrolling() {
        stopTableScroll();
        stopPaneScroll();
    }
}
