package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.dp.dap;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The start as far as it runs with the native stand-in: DP.start picks the app from cm.dp.dap and
 * builds the config, features, launcher and platform; it stops where the first hidden resource
 * is loaded.
 */
class DPTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setUp() {
		FxTestSupport.startFx();
		// the user-home property is named by a hidden string: point whatever it is at a temp dir
		System.setProperty(DP.getString(45), home.toString());
	}

	@AfterEach
	void clearApp() {
		System.clearProperty(dap.APP_PROPERTY);
	}

	private static Throwable startOnFx(DP dp) throws Exception {
		CompletableFuture<Throwable> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			Stage stage = new Stage();
			try {
				dp.start(stage);
				result.complete(null);
			} catch (Throwable t) {
				result.complete(t);
			} finally {
				stage.close();
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void attachmentDownloaderStartsUpToTheSplashFxml() throws Exception {
		System.setProperty(dap.APP_PROPERTY, "5");
		DP dp = new DP();
		Throwable stop = startOnFx(dp);

		// the splash FXML is the hidden resource getString(4): FXMLLoader has no location
		assertInstanceOf(IllegalStateException.class, stop);
		assertEquals(5, dp.getAppConfig().getAppId());
		assertTrue(dp.getWindowController().isFeatureEnabled(2));
		assertFalse(dp.getWindowController().isFeatureEnabled(1));
		assertInstanceOf(OpenAttachmentsAction.class, dp.getAppServices());
		assertInstanceOf(NativeFileAccess.class, dp.getPlatform());
		assertTrue(new File(dp.getAppConfig().getSessionDir()).isDirectory());
		assertTrue(new File(dp.getAppConfig().getDataDir()).isDirectory());
		assertTrue(dp.getAppConfig().getDataDir().startsWith(home.toString()));
		assertEquals(dp.getAppConfig().getName(), Env.appDirectory);
	}

	@Test
	void fileOrganizerIsTheDefaultAndStopsAtItsHiddenIcon() throws Exception {
		assertEquals(3, dap.ai());
		System.setProperty(dap.APP_PROPERTY, "4");
		assertEquals(3, dap.ai());

		DP dp = new DP();
		Throwable stop = startOnFx(dp);
		// AppConfig loads the app-3 icons from the hidden names getString(12)/(13), after its logo
		// and splash image, which have literal names
		assertInstanceOf(NullPointerException.class, stop);
		assertEquals(3, dp.getAppConfig().getAppId());
		assertFalse(dp.getAppConfig().getLogo().isError());
		assertFalse(dp.getAppConfig().getSplashImage().isError());
		assertNull(dp.getAppConfig().getIconSmall());
	}
}
