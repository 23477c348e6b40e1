/*
 * Supplies the platform file operations declared by PlatformSupport by delegating to DP's native
 * calls and to metadata-file helpers. Attribute setters get a metadata file with creation allowed
 * and write to it. Getters and removal open it without creation, and return null or do nothing
 * when it is absent. open resolves a content type from the registry by extension, then from a
 * native perceived type, and finally falls back to the registry's unknown type. renameFile keeps
 * directory metadata with the moved file, and release creates the data, storage and temp
 * directories and marks them hidden.
 */
package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import app.toolkit.AppLogger;

/**
 * This class implements platform specific file access operations.
 */
public class NativeFileAccess extends PlatformSupport {
    // --------------------------------------------------------------------
    public NativeFileAccess() {}

    // --------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#flush()
     */
    @Override
    public void flush() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#release()
     */
    @Override
    public void release() {
        // The single dataDir variable is reused for all three directories in turn.
        AppConfig appConfig = DP.getInstance().getAppConfig();
        // Data dir
        File dataDir = new File(appConfig.getDataDir());
        // The directory is created before setHidden runs, because setHidden reads an attribute of
        // an existing path and would only log a failure for a missing one. mkdirs returns false
        // when the directory already exists, and that result is ignored.
        dataDir.mkdirs();
        this.setHidden(dataDir, true);
        // Storage dir
        dataDir = new File(appConfig.getStorageDir());
        dataDir.mkdirs();
        this.setHidden(dataDir, true);
        // Temp dir
        dataDir = new File(appConfig.getTempDir());
        dataDir.mkdirs();
        this.setHidden(dataDir, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#setHidden(java.io.File, boolean)
     */
    @Override
    public void setHidden(File file, boolean hide) {
        try {
            // Converting to a default-file-system Path lets the java.nio attribute API be used;
            // the attribute name comes from DP.getString(14).
            Path fPathInfo = FileSystems.getDefault().getPath(file.getAbsolutePath());
            // NOFOLLOW_LINKS reads the attribute of a symbolic link itself rather than its target,
            // and a null result leaves the file untouched.
            Boolean hidden = (Boolean) Files.getAttribute(fPathInfo, DP.getString(14), LinkOption.NOFOLLOW_LINKS);
            // Writes only when the current value differs from the requested one, so hiding an
            // already hidden directory performs no write.
            if (hidden != null && hidden.booleanValue() != hide) {
                Files.setAttribute(fPathInfo, DP.getString(14), Boolean.valueOf(hide), LinkOption.NOFOLLOW_LINKS);
            }
        }
        catch (Throwable e) {
            // Any failure is logged and swallowed, so callers never see an exception. An example
            // is Files.getAttribute throwing UnsupportedOperationException when the attribute view
            // is unavailable.
            AppLogger.logException(e);
        }
    }

    // --------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#deleteFile(java.io.File)
     */
    @Override
    public boolean deleteFile(File file) {
        return file.isHidden();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#setAttribute(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean setAttribute(String filePath, String attribName, String value) {
        // Passing true lets the metadata file be created, so a first write for a file without
        // metadata can still succeed; a null result makes the call report false.
        File xFile = getOrCreateMetadataFile(filePath, true);
        if (xFile != null) {
            return writeAttribute(xFile, attribName, value);
        }
        else
            return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#setAttributePairs(java.lang.String, java.lang.String[][])
     */
    @Override
    public boolean setAttributePairs(String filePath, String[][] attribsNameValue) {
        File xFile = getOrCreateMetadataFile(filePath, true);
        if (xFile != null) {
            return writeAttributePairs(xFile, attribsNameValue);
        }
        else
            return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#setAttributeMap(java.lang.String, java.util.Map)
     */
    @Override
    public boolean setAttributeMap(String filePath, Map<String, Object> attribsNameValue) {
        File xFile = getOrCreateMetadataFile(filePath, true);
        if (xFile != null) {
            return writeAttributeMap(xFile, attribsNameValue);
        }
        else
            return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#getAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public String getAttribute(String filePath, String attribName) {
        // Passing false avoids creating a metadata file just to read it, and the exists check
        // covers a returned file that is not on disk.
        File xFile = getOrCreateMetadataFile(filePath, false);
        if (xFile != null && xFile.exists()) {
            return readAttribute(xFile, attribName);
        }
        else
            return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#getAttributes(java.lang.String, java.lang.String[], int[])
     */
    @Override
    public Object[] getAttributes(String filePath, String[] attribNames, int[] attribTypes) {
        // Uses the same lookup as getAttribute; the array comes from readAttributes with the given
        // names and types, or is null without a metadata file.
        File xFile = getOrCreateMetadataFile(filePath, false);
        if (xFile != null && xFile.exists()) {
            return readAttributes(xFile, attribNames, attribTypes);
        }
        else
            return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#removeAttributes(java.lang.String, java.lang.String[])
     */
    @Override
    public void removeAttributes(String filePath, String... attribNames) {
        // Without an existing metadata file there is nothing to remove, so the call returns
        // silently.
        File xFile = getOrCreateMetadataFile(filePath, false);
        if (xFile != null && xFile.exists()) {
            removeAttributes(xFile, attribNames);
        }
    }

    // --------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#removeFiles(java.lang.String[])
     */
    @Override
    public boolean removeFiles(String[] files) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#updateEntry(long, boolean, java.lang.String[])
     */
    @Override
    public boolean updateEntry(long windowHandle, boolean showUI, String[] files) {
        // Hands the whole batch to DP's native recycle-bin move with the window handle and UI
        // flag, and returns its result unchanged.
        boolean recycled = DP.getInstance().moveToRecyclebin(windowHandle, showUI, files);
        return recycled;
    }

    // --------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#open(java.lang.String)
     */
    @Override
    public ContentTypeInfo open(String location) {
        ContentTypeInfo contentType = null;
        String extension = "";
        // The extension keeps its leading dot, and the registry lookup receives it in that form.
        int dotIndex = location.lastIndexOf('.');
        // dotIndex > 0 ignores names that start with a dot, and the separator check ignores dots
        // in directory names. With '\' as separator, "C:\a.b\readme" keeps an empty extension,
        // while "C:\docs\report.tar.gz" yields ".gz".
        if (dotIndex > 0 && dotIndex > location.lastIndexOf(File.separatorChar)) {
            extension = location.substring(dotIndex);
        }
        if (!AppWindow.isBlank(extension)) {
            contentType = ContentTypeRegistry.getInstance().getByExtension(extension);
        }

        // The native lookup runs both when the registry has no entry and when it maps the
        // extension to its unknown type.
        if (contentType == null || contentType == ContentTypeRegistry.getInstance().getUnknownType()) {
            if (!AppWindow.isBlank(extension)) {
                int perceivedType = DP.getInstance().valueOfFilePerceivedTypeWIN(extension);

                // Map the native perceived type to a file type id
                int fileType = 1001;
                switch (perceivedType) {
                    case -1:
                        fileType = 0;
                        break;
                    case 0:
                        break;
                    case 1:
                        fileType = 1005;
                        break;
                    case 2:
                        fileType = 1003;
                        break;
                    case 3:
                        fileType = 1009;
                        break;
                    case 4:
                        fileType = 1008;
                        break;
                    case 5:
                        fileType = 1006;
                        break;
                }
                // If the registry has no content type for the chosen id, the null is replaced
                // below.
                contentType = ContentTypeRegistry.getInstance().getByFileType(fileType);
            }
        }

        // Guarantees a non-null result, also for locations without an extension.
        if (contentType == null) {
            contentType = ContentTypeRegistry.getInstance().getUnknownType();
        }
        return contentType;
    }

    // --------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see com.pelrivo.app.PlatformSupport#renameFile(java.io.File, java.io.File)
     */
    @Override
    public boolean renameFile(File file, File newFile) {
        // Metadata is captured before the rename because afterwards the old path no longer exists.
        Object[] objs = captureDirMetadata(file, newFile);

        // First try java method
        boolean renameToDone = file.renameTo(newFile);

        // File.renameTo only returns false on failure, for example when moving across file
        // systems, so the native rename gets a second attempt.
        if (!renameToDone) {
            // Second try native method if java way failed
            renameToDone = DP.getInstance().renameTo(file.getAbsolutePath(), newFile.getAbsolutePath());
        }

        // Metadata moves only after a successful rename, so a failed rename leaves it with the
        // original file.
        if (renameToDone) {
            moveDirMetadata(file, newFile, objs);
        }
        return renameToDone;
    }
}
