/*
 * Shows a splash image while a background thread loads startup data, then hands control to the app
 * launcher on the JavaFX thread. The constructor stores itself in a static field, so the loader
 * thread and other code reach this controller through getInstance. setProgress can be called from
 * any thread and routes bar and label updates to the FX thread. After preloading, the thread waits
 * two seconds, then sets the splash stage always on top and starts the app services; hideWindow
 * hides that same stage.
 */
package com.pelrivo.app;

import app.files.DatabaseManager2;
import app.files.DropFolderManager;
import app.files.FavoritesManager;
import app.files.FileTypeIcons;
import app.files.IconImages;
import app.files.OrganizedItemsTracker;
import app.files.SearchFactory;
import app.files.SharedInstance;
import app.files.TagIndex;
import app.toolkit.AppLogger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class MainController {


	@FXML
	private Label statusProgressLabel;

	@FXML
	private ProgressBar statusProgressBar;


	@FXML
	private ImageView imageView;

	/**
	 * Set by the constructor, so it is null until FXML creates the controller, and the most
	 * recently created controller replaces any earlier one.
	 */
	private static MainController instance;

	public static MainController getInstance() {
		return instance;
	}

	public MainController() {
		instance = this;
	}

	/**
	 * Called after the FXML components have been created and injected as fields
	 */
	@FXML
	private void initialize() {
		// initialize runs on the FX thread after injection, so imageView is non-null here.
		AppConfig appConfig = DP.getInstance().getAppConfig();
		imageView.setImage(appConfig.getSplashImage());

		// Loading runs off the FX thread so the splash can repaint; this thread changes the UI
		// only through setProgress or Platform.runLater.
		new Thread(new Runnable() {

			@Override
			public void run() {
				FeatureSet appFeatures=DP.getInstance().getWindowController();
				// 0.2 fills a fifth of the bar.
				MainController.getInstance().setProgress(0.2d, DP.getLabel(135));

				DatabaseManager2 appDatabase=DatabaseManager2.getInstance();

				// Feature 1 gates both tag loading and the singleton warm-up below; when it is
				// off, only the icon preloads run.
				if(appFeatures.isFeatureEnabled(1)) {
					//ensure tags loaded from db
					appDatabase.getTags(true, true);	
				}

				FileTypeIcons.preload();

				IconImages.preload();


				if(appFeatures.isFeatureEnabled(1)) {
					// These getInstance calls are made only for their side effect, creating each
					// singleton now on this thread rather than on first use.
					FavoritesManager.getInstance();
					SharedInstance.getInstance();
					OrganizedItemsTracker.getInstance();
					DropFolderManager.getInstance();
					SearchFactory.getInstance();

					if(Env.isDevMode()) {
						//refresh system tags
						TagIndex importSystemTagsController=new TagIndex();
						importSystemTagsController.refreshTags();	
					}

				}


				//sleep to show app logo
				try {
					// The wait comes after loading, so the splash stays up at least two seconds
					// longer than loading took; if interrupted, the trace is printed and launch
					// continues.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Stage changes and the launch must happen on the FX thread.
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						try {


							// The stage is reached through the image view's scene, the same path
							// hideWindow uses.
							Stage stage = (Stage)imageView.getScene().getWindow();
							stage.setAlwaysOnTop(true);

							//launch the app
							AppLauncher appImpl=DP.getInstance().getAppServices();
							appImpl.start();

						} catch (Exception e) {
							// A launch failure is only logged, and the splash stays shown.
							AppLogger.logException(e);
						}
					}

				});




			}

		}).start();

	}

	public void setProgress(final double progressPerc, final String text) {

		// On the FX thread the update applies at once; from other threads it is queued so bar and
		// label still change together on the FX thread.
		if(Platform.isFxApplicationThread()) {
			statusProgressBar.setProgress(progressPerc);
			statusProgressLabel.setText(text);

		}else {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					statusProgressBar.setProgress(progressPerc);
					statusProgressLabel.setText(text);

				}

			});
		}

	}

	public void hideWindow() {
		Stage stage = (Stage)imageView.getScene().getWindow();
		stage.hide();

	}
}
