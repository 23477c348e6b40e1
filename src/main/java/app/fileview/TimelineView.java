/*
 * Shows file items as a vertical timeline of day markers beside an embedded list view, which
 * displays the groups of the selected day. setResults loads the items, groups them by day with
 * DayGrouper into a TreeMap, renders up to five days with a link for five more, and selects the
 * first marker. Selection, navigation, filters, listeners, refresh and reset are forwarded to the
 * inner FileItemsView. That view is created and loaded in the constructor so initialize can place
 * its root node in the right pane.
 */
package app.fileview;

import app.files.FileItem;
import app.files.MainView;
import app.filter.FileItemFilter;
import app.ui.itemview.ActionsItemView;
import app.ui.itemview.BaseItemView;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateTimeDay;
import com.pelrivo.dp.res.images.ImageLoad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TimelineView extends FileItemsBase {

    @FXML
    private VBox timelineVBox;
    @FXML
    private ScrollPane timelineScrollPane;
    @FXML
    private AnchorPane timelineRightPane;

    /**
     * The inner list shows the items and handles selection; this class only chooses which day's
     * groups it gets.
     */
    FileItemsView view;

    /**
     * Maps each day to its groups. Iteration follows the TreeMap's key order, which sets the
     * on-screen order of days.
     */
    private TreeMap<DateTimeDay, List<TimelineGroup>> timelineMap;

    public TimelineView(FileItemsBase.InfoProvider infoProvider, MainView fileCollectionController) {
        super(infoProvider, fileCollectionController);
        // The list's FXML is loaded here, before this view's own loadFxml, because initialize
        // reads the list's root node.
        view = (FileItemsView) FileItemsBase.createView(TYPE_LIST, infoProvider, fileCollectionController);
        view.loadFxml();

    }

    @Override
    public void setActionsListener(FileItemsBase.ActionsListener actionsListener) {
        super.setActionsListener(actionsListener);
        // Forwarded so actions raised from the inner list reach the same listener.
        view.setActionsListener(actionsListener);
    }

    /**
     * Removes every marker, empties the map and forgets which days were rendered.
     */
    private void clearTimeline() {
        timelineVBox.getChildren().clear();
        if (timelineMap != null) timelineMap.clear();
        shownDays.clear();
    }

    @Override
    public void dispose() {
        // The inner view is disposed and the timeline cleared before the fields are nulled.
        // clearTimeline needs shownDays and the injected VBox, so this order matters.
        view.dispose();
        this.clearTimeline();
        view = null;
        timelineMap = null;
        shownDays = null;
        super.dispose();
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        Node fileItemsIconViewNode = view.getRootNode();
        timelineRightPane.getChildren().add(fileItemsIconViewNode);
        AnchorPane.setBottomAnchor(fileItemsIconViewNode, 0D);
        AnchorPane.setTopAnchor(fileItemsIconViewNode, 0D);
        AnchorPane.setRightAnchor(fileItemsIconViewNode, 0D);
        AnchorPane.setLeftAnchor(fileItemsIconViewNode, 0D);
    }

    @Override
    protected String getFxmlPath() {
        // loadFxml uses the returned string as the resource path.
        return DP.getString(338);
    }

    /**
     * Days already rendered, so an incremental render skips them. contains is a linear scan over
     * this list.
     */
    private ArrayList<DateTimeDay> shownDays = new ArrayList<>();

    /**
     * The marker now selected, or null. selectTimelineItem deselects the previous marker first, so
     * at most one is selected.
     */
    TimelineView.TimelineItem selectedItem;

    @Override
    public void setResults(BaseItemView customCollectionResults, FileItem... selectedfileItems) {
        // The base call runs first to replace the showing id and results source. The items are
        // then loaded on the calling thread and the timeline is rebuilt from the first batch.
        super.setResults(customCollectionResults, selectedfileItems);
        FileItem[] fileItems = customCollectionResults.load();

        TreeMap<DateTimeDay, List<TimelineGroup>> timelineMapData = DayGrouper.groupItemsByDay(fileItems);

        this.timelineMap = timelineMapData;

        this.renderTimelines(false);

        this.selectFirstItem();
    }

    /**
     * Renders days not yet in shownDays and stops after five new ones. When addMoreTimelines is
     * false it first clears the VBox and shownDays, so rendering starts from the first day.
     */
    private void renderTimelines(boolean addMoreTimelines) {
        if (!addMoreTimelines) {
            timelineVBox.getChildren().clear();
            shownDays.clear();
        }
        boolean hasMore = false;
        Set<Map.Entry<DateTimeDay, List<TimelineGroup>>> timelineMapDataEntrySet = timelineMap.entrySet();
        int index = 0;

        for (Map.Entry<DateTimeDay, List<TimelineGroup>> entry : timelineMapDataEntrySet) {
            DateTimeDay dateTimeDay = entry.getKey();
            if (shownDays.contains(dateTimeDay)) continue;
            List<TimelineGroup> actionsFileItems = entry.getValue();

            this.addTimelineItem(dateTimeDay, actionsFileItems);

            shownDays.add(dateTimeDay);

            index++;
            if (index == 5) {
                // A link is added only when the fifth new day still leaves days unrendered. For
                // example, 12 days render as 5, 5 and then 2 with no link after them; exactly 10
                // days give two batches and no final link.
                hasMore = shownDays.size() < timelineMap.size();
                break;
            }
        }
        if (hasMore) {
            Hyperlink moreHyperlink = new Hyperlink(DP.getLabel(250));
            moreHyperlink.setBorder(Border.EMPTY);
            moreHyperlink.setPadding(new Insets(4, 0, 4, 0));
            HBox moreNode = new HBox(moreHyperlink);
            moreNode.setAlignment(Pos.CENTER);
            this.timelineVBox.getChildren().add(moreNode);
            // A click removes the link and queues the next batch on the JavaFX thread. A helper
            // thread then waits 100 ms before queuing the scroll, so the scroll runs after the
            // batch has been added.
            moreHyperlink.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    timelineVBox.getChildren().remove(moreNode);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            renderTimelines(true);
                        }
                    });
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // 1 is the bottom of the default 0-to-1 range, where the new
                                    // days were appended.
                                    timelineScrollPane.setVvalue(1);
                                }
                            });

                        }
                    }).start();


                }
            });
        }
    }

    private void addTimelineItem(DateTimeDay dateTimeDay, List<TimelineGroup> actionsFileItems) {
        TimelineView.TimelineItem timelineUIItem = new TimelineView.TimelineItem(dateTimeDay, actionsFileItems);
        this.timelineVBox.getChildren().add(timelineUIItem);
    }


    @Override
    public void addItems(int forShowingId, FileItem[] fileItems) {

    }

    @Override
    public void addPathItem(int forShowingId, int profileId, String pathOrStringId) {

    }

    @Override
    public void addItem(int forShowingId, FileItem fileItem) {

    }

    @Override
    public void removePathItem(int forShowingId, int profileId, String pathOrStringId) {

    }

    @Override
    public void removeItem(int forShowingId, FileItem fileItem) {
    }

    @Override
    public void setFilters(FileItemFilter[] fileItemsFilters, boolean isCheckOr) {
        // Stored in the base so each later day selection can reapply them, and passed on to the
        // list at once.
        super.setFilters(fileItemsFilters, isCheckOr);
        view.setFilters(fileItemsFilters, isCheckOr);
    }

    @Override
    public void navigate(boolean forward) {
        view.navigate(forward);
    }

    @Override
    public FileItem[] getSelectedItems() {
        return view.getSelectedItems();
    }

    @Override
    public void selectAll() {
        view.selectAll();
    }

    @Override
    public void select(FileItem fileItem) {
        view.select(fileItem);
    }

    @Override
    public void refresh() {
        view.refresh();
    }

    @Override
    public void reset() {
        view.reset();
    }

    /**
     * One day's marker: a rotated date label under a fixed icon and a 32-pixel status image. While
     * not selected, the status image is bound to the hover image under the mouse and the normal
     * image otherwise. Clicking it selects this day through the outer view.
     */
    class TimelineItem extends StackPane {
        ImageView iconView, statusView;
        Label label;
        Image normalImage, hoverImage, selectedImage;
        DateTimeDay day;
        List<TimelineGroup> groups;
        BooleanProperty selected = new SimpleBooleanProperty();
        ObjectBinding<Image> imageBinding;

        public TimelineItem(DateTimeDay dateTimeDay, List<TimelineGroup> actionsFileItems) {
            this.day = dateTimeDay;
            this.groups = actionsFileItems;
            iconView = new ImageView(ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(339))));

            statusView = new ImageView();
            statusView.setFitHeight(32);
            statusView.setFitWidth(32);

            normalImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(340)));
            hoverImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(341)));
            selectedImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(342)));

            imageBinding = Bindings
                    .when(statusView.hoverProperty())
                    .then(hoverImage)
                    .otherwise(normalImage);

            // Starts unselected, which also installs the hover binding.
            this.deselect();

            statusView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    TimelineView.this.selectTimelineItem(TimelineItem.this);
                }
            });

            Label timelineLabel = new Label(dateTimeDay.getLabel());
            timelineLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11;");
            timelineLabel.setWrapText(true);
            timelineLabel.setRotate(-45);
            timelineLabel.setPrefSize(58, 58);
            StackPane.setAlignment(timelineLabel, Pos.CENTER_LEFT);
            StackPane.setMargin(timelineLabel, new Insets(0, 0, 9, 3));

            // The label is added first so the icon and status image are painted above it in the
            // StackPane.
            this.getChildren().addAll(timelineLabel, iconView, statusView);
        }

        public void select() {
            this.selected.set(true);
            // Unbinding comes first, because setting a bound property throws.
            this.statusView.imageProperty().unbind();
            this.statusView.setImage(selectedImage);

            // Replaces the list's results with an ActionsItemView over this day's groups, then
            // reapplies the stored filters to the new results.
            TimelineView.this.view.setResults(new ActionsItemView(this.groups));
            TimelineView.this.view.setFilters(filters, filtersCheckOr);
        }

        public void deselect() {
            this.selected.set(false);
            // setImage comes before bind, since a bound property cannot be set; once bound, the
            // image follows the hover state.
            this.statusView.setImage(normalImage);
            this.statusView.imageProperty().bind(imageBinding);
        }

        public boolean isSelected() {
            return selected.getValue();
        }
    }

    /**
     * Deselects the old marker and clears the list's item info before selecting the new one.
     * Passing null only clears the selection.
     */
    private void selectTimelineItem(TimelineItem newSelectTimelineUIItem) {
        if (this.selectedItem != null) {
            this.selectedItem.deselect();
            this.view.deselectItemInfo();
            this.selectedItem = null;
        }
        if (newSelectTimelineUIItem != null) {
            newSelectTimelineUIItem.select();

            selectedItem = newSelectTimelineUIItem;
        }
    }

    /**
     * With no days the VBox is empty and nothing is selected. When days exist the first child is a
     * marker, because the "more" link is always appended last.
     */
    private void selectFirstItem() {
        ObservableList<Node> timelineVBoxChildren = this.timelineVBox.getChildren();

        if (timelineVBoxChildren.size() > 0) {
            Node node = timelineVBoxChildren.get(0);
            if (node instanceof TimelineView.TimelineItem) {
                this.selectTimelineItem((TimelineView.TimelineItem) node);
            }
        }
    }

}
