package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelrivo.app.FxTestSupport;
import javafx.scene.control.ProgressBar;

/*
 * A drive row in the left pane as the profile relays push progress, status and errors into it.
 */
class DriveItemPaneTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	@Test
	void progressAndStatusLinesComeAndGo() {
		DriveItemPane pane = new DriveItemPane(null, "Dropbox", null, false);

		pane.setProgress(0.25);
		ProgressBar bar = pane.progressBar;
		pane.setProgress(0.5);
		assertSame(bar, pane.progressBar, "the bar is updated, not rebuilt");
		assertEquals(0.5, bar.getProgress());
		assertEquals(1, pane.progressBox.getChildren().size());

		pane.setProgress(1.0);
		assertNull(pane.progressBar, "a finished sync removes the bar");
		assertTrue(pane.progressBox.getChildren().isEmpty());
		pane.setProgress(0.1);
		assertNotSame(bar, pane.progressBar);

		pane.setStatus("");
		assertEquals(1, pane.statusBox.getChildren().size(), "an empty status keeps its line");
		pane.setStatus("12 files");
		assertEquals("12 files", pane.statusLabel.getText());
		pane.setStatus(null);
		assertTrue(pane.statusBox.getChildren().isEmpty());

		assertFalse(pane.showError(null, 0), "code 0 means no error");
		assertEquals(0, pane.errorCode);
	}
}
