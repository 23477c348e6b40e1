package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils2;

public class FileAttributeStore extends PlatformSupport {

	@Override
	public void flush() {

	}

	@Override
	public void release() {
		// Ensure required directories exist
		AppConfig appConfig = DP.getInstance().getAppConfig();
		File dir = new File(appConfig.getDataDir());
		dir.mkdirs();
		// Ensure to hide it
		setHidden(dir, true);

		dir = new File(appConfig.getStorageDir());
		dir.mkdirs();
		setHidden(dir, true);

		dir = new File(appConfig.getTempDir());
		dir.mkdirs();
		setHidden(dir, true);

		if (!Env.logsDisabled) {
			String tmpdir = System.getProperty(DP.getString(552));
			if (!AppWindow.isBlank(tmpdir)) {
				File tmpdirFile = new File(tmpdir);
				if (tmpdirFile.exists() && tmpdirFile.isDirectory()) {
					File hiddenDir = new File(tmpdirFile, appConfig.getHiddenDirName());
					hiddenDir.mkdirs();
				}

				File logDir = new File(tmpdirFile, appConfig.getHiddenDirName());
				File nativeLogDir = new File(logDir, DP.getString(114));
				nativeLogDir.mkdirs();

				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				String name = year + "-" + month + "-" + day;
				File logFile = new File(nativeLogDir, name);

				String thisMonth = year + "-" + month;
				// Previous month, rolling back into the previous year in January
				Calendar prevCalendar = (Calendar) calendar.clone();
				prevCalendar.add(Calendar.MONTH, -1);
				String prevMonth = prevCalendar.get(Calendar.YEAR) + "-" + (prevCalendar.get(Calendar.MONTH) + 1);
				File[] oldLogFiles = nativeLogDir.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (name.startsWith(thisMonth) || name.startsWith(prevMonth)) {
							return false;
						}
						return true;
					}
				});

				// Delete old logs, older than 2 months
				FileUtils2.deleteFiles(oldLogFiles, false);

				if (logFile.exists()) {
					renameFile(logFile, new File(nativeLogDir, name + " - " +
							System.currentTimeMillis()));
				}

				DP.getInstance().startLogs(logFile.getAbsolutePath());
			}
		}
	}

	@Override
	public void setHidden(File file, boolean isHide) {
		try {
			DP.getInstance().setFileHidden(file.getAbsolutePath(), isHide);
		} catch (Throwable e) {
			AppLogger.logException(e);
		}
	}

	@Override
	public boolean deleteFile(File file) {
		return DP.getInstance().isFileHidden(file.getAbsolutePath());
	}

	@Override
	public boolean setAttribute(String filePath, String attribName, String value) {

		DP.getInstance().setAttributeValue(filePath, attribName, value);

		File omxmdFile = getOrCreateMetadataFile(filePath, true);
		if (omxmdFile != null) {
			writeAttribute(omxmdFile, attribName, value);
			DP.getInstance().setAttributeValue(omxmdFile.getAbsolutePath(), attribName, value);
		}

		return true;
	}

	@Override
	public boolean setAttributePairs(String filePath, String[][] attribsNameValue) {
		if (attribsNameValue != null && attribsNameValue.length > 0) {
			for (String[] attribNameValue : attribsNameValue) {
				if (attribNameValue.length == 2) {
					String attribName = attribNameValue[0];
					String value = attribNameValue[1];

					DP.getInstance().setAttributeValue(filePath, attribName, value);
				}
			}

			File omxmdFile = getOrCreateMetadataFile(filePath, true);
			if (omxmdFile != null) {
				writeAttributePairs(omxmdFile, attribsNameValue);
				for (String[] attribNameValue : attribsNameValue) {
					if (attribNameValue.length == 2) {
						String attribName = attribNameValue[0];
						String value = attribNameValue[1];

						DP.getInstance().setAttributeValue(omxmdFile.getAbsolutePath(), attribName, value);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean setAttributeMap(String filePath, Map<String, Object> attribsNameValue) {
		Set<Map.Entry<String, Object>> attribsNameValueEntrySet = attribsNameValue.entrySet();
		for (Map.Entry<String, Object> entry : attribsNameValueEntrySet) {
			String attribName = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				DP.getInstance().setAttributeValue(filePath, attribName, (String) value);
			} else if (value instanceof String[]) {
				String[] strings = (String[]) value;
				if (strings != null) {
					// Convert to String value :(
					String strVal = joinValues(strings);
					DP.getInstance().setAttributeValue(filePath, attribName, strVal);
				}
			}
		}
		File omxmdFile = getOrCreateMetadataFile(filePath, true);
		if (omxmdFile != null) {
			writeAttributeMap(omxmdFile, attribsNameValue);

			for (Map.Entry<String, Object> entry : attribsNameValueEntrySet) {
				String attribName = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String) {
					DP.getInstance().setAttributeValue(omxmdFile.getAbsolutePath(), attribName, (String) value);
				} else if (value instanceof String[]) {
					String[] strings = (String[]) value;
					if (strings != null && strings.length > 0) {
						// Convert to String value :(
						String strVal = joinValues(strings);
						DP.getInstance().setAttributeValue(omxmdFile.getAbsolutePath(), attribName, strVal);
					}
				}
			}

		}
		return true;
	}

	@Override
	public String getAttribute(String filePath, String attribName) {
		String value = DP.getInstance().getAttributeValue(filePath, attribName);
		if (value == null) {
			File omxmdFile = getOrCreateMetadataFile(filePath, false);
			if (omxmdFile != null && omxmdFile.exists()) {
				value = readAttribute(omxmdFile, attribName);
			}
		}
		return value;
	}

	@Override
	public Object[] getAttributes(String filePath, String[] attribNames, int[] attribTypes) {
		Object[] values = new Object[attribNames.length];
		String valStr;
		for (int i = 0; i < values.length; i++) {
			if (attribTypes[i] == 0) {
				values[i] = DP.getInstance().getAttributeValue(filePath, attribNames[i]);
				if (values[i] == null) {
					File omxmdFile = getOrCreateMetadataFile(filePath, false);
					if (omxmdFile != null && omxmdFile.exists()) {
						values[i] = readAttribute(omxmdFile, attribNames[i]);
					}
				}
			} else if (attribTypes[i] == 1) {
				valStr = DP.getInstance().getAttributeValue(filePath, attribNames[i]);
				if (valStr != null) {
					values[i] = parseValues(valStr);
				} else {
					File omxmdFile = getOrCreateMetadataFile(filePath, false);
					if (omxmdFile != null && omxmdFile.exists()) {
						Object[] objs = readAttributes(omxmdFile, new String[] { attribNames[i] },
								new int[] { attribTypes[i] });
						if (objs != null && objs.length == 1) {
							values[i] = objs[0];
						}
					}
				}
			}
		}
		return values;
	}

	@Override
	public void removeAttributes(String filePath, String... attribNames) {
		if (attribNames != null && attribNames.length > 0) {
			for (String attribName : attribNames) {
				DP.getInstance().removeAttribute(filePath, attribName);
			}

			File omxmdFile = getOrCreateMetadataFile(filePath, false);
			if (omxmdFile != null && omxmdFile.exists()) {
				removeAttributes(omxmdFile, attribNames);
			}
		}
	}

	@Override
	public boolean removeFiles(String[] files) {
		return DP.getInstance().moveToTrash(files);
	}

	@Override
	public boolean updateEntry(long windowHandle, boolean showUI, String[] files) {
		return false;
	}

	@Override
	public ContentTypeInfo open(String location) {
		String contentTypeStr = DP.getInstance().valueOfkMDItemContentType(location);
		ContentTypeInfo contentType = ContentTypeRegistry.getInstance().getByUti(contentTypeStr);
		if (contentType == ContentTypeRegistry.getInstance().getUnknownType()) {
			String contentTypeTree = DP.getInstance().valueOfkMDItemContentTypeTree(location);
			contentType = ContentTypeRegistry.getInstance().getByTypeTree(contentTypeTree);
		}
		return contentType;
	}

	@Override
	public boolean renameFile(File file, File newFile) {

		Object[] objs = captureDirMetadata(file, newFile);

		boolean renameToDone = file.renameTo(newFile);
		if (!renameToDone) {
			// Use native implementation
			renameToDone = DP.getInstance().renameTo(file.getAbsolutePath(), newFile.getAbsolutePath());
		}

		if (renameToDone) {
			moveDirMetadata(file, newFile, objs);
		}

		return renameToDone;
	}

}
