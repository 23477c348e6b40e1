/*
 * Builds a side panel that shows details for the current selection of file items: a header and
 * item count, name, size and dates for a single item, a hide/unhide control, a tag editor with
 * autocomplete, email or attachment fields, and an optional icon or thumbnail preview.
 * showFileItems puts a placeholder VBox into contentBox, with a context map (the items and a
 * request number) as its user data. It then builds the section nodes on a new thread and hands
 * them to the JavaFX thread with Platform.runLater, which swaps them into the placeholder and
 * hides the loading overlay. A shared AtomicInteger counts requests, so a build that was started
 * earlier stops once a newer call has begun. Every user action that changes data, and the update
 * and remove notifications, ends in showFileItemsLater, which reruns showFileItems on the JavaFX
 * thread to rebuild the whole panel.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.app.MyFontRegistry;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.AppProfile;
import app.accountsetup.AttachmentItem;
import app.accountsetup.DeletableItem;
import app.accountsetup.EmailItem;
import app.action.BiMapper;
import app.ui.AutoCompleteTextField;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.util.Callback;

import org.controlsfx.control.SegmentedButton;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * AnchorPane that works in one of two modes, chosen by the constructor that is used. Its state
 * that lasts between rebuilds is the preview flag, the apply-to-all settings, the two tag
 * listeners and the request counter. Everything else is rebuilt from scratch on each showFileItems
 * call.
 */
public class FileInfoPanel extends AnchorPane {

    /**
     * Whether the single-item preview area is built. It lasts across rebuilds because the check
     * box writes the new value here and then triggers a rebuild, and the next build reads it.
     */
    private boolean showPreview = true;
    /**
     * Called after a tag has been added to the shown items, with the tag and whether the
     * apply-to-all switch was on; the flag is false when the switch is not shown. It may stay
     * null, in which case tagging still works and no listener is told.
     */
    private BiMapper<Tag, Boolean, Void> tagAddedCallback;
    /**
     * Counterpart of the added-tag listener, called after untagging has completed, with the same
     * switch-state rule. It may stay null.
     */
    private BiMapper<Tag, Boolean, Void> tagRemovedCallback;
    /**
     * When true, the tag editor gets a toggle switch under the input field. When false, the switch
     * is null and both tag listeners receive false.
     */
    private boolean showApplyToAllOption;
    /**
     * Starting state of that switch. The switch's change listener writes every change back here,
     * so the user's choice is kept across rebuilds of the panel.
     */
    private boolean applyTagToAllDefault;

    public void setTagAddedCallback(BiMapper<Tag, Boolean, Void> tagAddedCallback) {
        this.tagAddedCallback = tagAddedCallback;
    }

    public void setTagRemovedCallback(BiMapper<Tag, Boolean, Void> tagRemovedCallback) {
        this.tagRemovedCallback = tagRemovedCallback;
    }

    /**
     * Takes effect on the next showFileItems call only, because the switch is created afresh
     * during each build.
     */
    public void setApplyToAllOptions(boolean showOpApplyTagsToAll, boolean applyTagToAllDefaultValue) {
        this.showApplyToAllOption = showOpApplyTagsToAll;
        this.applyTagToAllDefault = applyTagToAllDefaultValue;
    }

    /**
     * MODE_FILES shows the preview check box and preview area for a single item. MODE_PREVIEW uses
     * a different header label and leaves both of them out.
     */
    public static final int MODE_FILES = 0;
    public static final int MODE_PREVIEW = 1;

    /**
     * accentColor is parsed from the hex string once, when the class is initialized. It is the
     * text fill used for labels throughout the panel.
     */
    static String accentColorHex = "#3e4b5b";
    static Color accentColor = Color.web(accentColorHex);
    /**
     * After any show request with a non-empty, available selection, this box holds exactly one
     * child: the placeholder VBox whose user data is that request's context map. onFileItemUpdated
     * and onFileItemRemoved read that child at index 0.
     */
    private VBox contentBox;
    /**
     * Overlay with a spinner, stacked above the scroll pane. It is visible only while a background
     * build is running.
     */
    private BorderPane loadingPane;

    private int mode = MODE_FILES;

    /**
     * Source of the session database, of the stage that parents the tag-removal alert, and of the
     * tags controller used when a tag chip is clicked.
     */
    AppWindowController appWindow;
    /**
     * Session object taken from the window. It is used to look up profiles, tags and attributes.
     */
    DatabaseManager2 database;
    /**
     * Performs tagging and untagging of the shown items. Both constructors set it: one from its
     * argument, the other from the window.
     */
    MainView fileCollectionController;
    PreviewerController previewController;

    /**
     * Files-mode constructor. The layout is built at once, so the panel is ready for showFileItems
     * as soon as it is constructed.
     */
    FileInfoPanel(AppWindowController appWindow, MainView fileCollectionController) {
        this.appWindow = appWindow;
        database = appWindow.getAppSession();
        this.fileCollectionController = fileCollectionController;
        mode = MODE_FILES;
        initLayout();
    }

    /**
     * Preview-mode constructor. The tagging controller is fetched from the window, because the
     * caller passes the previewer instead.
     */
    FileInfoPanel(AppWindowController appWindow, PreviewerController previewerController) {
        this.appWindow = appWindow;
        database = appWindow.getAppSession();
        this.previewController = previewerController;
        this.fileCollectionController = appWindow.getFileCollectionController();
        mode = MODE_PREVIEW;
        initLayout();
    }

    /**
     * Stacks a scroll pane around contentBox under the loading overlay, and anchors the stack to
     * all four edges so it fills the panel. The panel has a preferred width of 280 and contentBox
     * is pinned to 278, with the horizontal scroll bar turned off, so content never scrolls
     * sideways.
     */
    public void initLayout() {

        contentBox = new VBox();
        contentBox.setFillWidth(true);
        contentBox.setPadding(new Insets(20.0, 6.0, 3.0, 12.0));

        ScrollPane scrollPane = new ScrollPane(contentBox);
        scrollPane.setStyle("-fx-background: #F8F8F8;-fx-background-color: #F8F8F8;");
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        loadingPane = new BorderPane();
        loadingPane.setTop(progressIndicator);
        BorderPane.setMargin(progressIndicator, new Insets(100.0, 0.0, 0.0, 0.0));
        BorderPane.setAlignment(progressIndicator, Pos.CENTER);
        progressIndicator.setStyle("-fx-progress-color: #3e4b5b;");
        progressIndicator.setPrefSize( 50, 50 );
        // Double.NEGATIVE_INFINITY is the USE_PREF_SIZE constant, so min and max both collapse to
        // the 50 by 50 preferred size and the spinner does not stretch inside the BorderPane.
        progressIndicator.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        progressIndicator.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        StackPane stackPane = new StackPane(scrollPane, loadingPane);

        AnchorPane.setTopAnchor(stackPane, 0.0);
        AnchorPane.setLeftAnchor(stackPane, 0.0);
        AnchorPane.setBottomAnchor(stackPane, 0.0);
        AnchorPane.setRightAnchor(stackPane, 0.0);

        this.getChildren().add(stackPane);

        setPrefWidth(280);
        // Same constant again: the panel's min and max widths follow its preferred width of 280.
        setMinWidth(Double.NEGATIVE_INFINITY);
        setMaxWidth(Double.NEGATIVE_INFINITY);
        contentBox.setPrefWidth(278);
        contentBox.setMinWidth(278);
        contentBox.setMaxWidth(278);
        // Kept hidden until showFileItems starts a background build.
        loadingPane.setVisible(false);
    }

    /**
     * Incremented once for each accepted show request. A build compares it with the number it
     * started with to know whether it is still the current one.
     */
    AtomicInteger showRequestCounter = new AtomicInteger(0);

    /**
     * inputParams may be null. The only key read from it is the flag that makes the rebuilt panel
     * focus the add-tag field. The fileItems array itself goes into the context map and is
     * captured by the handlers, so later notifications change this same array object.
     */
    public void showFileItems(Map<String, Object> inputParams, FileItem... fileItems) {

        System.gc();

        // Reset first, so that an early return below never leaves a spinner from an earlier
        // request showing.
        loadingPane.setVisible(false);

        // Null or empty input clears the panel and starts no build. This is also what happens when
        // the last shown item is removed.
        if (fileItems == null || fileItems.length == 0 ) {
            contentBox.getChildren().clear();
            return;
        }

        contentBox.getChildren().clear();

        // Only the first item's availability is checked. If it is not available, the panel stays
        // empty, with no overlay and no context placeholder, so the update and remove
        // notifications then do nothing.
        if (fileItems[0].isAvailable() == false) {
            return ;
        }

        // The overlay is shown before the counter is bumped and the thread starts. A build still
        // running from an earlier call will see a different number at its next checkpoint and
        // stop.
        loadingPane.setVisible(true);

        showRequestCounter.incrementAndGet();

        // Placeholder that receives the finished nodes. Its user-data map is the state shared
        // between this build, the tag handlers and the update and remove notifications.
        final VBox tempVBox = new VBox();
        final Map<String, Object> currentContext = new HashMap<>();
        // The two keys come from DP.getString. They must match the keys read back in
        // onFileItemUpdated and onFileItemRemoved.
        currentContext.put(DP.getString(57), fileItems);
        currentContext.put(DP.getString(140), showRequestCounter.get());
        tempVBox.setUserData(currentContext);
        contentBox.getChildren().add(tempVBox);

        // The worker thread only builds nodes into the local list. Nothing is attached to the live
        // scene until the Platform.runLater at the end of run.
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Request number read when the thread begins. It is checked after each section,
                // and once more on the JavaFX thread before the nodes are swapped in.
                int thisTimeShowingId = showRequestCounter.get();
                // isFeatureEnabled(1) on this object decides whether the hide control and the tag
                // editor below are built.
                FeatureSet appFeatures = DP.getInstance().getWindowController();

                final ArrayList<Node> nodes = new ArrayList<>();

                // Header: a bold title picked by mode, with a short 30 by 4 bar under it.
                VBox headerVBox = new VBox(3.0);
                String title;
                if (mode == MODE_PREVIEW) {
                    title = DP.getLabel(152);
                } else{
                    title = DP.getLabel(153);
                }
                Label titleLabel = new Label(title);
                titleLabel.getStyleClass().add("MyFontBold12");
                titleLabel.setTextFill(accentColor);
                headerVBox.getChildren().add(titleLabel);
                Pane underLinePane = new Pane();
                underLinePane.setStyle("-fx-background-color: #7f99ac;");
                underLinePane.setPrefSize(30, 4);
                underLinePane.setMaxSize(30, 4);
                headerVBox.getChildren().add(underLinePane);

                nodes.add(headerVBox);

                // Count row. For example, selecting three items puts the text 3 on the right side.
                BorderPane selectedItemsBorderPane = new BorderPane();
                Label leftLabel = new Label(DP.getLabel(154));
                leftLabel.getStyleClass().add("MyFont11");
                leftLabel.setTextFill(accentColor);
                selectedItemsBorderPane.setLeft(leftLabel);
                Label rightValueLabel = new Label(fileItems.length + "");
                rightValueLabel.getStyleClass().add("MyFontBold11");
                rightValueLabel.setTextFill(accentColor);
                selectedItemsBorderPane.setRight(rightValueLabel);
                selectedItemsBorderPane.setPadding(new Insets(10.0,30.0,0.0,15.0));
                selectedItemsBorderPane.setPrefWidth(260);
                selectedItemsBorderPane.setMaxWidth(260);
                nodes.add(selectedItemsBorderPane);

                StackPane previewStackPane = null;

                // --------------
                // for only one items
                // --------------

                if (fileItems.length == 1 ) {

                    // Name row for a single item. Past 170 pixels the name is cut in the middle
                    // with an ellipsis, and the full name is in the tooltip.
                    BorderPane selectedFileItemNameBorderPane = new BorderPane();
                    Label leftLabel1 = new Label(fileItems[0].getName());
                    leftLabel1.getStyleClass().add("MyFontBold11");
                    leftLabel1.setTextFill(accentColor);
                    leftLabel1.setTooltip(new Tooltip(fileItems[0].getName()));
                    leftLabel1.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                    leftLabel1.setMaxWidth(170);
                    selectedFileItemNameBorderPane.setLeft(leftLabel1);
                    // A size of zero or less adds no size label, so the row then holds only the
                    // name.
                    if (fileItems[0].getSize() > 0 ) {
                        Label rightValueLabel1 = new Label(FileUtils.formatSize(fileItems[0].getSize(),false) + "");
                        rightValueLabel1.getStyleClass().add("MyFontBold11");
                        rightValueLabel1.setTextFill(accentColor);
                        selectedFileItemNameBorderPane.setRight(rightValueLabel1);
                    }
                    selectedFileItemNameBorderPane.setPadding(new Insets(8.0,20.0,0.0,15.0));
                    selectedFileItemNameBorderPane.setPrefWidth(260);
                    selectedFileItemNameBorderPane.setMaxWidth(260);
                    nodes.add(selectedFileItemNameBorderPane);

                    if (!(fileItems[0] instanceof EmailItem)&& !(fileItems[0] instanceof AttachmentItem)) {
                        // Don't need the dates for Email and Attachments
                        VBox selectedFileItemDatesVBox = new VBox();
                        FileItem fileItem = fileItems[0];
                        DateValue createdAt = fileItem.getCreatedAt();
                        // A date is shown only when it is present and its millisecond value is
                        // positive, so an unset epoch-zero date is hidden. When neither date
                        // passes, the dates box is left out entirely.
                        if (createdAt != null && createdAt.getTimeMillis() > 0) {
                            Label label = new Label(DP.getLabel(155) + " : " + createdAt);
                            label.getStyleClass().add("MyFont11");
                            label.setTextFill(accentColor);
                            label.setTextOverrun(OverrunStyle.CLIP);
                            selectedFileItemDatesVBox.getChildren().add(label);
                        }
                        DateValue modifiedAt = fileItem.getModifiedAt();
                        if (modifiedAt != null && modifiedAt.getTimeMillis() > 0) {
                            Label label = new Label(DP.getLabel(156) + " : " + modifiedAt);
                            label.getStyleClass().add("MyFont11");
                            label.setTextFill(accentColor);
                            label.setTextOverrun(OverrunStyle.CLIP);
                            selectedFileItemDatesVBox.getChildren().add(label);
                        }

                        if (selectedFileItemDatesVBox.getChildren().size() > 0) {
                            selectedFileItemDatesVBox.setPadding(new Insets(8.0, 5.0, 0.0, 15.0));
                            selectedFileItemDatesVBox.setPrefWidth(260);
                            selectedFileItemDatesVBox.setMaxWidth(260);
                            nodes.add(selectedFileItemDatesVBox);
                        }
                    }

                    if (mode != MODE_PREVIEW) {
                        // Not in preview mode, show check-box for preview

                        CheckBox showPreviewCheckBox = new CheckBox(DP.getLabel(157) );
                        // The check box starts from the panel-level flag. Toggling it stores the
                        // new value and rebuilds the whole panel, instead of adding or removing
                        // just the preview.
                        showPreviewCheckBox.setSelected(showPreview);
                        showPreviewCheckBox.getStyleClass().addAll("my-check-box", "MyFont11");
                        showPreviewCheckBox.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                showPreview = showPreviewCheckBox.isSelected();
                                showFileItemsLater(currentContext, fileItems);
                            }
                        });
                        VBox vbox = new VBox(10, showPreviewCheckBox);
                        // previewStackPane is created only here. It stays null for several items,
                        // in preview mode, or with the preview turned off, and the icon step
                        // further down is skipped in all of those cases.
                        if (showPreview) {
                            previewStackPane = new StackPane();
                            vbox.getChildren().add(previewStackPane);
                            previewStackPane.setPrefWidth(260);
                            previewStackPane.setMaxWidth(260);
                        }
                        vbox.setPrefWidth(260);
                        vbox.setMaxWidth(260);
                        vbox.setPadding(new Insets(10.0, 0.0, 0.0, 0.0));
                        nodes.add(vbox);
                    }

                }

                if (thisTimeShowingId != showRequestCounter.get()) {
                    // Another showFileItems() called, this context is not longer active
                    return;
                }

                // Hide/unhide control. It is built only for a single item whose profile is found
                // and reports the item as editable.
                if ( appFeatures.isFeatureEnabled(1)) {

                    if (fileItems.length==1) {
                        final FileItem fileItem = fileItems[0];
                        final AppProfile appProfile = database.getProfile(fileItem.getProfileId());
                        if (appProfile != null && appProfile.isEditable(fileItem)) {

                            BorderPane hideBorderPane = new BorderPane();
                            Label leftLabel1 = new Label(DP.getLabel(158));
                            leftLabel1.getStyleClass().add("MyFontBold11");
                            leftLabel1.setTextFill(accentColor);
                            final Button button = new Button();
                            button.setStyle("-fx-font-size: 10;");
                            // The button text reflects the item's current state: one label while
                            // hidden, another while shown.
                            if (fileItem.isHidden()) {
                                button.setText(DP.getLabel(159));
                            } else {
                                button.setText(DP.getLabel(160));
                            }
                            hideBorderPane.setLeft(leftLabel1);
                            hideBorderPane.setRight(button);
                            BorderPane.setAlignment(leftLabel1, Pos.CENTER_LEFT);
                            hideBorderPane.setPadding(new Insets(10.0, 0.0, 0.0, 5.0));
                            hideBorderPane.setPrefWidth(260);
                            hideBorderPane.setMaxWidth(260);
                            button.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {

                                    // The dialog texts are chosen from the item's hidden state at
                                    // click time, not at build time, so they still match if the
                                    // state changed after the panel was built.
                                    Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION,
                                            DP.getLabel(161),
                                            (fileItem.isHidden() ? DP.getLabel(163) : DP.getLabel(162)) + "  \"" + fileItem.getName() + "\"",
                                            DP.getLabel(164)+ (fileItem.isHidden() ?DP.getLabel(159) : DP.getLabel(160)).toLowerCase() + "?",
                                            button.getScene().getWindow());
                                    alert.showAndWait();
                                    ButtonType res = alert.getResult();
                                    // Only OK toggles the state; Cancel or closing the dialog
                                    // leaves the item unchanged. After the toggle, the panel is
                                    // rebuilt with this request's context map as inputParams, so
                                    // any focus flag already set on it carries over.
                                    if (res == ButtonType.OK) {
                                        appProfile.setHidden(fileItem, !fileItem.isHidden());
                                        showFileItemsLater(currentContext, fileItems);
                                    }
                                }
                            });
                            nodes.add(hideBorderPane);
                        }
                    }

                    if (thisTimeShowingId != showRequestCounter.get()) {
                        // Another showFileItems() called, this context is not longer active
                        return;
                    }
                }

                // Tag editor section, under the same feature check as the hide control.
                if ( appFeatures.isFeatureEnabled(1)) {

                    // A single unmodifiable item in the selection is enough to leave out the tag
                    // editor for all of them.
                    boolean isUnModifyAble = false;
                    for (FileItem fileItem : fileItems) {
                        isUnModifyAble = isUnModifyAble || fileItem.isUnModifiable();
                    }

                    if (isUnModifyAble == false) {

                        VBox tagsVbox = new VBox(3.0);

                        final ArrayList<Integer> tagsToShow = new ArrayList<>();
                        ArrayList<Integer> otherTags = new ArrayList<>();

                        if (fileItems.length == 1) {

                            AppProfile appProfile = database.getProfile(fileItems[0].getProfileId());
                            if ( appProfile != null ) {
                                // The item is reloaded through its profile before its tag string
                                // is read. Without a profile, the tags already held by the object
                                // are used.
                                appProfile.reloadFileItem(fileItems[0], 1);
                            }
                            String tagsStr = fileItems[0].getTags();
                            Integer[] tagIds = TagUtils.parseTagIds(tagsStr);
                            for (Integer tagId : tagIds) {
                                tagsToShow.add(tagId);
                            }
                        } else {

                            // Counts how many selected items carry each tag id, so that tags
                            // shared by all items can be told apart from tags shared by only some.
                            Map<Integer, Integer> tagIdVsCountMap = new HashMap<>();
                            for (FileItem fileItem : fileItems) {

                                // Get intersection of Tags in all files

                                String tagsStr = fileItem.getTags();
                                if (!AppWindow.isBlank(tagsStr)) {
                                    Integer[] tagIds = TagUtils.parseTagIds(tagsStr);
                                    for (Integer tagId : tagIds) {
                                        if (tagIdVsCountMap.containsKey(tagId) == false) {
                                            tagIdVsCountMap.put(tagId, 0);
                                        }
                                        int count = tagIdVsCountMap.get(tagId);
                                        count++;
                                        tagIdVsCountMap.put(tagId, count);
                                    }
                                }
                            }

                            Set<Map.Entry<Integer, Integer>> tagIdVsCountMapEntrySet = tagIdVsCountMap.entrySet();
                            for (Map.Entry<Integer, Integer> entry : tagIdVsCountMapEntrySet) {
                                // Example: with three items, where tag 5 is on all three and tag 7
                                // on two, tag 5 counts 3 and goes to tagsToShow, while tag 7
                                // counts 2 and goes to otherTags.
                                if (entry.getValue() == fileItems.length) {
                                    // tag is present in all items
                                    tagsToShow.add(entry.getKey());
                                } else {
                                    // show this tag in available but not applied tags flow pane
                                    otherTags.add(entry.getKey());
                                }
                            }
                        }

                        Label addTagsLabel = new Label(DP.getLabel(105) + " :  ");
                        addTagsLabel.setTextFill(accentColor);
                        addTagsLabel.getStyleClass().add("MyFontBold11");
                        ToggleSwitch applyTagToAllToggleSwitch;
                        // The switch exists only when the apply-to-all option was turned on
                        // through setApplyToAllOptions.
                        if (FileInfoPanel.this.showApplyToAllOption) {
                            applyTagToAllToggleSwitch = new ToggleSwitch(DP.getLabel(165));
                            applyTagToAllToggleSwitch.getStyleClass().add(DP.getString(61));
                            applyTagToAllToggleSwitch.setSelected(applyTagToAllDefault);
                            applyTagToAllToggleSwitch.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                @Override
                                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                    // Writes the new state back to the field, so the next rebuild
                                    // starts the fresh switch in the same position.
                                    applyTagToAllDefault = applyTagToAllToggleSwitch.isSelected();
                                }
                            });
                        } else {
                            applyTagToAllToggleSwitch = null;
                        }

                        // Called by the text field with its current text to produce suggestions.
                        // The text is trimmed, sanitized and trimmed again. Each tag whose name
                        // contains it, ignoring case, and that is not already applied to all shown
                        // items becomes an entry. A create entry is put first when no tag name
                        // equals the text, ignoring case.
                        final Callback<String,List<AutoCompleteTextField.Entry>> entriesCallback = new Callback<String, List<AutoCompleteTextField.Entry>>() {

                            @Override
                            public List<AutoCompleteTextField.Entry> call(String str) {

                                final String text = Tag.sanitizeName(str.trim()).trim();
                                ArrayList<AutoCompleteTextField.Entry> suggestions = new ArrayList<>();
                                Tag[] tags = database.getTags(false, false);
                                ArrayList<Tag> tagsList = new ArrayList<>();
                                boolean ifExist = false;
                                for (Tag indexedTag : tags) {
                                    if (indexedTag.getName().equalsIgnoreCase(text)) {
                                        ifExist = true;
                                    }
                                    // Only tags applied to every shown item are left out, so tags
                                    // applied to some of the items are still offered for the whole
                                    // selection.
                                    if (tagsToShow.contains(indexedTag.getId()) == false) {
                                        tagsList.add(indexedTag);
                                    }
                                }

                                for(final Tag tag: tagsList) {
                                    if (tag.getName().toLowerCase().contains(text.toLowerCase())) {
                                        AutoCompleteTextField.Entry tagSuggestion = new AutoCompleteTextField.Entry(DP.getLabel(166) + tag.getName() + DP.getLabel(167));
                                        suggestions.add(tagSuggestion);
                                        Callback<AutoCompleteTextField.Entry, String> onClickSuggestion = new Callback<AutoCompleteTextField.Entry, String>() {

                                            @Override
                                            public String call(AutoCompleteTextField.Entry suggestion) {
                                                // Reads the context map through the placeholder at
                                                // selection time and sets the DP-keyed flag on it.
                                                // The rebuild receives this map as inputParams and
                                                // moves focus to the new add-tag field.
                                                final Map<String, Object> currentContext = (Map<String, Object>) tempVBox.getUserData();
                                                currentContext.put(DP.getString(60), true);
                                                // The rebuild and the listener call run in the
                                                // completion callback, after tagging has finished,
                                                // not at the moment of selection.
                                                fileCollectionController.tagFileItems(fileItems, tag, new Callback<Void, Void>() {
                                                    @Override
                                                    public Void call(Void param) {
                                                        showFileItemsLater(currentContext, fileItems);
                                                        if (tagAddedCallback != null) {
                                                            tagAddedCallback.apply(tag, applyTagToAllToggleSwitch != null ? applyTagToAllToggleSwitch.isSelected() : false );
                                                        }
                                                        return null;
                                                    }
                                                });
                                                return tag.getName();
                                            }
                                        };
                                        tagSuggestion.onSelect = onClickSuggestion;
                                    }
                                }

                                // With no exact name match, the create entry goes to index 0,
                                // ahead of any partial matches.
                                if (!ifExist) {
                                    AutoCompleteTextField.Entry createTagSuggestion = new AutoCompleteTextField.Entry(DP.getLabel(168) + text + DP.getLabel(167));
                                    suggestions.add(0, createTagSuggestion);
                                    Callback<AutoCompleteTextField.Entry, String> createTagSuggestionOnClickSuggestion = new Callback<AutoCompleteTextField.Entry, String>() {

                                        @Override
                                        public String call(AutoCompleteTextField.Entry suggestion) {
                                            try {
                                                // A null result creates nothing and tags nothing. An
                                                // exception is logged and swallowed, and the entry
                                                // still returns an empty string.
                                                Tag tag = LibraryManager.getInstance().createTag(text, null, null);
                                                if (tag != null) {
                                                    final Map<String, Object> currentContext = (Map<String, Object>) tempVBox.getUserData();
                                                    currentContext.put(DP.getString(60), true);
                                                    fileCollectionController.tagFileItems(fileItems, tag, new Callback<Void, Void>() {
                                                        @Override
                                                        public Void call(Void param) {
                                                            showFileItemsLater(currentContext, fileItems);
                                                            if (tagAddedCallback != null) {
                                                                tagAddedCallback.apply(tag, applyTagToAllToggleSwitch != null ? applyTagToAllToggleSwitch.isSelected() : false );
                                                            }
                                                            return null;
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                AppLogger.logException(e);
                                            }
                                            return "";
                                        }
                                    };
                                    createTagSuggestion.onSelect = createTagSuggestionOnClickSuggestion;
                                }
                                return suggestions;
                            }
                        };

                        AutoCompleteTextField addTagTextField = new AutoCompleteTextField(entriesCallback);
                        addTagTextField.setStyle("-fx-base: #ffffff; -fx-font-size: 11;");
                        addTagTextField.setPopupStyle("-fx-text-fill: #333333; -fx-font-size: 11;");

                        BorderPane addTagBorderPane = new BorderPane();
                        addTagBorderPane.setLeft(addTagsLabel);
                        addTagBorderPane.setCenter(addTagTextField);
                        BorderPane.setMargin(addTagsLabel, new Insets(3.0, 0.0, 0.0, 0.0));
                        // The switch sits under the input field and is sized a little below the
                        // 260 section width.
                        if (applyTagToAllToggleSwitch != null) {
                            addTagBorderPane.setBottom(applyTagToAllToggleSwitch);
                            BorderPane.setMargin(applyTagToAllToggleSwitch, new Insets(3.0, 0.0, 3.0, 0.0));
                            applyTagToAllToggleSwitch.setPrefWidth(254);
                            applyTagToAllToggleSwitch.setMaxWidth(254);
                        }
                        // Wording of the applied-tags label depends on whether one item or several
                        // are shown.
                        Label tagsLabel = new Label(fileItems.length == 1 ? DP.getLabel(169) : DP.getLabel(170));
                        tagsLabel.setTextFill(accentColor);
                        tagsLabel.getStyleClass().add("MyFontBold11");

                        FlowPane tagsFlowPane = new FlowPane(5.0, 5.0);
                        tagsFlowPane.setPadding(new Insets(3.0, 10.0, 3.0, 10.0));
                        final ToggleSwitch finalApplyTagToAllToggleSwitch = applyTagToAllToggleSwitch;
                        // A null tag does nothing. Otherwise every shown item is untagged, and
                        // once that completes the panel is rebuilt and the removed-tag listener is
                        // told the switch state.
                        Callback<Tag, Void> onRemoveCallback = new Callback<Tag, Void>() {
                            @Override
                            public Void call(final Tag tag) {

                                if (tag != null) {

                                    fileCollectionController.untagFileItems(fileItems, tag, new Callback<Void, Void>() {
                                        @Override
                                        public Void call(Void param) {
                                            showFileItemsLater(currentContext, fileItems);
                                            if (tagRemovedCallback != null) {
                                                tagRemovedCallback.apply(tag, finalApplyTagToAllToggleSwitch != null ? finalApplyTagToAllToggleSwitch.isSelected() : false);
                                            }
                                            return null;
                                        }
                                    });
                                }
                                return null;
                            }
                        };

                        // A chip is made only for tags whose type is 0. Other tags are skipped,
                        // which can leave the pane empty even when tagsToShow is not.
                        for (final int tagId : tagsToShow) {
                            Tag tag = database.getTag(tagId);
                            if (tag.getType() == 0) {
                                addTagChip(tag, tagsFlowPane, true, onRemoveCallback);
                            }
                        }

                        // An empty pane gets an italic placeholder label instead, worded for one
                        // item or for several.
                        if (tagsFlowPane.getChildren().size() == 0) {
                            Label noHaveLabel = new Label(fileItems.length == 1 ? DP.getLabel(171) : DP.getLabel(172));
                            noHaveLabel.setFont(Font.font("Verdana", FontPosture.ITALIC, 11.0));
                            noHaveLabel.setTextFill(accentColor);
                            tagsFlowPane.getChildren().add(noHaveLabel);
                        }

                        tagsVbox.getChildren().add(addTagBorderPane);
                        tagsVbox.getChildren().add(tagsLabel);
                        tagsVbox.getChildren().add(tagsFlowPane);
                        VBox.setMargin(tagsLabel, new Insets(8.0, 0.0, 0.0, 0.0));
                        tagsVbox.setPadding(new Insets(10.0, 0.0, 0.0, 5.0));
                        tagsVbox.setPrefWidth(260);
                        tagsVbox.setMaxWidth(260);

                        // Tags on only some of the items are shown read-only, with no remove
                        // button. The section is added only if at least one chip was actually
                        // made.
                        if (otherTags.size() > 0) {
                            Label otherTagsLabel = new Label(DP.getLabel(173));
                            otherTagsLabel.setTextFill(accentColor);
                            otherTagsLabel.getStyleClass().add("MyFontBold11");
                            FlowPane otherTagsPane = new FlowPane(5.0, 5.0);
                            otherTagsPane.setPadding(new Insets(3.0, 10.0, 3.0, 10.0));
                            for (final int tagId : otherTags) {
                                Tag tag = database.getTag(tagId);
                                if (tag.getType() == 0) {
                                    addTagChip(tag, otherTagsPane, false, null);
                                }
                            }
                            if (otherTagsPane.getChildren().size() > 0) {
                                tagsVbox.getChildren().add(otherTagsLabel);
                                tagsVbox.getChildren().add(otherTagsPane);
                                VBox.setMargin(otherTagsLabel, new Insets(8.0, 0.0, 0.0, 0.0));
                            }
                        }

                        // The text field is stored in the context, so the focus request after the
                        // swap can find it through the placeholder.
                        Map<String, Object> currentContext1 = (Map<String, Object>) tempVBox.getUserData();
                        currentContext1.put(DP.getString(59), addTagTextField);

                        nodes.add(tagsVbox);
                    }

                    if (thisTimeShowingId != showRequestCounter.get()) {
                        // Another showFileItems() called, this context is not longer active
                        return;
                    }
                }

                // Email and attachment section. It is shown only for a single item of either kind.
                if ( fileItems.length == 1 && (fileItems[0] instanceof EmailItem || fileItems[0] instanceof AttachmentItem)) {

                    VBox eaVBox = new VBox(5);

                    EmailItem eaEmailItem = null;
                    // For an attachment, the email it belongs to supplies the subject, sender and
                    // received time. A null parent email leaves the box empty, and the box is then
                    // not added.
                    if (fileItems[0] instanceof  EmailItem) {
                        eaEmailItem = (EmailItem)fileItems[0];
                    } else if ( fileItems[0] instanceof  AttachmentItem) {
                        eaEmailItem = ((AttachmentItem) fileItems[0]).getEmailItem();
                    }

                    if (eaEmailItem != null) {

                        // The attachment count row appears only when the item itself is an email.
                        if (fileItems[0] instanceof EmailItem) {

                            BorderPane borderPane = new BorderPane();
                            Label leftLabel1 = new Label(DP.getLabel(73) + " : ");
                            leftLabel1.getStyleClass().add("MyFontBold11");
                            leftLabel1.setTextFill(accentColor);
                            borderPane.setLeft(leftLabel1);
                            Label rightValueLabel1 = new Label(eaEmailItem.getAttachmentsCount() + "");
                            rightValueLabel1.getStyleClass().add("MyFontBold11");
                            rightValueLabel1.setTextFill(accentColor);
                            borderPane.setRight(rightValueLabel1);
                            borderPane.setPadding(new Insets(0.0, 30.0, 0.0, 0.0));
                            eaVBox.getChildren().add(borderPane);

                        }

                        BorderPane borderPane = new BorderPane();
                        Label leftLabel1 = new Label(DP.getLabel(174) + " : ");
                        leftLabel1.getStyleClass().add("MyFontBold11");
                        leftLabel1.setTextFill(accentColor);
                        borderPane.setLeft(leftLabel1);
                        // Concatenating with an empty string turns a null subject into the text
                        // null, and the same happens for the sender and received time below.
                        String text = eaEmailItem.getSubject() + "";
                        Label rightValueLabel1 = new Label(text);
                        rightValueLabel1.getStyleClass().add("MyFont11");
                        rightValueLabel1.setTextFill(accentColor);
                        rightValueLabel1.setTooltip(new Tooltip(text));
                        rightValueLabel1.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                        rightValueLabel1.setMaxWidth(240);
                        borderPane.setCenter(rightValueLabel1);
                        eaVBox.getChildren().add(borderPane);

                        BorderPane borderPane1 = new BorderPane();
                        Label leftLabel2 = new Label(DP.getLabel(175) + " : ");
                        leftLabel2.getStyleClass().add("MyFontBold11");
                        leftLabel2.setTextFill(accentColor);
                        borderPane1.setLeft(leftLabel2);
                        String text1 = eaEmailItem.getFrom() + "";
                        Label rightValueLabel2 = new Label(text1);
                        rightValueLabel2.getStyleClass().add("MyFont11");
                        rightValueLabel2.setTextFill(accentColor);
                        rightValueLabel2.setTooltip(new Tooltip(text1));
                        rightValueLabel2.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                        rightValueLabel2.setMaxWidth(240);
                        borderPane1.setCenter(rightValueLabel2);
                        eaVBox.getChildren().add(borderPane1);

                        BorderPane borderPane2 = new BorderPane();
                        Label leftLabel3 = new Label(DP.getLabel(176) + " : ");
                        leftLabel3.getStyleClass().add("MyFontBold11");
                        leftLabel3.setTextFill(accentColor);
                        borderPane2.setLeft(leftLabel3);
                        String text2 = eaEmailItem.getReceivedTime() + "";
                        Label rightValueLabel3 = new Label(text2);
                        rightValueLabel3.getStyleClass().add("MyFont11");
                        rightValueLabel3.setTextFill(accentColor);
                        rightValueLabel3.setTooltip(new Tooltip(text2));
                        rightValueLabel3.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                        rightValueLabel3.setMaxWidth(240);
                        borderPane2.setCenter(rightValueLabel3);
                        eaVBox.getChildren().add(borderPane2);

                        // The cast requires both item kinds to be DeletableItem; any other item
                        // here would throw ClassCastException and end the worker thread.
                        DeletableItem emailAttachmentsFileItem = (DeletableItem)fileItems[0];

                        if (emailAttachmentsFileItem.isDeleted() ) {

                            BorderPane borderPane3 = new BorderPane();
                            Label leftLabel4 = new Label(DP.getLabel(333) + " : ");
                            leftLabel4.getStyleClass().add("MyFontBold11");
                            leftLabel4.setTextFill(accentColor);
                            borderPane3.setLeft(leftLabel4);
                            String text3 = DP.getLabel(334);
                            Label rightValueLabel4 = new Label(text3);
                            rightValueLabel4.getStyleClass().add("MyFontBold11");
                            rightValueLabel4.setTextFill(accentColor);
                            rightValueLabel4.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                            rightValueLabel4.setMaxWidth(240 );
                            borderPane3.setCenter(rightValueLabel4);

                            eaVBox.getChildren().add(borderPane3);
                        }

                    }

                    // The box is added, with its padding and width, only when at least one row was
                    // created.
                    if (eaVBox.getChildren().size() > 0) {
                        nodes.add(eaVBox);
                        eaVBox.setPadding(new Insets(20.0, 0.0, 0.0, 5.0));
                        eaVBox.setPrefWidth(260);
                        eaVBox.setMaxWidth(260);
                    }
                }

                if (thisTimeShowingId != showRequestCounter.get()) {
                    // Another showFileItems() called, this context is not longer active
                    return;
                }

                // Preview step, reached only when the preview area was created for a single item
                // in files mode.
                if (previewStackPane !=null) {

                    FileItem fileItem = fileItems[0];
                    final AppProfile appProfile = database.getProfile(fileItem.getProfileId());

                    javafx.scene.image.Image image = null;
                    // For files and file packages, type 1002 skips the first lookup, and every
                    // other case asks for the large icon directly. When no image was obtained, the
                    // large icon is requested once more.
                    if (fileItem.isFile() || fileItem.isFilePackage()) {
                        if (fileItem.getType() != 1002) {
                            image = FileTypeIcons.getLargeIcon(fileItem);
                        }
                    } else {
                        image = FileTypeIcons.getLargeIcon(fileItem);
                    }

                    if (image == null) {
                        image = FileTypeIcons.getLargeIcon(fileItem);
                    }

                    if (thisTimeShowingId != showRequestCounter.get()) {
                        // Another showFileItems() called, this context is not longer active
                        return;
                    }

                    // The icon is fitted into 128 by 128 with its aspect ratio kept, so non-square
                    // icons are not stretched.
                    ImageView imageView = new ImageView(image);
                    imageView.setSmooth(true);
                    imageView.setPreserveRatio(true);
                    imageView.setFitHeight(128.0);
                    imageView.setFitWidth(128.0);

                    // Only virtual items with a known profile get a thumbnail loaded into this
                    // same ImageView. The callback enlarges the fit box to 256 when the image
                    // exceeds 128 pixels in either dimension. For example, a 300 by 200 image is
                    // fitted within 256 by 256, while a 100 by 100 image keeps the 128 box.
                    if (appProfile != null && FileTypeIcons.isVirtualItem(fileItem)) {
                        appProfile.loadThumbnail(fileItem, imageView, 256, 256, 128, 128, true, false, new Callback<Image, Void>() {
                            @Override
                            public Void call(Image img) {
                                if (img != null) {
                                    if (img.getWidth() > 128 || img.getHeight() > 128) {
                                        imageView.setFitHeight(256.0);
                                        imageView.setFitWidth(256.0);
                                    }
                                }
                                return null;
                            }
                        });
                    }
                    previewStackPane.getChildren().add(imageView);
                }

                if (thisTimeShowingId != showRequestCounter.get()) {
                    // Another showFileItems() called, this context is not longer active
                    return;
                }

                // All changes to the live scene happen here, on the JavaFX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        if (thisTimeShowingId != showRequestCounter.get()) {
                            // Another showFileItems() called, this context is not longer active
                            return;
                        }

                        // Children of the placeholder are replaced, not those of contentBox, so
                        // the context map stays reachable by handlers that already hold the
                        // placeholder.
                        tempVBox.getChildren().clear();
                        tempVBox.getChildren().addAll( nodes );
                        loadingPane.setVisible(false);

                        // The focus request goes into a further runLater, so it is queued to run
                        // after this pass has attached the new nodes.
                        if (inputParams != null && inputParams.containsKey(DP.getString(60)) && (boolean)inputParams.get(DP.getString(60)) == true) {
                            // On create new tag focus on text field

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> currentContext = (Map<String, Object>)tempVBox.getUserData();
                                    TextField addTagTextField = (TextField) currentContext.get(DP.getString(59));
                                    if (addTagTextField!= null) {
                                        addTagTextField.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, DP.getString(58)+showRequestCounter.get());
        // Every accepted request starts its own thread, named from a DP string plus the request
        // number. Earlier threads are not stopped, only outdated by the counter.
        newThread.start();
    }

    /**
     * Turns attribute values into name : value lines. Each value's attribute is looked up; values
     * with no attribute found are skipped.
     */
    protected String[] formatAttributes(AttributeValue[] attributeValues) {

        ArrayList<String> strings = new ArrayList<>();

        if (attributeValues != null) {
            for (AttributeValue attributeValue : attributeValues) {
                Attribute attribute = database.getAttribute(attributeValue.getAttributeId());

                String valueString = null;
                String attributeValueString = null;
                if (attribute != null) {
                    // Each value type reads a different getter: 0 the string, 1 the int, 2 the
                    // date, 3 the boolean. Any other type leaves valueString null, so that
                    // attribute is omitted.
                    switch(attribute.getValueType()){
                        case 0:
                            valueString = attributeValue.getStringValue();
                            break;
                        case 1:
                            valueString = attributeValue.getIntValue() + "";
                            break;
                        case 2:
                            // A null date becomes an empty string rather than being skipped, so
                            // the line still appears as name followed by a colon.
                            valueString = attributeValue.getDateValue() == null ? "" : attributeValue.getDateValue().toString() + "";
                            break;
                        case 3:
                            valueString = attributeValue.getBooleanValue() + "";
                            break;
                    }

                    // A type-0 attribute whose string value is null is also omitted here.
                    if (valueString != null) {
                        attributeValueString = attribute.getName() + " : " + valueString;
                        strings.add(attributeValueString);
                    }
                }
            }
        }

        // A null input, or no value that could be formatted, gives an empty array, not null.
        return strings.toArray(new String[0]);
    }

    /**
     * Runs showFileItems on the JavaFX thread. Callers reach it from completion callbacks and
     * event handlers, and showFileItems changes contentBox directly.
     */
    private void showFileItemsLater(final Map<String, Object> inputParams, final FileItem... fileItems) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showFileItems(inputParams, fileItems);
            }
        });
    }

    /**
     * Adds one chip for the tag to the given pane. A null tag or a blank name adds nothing. The
     * name button opens the tag. With withRemove, a second button asks for confirmation and then
     * passes the tag to onRemoveCallback.
     */
    protected void addTagChip(final Tag tag, FlowPane tagsFlowPane, boolean withRemove, Callback<Tag,Void> onRemoveCallback) {

        if (tag == null) {
            return;
        }
        final String selectedItemStr = tag.getName();
        if (AppWindow.isBlank(selectedItemStr)) {
            return;
        }

        Glyph glyph = MyFontRegistry.fontAwesome.create(FontAwesome.Glyph.REMOVE.getChar()).color(Color.WHITESMOKE).size(10)
                .useHoverEffect();
        final ToggleButton toggleButtonTag = new ToggleButton(selectedItemStr);
        // Inactive tags get a reddish base color on both buttons, so they stand out from active
        // ones.
        if (tag.isInactive()) {
            toggleButtonTag.setStyle("-fx-base: #fb6c6d; -fx-font-size: 11;");
        } else {
            toggleButtonTag.setStyle("-fx-base: #C7D5F6; -fx-font-size: 11;");
        }
        toggleButtonTag.setUserData(tag);
        toggleButtonTag.setPadding(new Insets(2.0, 7.0, 2.0, 7.0));
        toggleButtonTag.setPrefHeight(20.0);
        toggleButtonTag.setMaxHeight(20.0);
        toggleButtonTag.setMinHeight(20.0);
        SegmentedButton segmentedButton;

        if (withRemove) {

            ToggleButton toggleButtonRemove = new ToggleButton("a", glyph);
            if (tag.isInactive()) {
                toggleButtonRemove.setStyle("-fx-base: #f55758;-fx-font-size: 10;");
            } else {
                toggleButtonRemove.setStyle("-fx-base: #B3C0E0;-fx-font-size: 10;");
            }
            // GRAPHIC_ONLY shows just the glyph, so the button text is never displayed.
            toggleButtonRemove.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            toggleButtonRemove.setUserData(tag);
            toggleButtonRemove.setPrefHeight(20.0);
            toggleButtonRemove.setMaxHeight(20.0);
            toggleButtonRemove.setMinHeight(20.0);

            toggleButtonRemove.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                    // The message fills the tag's text into a DP label pattern. The dialog is
                    // parented to the window stage.
                    Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.getLabel(177),
                            DP.getLabel(177), String.format(DP.getLabel(178), toggleButtonTag.getText()), appWindow.getStage());
                    alert.showAndWait();
                    ButtonType res = alert.getResult();
                    // Only OK removes, and only if a callback was given. Cancel or close does
                    // nothing.
                    if (res == ButtonType.OK) {
                        if (onRemoveCallback != null) {
                            onRemoveCallback.call(tag);
                        }
                    }
                }
            });
            segmentedButton = new SegmentedButton(toggleButtonTag, toggleButtonRemove);
        } else {
            segmentedButton = new SegmentedButton(toggleButtonTag);
        }
        // The tag is stored as user data on the chip and on each of its buttons.
        segmentedButton.setUserData(tag);
        segmentedButton.setPrefHeight(20.0);
        segmentedButton.setMaxHeight(20.0);
        segmentedButton.setMinHeight(20.0);
        // Clicking the name opens the tag through the tags controller. This is set in both modes,
        // with or without the remove button.
        toggleButtonTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                appWindow.getTagsController().openTag(tag);
            }
        });

        tagsFlowPane.getChildren().add(segmentedButton);
    }


    /**
     * Blank keywords and duplicates are skipped. Each SegmentedButton already in the pane is
     * checked by the text of its first button, ignoring case, so adding Report when report is
     * present does nothing. The check assumes that first button is a ToggleButton.
     */
    protected void addKeywordChip(String keyword, FlowPane keywordsFlowPane, Callback<String, Void> onRemoveCallback) {
        if (AppWindow.isBlank(keyword)) {
            return;
        }

        for (final Node node : keywordsFlowPane.getChildren()) {
            if (node instanceof SegmentedButton) {
                SegmentedButton segmentedButton = (SegmentedButton)node;
                ToggleButton toggleButtonKeyword = (ToggleButton) segmentedButton.getButtons().get(0);
                if (toggleButtonKeyword.getText().equalsIgnoreCase(keyword)) {
                    return;
                }
            }
        }

        // Keyword chips use a light blue base on both halves, with a slightly larger white remove
        // glyph than tag chips.
        Glyph glyph = MyFontRegistry.fontAwesome.create(FontAwesome.Glyph.REMOVE.getChar()).color(Color.WHITE).size(11).useHoverEffect();
        final ToggleButton toggleButtonKeyword = new ToggleButton(keyword);
        toggleButtonKeyword.setStyle("-fx-base: #87CEFA;");
        toggleButtonKeyword.setUserData(keyword);
        ToggleButton toggleButtonRemove = new ToggleButton("a", glyph);
        toggleButtonRemove.setStyle("-fx-base: #87CEFA;");
        toggleButtonRemove.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        toggleButtonRemove.setUserData(keyword);
        SegmentedButton segmentedButton = new SegmentedButton(toggleButtonKeyword, toggleButtonRemove);
        segmentedButton.setStyle("-fx-font-size: 10;");
        segmentedButton.setUserData(keyword);

        toggleButtonKeyword.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        toggleButtonRemove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        keywordsFlowPane.getChildren().add(segmentedButton);
    }

    /**
     * Returns a fresh map holding only the focus flag, and only when the context has it set to
     * true. The item array, the request number and the text field are not copied into the map.
     */
    private Map<String, Object> buildRefreshParams(Map<String, Object> currentContext) {
        final Map<String, Object> inputParams = new HashMap<>();
        if (currentContext.containsKey(DP.getString(60)) && (boolean) currentContext
                .get(DP.getString(60)) == true) {
            inputParams.put(DP.getString(60), true);
        }
        return inputParams;
    }

    /**
     * Acts only while a context placeholder is shown. The old item is found by reference, not
     * equals. The first match is replaced inside the stored array itself, the same array the
     * current handlers hold, and the panel is then rebuilt. If the item is not in the current
     * selection, nothing happens.
     */
    public void onFileItemUpdated(FileItem fileItem, FileItem updatedFileItem, boolean[] changed) {

        if ( contentBox.getChildren().size() > 0 ) {
            // this might be an Info called for older selection, so check the information here
            VBox tempVBox = (VBox) contentBox.getChildren().get(0);
            Map<String, Object> currentContext = (Map<String, Object>) tempVBox.getUserData();
            int showRequestCounterValue = (int) currentContext.get(DP.getString(140));
            FileItem[] fileItems = (FileItem[]) currentContext.get(DP.getString(57));
            boolean ifExist = false;
            for (int i=0;i< fileItems.length;i++) {
                FileItem existingFileItem = fileItems[i];
                if (existingFileItem == fileItem) {
                    ifExist = true;
                    fileItems[i] = updatedFileItem;
                    break;
                }
            }

            if (ifExist) {
                final Map<String, Object> inputParams = buildRefreshParams(currentContext);
                showFileItemsLater(inputParams, fileItems);
            }

        }
    }

    public void onChildItemAdded(FileItem parentFileItem,FileItem fileItem) {

    }

    /**
     * Membership is checked by reference, but ArrayList.remove uses equals and drops the first
     * equal element. The stored array is left as it is, and a new array without the item is passed
     * to the rebuild. Removing the only shown item gives an empty array, so the rebuild clears the
     * panel.
     */
    public void onFileItemRemoved(FileItem fileItem) {

        if ( contentBox.getChildren().size() > 0 ) {
            // this might be an Info called for older selection, so check the information here
            VBox tempVBox = (VBox) contentBox.getChildren().get(0);
            Map<String, Object> currentContext = (Map<String, Object>) tempVBox.getUserData();
            int showRequestCounterValue = (int) currentContext.get(DP.getString(140));
            FileItem[] fileItems = (FileItem[]) currentContext.get(DP.getString(57));
            boolean ifExist = false;
            for (int i=0;i< fileItems.length;i++) {
                FileItem existingFileItem = fileItems[i];
                if (existingFileItem == fileItem) {
                    ifExist = true;
                    break;
                }
            }

            if (ifExist) {
                // remove it
                List<FileItem> fileItemsList = Arrays.asList(fileItems);
                ArrayList<FileItem> fileItemsArrayList= new ArrayList<>(fileItemsList);
                fileItemsArrayList.remove(fileItem);

                final Map<String, Object> inputParams = buildRefreshParams(currentContext);
                // Example: removing the middle of three shown items rebuilds the panel with the
                // other two, keeping their order.
                showFileItemsLater(inputParams, fileItemsArrayList.toArray(new FileItem[0]));
            }
        }
    }

    public void onFileItemChanged(FileItem fileItem) {

    }

    public void reset() {}

    private void release() {}
}
