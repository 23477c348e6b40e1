/*
 * Static helpers for a JavaFX desktop client. They cover native library loading, HTTP requests,
 * building stages from FXML, alerts and progress overlays, string, random and domain helpers,
 * Base64-wrapped encryption, and clipboard and browser access. The window builders all follow one
 * path: load the FXML with the given controller, apply a style set (defaultStyles when none is
 * given), set modality and icons, then pass the new Stage to the controller through injectStage.
 * Shared static state is the timeouts read by openConnection and the drag offsets written by press
 * handlers and read by drag handlers. Stage and alert creation must happen on the FX thread; only
 * showAlert and closeProgressStage move themselves there.
 */
package com.pelrivo.dp;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.app.WindowResizer;
import com.pelrivo.dp.res.fxmls.FXMLLoad;

import app.toolkit.AppLogger;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AppWindow {
	/*
	 * Connection Properties
	 */
	public static int connectTimeout = 180000; // 3mins
	public static int readTimeout = 180000; // 3mins

	/*
	 * Style sheets
	 */
	public static String[] unusedStyles = new String[] { DP.getString(5) };
	/**
	 * Window builders use this set whenever the caller passes null styles; it shares its first
	 * sheet with the other two arrays.
	 */
	public static String[] defaultStyles = new String[] { DP.getString(5), DP.getString(8) };

	/**
	 * Same first sheet as defaultStyles with a different second one; pass it explicitly as the
	 * styles argument.
	 */
	public static String[] altStyles = new String[] { DP.getString(5), DP.getString(9) };

	/*
	 * For gui drag and move support
	 */
	private static double dragOffsetX;
	/**
	 * Scene coordinates of the last mouse press. They are static, so every draggable window shares
	 * one pair, and each press overwrites it.
	 */
	private static double dragOffsetY;

	/*
	 * Domain Name pattern
	 */
	private static Pattern domainPattern;
	private static final String domainRegex = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}";

	static {
		// Runs once at class initialization. If the native library cannot be loaded, the error is
		// logged and the process ends with status 1, so no helper here is reachable without it.
		try {
			System.loadLibrary(DP.getString(16));

		} catch (UnsatisfiedLinkError e) {
			AppLogger.logException(e);
			// log the error and exit
			System.exit(1);
		}
		// Compiled once so that every findDomain call reuses the same pattern.
		domainPattern = Pattern.compile(domainRegex);

	}

	public static void main(String args[]) {

	}

	/*
	 * http Calls
	 */

	public static HttpURLConnection openConnection(String url, boolean isPost) {
		// Returns a connection that has already been sent, or null on any failure. A non-null
		// result may carry any status, including 4xx or 5xx, so callers must check getResponseCode
		// before choosing readResponse or readErrorJson.
		try {
			URL urlObj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			if (isPost) {
				connection.setRequestMethod("POST");
			}
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// Forces the request to go out here, so host, connect and protocol errors are caught
			// and logged in this method instead of surfacing in the caller.
			connection.getResponseCode();
			return connection;
		} catch (UnknownHostException unknownHostEx) {
			AppLogger.logException(unknownHostEx);
		} catch (ConnectException ce) {
			AppLogger.logException(ce);
		} catch (MalformedURLException me) {
			AppLogger.logException(me);
		} catch (ProtocolException pe) {
			AppLogger.logException(pe);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	/**
	 * Joins lines with their terminators removed, so a body "a\nb" comes back as "ab". Returns
	 * null on any read failure, including the exception getInputStream throws for error statuses.
	 */
	public static String readResponse(HttpURLConnection connection) {
		try (InputStream inputStream = connection.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			String line = null;
			String response = "";
			while ((line = bufferedReader.readLine()) != null) {
				response += line;
			}
			bufferedReader.close();
			return response;
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	/**
	 * Reads the error body as JSON and returns three string fields in a fixed order: code,
	 * message, content.
	 */
	public static String[] readErrorJson(HttpURLConnection connection) {
		try (InputStream inputStream = connection.getErrorStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			String line = null;
			String response = "";
			while ((line = bufferedReader.readLine()) != null) {
				response += line;
			}
			bufferedReader.close();

			// An empty body falls through to return null. A missing key makes getString throw,
			// which is caught, so that case also returns null.
			if (response != null && !response.isEmpty()) {

				JSONObject rootObject = new JSONObject(response);
				String code = rootObject.getString(DP.getString(17));
				String msg = rootObject.getString(DP.getString(18));
				String content = rootObject.getString(DP.getString(19));
				
				return new String[] {code, msg, content};
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	public static void applyStylesheet(Alert alert) {
		// The sheet goes on the dialog pane, so it styles only this alert and no other window.
		alert.getDialogPane().getStylesheets().add(DP.getString(7));

	}

	/**
	 * With an owner, the alert blocks only that window. Without one, its own stage is pinned
	 * always-on-top so it cannot sit hidden behind other windows.
	 */
	public static Alert createAlert(Alert.AlertType alertType, String title, String headerText, String contentText,
			Window ownerWindow) {
		Alert alert = new Alert(alertType);
		alert.setTitle(title);
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);

		if (ownerWindow != null) {
			alert.initModality(Modality.WINDOW_MODAL);
			alert.initOwner(ownerWindow);
		} else {
			// The cast relies on the alert's pane already being inside a Stage before the alert is
			// shown.
			Stage window = (Stage) alert.getDialogPane().getScene().getWindow();
			window.setAlwaysOnTop(true);
		}
		applyStylesheet(alert);
		return alert;
	}

	public static void showAlert(Alert.AlertType alertType, String title, String headerText, String contentText,
			Window ownerWindow) {
		// On the FX thread this blocks until the user closes the alert. From any other thread the
		// alert is posted to the FX thread and this method returns at once, without waiting for
		// dismissal.
		if (Platform.isFxApplicationThread()) {
			Alert alert = createAlert(alertType, title, headerText, contentText, ownerWindow);
			alert.showAndWait();
		} else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Alert alert = createAlert(alertType, title, headerText, contentText, ownerWindow);
					alert.showAndWait();
				}
			});
		}
	}

	/**
	 * Parses using the pattern and time zone held in DP strings and returns epoch milliseconds.
	 * Unparsable input returns 0, which cannot be told apart from the epoch itself.
	 */
	public static long parseGmtTime(String gmtStr) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DP.getString(20));
			sdf.setTimeZone(TimeZone.getTimeZone(DP.getString(21)));
			Date date = sdf.parse(gmtStr);
			return date.getTime();
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return 0;
	}

	private static void injectStage(Object controller, Stage stage) {
		// Two independent attempts, each with failures ignored: first assign a named field, then
		// call a named method with the stage. A controller may support either, both or neither.
		try {
			AppWindow.setField(controller.getClass(), DP.getString(22), controller, stage);
		} catch (Exception e) {
		}
		try {
			// The parameter type is the stage's runtime class. If the exact signature is not
			// found, invokeMethod falls back to matching by name alone.
			AppWindow.invokeMethod(controller.getClass(), controller, DP.getString(23),
					new Class[] { stage.getClass() }, stage);
		} catch (Exception e1) {
		}
	}

	public static void showModalWindow(String fxml, String title) throws Exception {
		Stage stage = new Stage();
		// Uses the static loader without setting a controller, so any controller must come from
		// the FXML itself. The window is application-modal, and the call blocks until it closes.
		Parent root = (Parent) FXMLLoader.load(DP.class.getResource(fxml));
		stage.setTitle(title);
		stage.setScene(new Scene(root));
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.getIcons().addAll(DP.getInstance().getAppConfig().getIconSmall(),
				DP.getInstance().getAppConfig().getIconLarge());
		stage.showAndWait();
	}

	public static void loadWindowWithOwner(String fxml, String title, Object controller, boolean resizable,
			Stage ownerWindow, String[] styles) throws Exception {
		Stage stage = new Stage();
		// The controller is set before load, so the FXML must not declare its own controller, or
		// the loader rejects it.
		FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(fxml));
		fxmlLoader.setController(controller);
		Parent root = (Parent) fxmlLoader.load();
		Scene scene = new Scene(root);
		// A non-null array replaces the defaults rather than adding to them; an empty array leaves
		// the scene with no sheets.
		if (styles == null) {
			scene.getStylesheets().addAll(defaultStyles);
		} else {
			scene.getStylesheets().addAll(styles);
		}
		stage.setTitle(title);
		stage.setScene(scene);
		// An owner makes the window block only that owner; without one, every application window
		// is blocked.
		if (ownerWindow != null) {
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(ownerWindow);
		} else {
			stage.initModality(Modality.APPLICATION_MODAL);
		}

		stage.setResizable(resizable);
		stage.getIcons().addAll(DP.getInstance().getAppConfig().getIconSmall(),
				DP.getInstance().getAppConfig().getIconLarge());
		// The stage is injected before showAndWait, so controller handlers can use it while the
		// window is open; the call returns only after the window closes.
		injectStage(controller, stage);
		stage.showAndWait();

	}

	public static void createWindow(String fxml, String title, Object controller, boolean resizable, String[] styles)
			throws Exception {

		// Builds a non-modal window and leaves it unshown. The stage leaves this method only
		// through injectStage, so the controller's field or method receives it for showing.
		Stage stage = new Stage();
		FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(fxml));
		fxmlLoader.setController(controller);
		Parent root = (Parent) fxmlLoader.load();
		Scene scene = new Scene(root);
		if (styles == null) {
			scene.getStylesheets().addAll(defaultStyles);
		} else {
			scene.getStylesheets().addAll(styles);
		}
		stage.setTitle(title);
		stage.setScene(scene);
		stage.initModality(Modality.NONE);
		stage.setResizable(resizable);
		stage.getIcons().addAll(DP.getInstance().getAppConfig().getIconSmall(),
				DP.getInstance().getAppConfig().getIconLarge());
		injectStage(controller, stage);
	}

	public static Stage openSizedWindow(String fxml, String title, Object controller, boolean resizable, int widthPercent,
			int heightPercent, String[] styles) throws Exception {

		Stage stage = new Stage();
		FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(fxml));
		fxmlLoader.setController(controller);
		Parent root = (Parent) fxmlLoader.load();
		Scene scene = new Scene(root);
		if (styles == null) {
			scene.getStylesheets().addAll(defaultStyles);
		} else {
			scene.getStylesheets().addAll(styles);
		}
		stage.setTitle(title);
		stage.setScene(scene);
		stage.initModality(Modality.NONE);
		stage.setResizable(resizable);
		stage.getIcons().addAll(DP.getInstance().getAppConfig().getIconSmall(),
				DP.getInstance().getAppConfig().getIconLarge());

		// 100/100 covers the primary screen's visual bounds and moves the window to their origin.
		// Other positive pairs set only the size and leave position to the platform. A zero or
		// negative value keeps the scene's natural size.
		if (widthPercent == 100 && heightPercent == 100) {
			Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

			stage.setX(primaryScreenBounds.getMinX());
			stage.setY(primaryScreenBounds.getMinY());
			stage.setWidth(primaryScreenBounds.getWidth());
			stage.setHeight(primaryScreenBounds.getHeight());

		} else if (widthPercent > 0 && heightPercent > 0) {
			Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
			// Double arithmetic, so nothing truncates. For example, 1920×1040 bounds at 50/75 give
			// 960×780.
			double w = primaryScreenBounds.getWidth() * widthPercent / 100;
			double h = primaryScreenBounds.getHeight() * heightPercent / 100;
			stage.setWidth(w);
			stage.setHeight(h);
		}
		injectStage(controller, stage);
		// Shows without blocking and returns the stage, so the caller can keep controlling it.
		stage.show();
		return stage;
	}

	public static void openDraggableWindow(String fxml, Object controller, Window ownerWindow, boolean resizable, String moveableContentNode,
			String[] styles) throws Exception {
		// Undecorated, so there is no title bar. Moving the window depends on the node chosen by
		// moveableContentNode, and Escape closes it.
		final Stage stage = new Stage(StageStyle.UNDECORATED);
		FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(fxml));
		fxmlLoader.setController(controller);
        final Parent root = (Parent)fxmlLoader.load();
        Scene scene = new Scene(root);
		if (styles == null) {
			scene.getStylesheets().addAll(defaultStyles);
		} else {
			scene.getStylesheets().addAll(styles);
		}
		stage.setScene(scene);
		// Window-modal even when ownerWindow is null; modality has to be set before the stage is
		// shown.
		stage.initModality(Modality.WINDOW_MODAL);

		if (ownerWindow != null) {
			stage.initOwner(ownerWindow);
		}
		stage.setOpacity(0.90);
		stage.setResizable(resizable);
		if (resizable) {
			// Resizing through the helper is limited to at least 480×360, with no upper bound.
			WindowResizer.enableResizeWithLimits(stage, 480, 360, Double.MAX_VALUE, Double.MAX_VALUE);
		}
		// A stage-level handler sees key releases from any focused node, unless a node consumes
		// the event first.
		stage.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			if (KeyCode.ESCAPE == event.getCode()) {
				stage.close();
			}
		});
		
		if(moveableContentNode != null) {
			// A CSS selector lookup such as "#header". If nothing matches, the window simply
			// cannot be dragged.
			Node rootContent = root.lookup(moveableContentNode);
			if (rootContent != null) {
				rootContent.setOnMousePressed(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						// Middle-button presses are ignored. Others record where inside the scene
						// the pointer went down.
						if (me.getButton() != MouseButton.MIDDLE) {
							dragOffsetX = me.getSceneX();
							dragOffsetY = me.getSceneY();
						}
					}
				});
				rootContent.setOnMouseDragged(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						if (me.getButton() != MouseButton.MIDDLE) {
							// Keeps the pressed point under the pointer. For example, screen X 500
							// with an offset of 20 places the window at X 480.
							root.getScene().getWindow().setX(me.getScreenX() - dragOffsetX);
							root.getScene().getWindow().setY(me.getScreenY() - dragOffsetY);
						}

					}
				});
			}
		}

		injectStage(controller, stage);
		stage.showAndWait();
	}

	/*
	 * Utils
	 */
	public static String randomString(int len) {
		// A UUID with hyphens removed has 32 hex characters, so len is capped at 32. A negative
		// len makes substring throw.
		String uniqueUUID = generateUuid();
		uniqueUUID = uniqueUUID.replaceAll("-", "");
		if (len > uniqueUUID.length())
			len = uniqueUUID.length();
		return uniqueUUID.substring(0, len);
	}

	public static String generateUuid() {
		UUID id = UUID.randomUUID();
		return id.toString();
	}

	public static int randomDigit() {
		return randomInt(0, 9);
	}

	public static int randomTwoDigit() {
		return randomInt(10, 99);
	}

	public static int randomThreeDigit() {
		return randomInt(100, 999);
	}

	public static int randomInt(int min, int max) {
		Random rand = new Random();
		// Both ends are inclusive: randomInt(10, 99) is nextInt(90) + 10, giving 10–99. If max <
		// min the bound is not positive and nextInt throws. A new Random is created on each call.
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	public static void exitApp() {
		try {
			// System.exit follows Platform.exit, so the JVM stops even if other non-daemon threads
			// are still running.
			Platform.exit();
			System.exit(0);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public static String extractDomain(String url) {
		try {
			URI uri = new URI(url);
			String domain = uri.getHost();
			// The URI host keeps its case, while the regex fallback lowercases its result.
			return domain.startsWith("www.") ? domain.substring(4) : domain;
		} catch (Exception e) {
			try {

				String domain = findDomain(url);
				return domain.startsWith("www.") ? domain.substring(4) : domain;
			} catch (Exception e1) {
			}
		}
		return null;

	}

	public static String findDomain(String url) {
		String domainName = "";
		// Takes only the first match, lowercased. If nothing matches, the result is "", not null.
		Matcher matcher = domainPattern.matcher(url);
		if (matcher.find()) {
			domainName = matcher.group(0).toLowerCase().trim();
		}
		return domainName;
	}

	public static boolean isBlank(String string) {
		// Whitespace-only strings count as blank, as well as null and "".
		if (string == null || string.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	public static String escapeQuotes(String text) {
		if (text == null) {
			text = "";
		}
		if (text.contains("'")) {
			// Doubles each single quote, so "it's" becomes "it''s". Null input becomes "".
			text = text.replace("'", "''");
		}
		return text;
	}

	// reflection
	public static void setField(Class<?> classUse, String fieldName, Object instance, Object value)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		// Finds only fields declared on exactly this class, not inherited ones; setAccessible
		// allows private fields.
		Field field = classUse.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(instance, value);
	}

	public static Object getField(Class<?> classUse, String fieldName, Object instance)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		// Same lookup rules as setField: declared on this class only, private allowed.
		Field field = classUse.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(instance);
	}

	@SuppressWarnings("unchecked")
	public static Object constructInstance(Class<?> classUse, Class<?>[] parameterTypes, Object... args)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
		Constructor<?> cons = null;
		try {
			// Tries the exact signature first. Failures are logged, and the arity fallback below
			// is used.
			cons = classUse.getDeclaredConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			AppLogger.logException(e);
		} catch (SecurityException e) {
			AppLogger.logException(e);
		}
		if (cons == null) {
			// Picks the first constructor with the same parameter count, whatever its types. If
			// the args do not fit, newInstance throws IllegalArgumentException to the caller. Null
			// is returned when no constructor has that arity.
			for (Constructor m : classUse.getDeclaredConstructors()) {
				if (m.getGenericParameterTypes().length == parameterTypes.length) {
					cons = m;
					break;
				}
			}
		}
		if (cons != null) {
			cons.setAccessible(true);
			return cons.newInstance(args);
		}
		return null;
	}

	public static Object invokeMethod(Class<?> classUse, Object instance, String methodName, Class<?>[] parameterTypes,
			Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method method = null;
		System.out.println();
		try {
			// Lookup order: exact declared signature, then the first declared method with that
			// name, then public methods including inherited ones. With overloads, the name-only
			// steps may pick any one of them.
			method = classUse.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
		}
		if (method == null) {
			for (Method m : classUse.getDeclaredMethods()) {
				if (m.getName().equals(methodName)) {
					method = m;
					break;
				}
			}
		}
		if (method == null) {
			for (Method m : classUse.getMethods()) {
				if (m.getName().equals(methodName)) {
					method = m;
					break;
				}
			}
		}
		// Null is returned both when no method is found and when the method returns null or void.
		if (method != null) {
			method.setAccessible(true);
			return method.invoke(instance, args);
		}
		return null;
	}

	public static Stage createProgressStage(Stage owner, String title) {
		// The window title comes from DP, and the title argument becomes the text under the
		// spinner; a blank title adds no label.
		Stage progressStage = new Stage();
		progressStage.setTitle(DP.getLabel(215));
		// Together with the transparent scene fill, only the styled box and spinner are visible.
		progressStage.initStyle(StageStyle.TRANSPARENT);
		if (owner != null) {
			progressStage.initOwner(owner);
			progressStage.initModality(Modality.WINDOW_MODAL);
		} else {
			progressStage.initModality(Modality.APPLICATION_MODAL);
		}
		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.setStyle(DP.getString(24));
		VBox vBox = new VBox(10);
		vBox.setStyle(DP.getString(25));
		vBox.getChildren().add(progressIndicator);
		if (!isBlank(title))
			vBox.getChildren().add(new Label(title));
		vBox.setAlignment(Pos.CENTER);
		Scene scene = new Scene(vBox);
		scene.setFill(Color.TRANSPARENT);
		progressStage.setScene(scene);
		// Shows without blocking. The caller must later pass the returned stage to
		// closeProgressStage.
		progressStage.show();
		progressStage.toFront();
		return progressStage;
	}

	public static void closeProgressStage(final Stage progressStage) {
		// Can be called from worker threads; off the FX thread, the close is posted to it. Null is
		// ignored.
		if (progressStage != null) {
			if (Platform.isFxApplicationThread()) {
				progressStage.close();
			} else {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (progressStage != null) {
							progressStage.close();
						}
					}
				});
			}
		}
	}

	public static WritableImage snapshotNode(Node node) {
		// params, image
		WritableImage image = node.snapshot(new SnapshotParameters(), null);
		return image;
	}
	
	public static BufferedImage resizeImage(BufferedImage img, int newW, int newH) { 
	    // Aspect ratio is not preserved. The smooth-scaled image is painted into a new ARGB
	    // buffer, so the result always has alpha.
	    java.awt.Image tmp = img.getScaledInstance(newW, newH, java.awt.Image.SCALE_SMOOTH);
	    BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

	    Graphics2D g2d = dimg.createGraphics();
	    g2d.drawImage(tmp, 0, 0, null);
	    g2d.dispose();

	    return dimg;
	}  

	public static String encryptText(String plainText, String encryptionKey) {
		// Uses the platform default charset, as does decryptText, so a round trip is reliable only
		// under the same default.
		byte[] plainTextByte = plainText.getBytes();
		try {
			Cipher cipher = Cipher.getInstance(DP.getString(26));
			// The key's bytes are used directly as key material. A length the algorithm rejects
			// makes init throw, and the method returns null.
			SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(DP.getString(27)), DP.getString(26));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedByte = cipher.doFinal(plainTextByte);
			Base64.Encoder encoder = Base64.getEncoder();
			String encryptedText = encoder.encodeToString(encryptedByte);
			return encryptedText;
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	public static String decryptText(String encryptedText, String encryptionKey) {
		try {
			Base64.Decoder decoder = Base64.getDecoder();
			// Malformed Base64, a wrong key or a padding failure all end in the catch, which
			// returns null.
			byte[] encryptedTextByte = decoder.decode(encryptedText);
			Cipher cipher = Cipher.getInstance(DP.getString(26));
			SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(DP.getString(27)), DP.getString(26));
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decryptedByte = cipher.doFinal(encryptedTextByte);
			String decryptedText = new String(decryptedByte);
			return decryptedText;
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	public static <T> T[] concatArrays(T[] first, T[] second) {
		// The result takes first's runtime component type. An element of second that it cannot
		// hold throws ArrayStoreException. For example, [a, b] + [c] gives [a, b, c].
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/*
	 * without RFC 5322 compliance
	 */
	public static boolean isValidEmail(String email) {

		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		// Compiled on every call, unlike domainPattern.
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();

	}

	/*
	 * Browser/File Utils
	 */
	public static void openFile(File file) {
		// A missing file is ignored silently. An existing one is passed as a file URI to the
		// desktop's default handler.
		if (file.exists()) {
			try {
				Desktop.getDesktop().browse(file.toURI());
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}
	}

	public static void openUrl(String url) {
		// Blank URLs are skipped. Bad syntax or a missing browser is only logged.
		if (!AppWindow.isBlank(url)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}
	}

	/*
	 * Clipboard Utils
	 */
	public static void copyToClipboard(String text) {
		if (!AppWindow.isBlank(text)) {
			try {
				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent content = new ClipboardContent();
				// The same text is placed as both plain and HTML, so paste targets that prefer
				// HTML interpret any markup in it. Blank text leaves the clipboard unchanged.
				content.putString(text);
				content.putHtml(text);
				clipboard.setContent(content);
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}
	}

	@SafeVarargs
	public static <T> ArrayList<T> toArrayList(T... items) {
		// Copies into a growable list, unlike the fixed-size view from Arrays.asList.
		ArrayList<T> arrayList = new ArrayList<T>(Arrays.asList(items));
		return arrayList;
	}

	public static boolean hasFocusedChild(Parent parent) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			// Depth-first search. An invisible branch is skipped along with all its descendants.
			if (node.isFocused() && node.isVisible()) {
				return true;
			}
			if (node instanceof Parent && node.isVisible()) {
				if (hasFocusedChild((Parent) node)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsChild(Parent parent, Node childNode) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			// Compares by identity at any depth and ignores visibility; parent itself is not
			// counted.
			if (node == childNode) {
				return true;
			}
			if (node instanceof Parent) {
				if (containsChild((Parent) node, childNode)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void requestFocusLater(final Node focusNode) {
		// Defers the focus request until events already queued on the FX thread have run, such as
		// showing the window that holds the node.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				focusNode.requestFocus();
			}
		});
	}
	
	public static long currentUnixSeconds() {
		// Truncates toward zero, so 1999 ms gives 1 s.
		return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
	}

	public static String getHomeFilePath() {
		// The directory from a system property named by a DP string, joined to the app directory
		// with the platform separator.
		return System.getProperty(DP.getString(45)) + File.separator + Env.appDirectory;
	}


}
