/*
 * Creates, reads, writes and opens scan books, each stored as a folder holding a JSON config file
 * plus a thumbnail subfolder and a pages subfolder. It also keeps a global scanning flag with
 * listeners. createBook lays out that folder, and loadBook rebuilds a ScanBook from the config.
 * saveBook rewrites the config from a ScanBook's pages, and showBook loads a book and then opens
 * an editor window. loadBook and saveBook act only when the config and both subfolders exist.
 */
package app.scan;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.ResLoad;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.toolkit.AppLogger;
import app.toolkit.FileUtils2;

public class ScanBookStore {

	/**
	 * Static and read without locking; it is set before listeners are notified, so a listener
	 * calling getScanning on the notifying thread sees the new value.
	 */
	static boolean scanning = false;
	static ArrayList<ScanListener> listeners = new ArrayList<>();

	interface ScanListener {
		public void onScanStart();
		public void onScanStop();
	}
	
	public static boolean getScanning() {
		return scanning;
	}
	
	public static void addListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static void startScanning() {
		scanning = true;
		synchronized (listeners) {
			for (ScanListener listener : listeners) {
				listener.onScanStart();
			}
		}
	}
	
	public static void stopScanning() {
		scanning = false;
		synchronized (listeners) {
			for (ScanListener listener : listeners) {
				listener.onScanStop();
			}
		}
	}

	/**
	 * Returns true once the folder exists and the config has been written; failures copying
	 * desktop.ini or the icon are logged but leave the result true. Existence is checked again
	 * after mkdirs because mkdirs can fail without throwing.
	 */
	public static boolean createBook(String bookFilePath) {
		File bookFile = new File(bookFilePath);
		if (bookFile.exists() == false) bookFile.mkdirs();
		if (bookFile.exists()) {
			try {
				File config = new File(bookFile, DP.getString(141));
				config.createNewFile();
				
				final JSONObject JSBook = new JSONObject();
				final JSONArray JSPages = new JSONArray();	
				// A new book's config holds version 1 and an empty page array, the same shape
				// saveBook writes.
				JSBook.put(DP.getString(484), 1);
				JSBook.put(DP.getString(475), JSPages);
				
				PrintWriter printWriter 
					= new PrintWriter(config);
				printWriter.write(JSBook.toString());
				printWriter.flush(); printWriter.close();
				
				File thumbnails = new File(bookFile, DP.getString(476));
				thumbnails.mkdirs();
				File pagesDir = new File(bookFile, DP.getString(475));
				pagesDir.mkdirs();
				
				File desktopini = new File(bookFile, DP.passThrough("desktop.ini"));
				try {
					InputStream inp = ResLoad.class.getResourceAsStream(DP.passThrough("new_sb_desktop.ini.txt"));
					FileUtils2.copyStreamToFile(inp, desktopini);
				} catch (Exception e) {
					AppLogger.logException(e);
				}			
				File sbiconico = new File(bookFile, DP.passThrough("sbicon.ico"));
				try {
					InputStream inp = ResLoad.class.getResourceAsStream(DP.passThrough("sbicon.ico"));
					FileUtils2.copyStreamToFile(inp, sbiconico);
				} catch (Exception e) {
					AppLogger.logException(e);
				}				
				// Runs only on Windows, after desktop.ini and the icon have been copied in.
				if (Env.isWindows()) {
					DP.getInstance().pathMakeSystemFolderWIN(bookFile.getAbsolutePath());
				}
				return true;
			} catch (Exception e) {
				AppLogger.logException(e);
				return false;
			}
		} else return false;
	}

	public static void showBook(String bookFilePath) {
		// A null from loadBook opens nothing; errors while building the window are logged.
		ScanBook book = ScanBookStore.loadBook(bookFilePath);
		if (book != null) {
			try {
				ScanBookEditorController ctlr = new ScanBookEditorController(book);
				AppWindow.openSizedWindow(
					DP.getString(485), 
					book.getName(), ctlr, true, 90, 90, AppWindow.altStyles
				);
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}
	}
		
	/**
	 * Returns null if the folder, the config or either subfolder is missing, or if reading or
	 * parsing throws. One missing required page field aborts the whole load rather than skipping
	 * that page. The book's name is the folder name and its path is the given string.
	 */
	public static ScanBook loadBook(String bookFilePath) {
		File bookFile = new File(bookFilePath);
		if (bookFile.exists()) {
			try {
				File config = new File(bookFile, DP.getString(141));
				File thumbnails = new File(bookFile, DP.getString(476));
				File pages = new File(bookFile, DP.getString(475));
				if (config.exists() && thumbnails.exists() && pages.exists()) {
					String bookConfigString = FileUtils2.readFileToString(config.getAbsolutePath());
					ScanBook book = new ScanBook(bookFile.getName(), bookFilePath);
					
					JSONObject jsonObject = new JSONObject(bookConfigString);
					// fails on a config without a version entry
					jsonObject.getInt(DP.getString(484));
					JSONArray jsonArray = jsonObject.getJSONArray(DP.getString(475));
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject jPage = jsonArray.getJSONObject(i);
						String name = jPage.getString(DP.getString(110));
						int width = jPage.getInt(DP.getString(486));
						int height = jPage.getInt(DP.getString(487));
						int thumbWidth = jPage.getInt(DP.getString(488));
						int thumbHeight = jPage.getInt(DP.getString(489));
						String thumbName;
						// Without a thumbnail-name entry the page name is reused, so such a page
						// gets thumbName equal to name.
						if (jPage.has(DP.getString(490))) {
							thumbName = jPage.getString(DP.getString(490));
						} else {
							thumbName = name;
						}
						ScanBookPage scanPage = new ScanBookPage(
							name, width, height, thumbName, thumbWidth, thumbHeight
						);
						book.addPage(scanPage);
					}
					return book;
				}
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}	
		return null;
	}
	
	/**
	 * Does nothing if the folder layout is incomplete; otherwise the config is rebuilt from a
	 * getPages snapshot with version 1 and overwritten.
	 */
	public static void saveBook(ScanBook book) {
		File bookFile = new File(book.getPath());
		if (bookFile.exists()) {
			try {
				File config = new File(bookFile, DP.getString(141));
				File thumbnails = new File(bookFile, DP.getString(476));
				File pages = new File(bookFile, DP.getString(475));
				if (config.exists() && thumbnails.exists() && pages.exists()) {
					
					final JSONObject JSBook = new JSONObject();
					final JSONArray JSPages = new JSONArray();
					for (ScanBookPage page : book.getPages()) {
						final JSONObject JSPage = new JSONObject();	
						JSPage.put(DP.getString(110), page.getName());
						JSPage.put(DP.getString(486), page.getWidth());
						JSPage.put(DP.getString(487), page.getHeight());
						JSPage.put(DP.getString(490), page.getThumbName());
						JSPage.put(DP.getString(488), page.getThumbWidth());
						JSPage.put(DP.getString(489), page.getThumbHeight());
						JSPages.put(JSPage);
					}	
					JSBook.put(DP.getString(484), 1);
					JSBook.put(DP.getString(475), JSPages);
					
					PrintWriter printWriter 
						= new PrintWriter(config);
					printWriter.write(JSBook.toString());
					printWriter.flush(); printWriter.close();
					
				}
			} catch (Exception e) {
				AppLogger.logException(e);
			}				
		}
	}
	
}
