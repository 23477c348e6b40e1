package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class CoverFlowTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	private static Node centerItem(CoverFlow flow) {
		Group root = (Group) flow.getChildrenUnmodifiable().get(0);
		Group centerGroup = (Group) root.getChildren().get(2);
		return centerGroup.getChildren().get(0);
	}

	private static void click(Node item, int count) {
		Event.fireEvent(item, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count, false,
				false, false, false, true, false, false, false, false, true, null));
	}

	private static void key(CoverFlow flow, KeyCode code) {
		Event.fireEvent(flow, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	@Test
	void clicksKeysAndScrollBarMoveTheCentreAndDoubleClickActivates() throws Exception {
		onFx(() -> {
			Image[] images = { new WritableImage(8, 8), new WritableImage(8, 8), new WritableImage(8, 8),
					new WritableImage(8, 8) };
			CoverFlow flow = new CoverFlow(images, null);
			AtomicReference<Image> activated = new AtomicReference<>();
			flow.setListener(activated::set);
			Node first = centerItem(flow);

			key(flow, KeyCode.LEFT); // already at the left end: no move
			assertSame(first, centerItem(flow));
			key(flow, KeyCode.RIGHT);
			assertEquals(1, flow.scrollBar.getValue());

			flow.scrollBar.setValue(3.6); // truncates to the last item
			Node last = centerItem(flow);
			key(flow, KeyCode.RIGHT); // already at the right end
			assertSame(last, centerItem(flow));
			assertEquals(3, flow.scrollBar.getValue()); // the key handler snaps the bar to the centre

			click(first, 1); // a click on a side item centres it and syncs the bar
			assertSame(first, centerItem(flow));
			assertEquals(0, flow.scrollBar.getValue());
			assertNull(activated.get());

			click(last, 2);
			assertSame(images[3], activated.get());
		});
	}
}
