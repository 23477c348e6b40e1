/*
 * Sends each message to a shared java.util.logging logger and also prints it to standard output.
 * Exceptions go to the logger at WARNING with their stack trace, and the trace is also printed to
 * standard error. Loading the class first creates a hidden application directory under a directory
 * named by a system property. The overloads that take a Logger write to that logger instead and
 * still echo to the console.
 */
package app.toolkit;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {
	/**
	 * The logger's name comes from DP. This initializer runs before the static block below because
	 * static initializers run in the order they appear in the source.
	 */
	public static Logger logger = Logger.getLogger(DP.getString(555));
	/**
	 * Returns without doing anything when the property is blank or does not name an existing
	 * directory. mkdirs also creates any missing parents, and its boolean result is not checked.
	 */
	public static void ensureAppDirectory() {
		String tmpdir = System.getProperty(DP.getString(552));
		if(AppWindow.isBlank(tmpdir)) {
			return;
		}
		File tmpdirFile = new File(tmpdir);
		if(tmpdirFile.exists() == false) {
			return;
		}
		if(tmpdirFile.isDirectory() == false) {
			return;
		}
		new File(tmpdirFile, (DP.getInstance().getAppConfig().getHiddenDirName())).mkdirs();
	}
	static {
		ensureAppDirectory();
	}
	public static void logInfo(String x) {
		logger.info(x);
		System.out.println(x);
	}
	public static void logFine(String x) {
		logger.log(Level.FINE,x);
		// The console echo happens whatever the logger's level is, so FINE and CONFIG text still
		// shows even when the logger drops the record.
		System.out.println(x);
	}
	public static void logConfig(String x) {
		logger.log(Level.CONFIG,x);
		System.out.println(x);
	}
	public static void logInfoMessage(String x) {
		logger.log(Level.INFO,x);
		System.out.println(x);
	}
	public static void logWarning(String x) {
		logger.log(Level.WARNING,x);
		System.out.println(x);
	}
	public static void logSevere(String x) {
		logger.log(Level.SEVERE,x);
		System.out.println(x);
	}
	public static void logFine(Logger logger, String x) {
		logger.log(Level.FINE,x);
		System.out.println(x);
	}
	public static void logConfig(Logger logger, String x) {
		logger.log(Level.CONFIG,x);
		System.out.println(x);
	}
	public static void logInfoMessage(Logger logger, String x) {
		logger.log(Level.INFO,x);
		System.out.println(x);
	}
	public static void logWarning(Logger logger, String x) {
		logger.log(Level.WARNING,x);
		System.out.println(x);
	}
	public static void logSevere(Logger logger, String x) {
		logger.log(Level.SEVERE,x);
		System.out.println(x);
	}
	public static void logException(Throwable e) {
		logger.log(Level.WARNING,e.getMessage(),e);
		e.printStackTrace();
	}

	public static void logException(Logger logger, Throwable e) {
		logger.log(Level.WARNING,e.getMessage(),e);
		e.printStackTrace();
	}
}
