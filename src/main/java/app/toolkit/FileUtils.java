/*
 * Small file helpers: guess a MIME type by trying three sources in turn, format a byte count with
 * a unit, and count the entries under a path.
 */
package app.toolkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.activation.MimetypesFileTypeMap;

public class FileUtils {
	/**
	 * Tries the URL connection's type, then Files.probeContentType, then MimetypesFileTypeMap, and
	 * returns the first non-null result. Any exception is printed and the method returns null.
	 */
	public static String detectContentType(File file) {
		String contentType = null;
		try {
			URL url = file.toURI().toURL();
			URLConnection connection = null;
			connection = url.openConnection();
			contentType = connection.getContentType();
			try (InputStream stream = connection.getInputStream()) {
				stream.reset();
			} catch(Throwable t) {
			}
		    if(contentType != null) {
		    	return contentType;
		    }
		    Path source = file.toPath();
		    contentType =  Files.probeContentType(source);
		    if(contentType != null) {
		    	return contentType;
		    }
		    contentType =  new MimetypesFileTypeMap().getContentType(file);
		    if(contentType != null) {
		    	return contentType;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	    return contentType;
	}
	
	/**
	 * Example: 1536 with si false gives unit 1024, exp 1 and prefix K, so "1.5 KB". Below one unit
	 * it prints plain bytes, such as "512 Bytes". The decimal separator follows the default
	 * locale.
	 */
	public static String formatSize(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) {
	    	return bytes + " Bytes";
	    }
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "KMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	public static long countFiles(File file) {
		long totalFiles = 0;
		if(file.exists()) {
			if(file.isFile()) {
				++totalFiles;
			}
			else {
				// Files.walk counts the start directory and every subdirectory, so a folder
				// holding two files counts as 3. A path that does not exist gives 0.
				try (Stream<Path> paths = Files.walk(file.toPath())) {
					totalFiles = paths.parallel().count();
				}
				catch(Exception e) {
					AppLogger.logException(e);
				}
			}
		}
		return totalFiles;
	}
}
