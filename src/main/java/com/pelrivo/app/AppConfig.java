/*
 * Holds the identity, branding images and directory layout for one of the two app ids the code
 * knows, 3 and 5. The constructor stores only the id, so every other getter returns null or false
 * until initialize has run. initialize picks text and images by id, then builds the directory
 * paths under a base taken from a system property. It also creates the attachments, temp and
 * per-run session directories and clears old temp content. getAppName and isSupported answer by id
 * without needing an instance.
 */
package com.pelrivo.app;

import com.pelrivo.dp.res.images.ImageLoad;

import app.toolkit.FileUtils2;

import java.io.File;

import javafx.scene.image.Image;

/**
 * This class contains the appId and the paths specific to wherever the application will be running
 */

public class AppConfig {
    /**
     * App ids recognized by initialize, getAppName and isSupported; any other id gets no name,
     * images or features.
     */
    public static final int APP_3 = 3;
    public static final int APP_5 = 5;
    private int appId;
    private String name;
    private String title;
    private String hiddenDirName;
    private String appDir;
    private String dataDir;
    private String storageDir;
    private String attachmentsDir;
    private String tempDir;
    private String sessionDir;
    /**
     * Set to true only when the attachments directory already existed before initialize created
     * it, that is, when an earlier run had set up the layout.
     */
    private boolean initialized = false;
    private Image splashImage;
    private Image logo;
    private Image iconSmall;
    private Image iconLarge;

    private String description;
    

    public AppConfig(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getHiddenDirName() {
        return hiddenDirName;
    }

    public String getAppDir() {
        return appDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public String getAttachmentsDir() {
        return attachmentsDir;
    }

    public String getTempDir() {
        return tempDir;
    }

    public String getSessionDir() {
        return sessionDir;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Image getLogo() {
        return logo;
    }

    public Image getSplashImage() {
        return splashImage;
    }

    public Image getIconSmall() {
        return iconSmall;
    }

    public Image getIconLarge() {
        return iconLarge;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Precondition: the id should pass isSupported. For other ids neither branch runs, so name and
     * the images stay null and the paths below are built with the text null in place of the name.
     */
    public void initialize() {
        if (appId == APP_3) {
            name = getAppName(appId);
            title = DP.getString(1);
            description = DP.passThrough("A File Management solution that helps you stay organized bit by bit. Be it your digital or physical files, email attachments, movies, videos, pics, organize everything and reduce clutter from your life.");
            logo = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("omxlogo3.png")), 160, 50, true, true);
            splashImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("splashscreen3.png")));
            iconSmall = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(12)));
            iconLarge = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(13)));
        } else if (appId == APP_5) {
            name = getAppName(appId);
            title = DP.passThrough("kwOaENsrLq");
            description = DP.passThrough("Now automatically download and save attachments to your Hard drive, this fantastic feature helps you with downloading your email attachments and keep them organized every day.");
            logo = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("omadlogo3.png")), 160, 50, true, true);
            splashImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("splashscreenmad.png")));
            iconSmall = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("logoiconmad16.png")));
            iconLarge = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.passThrough("logoiconmad32.png")));
        }
        // The name with a dot in front, for example name X gives .X.
        hiddenDirName = "." + name;

        // Base for the paths that follow: the value of a system property joined with name, for
        // example base /b and name N give /b/N. The data, storage, attachments and temp
        // directories are all direct children of it. Env.appDirectory receives only name, not this
        // full path.
        appDir = System.getProperty(DP.getString(45)) + File.separator + name;
        Env.appDirectory = name;
        dataDir = appDir + File.separator + DP.getString(47);
        storageDir = appDir + File.separator + DP.getString(48);
        attachmentsDir = appDir + File.separator + DP.getString(49);
        tempDir = appDir + File.separator + DP.getString(50);

        // This check must run before the mkdirs below; checking afterwards would always find the
        // directory and report true.
        if (new File(attachmentsDir).exists()) {
            initialized = true;
        }

        // Only the attachments, temp and session directories are created here; the data and
        // storage paths are only computed.
        new File(attachmentsDir).mkdirs();

        new File(tempDir).mkdirs();
        // The entries left in the temp directory, including session folders from earlier runs, go
        // to FileUtils2.cleanFolders before this run's session folder is made, so the new folder
        // is not among them.
        File[] tempFolders = new File(tempDir).listFiles();
        FileUtils2.cleanFolders(tempFolders, false);

        // One folder per run, named by the current time in milliseconds, for example
        // tempDir/1234567890.
        sessionDir = tempDir + File.separator + System.currentTimeMillis();
        new File(sessionDir).mkdirs();
    }

    public static String getAppName(int appId) {
        // This default is returned when the id matches neither constant.
        String name = "app";

        switch (appId) {
            case APP_3:
                name = DP.getString(31);
                break;

            case APP_5:
                name = DP.passThrough("Mail Attachment Downloader");
                break;

        }

        return name;
    }

    /**
     * Returns true only for APP_3 and APP_5, so callers can check an id before constructing and
     * initializing an AppConfig.
     */
    public static boolean isSupported(int appId) {
        boolean isValid = false;

        switch (appId) {
            case APP_3:
                isValid = true;
                break;

            case APP_5:
                isValid = true;
                break;

        }

        return isValid;
    }
}
