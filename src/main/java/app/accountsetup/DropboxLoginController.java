/*
 * Runs a Dropbox sign-in inside an embedded WebView and turns the result into a profile config.
 * initialize loads fonts, opens a progress stage once the window exists, watches the page's load
 * state and loads the authorize URL. When a page that finishes loading has a location starting
 * with DP.getString(356), a script pulls the authorization code out of it. handleAuthorizationCode
 * closes the window, exchanges the code for a token and reads the account. It then builds a JSON
 * config holding the display name, email and token, and either applies it to the existing profile
 * or creates a new one. The progressStage field is shared between the deferred runnable and the
 * load listener.
 */
package app.accountsetup;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.fonts.FontLoad;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import app.files.LibraryManager;
import app.toolkit.AppLogger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.JSONObject;

public class DropboxLoginController {

	@FXML
	private WebView webView;
	WebEngine engine;
	Stage progressStage;
	/**
	 * When non-null, a successful login replaces this profile's config; when null, a new profile
	 * of type 101 is created.
	 */
	DropBoxFileSystem dropboxProfile;

	public DropboxLoginController(DropBoxFileSystem existingDropBoxProfile) {
		dropboxProfile = existingDropBoxProfile;
	}

	@FXML
	private void initialize() {
		// All ten Open Sans faces are registered at size 15 before the page is shown.
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Regular.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Bold.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-BoldItalic.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-ExtraBold.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-ExtraBoldItalic.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Italic.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Light.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-LightItalic.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Semibold.ttf").toExternalForm(), 15);
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-SemiboldItalic.ttf").toExternalForm(), 15);
		engine = webView.getEngine();
		// The window is looked up later because the WebView may not yet belong to a scene while
		// initialize runs.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				progressStage = AppWindow.createProgressStage((Stage) webView.getScene().getWindow(), "");
			}
		});
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			public void onStateChanged(final ObservableValue<? extends Worker.State> ov, final Worker.State oldState,
					final Worker.State newState) {
				engine.getDocument();
				// SUCCEEDED and FAILED both close the progress stage and clear the field; other
				// states, such as RUNNING, leave it open.
				if (newState == Worker.State.SUCCEEDED) {

					AppWindow.closeProgressStage(progressStage);
					progressStage = null;

					String location = webView.getEngine().getLocation();
					AppLogger.logInfoMessage(location);
					String startsURL = DP.getString(356);
					// Only a page under this prefix is taken as the redirect that carries the
					// code. The code is the String result of running script DP.getString(357) in
					// that page.
					if (location.startsWith(startsURL)) {
						String authorizationCode = (String) engine.executeScript(DP.getString(357));
						handleAuthorizationCode(authorizationCode);
					}
				}
				if (newState == Worker.State.FAILED) {
					AppWindow.closeProgressStage(progressStage);
					progressStage = null;
				}
			}

			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				onStateChanged(observable, oldValue, newValue);
			}
		});
		// The listener is registered before load, so it sees the first state changes.
		final String url = DropboxAuth.getAuthorizeUrl();
		engine.load(url);
		// Load errors are only printed to standard output; nothing is shown to the user.
		engine.setOnError(new EventHandler<WebErrorEvent>() {
			public void onError(WebErrorEvent ev) {
				System.out.println(ev);
			}

			@Override
			public void handle(WebErrorEvent event) {
				onError(event);
			}
		});

	}

	public void handleAuthorizationCode(String authorizationCode) {
		try {
			// The login window is closed before the token exchange and account lookup. Those then
			// run on the calling thread, which is the FX thread when the load listener calls in.
			Stage stage = (Stage) webView.getScene().getWindow();
			stage.close();
			String accessToken = DropboxAuth.exchangeCodeForToken(authorizationCode);
			// A null token or a null client ends the method with no message.
			if (accessToken != null) {
				DbxClientV2 dbxClient = DropboxAuth.createClient(accessToken);
				if (dbxClient != null) {
					FullAccount account = dbxClient.users().getCurrentAccount();
					JSONObject rootJsonObject = new JSONObject();
					rootJsonObject.put(DP.getString(358), account.getName().getDisplayName());
					rootJsonObject.put(DP.getString(359), account.getEmail());
					rootJsonObject.put(DP.getString(360), accessToken);
					// The config is the JSON text with three entries: display name, email and
					// access token.
					String config = rootJsonObject.toString();
					if (dropboxProfile != null) {
						dropboxProfile.applyNewConfig(config);
					} else {
						LibraryManager.getInstance().createProfile(101, config);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			// The alert has no owner and shows the exception's own message as its detail.
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(41), e.getMessage(), null);
		}
	}
}
