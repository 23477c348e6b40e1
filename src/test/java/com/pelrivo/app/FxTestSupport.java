package com.pelrivo.app;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cm.dp.dap;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Set-up the JavaFX tests share: the toolkit, work run on the FX thread, and the program's start
 * as far as it runs here as app 5, and DP with its platform layer. (Not named Test* so that surefire does not take it for a test.)
 */
public final class FxTestSupport {

	private FxTestSupport() {
	}

	/** Starts the JavaFX toolkit unless it already runs. */
	public static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * Makes DP's instance unless there is one, and gives it the platform layer DP.start picks here
	 * (no OS name string, so Env reports Windows) unless it has one.
	 */
	public static void dpWithNativePlatform() throws Exception {
		if (DP.getInstance() == null) {
			new DP();
		}
		if (DP.getInstance().getPlatform() == null) {
			Field platform = DP.class.getDeclaredField("platform");
			platform.setAccessible(true);
			platform.set(DP.getInstance(), new NativeFileAccess());
		}
	}

	/** Runs the work on the FX thread and waits for its result (at most 20 seconds). */
	public static <T> T onFx(Callable<T> work) throws Exception {
		return onFx(work, 20);
	}

	/** Runs the body on the FX thread and waits for it (at most 10 seconds). */
	public static void onFx(Runnable body) throws Exception {
		onFx(() -> {
			body.run();
			return null;
		}, 10);
	}

	private static <T> T onFx(Callable<T> work, int seconds) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Starts the toolkit, sets the home folder, and runs DP's start as app 5 on the FX thread as far
	 * as it runs here (it stops at a hidden resource), waiting for it. The app property stays set;
	 * callers that want it gone clear it themselves.
	 */
	public static void startAsApp5(Path home) throws Exception {
		startFx();
		System.setProperty(DP.getString(45), home.toString());
		System.setProperty(dap.APP_PROPERTY, "5");
		DP dp = new DP();
		onFx(() -> {
			Stage stage = new Stage();
			try {
				dp.start(stage);
			} catch (Throwable stopsAtAHiddenResource) {
			} finally {
				stage.close();
			}
			return null;
		}, 30);
	}
}
