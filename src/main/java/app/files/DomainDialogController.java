/*
 * Drives a dialog that creates a domain or edits the one passed in, with an editable, reorderable
 * list of its string values. The list view edits the shared values list through a text cell whose
 * converter builds a new value object from each committed edit. The add, delete, up and down
 * buttons change that same list. On OK, blank values are dropped, values without a positive id get
 * one above every id seen so far, and the rest go to LibraryManager in list order before the
 * window closes.
 */
package app.files;

import java.util.ArrayList;

import com.pelrivo.dp.AppWindow;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class DomainDialogController {
	
	public static int MODE_FIRST = 0;
	public static int MODE_SECOND = 1;
	
	public int mode = MODE_FIRST;
	
	@FXML
	private TextField nameTextField;

	@FXML
	private ListView<AttributeDomainValue> listView;
	
	/**
	 * Backs the list view; every button and the OK handler read or change this list, so its order
	 * is the order that gets saved.
	 */
	ObservableList<AttributeDomainValue> values = FXCollections.observableArrayList();
	
	AttributeDomain domain;
	
	public DomainDialogController(AttributeDomain domain) {
		this.domain = domain;
    }
	
	@FXML
    private void initialize() {

		listView.setItems(values);
		listView.setEditable(true);
		
		listView.setCellFactory(TextFieldListCell.forListView(new StringConverter<AttributeDomainValue>() {
            @Override
            public String toString(AttributeDomainValue object) {
                return object.toString();
            }

            @Override
            public AttributeDomainValue fromString(String string) {
                // Edited text becomes a new value without an id
                AttributeDomainValue value = new AttributeDomainValue();
                // Only the text is set, so the id of the value being edited is not carried over to
                // the replacement object.
                value.setStrValue(string);
                return value;
            }
        }));

		listView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		listView.setOnEditCommit(new EventHandler<ListView.EditEvent<AttributeDomainValue>>() {
			public void replaceEditedValue(ListView.EditEvent<AttributeDomainValue> t) {
				// Puts the object built by fromString into the list at the edited index.
				listView.getItems().set(t.getIndex(), t.getNewValue()); 
			} 
			@Override
			public void handle(ListView.EditEvent<AttributeDomainValue> arg0) {
				replaceEditedValue((ListView.EditEvent<AttributeDomainValue>)arg0);
			}                 
		});
		
		listView.setOnEditCancel(new EventHandler<ListView.EditEvent<AttributeDomainValue>>() {
			// A cancelled edit leaves the list unchanged.
			public void cancelEdit(ListView.EditEvent<AttributeDomainValue> t) {
			} 
			@Override
			public void handle(ListView.EditEvent<AttributeDomainValue> arg0) {
				cancelEdit((ListView.EditEvent<AttributeDomainValue>)arg0);
			}                 
		});
		
		if (domain != null) {
			nameTextField.setText(domain.getName());
			
			AttributeDomainValue[] attributeDomainValues = domain.getDomainValues();
			values.addAll(attributeDomainValues);
			// maxId starts as the highest id already in the domain, so a new id never reuses one
			// even after that value is deleted. For example, ids 1, 2 and 5 give maxId 5, and
			// deleting 5 still makes the next new id 6.
			for (AttributeDomainValue attributeDomainValue : values) {
				if (attributeDomainValue.getId() > maxId) {
					maxId = attributeDomainValue.getId();
				}
			}
		}
		
	    
	}
	
	@FXML
    protected void addButtonAction(ActionEvent event) throws Exception {
		AttributeDomainValue value = new AttributeDomainValue();
		
		//Set default value
		value.setStrValue("");
		// A new value starts as empty text at the end of the list; if it is left empty it is
		// dropped on OK.
		listView.getItems().add(value);
		listView.getSelectionModel().selectLast();
		listView.edit(listView.getSelectionModel().getSelectedIndex());
	}
	
	@FXML
	protected void deleteButtonAction(ActionEvent event) throws Exception {
		
		// With nothing selected the index is -1 and nothing is removed.
		int selectedIndex = listView.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0) {
			listView.getItems().remove(selectedIndex);
		}
	}

	@FXML
	protected void upButtonAction(ActionEvent event) throws Exception {
		
		int selectedIndex = listView.getSelectionModel().getSelectedIndex();
		// The first item cannot move up. The two neighbours are swapped in place and the moved
		// value stays selected, so repeated presses keep moving it; with [a, b, c] and b selected,
		// the list becomes [b, a, c].
		if (selectedIndex > 0) {
			AttributeDomainValue previousAttributeDomainValue = values.get(selectedIndex-1);
			AttributeDomainValue currentAttributeDomainValue = values.get(selectedIndex);
			
			values.set(selectedIndex-1, currentAttributeDomainValue);
			values.set(selectedIndex, previousAttributeDomainValue);
			
			//Selection
			listView.getSelectionModel().select(currentAttributeDomainValue);
		}
	}
	
	@FXML
	protected void downButtonAction(ActionEvent event) throws Exception {
		
		int selectedIndex = listView.getSelectionModel().getSelectedIndex();
		// The last item cannot move down, and -1 for no selection is excluded as well.
		if ((selectedIndex >= 0) && (selectedIndex < values.size() - 1)) {
			AttributeDomainValue currentAttributeDomainValue = values.get(selectedIndex);
			AttributeDomainValue nextAttributeDomainValue = values.get(selectedIndex+1);
			
			values.set(selectedIndex+1, currentAttributeDomainValue);
			values.set(selectedIndex, nextAttributeDomainValue);
			
			//Selection
			listView.getSelectionModel().select(currentAttributeDomainValue);
		}
	}
	
	private int maxId = 0;
	
	/**
	 * Returns one more than the highest of maxId and the ids now in the list. Because OK assigns
	 * ids one at a time, each call sees the id just given, so successive new values get 6, then 7.
	 */
	private int nextId() {

		int nextId = maxId;
		
		for (AttributeDomainValue attributeDomainValue : values) {
			if (attributeDomainValue.getId() > nextId) {
				nextId = attributeDomainValue.getId();
			}
		}
		
		return nextId + 1;
	}
	
	@FXML
    protected void handleOKButtonAction(ActionEvent event) throws Exception {
		
		String name = nameTextField.getText();
		name = name.trim();
		if (AppWindow.isBlank(name)) {
			return;
		}

		int type = 0;
		
		ArrayList<AttributeDomainValue> attributeDomainValues = new ArrayList<AttributeDomainValue>(); 
		
		for (AttributeDomainValue attributeDomainValue : values) {
			// Blank values are skipped before an id is assigned, so they use up no id and are not
			// saved.
			if (AppWindow.isBlank(attributeDomainValue.getStrValue())) {
			 	continue;
			}
			
			// Values with an id of zero or less get a fresh one; positive ids are kept.
			if (attributeDomainValue.getId() <= 0) {
				int id = nextId();
				attributeDomainValue.setId(id);
			}
			if (!AppWindow.isBlank(attributeDomainValue.getStrValue())) {
				if (attributeDomainValue.getId() > 0) {
					attributeDomainValues.add(attributeDomainValue);
				}
			}
		}

		// A null domain means create; otherwise the existing domain is updated with the new name
		// and the kept values in display order.
		if (domain == null) {
			LibraryManager.getInstance().createAttributeDomain(name,type,attributeDomainValues.toArray(new AttributeDomainValue[0]));
		} else {
			//Update domain
			LibraryManager.getInstance().updateAttributeDomain(domain,name,type,attributeDomainValues.toArray(new AttributeDomainValue[0]));
		}
		
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}

	
	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception {
		
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}	
}
