/*
 * Drives a dialog that creates a new attribute or edits the one passed to the constructor.
 * initialize sets up three selection listeners. The type choice swaps which single type-specific
 * pane sits in typesVBox, the default-value checkbox enables or disables every default-value
 * control, and the domain choice refills the domain value list. It then copies an existing
 * attribute's name, mandatory flag, type and stored default into the controls and locks the type
 * choice. handleOKButtonAction checks the inputs, turns the default into a string, passes
 * everything to LibraryManager and closes the window.
 */
package app.files;

import java.time.LocalDate;
import java.util.Date;

import com.pelrivo.dp.AppWindow;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import app.toolkit.DateConverter;

public class AttributeDialogController {
	
	@FXML
	private TextField nameTextField;
	@FXML
	private ChoiceBox<String> attributeTypeChoiceBox;
	@FXML
	private CheckBox useDefaultValueCheckBox;
	@FXML
	private CheckBox isMandatoryValueCheckBox;
	@FXML
	private VBox typesVBox;
	@FXML
	private Pane textTypePane;
	@FXML
	private TextField textDefaultValueTextField;
	
	@FXML
	private Pane numberTypePane;
	@FXML
	private TextField numberDefaultValueTextField;


	@FXML
	private Pane dateTypePane;
	@FXML 
	private DatePicker dateDefaultValueDatePicker;
	@FXML
	private Pane booleanTypePane;
	@FXML
	private CheckBox booleanDefaultValueCheckBox;
	@FXML
	private Pane domainTypePane;
	@FXML
	private ChoiceBox<AttributeDomain> selectDomainChoiceBox;
	@FXML
	private ChoiceBox<AttributeDomainValue> domainDefaultValueChoiceBox;
	
	
	/**
	 * Null means the dialog creates a new attribute; otherwise it edits this one, and the type
	 * choice is locked at the end of initialize.
	 */
	Attribute attribute;
	
	/**
	 * The attribute must be set here, before FXML loading calls initialize, because initialize
	 * reads it to fill the controls.
	 */
	public AttributeDialogController(Attribute attribute) {
		this.attribute = attribute;
	}

	@FXML
    protected void initialize() {
		
		// No type pane is shown at first; one appears only once a type is selected.
		typesVBox.getChildren().clear();
		
		attributeTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
	        public void updateTypePane(ObservableValue<? extends String> observable, String oldValue, String newValue) {
	        	// The pane follows the position of the selected item, not its text: 0 text, 1
	        	// number, 2 date, 3 boolean, 4 domain. Any other index, including -1 when nothing
	        	// is selected, leaves typesVBox empty because it was cleared first.
	        	int selectedIndex = attributeTypeChoiceBox.getSelectionModel().getSelectedIndex();
	        	typesVBox.getChildren().clear();
	        	
	        	switch (selectedIndex) {
	        	case 0: // text
	        		typesVBox.getChildren().add(textTypePane);
	        		break;
	        	case 1: // number
	        		typesVBox.getChildren().add(numberTypePane);
	        		break;
	        	case 2: // date
	        		typesVBox.getChildren().add(dateTypePane);
	        		break;
	        	case 3: // boolean
	        		typesVBox.getChildren().add(booleanTypePane);
	        		break;
	        	case 4: // domain
	        		typesVBox.getChildren().add(domainTypePane);
	        		break;
	        	}
	        }

			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				updateTypePane((ObservableValue<? extends String>)arg0,(String)arg1,(String)arg2);
			}
	    });
		
		useDefaultValueCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
	        public void updateDefaultValueFields(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
	            
	        	// Reads the checkbox itself rather than newValue, and toggles all five default
	        	// controls together, whichever type pane is showing.
	        	if (useDefaultValueCheckBox.isSelected()) {
	        		textDefaultValueTextField.setDisable(false);
	        		numberDefaultValueTextField.setDisable(false);
	        		dateDefaultValueDatePicker.setDisable(false);
	        		booleanDefaultValueCheckBox.setDisable(false);
	        		domainDefaultValueChoiceBox.setDisable(false);
	        	} else {
	        		textDefaultValueTextField.setDisable(true);
	        		numberDefaultValueTextField.setDisable(true);
	        		dateDefaultValueDatePicker.setDisable(true);
	        		booleanDefaultValueCheckBox.setDisable(true);
	        		domainDefaultValueChoiceBox.setDisable(true);
	        	}
	        }

			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				updateDefaultValueFields((ObservableValue<? extends Boolean>)arg0,(Boolean)arg1,(Boolean)arg2);
			}
	    });
		
		
		// Without an attribute the default starts off, so every default-value control begins
		// disabled.
		boolean useDefaultValue = false;
		if (attribute != null) {
			useDefaultValue = attribute.isUseDefaultValue();
		}
		useDefaultValueCheckBox.setSelected(useDefaultValue);
		useDefaultValueCheckBox.selectedProperty().set(useDefaultValue);
		// The controls are disabled directly as well, because setting the checkbox to the value it
		// already holds fires no change event, so the listener alone would leave them enabled.
		textDefaultValueTextField.setDisable(!useDefaultValue);
		numberDefaultValueTextField.setDisable(!useDefaultValue);
		dateDefaultValueDatePicker.setDisable(!useDefaultValue);
		booleanDefaultValueCheckBox.setDisable(!useDefaultValue);
		domainDefaultValueChoiceBox.setDisable(!useDefaultValue);
		
		//Load all domains
		AttributeDomain[] attributeDomains = DatabaseManager2.getInstance().getAttributeDomains();
		// Fills the domain choice with every domain from DatabaseManager2; no domain is selected
		// yet, so the value list stays empty until one is.
		selectDomainChoiceBox.getItems().addAll(attributeDomains);
	
		
		selectDomainChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AttributeDomain>() {
	        public void updateDomainValues(ObservableValue<? extends AttributeDomain> observable, AttributeDomain oldValue, AttributeDomain newValue) {
	        	// Each new domain selection clears the old value selection and list before adding
	        	// that domain's values, so a value from the previous domain cannot stay selected.
	        	// A change to no domain leaves the list as it was.
	        	AttributeDomain selectedItem = selectDomainChoiceBox.getSelectionModel().getSelectedItem();
	        	if (selectedItem != null) {
	        		domainDefaultValueChoiceBox.getSelectionModel().clearSelection();
	        		domainDefaultValueChoiceBox.getItems().clear();
	        		domainDefaultValueChoiceBox.getItems().addAll(selectedItem.getDomainValues());
	        	}
	        }

			@Override
			public void changed(ObservableValue<? extends AttributeDomain> arg0, AttributeDomain arg1, AttributeDomain arg2) {
				updateDomainValues((ObservableValue<? extends AttributeDomain>)arg0,(AttributeDomain)arg1,(AttributeDomain)arg2);
			}
	    });
		
		if (attribute != null) {
			nameTextField.setText(attribute.getName());
			isMandatoryValueCheckBox.setSelected(attribute.isMandatoryValue());
			
			// Selecting the stored type index fires the type listener added above, so the matching
			// pane is shown before its default control is filled.
			attributeTypeChoiceBox.getSelectionModel().select(attribute.getAttributeType());
			
			// Only the control matching the stored type is filled; the others keep their empty
			// values.
			if (attribute.isUseDefaultValue()) {
				switch (attribute.getAttributeType()) {
				case 0: // text
					textDefaultValueTextField.setText(attribute.getTextDefaultValue());
					break;
				case 1: // number
					// The stored number is shown as its decimal string.
					numberDefaultValueTextField.setText(""+attribute.getNumberDefaultValue());
					break;
				case 2: // date
					dateDefaultValueDatePicker.setValue(attribute.getDateDefaultValue());
					break;
				case 3: // boolean
					booleanDefaultValueCheckBox.setSelected(attribute.isBooleanDefaultValue());
					break;
				case 4: // domain
					{
						// The domain is looked up from the stored selection; if the lookup returns
						// null, neither a domain nor a value is selected.
						AttributeDomain selectedDomain = DatabaseManager2.getInstance().
								getAttributeDomain(attribute.getSelectedDomain());
						if (selectedDomain != null) {
							// Selecting the domain first fires the domain listener, which fills
							// the value list; the value below can only be selected after that.
							selectDomainChoiceBox.getSelectionModel().select(selectedDomain);
							// The default is resolved within this domain only; if nothing matches,
							// no value is selected.
							AttributeDomainValue attributeDomainValue = selectedDomain.findDomainValueById(attribute.getDomainDefaultValue());
							if (attributeDomainValue != null) {
								domainDefaultValueChoiceBox.getSelectionModel().select(attributeDomainValue);
							}
							
						}
					}
					break;
				}
			}
			

			if (!attribute.isUseDefaultValue() && attribute.getAttributeType() == 4) {
				selectDomainChoiceBox.getSelectionModel().select(DatabaseManager2.getInstance().getAttributeDomain(attribute.getSelectedDomain()));
			}
			//Avoid changing the type of attribute
			attributeTypeChoiceBox.setDisable(true);
		}
	}
	
	@FXML
    protected void handleOKButtonAction(ActionEvent event) throws Exception {
		
		String name = nameTextField.getText();
		// A blank name returns with the dialog still open so the user can correct it, and every
		// early return below behaves the same way.
		name = name.trim();
		if (AppWindow.isBlank(name)) {
			return;
		}
		
		int type = 0;
		
		//Selected attribute
		int attributeType = attributeTypeChoiceBox.getSelectionModel().getSelectedIndex();
		if (attributeType < 0) {
			return;
		}
		// A domain attribute needs a chosen domain even when no default value is used; the
		// domain's id is passed on as the attribute's type.
		if (attributeType == 4) {
			if (this.selectDomainChoiceBox.getSelectionModel().getSelectedItem() == null) {
				return;
			}
			type = this.selectDomainChoiceBox.getSelectionModel().getSelectedItem().getId();
		}

		String defaultValue = "";
		
		// Defaults are only read when the checkbox is ticked; otherwise an empty string is saved.
		if (this.useDefaultValueCheckBox.isSelected()) {
			
			switch(attributeType) {
			case 0: // text
				defaultValue = this.textDefaultValueTextField.getText();
				break;
			case 1: // number
				try {
					// The number is parsed and printed again, so " 042 " is saved as "42". Text
					// that is not an int, such as "4.5", leaves the default empty, and the blank
					// check below then keeps the dialog open.
					int intVal = Integer.parseInt(this.numberDefaultValueTextField.getText().trim());
					defaultValue = ""+intVal;
				}catch(Exception e) {}
				break;
			case 2: // date
				{
					LocalDate localDate = this.dateDefaultValueDatePicker.getValue();
					if (localDate != null) {
						// A chosen date is saved as epoch milliseconds through DateConverter. With
						// no date the default stays empty, and the blank check rejects it.
						Date date = DateConverter.toDate(localDate);
						defaultValue = ""+date.getTime();
					}
				}
				break;
			case 3: // boolean
				// Saved as "true" or "false", so a boolean default is never blank.
				defaultValue = ""+this.booleanDefaultValueCheckBox.isSelected();
				break;
			case 4: // domain
				if (this.selectDomainChoiceBox.getSelectionModel().getSelectedItem() != null) {
					AttributeDomainValue selectedValue = this.domainDefaultValueChoiceBox.getSelectionModel().getSelectedItem();
					defaultValue = selectedValue == null ? "" : "" + selectedValue.getId();
				}
				break;
			}
			
			// A ticked default with nothing usable in it keeps the dialog open instead of saving.
			defaultValue = defaultValue.trim();
			if (AppWindow.isBlank(defaultValue)) {
				return;
			}
		}
		
		boolean isMandatoryValue = this.isMandatoryValueCheckBox.isSelected();
		
		// With no attribute a new one is created; otherwise the existing one is updated with the
		// same arguments.
		if (attribute == null) {
			LibraryManager.getInstance().createAttribute(name, type, attributeType, useDefaultValueCheckBox.isSelected(), defaultValue, isMandatoryValue);
		} else {
			//Update attribute
			LibraryManager.getInstance().updateAttribute(attribute, name, type, attributeType, useDefaultValueCheckBox.isSelected(), defaultValue, isMandatoryValue);
		}
		
		// The dialog's own window is found from the button that fired the event, and then closed.
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}
	
	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception {
		
		// Closes without saving anything.
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}	
}
