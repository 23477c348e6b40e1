/*
 * Fills an about dialog from the application config and the version constant, then wires two
 * hidden handlers: repeated clicks on the build number label reveal a text field, and pressing
 * Enter in that field loads a class by name through Class.forName. The first character of the
 * input picks where the load runs: on a new thread, queued on the FX thread, or right away. Load
 * results and failures go to standard output and to AppLogger. The cancel action closes whichever
 * stage holds the clicked node.
 */
package app.files;

import com.pelrivo.app.AppConfig;
import com.pelrivo.app.DP;
import app.toolkit.AppLogger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class AboutController {
	@FXML Label version;
	@FXML Label buildNum;
	@FXML TextField clsLoadTextField;
	@FXML Label appInfoLabel;
	@FXML ImageView logoImageView;
	
	/**
	 * Counts clicks on the build number label for this controller instance and is never reset.
	 */
	int clickCount = 0;
	@FXML 
	private void initialize() {
		AppConfig appConfig = DP.getInstance().getAppConfig();
		logoImageView.setImage(appConfig.getLogo());
		appInfoLabel.setText(appConfig.getDescription());
		
		version.setText("" + DP.VERSION_NAME);
		buildNum.setText("160419");
		// Stays hidden until the click handler below reveals it.
		clsLoadTextField.setVisible(false);
		// Clicking the build number more than five times reveals the class loading field
		buildNum.setOnMouseClicked(new EventHandler<MouseEvent>(){
			public void onBuildNumClicked(MouseEvent event) {
				clickCount++;
				// The test is strictly greater than five, so counts 1 to 5 do nothing and the
				// sixth click is the first to show the field.
				if (clickCount > 5) {
					clsLoadTextField.setVisible(true);
				}
			}

			@Override
			public void handle(MouseEvent event) {
				onBuildNumClicked(event);
			}
		});
		
		// First character selects where the class is loaded: 1 new thread, 2 FX thread, 3 directly
		clsLoadTextField.setOnAction(new EventHandler<ActionEvent>(){
			
			public void loadClass(ActionEvent event) {
				// Trimmed first, so the input " 2java.util.List " gives mode "2" and class name
				// "java.util.List".
				final String clsLoad = clsLoadTextField.getText().trim();
				if (clsLoad.isEmpty()) {
					return;
				}
				// A first character other than 1, 2 or 3 matches none of the branches below, so
				// that input is silently ignored.
				String ntpe = clsLoad.substring(0,1);
				final String className = clsLoad.substring(1, clsLoad.length());
				if (ntpe.equals("1")) {
					// Runs the load off the FX thread, so a slow static initializer does not
					// freeze the dialog.
					new Thread(new Runnable(){

						@Override
						public void run() {
							try {
								Class<?> clss = Class.forName(className);
								System.out.println(clss);
								AppLogger.logInfoMessage("Loaded " + clss.getName());
							} catch (ClassNotFoundException e) {
								System.out.println(e);
								e.printStackTrace();
								AppLogger.logException(e);
							} catch (Throwable e) {
								System.out.println(e);
								e.printStackTrace();
								AppLogger.logException(e);
							}
							
						}}).start();
				} else if (ntpe.equals("2")) {
					// Queues the load to run on the FX thread after the current event handler
					// returns.
					Platform.runLater(new Runnable(){

						@Override
						public void run() {
							try {
								Class<?> clss = Class.forName(className);
								System.out.println(clss);
								AppLogger.logInfoMessage("Loaded " + clss.getName());
							} catch (ClassNotFoundException e) {
								System.out.println(e);
								e.printStackTrace();
								AppLogger.logException(e);
							} catch (Throwable e) {
								System.out.println(e);
								e.printStackTrace();
								AppLogger.logException(e);
							}
							
						}
						
					});
				} else if (ntpe.equals("3")) {
					// Loads on the calling thread, which is the FX thread running this action
					// handler.
					try {
						Class<?> clss = Class.forName(className);
						System.out.println(clss);
						AppLogger.logInfoMessage("Loaded " + clss.getName());
					} catch (ClassNotFoundException e) {
						System.out.println(e);
						e.printStackTrace();
						AppLogger.logException(e);
					} catch (Throwable e) {
						System.out.println(e);
						e.printStackTrace();
						AppLogger.logException(e);
					}
				}
				
			}

			@Override
			public void handle(ActionEvent event) {
				loadClass(event);
				
			}});
	}

	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception{
		// Reaches the window through the event source's scene, which assumes the source is a Node
		// shown inside a Stage.
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		stage.close();
	}
}
