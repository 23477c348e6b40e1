/*
 * Builds back and forward buttons that show only an image and wires them to the main view's
 * navigation. The constructor stores the window, that window's session database and the main view.
 * initialize then creates both buttons and their click handlers, so the main view given to the
 * constructor receives every click.
 */
package app.files;

import com.pelrivo.app.BaseController;
import com.pelrivo.app.DP;
import com.pelrivo.dp.res.images.ImageLoad;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;

public class NavigationBarController extends BaseController  {
	@FXML
	protected Button backButton;
	@FXML
	protected Button forwardButton;
	protected AppWindowController appWindow;
	protected DatabaseManager2 appDatabase;
	protected MainView fileCollection;
	public NavigationBarController(AppWindowController appWindow, MainView fileCollectionController) {
		super();
		this.appWindow = appWindow;
		this.appDatabase = appWindow.getAppSession();
		this.fileCollection = fileCollectionController;
	}
	protected void initialize() {
		// New Button instances are assigned here, replacing whatever the annotated fields held
		// before.
		backButton = new Button();
		// The icon is read as a resource relative to the ImageLoad class.
		backButton.setGraphic(new ImageView(ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("arrow-back.png")))));
		backButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		
		forwardButton = new Button();
		forwardButton.setGraphic(new ImageView(ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("arrow-forward.png")))));
		forwardButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		
		backButton.setStyle("-fx-font-size: 11;");
		forwardButton.setStyle("-fx-font-size: 11;");
		backButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Navigation history is kept by the main view; this only forwards the click.
				fileCollection.goBack();
				
			}
		});
		
		forwardButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				fileCollection.goForward();
				
			}
		});
	}

	@Override
	public void refresh() {
		// Adds no behaviour beyond the base controller's refresh.
		super.refresh();
	}
}
