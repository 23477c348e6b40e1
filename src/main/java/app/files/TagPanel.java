/*
 * Builds a collapsible tags section. Its body is a FlowPane with one button per tag, and its
 * header button opens the full tags folder. The constructor registers the panel with
 * LibraryManager as a tag listener and with the window as its tags controller. createContent fills
 * the buttons later on the FX thread, in popularTags order, and clicking a tag opens a
 * TagSearchFolder. dispose removes both registrations, after which callbacks find flowPane null
 * and do nothing.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.MyFontRegistry;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;

import app.action.ItemStoreListener;
import app.ui.itemview.TagSearchFolder;
import app.ui.itemview.TagsFolder;

public class TagPanel extends PaneController implements ItemStoreListener{

	public static final GlyphFont fontAwesome = MyFontRegistry.fontAwesome;
	FontAwesome.Glyph tagGlyph = FontAwesome.Glyph.TAG;
	private static final String selectedStyle = "-fx-base: #008000; -fx-font-size: 10; -fx-opacity: 0.9; -fx-font-weight: bold;";
	private static final String idleStyle = "-fx-base: #c9c9c9; -fx-font-size: 10; -fx-opacity: 0.9;";
	AppWindowController appWindow;
	TabContentPane rightTab;
	
	public TagPanel(AppWindowController appWindow, TabContentPane rightTab) {
		this.appWindow = appWindow;
		this.rightTab = rightTab;
		flowPane = new FlowPane(5, 5);
		flowPane.setPadding(new Insets(5, 0, 7, 0));
		flowPane.setMinHeight(60);
		flowPane.setMaxHeight(130);
		flowPane.setPrefHeight(86);
		Button viewAllButton = new Button(DP.getLabel(117));
		Tooltip.install(viewAllButton, new Tooltip(DP.getLabel(225)));
		viewAllButton.getStyleClass().addAll(DP.getString(290), DP.getString(283));
		viewAllButton.setPrefSize(22, 22);
		viewAllButton.setMaxSize(22, 22);
		viewAllButton.setMinSize(22, 22);
		viewAllButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				appWindow.getFileCollectionController().openResults(new TagsFolder());
			}
		});
		Image leftImage = IconImages.tagPanelIcon;
		panel = new CollapsibleSection(leftImage, DP.getLabel(226), flowPane,
				viewAllButton, true);

		// This is removed only in dispose, so every panel that is built must be disposed, or it
		// keeps receiving tag events.
		LibraryManager.getInstance().addTagListener(this);
		appWindow.setTagsController(this);
		panel.setExpanded(false);
	}
	@Override
	public Node createContent() {
		// The section is returned at once and refreshTags runs on a later FX pulse, so the buttons
		// are built on the FX application thread after the caller already holds the node.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
		refreshTags();
			}
		});
		return panel;
	}
	/**
	 * Rebuilds from scratch. Clearing the pane first means repeated calls do not duplicate
	 * buttons, and the buttons follow the order popularTags returns.
	 */
	protected void refreshTags() {

		flowPane.getChildren().clear();
		Tag tags[] = appWindow.getAppSession().getTags(false, false);
		tags = TagUtils.popularTags(tags);

		for(Tag tag : tags) {
			addTagButton(flowPane, tag);
		}
	}
	@FXML

	protected void initialize() {
	}
	
	/**
	 * The new button is added at the end, so a new tag sits after the popularity-ordered tags
	 * until the next refreshTags.
	 */
	@Override
	public void onInserted(Tag tag) {
		if(flowPane!=null) {
			addTagButton(flowPane, tag);
		}
	}
	@Override
	public void onDeleted(Tag tag) {
		if(flowPane!=null) {
			updateTagButton(flowPane, tag);
		}
	}
	private void addTagButton(FlowPane flowPane, Tag tag) {
		Button tagButton = new Button(tag.getName(), fontAwesome.create(tagGlyph.getChar()).color(Color.BLACK).size(12));
		tagButton.setStyle(idleStyle);
		// Keeping the tag as user data lets updateTagButton find this button.
		tagButton.setUserData(tag);
		flowPane.getChildren().add(tagButton);

		tagButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				// perform search
				openTag(tag);
			}
		});
	}
	public void openTag(Tag tag) {
		appWindow.getFileCollectionController().openResults(new TagSearchFolder(tag));
	}
	/**
	 * Buttons are matched by object identity with their stored Tag, so the caller must pass the
	 * same Tag instance the button was built from.
	 */
	private void updateTagButton(FlowPane flowPane, Tag tag) {
		ObservableList<Node> tagButtons = flowPane.getChildren();
		for(Node node: tagButtons) {
			// The cast holds because addTagButton is the only code here that adds children to the
			// pane.
			Button tagButton = (Button)node;
			if(tagButton.getUserData() == tag) {
				tagButton.setText(tag.getName());
				break;
			}
		}
	}
	private FlowPane flowPane;
	private CollapsibleSection panel;
	/**
	 * Graphic, handler and user data are removed from each button before clearing, so removed
	 * buttons keep no reference to tags, or to this panel through the anonymous handlers.
	 */
	private void clearButtons() {
		ObservableList<Node> buttons = flowPane.getChildren();
		synchronized (buttons) {
			for(Node node: buttons) {
				Button tagButton = (Button)node;
				tagButton.setUserData(null);
				tagButton.setGraphic(null);
				tagButton.setOnAction(null);
			}
			buttons.clear();
		}
	}
	@Override
	public void dispose() {    
		// This comes first because clearButtons reads flowPane, which is set to null further down.
		clearButtons();
		LibraryManager.getInstance().removeTagListener(this);
		appWindow.setTagsController(null);
		appWindow = null;
		rightTab = null;
		panel.dispose();
		panel = null;
		flowPane = null;
		super.dispose();   
	} 
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
