/*
 * Runs a Google sign-in inside a WebView and shows the current URL in a text field. A progress
 * stage is opened once the window exists, and a watchdog thread closes it after a minute if no
 * page load has done so. When a successfully loaded location starts with redirectUri plus
 * DP.getString(361), the rest of the URL is taken as the authorization code.
 * handleAuthorizationCode exchanges it and reads the user on a background thread. For an existing
 * profile it then checks that the email matches and reloads the profile with new tokens. Otherwise
 * it tests an IMAP connection with those tokens and opens the download dialog. Every window change
 * is sent through Platform.runLater.
 */
package app.accountsetup;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.fonts.FontLoad;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import app.toolkit.AppLogger;

import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.JSONObject;

public class GoogleLoginController {

	@FXML
	private WebView webView;
	@FXML
	private TextField urlTextField;
	WebEngine engine;
	Stage progressStage;
	/**
	 * Non-null means re-authorizing this profile; null means setting up a new account.
	 */
	EmailAttachmentsProfile emailProfile;
	Stage ownerStage;

	public GoogleLoginController(EmailAttachmentsProfile existingEmailAttachmentsProfile, Stage ownerAppWindowStage) {
		emailProfile = existingEmailAttachmentsProfile;
		ownerStage = ownerAppWindowStage;
		// Installs a fresh in-memory CookieManager as the JVM-wide default each time a controller
		// is built. The WebView therefore starts without cookies from an earlier sign-in.
		CookieHandler.setDefault(new CookieManager());
	}

	@FXML
	private void initialize() {
		Font.loadFont(FontLoad.class.getResource("open-sans/OpenSans-Regular.ttf").toExternalForm(), 14);
		engine = webView.getEngine();
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				progressStage = AppWindow.createProgressStage((Stage) webView.getScene().getWindow(), "");
				// Watchdog: after 60000 ms it closes the progress stage if it is still open. The
				// second null check, made on the FX thread, guards against the load listener
				// having closed it in the meantime.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(60000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (progressStage != null) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									if (progressStage != null) {
										AppWindow.closeProgressStage(progressStage);
										progressStage = null;
									}
								}
							});
						}
					}
				}).start();
			}
		});
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			public void onStateChanged(final ObservableValue<? extends Worker.State> ov, final Worker.State oldState,
					final Worker.State newState) {
				engine.getDocument();
				if (newState == Worker.State.SUCCEEDED) {

					// SUCCEEDED and FAILED both close the shared progress stage and clear the
					// field, which the watchdog's null check relies on.
					AppWindow.closeProgressStage(progressStage);
					progressStage = null;

					String location = webView.getEngine().getLocation();
					urlTextField.setText(location);
					// Example: for a location made of redirectUri, then the prefix, then "abc",
					// the code is "abc". Anything after the prefix, including further parameters,
					// is passed on as part of the code.
					String startsURL = GoogleAuth.redirectUri + DP.getString(361);
					if (location.startsWith(startsURL)) {
						String authorizationCode = location.substring(startsURL.length());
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
		// The authorization URL is built with a null argument and is also shown in the URL field.
		final String url = GoogleAuth.buildAuthorizationUrl(null);
		engine.load(url);
		urlTextField.setText(url);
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
		// This local progress stage hides the field of the same name; each path below closes this
		// one, not the field.
		final Stage progressStage = AppWindow.createProgressStage((Stage) webView.getScene().getWindow(), null);
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Token exchange and the user-info lookup run off the FX thread, so the UI
						// stays responsive while the network calls are made.
						GoogleTokenResponse googleTokenResponse = GoogleAuth.exchangeCodeForTokens(authorizationCode);
						String accessToken = googleTokenResponse.getAccessToken();
						String refreshToken = googleTokenResponse.getRefreshToken();
						GoogleCredential credential = GoogleAuth.createCredential(googleTokenResponse);
						// userInfo[0] is used as the account's email address; a null array leads
						// to showLoginError with no message.
						final String[] userInfo = GoogleAuth.getUserInfo(credential);
						if (userInfo != null) {
							if (emailProfile != null) {
								AppWindow.closeProgressStage(progressStage);
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										try {
											// The window close is queued behind the current task,
											// so it runs after the check and reload below.
											Platform.runLater(new Runnable() {
												@Override
												public void run() {
													Stage stage = (Stage) webView.getScene().getWindow();
													stage.close();
												}
											});
											// A case-insensitive mismatch shows an alert and
											// leaves the profile's stored config unchanged.
											if (!emailProfile.getEmailAddress().equalsIgnoreCase(userInfo[0])) {
												AppWindow.showAlert(Alert.AlertType.ERROR,
														DP.getLabel(41),
														DP.getLabel(261),
														DP.getLabel(262), null);
												return;
											}

											// The current config is parsed, its two token entries
											// are overwritten with the new access and refresh
											// tokens, and the profile is reloaded from the result.
											String jsonStr = emailProfile.getEasConfigJson();
											JSONObject rootJsonObject = new JSONObject(jsonStr);
											rootJsonObject.put(DP.getString(360), accessToken);
											rootJsonObject.put(DP.getString(362), refreshToken);
											emailProfile.reloadFromConfig(rootJsonObject);
										} catch (Exception e) {
											AppLogger.logException(e);
										}
									}
								});
							} else {
								// A one-element array lets testConnection hand back an extra
								// value; element 0 is later cast to Long for the dialog.
								final Object[] outputs = new Object[1];
								// The test uses mode 1, host DP.getString(363), SSL and port 993,
								// authenticating with the tokens and no password. A null result
								// means success; otherwise the string is the error to show.
								final String res = EmailAttachmentsProfile.testConnection(
										1, DP.getString(363), true,
										993, userInfo[0], null, accessToken, refreshToken, outputs);
								AppWindow.closeProgressStage(progressStage);
								if (res == null) {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											try {
												Platform.runLater(new Runnable() {
													@Override
													public void run() {
														Stage stage = (Stage) webView.getScene().getWindow();
														stage.close();
													}
												});
												// The dialog gets the same connection arguments as
												// the test, plus the value testConnection left in
												// outputs[0].
												DownloadDialogController controller = new DownloadDialogController(
														ownerStage,
														1,
														DP.getString(363),
														true, 993,
														userInfo[0],
														null, accessToken, refreshToken, (Long) outputs[0]);
												AppWindow.loadWindowWithOwner(DP.getString(364),
														DP.passThrough("Download Mail Attachments"),
														controller, false, ownerStage, null);

											} catch (Exception e) {
												AppLogger.logException(e);
											}
										}
									});
								} else {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											try {
												Platform.runLater(new Runnable() {
													@Override
													public void run() {
														Stage stage = (Stage) webView.getScene().getWindow();
														stage.close();
													}
												});
												AppWindow.showAlert(Alert.AlertType.ERROR,
														DP.getLabel(41),
														DP.getLabel(264),
														res, null);
											} catch (Exception e) {
												AppLogger.logException(e);
											}
										}
									});
								}
							}
						} else {
							// A null user-info result is reported like a failure, but with no
							// detail text.
							showLoginError(progressStage, null);
						}
					} catch (Exception e) {
						AppLogger.logException(e);
						// Any exception from the exchange or the lookup closes the windows and
						// shows its message.
						showLoginError(progressStage, e.getMessage());
					}
				}
			}).start(); // Runs in new thread
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Closes the given progress stage at once. Then, on the FX thread, it closes the login window
	 * and shows an error alert whose detail is the message, which may be null.
	 */
	private void showLoginError(final Stage progressStage, final String message) {
		AppWindow.closeProgressStage(progressStage);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					((Stage) webView.getScene().getWindow()).close();
					AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(264), message, null);
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		});
	}
}
