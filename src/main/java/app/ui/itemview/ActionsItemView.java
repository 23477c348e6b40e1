/*
 * Wraps a list of timeline groups as an item view that lists each group's file item and can look
 * up that item's action records. The constructor indexes the groups once, and load() returns the
 * items in their original order. For each item, createActionNode builds a row of three small round
 * buttons, and only the first opens a popover. The actions list must hold every item that
 * createActionNode is given.
 */
package app.ui.itemview;

import app.files.FileItem;
import app.fileview.ActionRecord;
import app.fileview.TimelineGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

import org.controlsfx.control.PopOver;

public class ActionsItemView extends BaseItemView {
	
	/**
	 * Kept only so copy() can build a new view from the same groups.
	 */
	private List<TimelineGroup> items;
	private Map<FileItem, List<ActionRecord>> actionsByItem = new HashMap<FileItem, List<ActionRecord>>();
	
	/**
	 * Keeps constructor order and any repeats, while the map keeps one entry per item; when two
	 * groups share an item, the later group's actions win in the map, but the item is still listed
	 * twice.
	 */
	private ArrayList <FileItem> itemOrder = new ArrayList<FileItem>();
	
	public ActionsItemView(List<TimelineGroup> actionsFileItems) {
		super(TYPE_4);
		
		this.items = actionsFileItems;
		for(TimelineGroup actionsFileItem:actionsFileItems) {
			actionsByItem.put(actionsFileItem.getFileItem(), actionsFileItem.getActions());
			itemOrder.add(actionsFileItem.getFileItem());
		}
	}
	
	public FileItem[] getFileItems() {
		// Marks the view loaded so needsLoad() turns false; the base method's null result is
		// ignored.
		super.load();
		return itemOrder.toArray(new FileItem[] {});
	}
	
	public String getTitle() {
		return null;
	}
	public String getSubtitle() {
		return null;
	}
	
	public boolean isFileBased() {
		return true;
	}

	/**
	 * Returns null for an item that no group supplied.
	 */
	public List<ActionRecord> getActions(FileItem fileItem) {
		return actionsByItem.get(fileItem);
	}
	
	@Override
	public Node createActionNode(FileItem fileItem) {
		
		// The item must come from one of the groups, or iterating a null list throws
		// NullPointerException.
		List<ActionRecord> actions = getActions(fileItem);
		
		for(ActionRecord action:actions) {
			
		}
		
		HBox hBox = new HBox(3);
		
		// All three buttons are styled alike by createActionButton; only bt1 gets a click handler
		// below.
		final Button bt1 = createActionButton();
		final Button bt2 = createActionButton();
		final Button bt3 = createActionButton();
		
		bt1.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				// The popover stays attached to bt1, with its header always shown.
				PopOver popOver = new PopOver();
				popOver.setDetachable(false);
				popOver.setDetached(false);
				popOver.setHeaderAlwaysVisible(true);
				popOver.setAnimated(true);
				
				Label label = new Label("dsfjoefs ewiiuewoi iuweiouhew iuiew");
				
				popOver.setContentNode(label);
				
				popOver.show(bt1);
			}
		});
		
		
		hBox.getChildren().addAll(bt1,bt2,bt3);
		hBox.setAlignment(Pos.BASELINE_CENTER);
		
		return hBox;
	}
	
	private Button createActionButton() {
		Button bt2 = new Button("T");

		bt2.setShape(new Circle(1.5));
		bt2.setPadding(new Insets(1.2, 3.2, 1.2, 3.2));
		bt2.setStyle("-fx-base: red;  -fx-font-weight: bold; -fx-font-size: 9;");
		
		return bt2;
	}
	
	public int getLayoutType() {
		// Independent of getType(), which still reports TYPE_4 from the constructor.
		return TYPE_1;
	}
	
	public BaseItemView copy() {
		// The new view shares this list reference but starts unloaded and unfinished.
		return new ActionsItemView(items);
	}

	@Override
	public boolean isTree() {
		return false;
	}
	
	@Override
	public void dispose() {
		
		// Makes dispose idempotent: the finished flag is set once and never cleared.
		if(isFinished()) {
			return;
		}
		
		markFinished();
	}
	
	@Override
	public FileItem[] load() {
		return getFileItems();
	}
	
}
