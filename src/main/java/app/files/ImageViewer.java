/*
 * A JavaFX controller that shows one image file and zooms it with a slider. initialize loads the
 * image from filePath and records its pixel size. A slider listener then scales the view to a
 * percentage of that size. filePath must be set before FXML injection calls initialize, or
 * building the File fails.
 */
package app.files;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class ImageViewer {
	
	@FXML
	private ImageView imageView;
	@FXML
	private Slider zoomSlider;
	
	private String filePath;
	
	public static void open(String file,Stage owner) {
		try {
			final ImageViewer openPageImage=new ImageViewer();
			openPageImage.filePath=file;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @FXML
    protected void initialize() {
		Image image=new Image(new File(filePath).toURI().toString());
		imageView.setImage(image);
		// The original size, cast to int, is the 100% reference for every later zoom.
		int widthMax=(int) image.getWidth();
		int heightMax=(int) image.getHeight();
		// Slider value is a zoom percentage of the original image size
        zoomSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
				int zoom=(int) zoomSlider.getValue();
				// Integer math truncates: at zoom 50 on an 801x600 image this gives 400x300.
				int newWidth=zoom*widthMax/100;
				int newHeight=zoom*heightMax/100;
				imageView.setFitHeight(newHeight);
				imageView.setFitWidth(newWidth);
			}	
        });
    }

    @FXML
    protected void cancelButtonAction(ActionEvent event) throws Exception {
		// Closes whichever window holds the clicked node, so no Stage reference needs to be
		// stored.
		Node  source = (Node)  event.getSource(); 
		Stage stage  = (Stage) source.getScene().getWindow();
		stage.close();
    }
}
