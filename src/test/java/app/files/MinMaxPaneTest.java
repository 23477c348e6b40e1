package app.files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/** A min/max pane whose subclass supplies both nodes, switched between its three states. */
class MinMaxPaneTest {

	@Test
	void eachStateShowsItsNode() {
		Pane min = new Pane();
		Pane max = new Pane();
		MinMaxPane pane = new MinMaxPane() {
			@Override
			public Node createMinNode() {
				return min;
			}

			@Override
			public Node createMaxNode() {
				return max;
			}

			@Override
			public void onMinNodeAdded() {
			}
		};
		assertSame(pane.mainPane, min.getParent());
		assertFalse(min.isVisible() || max.isVisible(), "normal shows neither");

		pane.setState(MinMaxPane.STATE_MAXIMIZED);
		pane.updateLayout();
		assertSame(pane.overlayMaxPanes, max.getParent());
		assertTrue(max.isVisible() && !min.isVisible());

		pane.setState(MinMaxPane.STATE_MINIMIZED);
		pane.updateLayout();
		assertNull(max.getParent());
		assertTrue(min.isVisible() && !max.isVisible());
	}
}
