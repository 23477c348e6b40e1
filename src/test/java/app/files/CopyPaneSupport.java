package app.files;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/** The copy job pane as its hidden FXML would give it, built in code for the copy tests. */
final class CopyPaneSupport {

	private CopyPaneSupport() {
	}

	/** A copy node with every control of the job pane filled in. */
	static CopyManager.CopyFileNode newCopyFileNode() {
		CopyManager.CopyFileNode n = new CopyManager.CopyFileNode();
		n.copyPane = new AnchorPane();
		n.fromLabel = new Label();
		n.toLabel = new Label();
		n.overallProgressBar = new ProgressBar();
		n.overallProgressLabel = new Label();
		n.currentFileProgressBar = new ProgressBar();
		n.currentFileProgressLabel = new Label();
		n.currentFileLabel = new Label();
		n.pauseButton = new Button();
		n.playButton = new Button();
		n.stopButton = new Button();
		n.errorPane = new AnchorPane();
		n.errorLabel1 = new Label();
		n.errorLabel2 = new Label();
		n.applyToAllCheckBox = new CheckBox();
		n.errorButtons = new HBox();
		n.keepBothAction = new Button();
		n.replaceAction = new Button();
		n.continueAction = new Button();
		n.skipAction = new Button();
		n.quitAction = new Button();
		return n;
	}
}
