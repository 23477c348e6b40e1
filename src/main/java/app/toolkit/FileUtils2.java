package app.toolkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/*
 * File helpers used across the app: reading and writing text files, copying, cleaning temporary
 * folders and finding a free file name. The work is handed on to commons-io.
 */
public class FileUtils2 {

	// Deletes each folder of the array with everything in it. With onExit the folders are
	// deleted when the JVM exits instead of now. Failures are logged and the rest go on.
	public static void cleanFolders(File[] folders, boolean onExit) {
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			if (folder == null) {
				continue;
			}
			try {
				if (onExit) {
					FileUtils.forceDeleteOnExit(folder);
				} else {
					FileUtils.deleteDirectory(folder);
				}
			} catch (IOException e) {
				AppLogger.logException(e);
			}
		}
	}

	// Deletes each file (or folder with everything in it) of the array. With onExit they are
	// deleted when the JVM exits instead of now. Failures are logged and the rest go on.
	public static void deleteFiles(File[] files, boolean onExit) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file == null) {
				continue;
			}
			try {
				if (onExit) {
					FileUtils.forceDeleteOnExit(file);
				} else {
					FileUtils.forceDelete(file);
				}
			} catch (IOException e) {
				AppLogger.logException(e);
			}
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		FileUtils.copyFile(from, to);
	}

	public static String readFile(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	public static String readFileToString(String path) throws IOException {
		return readFile(path);
	}

	public static String readText(String path) throws IOException {
		return readFile(path);
	}

	public static void writeText(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

	// Returns the file itself when nothing exists at its path, otherwise the first free
	// "name (n).ext" beside it. A non-null extension replaces the file's own.
	public static File uniqueFile(File file, String extension) {
		String name = file.getName();
		String baseName = FilenameUtils.getBaseName(name);
		String ext = extension != null ? extension : FilenameUtils.getExtension(name);
		String suffix = ext.isEmpty() ? "" : "." + ext;
		File parent = file.getParentFile();
		File candidate = new File(parent, baseName + suffix);
		for (int i = 1; candidate.exists(); i++) {
			candidate = new File(parent, baseName + " (" + i + ")" + suffix);
		}
		return candidate;
	}

	// Writes the stream into the file (creating its folders); commons-io closes the stream.
	public static void copyStreamToFile(InputStream in, File file) throws IOException {
		FileUtils.copyInputStreamToFile(in, file);
	}
}
