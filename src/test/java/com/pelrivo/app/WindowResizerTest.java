package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class WindowResizerTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	private static void mouse(Scene scene, EventType<MouseEvent> type, double x, double y, double screenX, double screenY) {
		Event.fireEvent(scene, new MouseEvent(type, x, y, screenX, screenY, MouseButton.PRIMARY, 1, false, false, false,
				false, true, false, false, false, false, true, null));
	}

	@Test
	void edgeZonesPickTheCursorAndDragsAreClampedToTheLimits() throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			Stage stage = new Stage(StageStyle.UNDECORATED);
			try {
				Pane root = new Pane();
				Scene scene = new Scene(root, 800, 600);
				stage.setScene(scene);
				stage.setX(100);
				stage.setY(100);
				stage.show();
				stage.setWidth(800);
				stage.setHeight(600);
				WindowResizer.enableResizeWithLimits(stage, 480, 360, 900, Double.MAX_VALUE);

				mouse(scene, MouseEvent.MOUSE_MOVED, 2, 598, 102, 698);
				assertEquals(Cursor.SW_RESIZE, scene.getCursor());
				mouse(scene, MouseEvent.MOUSE_MOVED, 400, 300, 500, 400);
				assertEquals(Cursor.DEFAULT, scene.getCursor());
				mouse(scene, MouseEvent.MOUSE_MOVED, 798, 300, 898, 400);
				assertEquals(Cursor.E_RESIZE, scene.getCursor());

				// east edge: width follows the pointer plus the press offset, height stays
				mouse(scene, MouseEvent.MOUSE_PRESSED, 797, 300, 897, 400);
				mouse(scene, MouseEvent.MOUSE_DRAGGED, 847, 300, 947, 400);
				assertEquals(850, stage.getWidth());
				assertEquals(600, stage.getHeight());
				mouse(scene, MouseEvent.MOUSE_DRAGGED, 1200, 300, 1300, 400);
				assertEquals(900, stage.getWidth());
				mouse(scene, MouseEvent.MOUSE_DRAGGED, 100, 300, 200, 400);
				assertEquals(480, stage.getWidth());

				// south edge: height clamps at the minimum
				mouse(scene, MouseEvent.MOUSE_MOVED, 300, 598, 400, 698);
				assertEquals(Cursor.S_RESIZE, scene.getCursor());
				mouse(scene, MouseEvent.MOUSE_PRESSED, 300, 598, 400, 698);
				mouse(scene, MouseEvent.MOUSE_DRAGGED, 300, 50, 400, 150);
				assertEquals(360, stage.getHeight());
				assertEquals(480, stage.getWidth());

				// north edge: a height clamped at the minimum keeps the bottom edge where it was
				stage.setY(100);
				stage.setHeight(600);
				mouse(scene, MouseEvent.MOUSE_MOVED, 300, 2, 400, 102);
				assertEquals(Cursor.N_RESIZE, scene.getCursor());
				mouse(scene, MouseEvent.MOUSE_PRESSED, 300, 2, 400, 102);
				mouse(scene, MouseEvent.MOUSE_DRAGGED, 300, 400, 400, 500);
				assertEquals(360, stage.getHeight());
				assertEquals(340, stage.getY());
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			} finally {
				stage.close();
			}
		});
		done.get(10, TimeUnit.SECONDS);
	}
}
