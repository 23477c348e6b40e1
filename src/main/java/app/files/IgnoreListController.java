/*
 * Backs a view of the ignore settings handed over by a DashboardController, with file entries and
 * extension entries in two separate lists. Each list has a remove button that takes the selected
 * entry out of that list and tells the dashboard to delete it by id.
 */
package app.files;

import app.files.DashboardController.IgnoreSetting;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

public class IgnoreListController {

	DashboardController.IgnoreSetting[] ignoreItems;
	DashboardController dashboardController;

	@FXML
	private ListView<IgnoreSetting> filesListView;

	@FXML
	private ListView<IgnoreSetting> filesExtnListView;

	@FXML
	private Button removeFromFiles;

	@FXML
	private Button removeFromFilesExtn;

	
	
	
	/**
	 * The settings array must be non-null before FXML calls initialize, which iterates over it.
	 */
	public IgnoreListController(DashboardController.IgnoreSetting[] ignoreItems,DashboardController dashboardController) {
		this.ignoreItems = ignoreItems;
		this.dashboardController=dashboardController;
	}

	@FXML
	protected void initialize() {

		// type 1 goes to the files list, type 2 to the file extensions list
		for (IgnoreSetting ignoreSettingItem : this.ignoreItems) {
			if (ignoreSettingItem.type == 1) {
				filesListView.getItems().add(ignoreSettingItem);
			}else if(ignoreSettingItem.type==2) {
				filesExtnListView.getItems().add(ignoreSettingItem);
			}
		}
		
		
		removeFromFiles.setOnAction(new EventHandler<ActionEvent>() {
			public void removeSelectedFile(ActionEvent event) {
				IgnoreSetting selectedItem=filesListView.getSelectionModel().getSelectedItem();
				
				// With no selection the button does nothing; otherwise the view and the dashboard
				// are updated together so they stay in step.
				if(selectedItem!=null) {
					filesListView.getItems().remove(selectedItem);
					dashboardController.removeIgnoreSetting(selectedItem.id);
				}
				
			}
			@Override
			public void handle(ActionEvent event) {
				removeSelectedFile(event);
			}
		});
		
		
		removeFromFilesExtn.setOnAction(new EventHandler<ActionEvent>() {
			public void removeSelectedExtension(ActionEvent event) {
				IgnoreSetting selectedItem=filesExtnListView.getSelectionModel().getSelectedItem();
				
				if(selectedItem!=null) {
					filesExtnListView.getItems().remove(selectedItem);
					dashboardController.removeIgnoreSetting(selectedItem.id);
				}
				
			}
			@Override
			public void handle(ActionEvent event) {
				removeSelectedExtension(event);
			}
		});
	}

}
