package com.pelrivo.app;

import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Base of the window controllers: holds the controller's stage, calls onShown / onHidden when
 * that stage is shown or hidden, and runs the dispose callbacks of AbstractDisposable.
 */
public abstract class BaseController extends AbstractDisposable {

	protected Stage stage;

	private final EventHandler<WindowEvent> shownHandler = new EventHandler<WindowEvent>() {
		@Override
		public void handle(WindowEvent event) {
			onShown();
		}
	};

	private final EventHandler<WindowEvent> hiddenHandler = new EventHandler<WindowEvent>() {
		@Override
		public void handle(WindowEvent event) {
			onHidden();
		}
	};

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		if (this.stage != null) {
			this.stage.removeEventHandler(WindowEvent.WINDOW_SHOWN, shownHandler);
			this.stage.removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
		}
		this.stage = stage;
		if (stage != null) {
			stage.addEventHandler(WindowEvent.WINDOW_SHOWN, shownHandler);
			stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
		}
	}

	/**
	 * Brings the controller's view up to date; subclasses override it.
	 */
	public void refresh() {
	}

	protected void onShown() {
	}

	protected void onHidden() {
	}
}
