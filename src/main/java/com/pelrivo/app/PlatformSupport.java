/*
 * Maps each file or folder to a sidecar properties file in a hidden subdirectory named by
 * Env.SUFFIX_OMD, and reads and writes tagged attributes in it. getOrCreateMetadataFile
 * goes from an item to its sidecar path, and getItemForMetadata goes back from a sidecar to its
 * item. The protected read and write helpers each load the whole properties file, change it in
 * memory and rewrite all of it; errors are logged, not thrown. Moving metadata with a file takes
 * two calls: a capture method records the existing sidecar before the file operation, and the
 * matching move method relocates or copies it afterwards.
 */
package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;

import app.contenttype.ContentTypeInfo;
import app.files.FileTypeIcons;
import app.files.TagConstants;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class PlatformSupport {

	public abstract boolean setAttribute(String fullPath, String tag, String value);
	public abstract boolean setAttributePairs(String fullPath, String[][] tagsAndValues);
	public abstract boolean setAttributeMap(String fullPath, Map<String, Object> tagsAndValues);
	public abstract String getAttribute(String fullPath, String tag);
	public abstract Object[] getAttributes(String fullPath, String[] tag, int attribTypes[]);
	public abstract void removeAttributes(String fullPath, String ...tags);
	public abstract void setHidden(File file, boolean isHidden);
	public abstract void flush();
	public abstract void release();
	public abstract ContentTypeInfo open(String fullPath);
	public abstract boolean removeFiles(String[] fullPaths);
	public abstract boolean deleteFile(File file);
	
	public abstract boolean updateEntry(long id, boolean isAdd, String[] tags);
	public abstract boolean renameFile(File srcFile, File destFile);

	/**
	 * Returns the file or folder a shortcut (alias) points to, or null when it cannot be resolved.
	 */
	public File resolveFile(String shortcutPath) {
		String filePath = DP.getInstance().resolveShortcut(shortcutPath);
		if (AppWindow.isBlank(filePath)) {
			return null;
		}
		return new File(filePath);
	}

	/**
	 * Per-tag type codes for readAttributes: TYPE_SINGLE yields the stored string, and TYPE_ARRAY
	 * yields it split on the semicolon separator into trimmed strings.
	 */
	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_ARRAY = 1;

	/**
	 * Treats fullPath as a sidecar path and returns the file or folder that sidecar describes, or
	 * null, by delegating to getItemForMetadata.
	 */
	public File getMetadataFile(String fullPath){
		File omxmdFile;
		
		File file = new File(fullPath);
		omxmdFile = getItemForMetadata(file);
		return omxmdFile;
	}

	/**
	 * Reverses getOrCreateMetadataFile. A sidecar named "_" plus the extension belongs to the
	 * folder two levels up, and any other sidecar belongs to the entry in that folder whose name
	 * plus the extension matches. For example, folder/<omd>/report.txt<ext> resolves to
	 * folder/report.txt. The result is null when the file is null or missing, does not end with
	 * the extension, or has no match.
	 */
	public File getItemForMetadata(File file){
		File effectiveFile;
		
		if(file != null){
			if(file.exists()){
				
				String name = file.getName();
				
				
				if(name.endsWith(Env.EXTENSION_MAIL_DATA)){

					{
						if(name.equals("_" + Env.EXTENSION_MAIL_DATA)){
							// Folder-level metadata: the folder is the parent of the metadata directory
							File omdDir = file.getParentFile();
							if(omdDir != null){
								effectiveFile = omdDir.getParentFile();
								return effectiveFile;
							}
							
						}else{
							
							File omdDir = file.getParentFile();
							if(omdDir != null){
								File folder = omdDir.getParentFile();
								if(folder != null){
									File folderFiles[] = folder.listFiles();
									for(File folderFile: folderFiles){
										// The match ignores case, so the first entry in listFiles
										// order whose name plus extension equals the sidecar name
										// wins.
										if(name.equalsIgnoreCase(folderFile.getName() + Env.EXTENSION_MAIL_DATA)){
											return folderFile;
										}
									}
								}
							}						
						}
					}
					
				}
				
				
				
			}
		}

		return null;

	}
	
	/**
	 * Packages are directories handled like files: their sidecar sits in the parent's metadata
	 * directory rather than inside them. Names ending in FileTypeIcons.SECONDARY_KEY_NAME are
	 * compared in lower case and never count as packages; all other names are left to DP.
	 */
	protected boolean isFilePackage(File file){

		// Files with this suffix are never treated as packages
		if(file.getName().toLowerCase().endsWith(FileTypeIcons.SECONDARY_KEY_NAME)){
			return false;
		}
		
		
		
		boolean isFilePackage = DP.getInstance().isFilePackageAtPath(file.getAbsolutePath());
		
		return isFilePackage;
	}
	
	public File getOrCreateMetadataFile(String fullPath, boolean createIfNotExist){
		File omxmdFile;
		
		File file = new File(fullPath);
		omxmdFile = getOrCreateMetadataFile(file, createIfNotExist);
		return omxmdFile;
		
	}	
	/**
	 * Returns the sidecar path without creating the sidecar itself. For a folder "docs" the path
	 * is docs/<SUFFIX_OMD>/_<ext>, and for docs/a.txt it is docs/<SUFFIX_OMD>/a.txt<ext>.
	 * autoCreate only makes the hidden directory, which the write helpers need, because
	 * FileOutputStream does not create parents. The result is null for a null or missing item, or
	 * for a file without a parent.
	 */
	public File getOrCreateMetadataFile(File file, boolean autoCreate){
		
		File omxmdFile, omdDir;
		if(file != null){
			if(file.exists()){
				
				if(file.isDirectory() && !isFilePackage(file)){

					// Support for folder-level metadata
					omdDir = new File(file, Env.SUFFIX_OMD);
					if(autoCreate){
						if(!omdDir.exists()){
							// mkdirs reports true only for a directory it actually made, so an
							// existing directory is not hidden again.
							boolean isCreated = omdDir.mkdirs();
							if(isCreated){
								setHidden(omdDir, true);
							}
						}
					}
					omxmdFile = new File(omdDir, "_" + Env.EXTENSION_MAIL_DATA);
					return omxmdFile;
					
				}else{
					
					// Metadata of a file lives in the metadata directory of its parent folder
					File folder = file.getParentFile();
					if(folder != null){
						omdDir = new File(folder, Env.SUFFIX_OMD);
						if(autoCreate){
							if(!omdDir.exists()){
								boolean isCreated = omdDir.mkdirs();
								if(isCreated){
									setHidden(omdDir, true);
								}
							}
						}
						omxmdFile = new File(omdDir, file.getName() + Env.EXTENSION_MAIL_DATA);
						boolean xx = omxmdFile.exists();
						return omxmdFile;
					}
					
					
				}

			}
		}
		
		return null;
	}
	
	/**
	 * The result is null both when the tag is absent and when the file cannot be opened or parsed;
	 * the exception is only logged.
	 */
	protected String readAttribute(File omxmdFile, String fullTag){

		Properties prop = new Properties();
		InputStream input = null;
		String val = null;
		
		try {

			input = new FileInputStream(omxmdFile);

			// load a properties file
			prop.load(input);

			// get the property value
			val = prop.getProperty(fullTag, null);

		} catch (Exception ex) {
			AppLogger.logException(ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}
		
		
		return val;
		
	}

	/**
	 * The result lines up index for index with fullTags, and attribTypes must be at least as long.
	 * A type code other than the two constants leaves its slot null, and a load failure leaves
	 * every slot null. For TYPE_ARRAY, "a", " b" and "c" joined by the semicolon separator come
	 * back as the three trimmed strings a, b and c.
	 */
	protected Object[] readAttributes(File omxmdFile, String[] fullTags, int attribTypes[]){

		Properties prop = new Properties();
		InputStream input = null;
		Object[] values = new Object[fullTags.length];
		
		try {

			input = new FileInputStream(omxmdFile);

			// load a properties file
			prop.load(input);

			// get the property values
			for(int i=0; i<fullTags.length; i++) {
				if(attribTypes[i] == TYPE_SINGLE){
					values[i] = prop.getProperty(fullTags[i], null);
				}else if(attribTypes[i] == TYPE_ARRAY){
					String valStr = prop.getProperty(fullTags[i], null);
					if(valStr != null){
						String valStrSplit[] = parseValues(valStr);
						values[i] = valStrSplit;
					}else{
						values[i] = null;
					}
				}
				
			}

		} catch (Exception ex) {
			AppLogger.logException(ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}
		
		return values;
	
	}
	
	/**
	 * Does nothing for null or empty tags or a missing file. Otherwise it loads all properties,
	 * drops the listed keys, ignores keys that are absent, and rewrites the whole file.
	 */
	protected void removeAttributes(File omxmdFile, String ...fullTags){

		Properties prop = new Properties();
		InputStream input = null;

		if(fullTags != null && fullTags.length > 0 && omxmdFile.exists()){
			
			try {

				input = new FileInputStream(omxmdFile);

				// load a properties file
				prop.load(input);
				
				for(int i=0; i<fullTags.length; i++){
					prop.remove(fullTags[i]);
				}

			} catch (Exception ex) {
				AppLogger.logException(ex);
				return;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}
	
			
			
			// The file is opened for writing only after the input stream is closed, because
			// FileOutputStream truncates the file as it opens.
			OutputStream output = null;
			try {
	
				output = new FileOutputStream(omxmdFile);
	
				// save properties
				prop.store(output, null);
	
			} catch (Exception io) {
				AppLogger.logException(io);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}

		}
		
	}

	/**
	 * Merges one tag into the existing contents and creates the sidecar when it is absent. It
	 * returns false without writing when an existing sidecar cannot be loaded; otherwise it
	 * returns true, even when writing fails and the failure is only logged.
	 */
	protected boolean writeAttribute(File omxmdFile, String fullTag, String value){
		
		Properties prop = new Properties();
		InputStream input = null;

		if(omxmdFile.exists()){
			
			try {

				input = new FileInputStream(omxmdFile);

				// load a properties file
				prop.load(input);

			} catch (Exception io) {
				AppLogger.logException(io);
				return false;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}
			
		}
			
		
		OutputStream output = null;
		try {

			// Opening this stream empties the file, which is why the load above must finish first
			// and the value must be set before store.
			output = new FileOutputStream(omxmdFile);

			// set the properties value
			prop.setProperty(fullTag, value);

			// save properties
			prop.store(output, null);

		} catch (Exception io) {
			AppLogger.logException(io);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}

		return true;
	}
	
	/**
	 * Each inner array is one name and value pair; arrays whose length is not 2 are skipped. The
	 * existing contents are kept and overwritten key by key, as in writeAttribute.
	 */
	protected boolean writeAttributePairs(File omxmdFile, String[][] attribsNameValue){
		
		Properties prop = new Properties();
		InputStream input = null;
		
		if(omxmdFile.exists()){
			try {

				input = new FileInputStream(omxmdFile);

				// load a properties file
				prop.load(input);

			} catch (Exception io) {
				AppLogger.logException(io);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}
		}

		OutputStream output = null;
		try {

			output = new FileOutputStream(omxmdFile);

			// set the properties value
			for(String[] attribNameValue:attribsNameValue){
				if(attribNameValue.length == 2){
					String attribName = attribNameValue[0];
					String value = attribNameValue[1];
					prop.setProperty(attribName, value);
				}
			}

			// save properties
			prop.store(output, null);

		} catch (Exception io) {
			AppLogger.logException(io);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}

		return true;
	
	}

	/**
	 * A String value is stored as is, and a String[] is stored through joinValues, so {"k":
	 * ["a","b"]} becomes "a" plus the separator plus "b". Values of any other type, null included,
	 * are skipped, so any earlier value for that key stays in the file.
	 */
	protected boolean writeAttributeMap(File omxmdFile, Map<String, Object> attribsNameValue){
		
		Properties prop = new Properties();
		InputStream input = null;
		
		if(omxmdFile.exists()){
			try {

				input = new FileInputStream(omxmdFile);

				// load a properties file
				prop.load(input);

			} catch (Exception io) {
				AppLogger.logException(io);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}
		}

		OutputStream output = null;
		try {

			output = new FileOutputStream(omxmdFile);

			// set the properties value
			Set<Map.Entry<String, Object>> attribsNameValueEntrySet = attribsNameValue.entrySet();
			for(Iterator<Map.Entry<String, Object>> itr = attribsNameValueEntrySet.iterator(); itr.hasNext();){
				Map.Entry<String, Object> entry = itr.next();
				String attribName = entry.getKey();
				Object value = entry.getValue();
				if(value instanceof String){
					prop.setProperty(attribName, (String) value);
				}else if(value instanceof String[]){
					String[] strings = (String[]) value;
					if(strings != null){
						String strVal = joinValues(strings);
						prop.setProperty(attribName, strVal);
					}
				}
			}

			// save properties
			prop.store(output, null);

		} catch (Exception io) {
			AppLogger.logException(io);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}

		return true;
	}

	/**
	 * Splits on defaultSeparator, which String.split reads as a regex, then trims and drops blank
	 * items. This turns joinLines output such as sep a sep b sep back into {"a","b"}.
	 */
	protected String[] parseList(String valStr) {
		ArrayList<String> strings = new ArrayList<String>();
		String valStrSplit[] = valStr.split(TagConstants.commaSeparator);
		for(int i=0; i<valStrSplit.length; i++){
			String item = valStrSplit[i].trim();
			if(!AppWindow.isBlank(item)){
				strings.add(item);
			}
		}
		
		return strings.toArray(new String[0]);
	}

	/**
	 * Reverses joinValues. Unlike parseList it keeps empty inner items; only the trailing empty
	 * ones are removed, because String.split discards them.
	 */
	protected String[] parseValues(String valStr) {
		String valStrSplit[] = valStr.split(TagConstants.semicolonSeparator);
		for(int i=0; i<valStrSplit.length; i++){
			valStrSplit[i] = valStrSplit[i].trim();
		}
		
		return valStrSplit;
	}
	
	/**
	 * Wraps every item in the separator on both sides, so {"a","b"} becomes sep a sep b sep, and
	 * an empty array gives "".
	 */
	protected String joinLines(String[] strings) {
		String strVal = "";
		
		if(strings.length > 0){
			strVal = TagConstants.commaSeparator;
			for(String string: strings){
				strVal += string;
				strVal += TagConstants.commaSeparator;
			}
			if(strVal.equals(TagConstants.commaSeparator)){
				strVal = "";
			}
		}
		
		return strVal;
	}
	
	/**
	 * Puts the separator only between items, so {"a","b","c"} becomes a sep b sep c, and an empty
	 * array gives "".
	 */
	protected String joinValues(String[] strings) {
		String strVal = "";
		
		if(strings.length > 0){
			strVal = strings[0];
			for(int i=1; i<strings.length; i++){
				strVal += TagConstants.semicolonSeparator;
				strVal += strings[i];
			}
		}
		
		return strVal;
	}
	


	/**
	 * Records a sidecar only for a non-directory or a package; for a plain folder, slot 0 stays
	 * null. It returns a one-element array holding the existing sidecar or null, in the form
	 * moveDirMetadata expects.
	 */
	protected Object[] captureDirMetadata(File file, File newFile){
		Object objs[] = new Object[1];
		if(!file.isDirectory() || isFilePackage(file)){
			File omxmdFile = this.getOrCreateMetadataFile(file, false);
			if(omxmdFile != null && omxmdFile.exists()){
				objs[0] = omxmdFile;
			}
		}
		
		return objs;
	}
	
	/**
	 * Renames the captured sidecar to the place where newFile's sidecar belongs. It does this only
	 * when no sidecar exists there, so destination metadata is never overwritten. When
	 * File.renameTo fails it tries DP, and the result of that second attempt is not checked.
	 */
	protected void moveDirMetadata(File file, File newFile, Object[] objs) {
		if(objs != null && objs.length > 0){
			File omxmdFile = (File) objs[0];
			if(omxmdFile != null && omxmdFile.exists()){
				File newomxmdFile = this.getOrCreateMetadataFile(newFile, false);
				if(newomxmdFile != null && !newomxmdFile.exists()){
					File omdDir = newomxmdFile.getParentFile();
					if(omdDir != null){
						boolean isCreated = omdDir.mkdirs();
						if(isCreated){
							setHidden(omdDir, true);
						}
	
						boolean renameDone = omxmdFile.renameTo(newomxmdFile);
						if(!renameDone){
							renameDone = DP.getInstance().renameTo(omxmdFile.getAbsolutePath(), newomxmdFile.getAbsolutePath());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must be called before the file is moved: once the source is gone, getOrCreateMetadataFile
	 * returns null for it and the sidecar can no longer be found.
	 */
	public Object[] captureFileMetadata(File file, File toFile){
		Object objs[] = new Object[1];
		if(file.isFile() || this.isFilePackage(file)){
			File omxmdFile = this.getOrCreateMetadataFile(file, false);
			if(omxmdFile != null && omxmdFile.exists()){
				objs[0] = omxmdFile;
			}
		}
		
		return objs;
	}

	/**
	 * Call this after the file operation, with the array from captureFileMetadata; it does nothing
	 * unless newFile exists. A source that still exists means a copy, so the sidecar is copied. A
	 * missing source means a move, so the sidecar is renamed, and if both rename attempts fail it
	 * is copied instead. A sidecar already at the destination is left untouched.
	 */
	public void moveFileMetadata(File file, File newFile, Object[] objs){

		if(!newFile.exists() || objs == null || objs.length == 0){
			return;
		}
		
		File omxmdFile = (File) objs[0];
		if(omxmdFile != null && omxmdFile.exists()){
			File newomxmdFile = this.getOrCreateMetadataFile(newFile, false);
			if(newomxmdFile != null && !newomxmdFile.exists()){
				File omdDir = newomxmdFile.getParentFile();
				if(omdDir != null){
					boolean isCreated = omdDir.mkdirs();
					if(isCreated){
						setHidden(omdDir, true);
					}

					// The source still exists (copy), or moving the metadata failed: copy it
					boolean copyOmxmdFile = false;
					
					if(file.exists()){
						copyOmxmdFile = true;
					}else{
						boolean done = omxmdFile.renameTo(newomxmdFile);
						if(!done){
							done = DP.getInstance().renameTo(omxmdFile.getAbsolutePath(), newomxmdFile.getAbsolutePath());
						}
						if(!done){
							copyOmxmdFile = true;
						}
					}
					if(copyOmxmdFile){
						try{
							// Copy failures of any Throwable are logged and not rethrown, so the
							// file operation itself is not affected.
							FileUtils2.copyFile(omxmdFile, newomxmdFile);
						}catch(Throwable t){
							AppLogger.logException(t);
						}
					}
					
				}
			}
		}
		
	}
	
}
