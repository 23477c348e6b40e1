/*
 * Holds process-wide environment state in static fields: the detected operating system, the
 * profile folder name, the user home path and fixed file extensions. initialize must run before
 * isWindows or isMac are relied on, because both flags stay false until it sets them.
 */
package com.pelrivo.app;

import java.io.File;

public class Env {

	private static final int WINDOWS_OS_CODE = 0;
	private static final int MAC_OS_CODE = 1;
	private static int osCode = WINDOWS_OS_CODE;
	private static boolean windows = false;
	private static boolean mac = false;

	public static void initialize() {
		// If the property is null or matches neither prefix, osCode keeps its Windows default, so
		// isWindows becomes true.
		String os = System.getProperty(DP.getString(42));
		if (os != null) {
			if (os.toLowerCase().startsWith(DP.getString(43))) {
				osCode = WINDOWS_OS_CODE;
			} else if (os.toLowerCase().startsWith(DP.getString(44))) {
				osCode = MAC_OS_CODE;
			}
		}
		
		windows = osCode == WINDOWS_OS_CODE;
		mac = osCode == MAC_OS_CODE;
		
		if(Env.isWindows()) {
			profileFolderName = DP.getLabel(120);
		}else if(Env.isMac()) {
			profileFolderName = DP.getLabel(180);
			// On Mac, DP.getLabel(180) is kept only if it names an existing directory under the
			// path from property DP.getString(45); otherwise the Windows label is used.
			String documentFolderPath = System.getProperty(DP.getString(45)) + File.separator + profileFolderName;
			File documentFolderDir = new File(documentFolderPath);
			if(!(documentFolderDir.exists() && documentFolderDir.isDirectory())) {
				profileFolderName = DP.getLabel(120);
			}
		}
	}

	public static final int MODE_WINDOWS = 0;
	public static final int MODE_MAC = 1;
	public static final int MODE_DEFAULT = MODE_MAC;
	public static int mode = Env.MODE_WINDOWS; // default mode
	
	/**
	 * Holds DP.getLabel(120) until initialize replaces it.
	 */
	public static String profileFolderName = DP.getLabel(120);
	public static String documentFolder;
	public static final String userHomeFolder = System.getProperty(DP.getString(45));
	
	public static final String EXTENSION_MAIL_DATA = DP.passThrough(".omxmd");
	public static final String SUFFIX_OMD = DP.passThrough("_OMD");	
	public static final String EXTENSION_WALK = DP.passThrough(".omxwlk");
	public static final String EXTENSION_LOCK = DP.passThrough(".omxmlk");
	
	public static boolean debugEnabled = false;

	public static final String WINDOWS_SHORTCUT_SUFFIX = ".lnk";
	public static final String OTHER_SHORTCUT_SUFFIX = "";
	public static final String LINK_SUFFIX = WINDOWS_SHORTCUT_SUFFIX;
	public static final String ALIAS_SUFFIX = OTHER_SHORTCUT_SUFFIX;

	/**
	 * Suffix of the search results that DP resolves as shortcuts.
	 */
	public static String shortcutSuffix = WINDOWS_SHORTCUT_SUFFIX;
	/**
	 * 1 when the main screen is narrower than 1700 pixels, else 0 (set by DP.start).
	 */
	public static int screenSizeMode = 0;
	/**
	 * Name of the application folder under the user home (set by AppConfig.initialize).
	 */
	public static String appDirectory;
	/**
	 * File extension the Windows index search is limited to; nothing sets it.
	 */
	public static String extension;
	public static boolean logsDisabled = false;

	public static boolean isDevMode() {
		return false;
	}
	/**
	 * Drop folders are kept as .lnk shortcuts (the Windows way).
	 */
	public static boolean isShortcutMode() {
		return isWindows();
	}
	/**
	 * Drop folders are found through the desktop search (the Mac way).
	 */
	public static boolean isIndexMode() {
		return isMac();
	}
	public static boolean isFullVersion() {
		return false;
	}
	public static boolean isProVersion() {
		return false;
	}
	public static boolean isDelayedSearchEnabled() {
		return false;
	}
	/**
	 * Shortcut keys use Control, except on Mac where they use Command (Meta).
	 */
	public static boolean usesControlKey() {
		return !isMac();
	}
	public static boolean isWindows() {
		return windows;
	}
	public static boolean isMac() {
		return mac;
	}
}
