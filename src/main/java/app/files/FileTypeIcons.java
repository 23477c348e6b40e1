/*
 * Loads every icon image once, when the class is first initialized, and maps integer item codes to
 * those images and to display strings. Files and file packages are looked up by file-type code in
 * two maps filled in the static block, and those lookups fall back to the default icon. Folders,
 * containers, drives and email attachments go through two switch statements that return null for
 * codes they don't list. A third map of search labels backs a case-insensitive substring match
 * from free text to file-type codes. The remaining predicates classify a FileItem by its type code
 * and its file or package flags.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.images.ImageLoad;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

public class FileTypeIcons {

    /**
     * Level codes take the values 0 to 3, the same values as the kind codes below.
     */
    public static final int FOLDER_LEVEL = 0;
    public static final int COLLECTION_LEVEL = 1;
    public static final int CABINET_LEVEL = 2;
    public static final int DRAWER_LEVEL = 3;

    /**
     * Kind codes select container icons in getSmallIconForKind and getLargeIconForKind; because
     * they overlap the level codes, the two sets can't be told apart by value alone.
     */
    public static final int FOLDER_KIND = 0;
    public static final int COLLECTION_KIND = 1;
    public static final int CABINET_KIND = 2;
    public static final int DRAWER_KIND = 3;
    public static final int BOX_KIND = 4;

    /**
     * Profile codes read by getProfileIcon; 101 is also the literal case that both kind switches
     * map to the trash icon.
     */
    public static final int GOOGLE_DRIVE_PROFILE = 100;
    public static final int DROPBOX_PROFILE = 101;

    /**
     * Drive codes fall in the 100..302 band that isInTypeRange and isContainerType test;
     * LOCAL_DRIVE_TYPE lies in that band but isn't one of the codes isContainerType accepts.
     */
    public static final int HARD_DRIVE_TYPE = 102;
    public static final int HARD_DRIVE_ALT_TYPE = 103;
    public static final int USB_DRIVE_TYPE = 104;
    public static final int LOCAL_DRIVE_TYPE = 105;

    public static final int GOOGLE_DRIVE_DRIVE_TYPE = 200;
    public static final int RESERVED_201 = 201;
    public static final int RESERVED_202 = 202;

    public static final int DROPBOX_DRIVE_TYPE = 300;
    public static final int RESERVED_301 = 301;
    public static final int RESERVED_302 = 302;
    public static final int RESERVED_302_ALT = 302;


    /**
     * Resolved through DP.getString once, during class initialization, before the static block
     * runs.
     */
    public static final String PRIMARY_KEY_NAME = DP.getString(250);
    public static final String SECONDARY_KEY_NAME = DP.getString(251);
    public static final String KEY_SEPARATOR = DP.getString(46);
    public static final String KEY_SUFFIX = DP.getString(52);

    /**
     * getProfileIcon maps this code to EMAIL_ATTACHMENTS_ICON_16.
     */
    public static final int MY_COMPUTER_PROFILE = 1000;

    /**
     * File-type codes start at 1001, above every kind, drive and profile code, so isInTypeRange
     * gives false and isContainerType gives true for each of them.
     */
    public static final int DEFAULT_TYPE = 1001;
    public static final int SCANNED_TYPE = 1002;
    public static final int IMAGE_TYPE = 1003;
    public static final int PDF_TYPE = 1004;
    public static final int TEXT_TYPE = 1005;
    public static final int ARCHIVE_TYPE = 1006;
    public static final int PACKAGE_TYPE = 1007;
    public static final int VIDEO_TYPE = 1008;
    public static final int AUDIO_TYPE = 1009;

    /**
     * Read by the kind switches and by isVirtualItem, not by the type maps, so getSmallIconForType
     * gives the default icon for these codes.
     */
    public static final int EMAIL_ATTACHMENT_TYPE  = 1010;
    public static final int EMAIL_ATTACHMENT_ALT_TYPE  = 1011;

    /**
     * Loaded at 16 by 16 in the static block and stored in SMALL_ICONS_BY_TYPE.
     */
    public static Image DEFAULT_ICON_SMALL;
    public static Image SCANNED_ICON_SMALL;
    public static Image IMAGE_ICON_SMALL;
    public static Image PDF_ICON_SMALL;
    public static Image TEXT_ICON_SMALL;
    public static Image ARCHIVE_ICON_SMALL;
    public static Image PACKAGE_ICON_SMALL;

    /**
     * Loaded at 128 by 128 and stored in LARGE_ICONS_BY_TYPE.
     */
    public static Image DEFAULT_ICON_LARGE;
    public static Image SCANNED_ICON_LARGE;
    public static Image IMAGE_ICON_LARGE;
    public static Image PDF_ICON_LARGE;
    public static Image TEXT_ICON_LARGE;
    public static Image ARCHIVE_ICON_LARGE;
    public static Image PACKAGE_ICON_LARGE;

    /**
     * Keys are the labels that findFileTypesMatching compares against and values are file-type
     * codes; the map is filled once in the static block.
     */
    private static Map<String, Integer> SEARCH_TYPE_NAMES = new HashMap();

    /**
     * VIDEO_TYPE and AUDIO_TYPE map to the default images, so they show the same icon as
     * DEFAULT_TYPE.
     */
    static Map<Integer, Image> SMALL_ICONS_BY_TYPE = new HashMap();
    static Map<Integer, Image> LARGE_ICONS_BY_TYPE = new HashMap();



    /**
     * FOLDER_ICON_12 and FOLDER_ICON_16 load the same resource at two sizes.
     */
    public static Image FOLDER_ICON_12;
    public static Image FOLDER_ICON_16;
    public static Image COLLECTION_ICON_16;
    public static Image CABINET_ICON_16;
    public static Image DRAWER_ICON_16;
    public static Image BOX_ICON_16;
    public static Image HARDDRIVE_ICON_16;
    public static Image USB_ICON_16;
    public static Image LOCAL_DRIVE_ICON_16;
    public static Image TRASH_ICON_16;
    public static Image GOOGLE_DRIVE_ICON_16;
    public static Image DROPBOX_DRIVE_ICON_16;



    public static Image FOLDER_ICON_LARGE;
    public static Image COLLECTION_ICON_LARGE;
    public static Image CABINET_ICON_LARGE;
    public static Image DRAWER_ICON_LARGE;
    public static Image BOX_ICON_LARGE;

    /**
     * All large drive and trash icons are requested at 128 by 128 in the static block.
     */
    public static Image HARDDRIVE_ICON_LARGE;
    public static Image USB_ICON_LARGE;
    public static Image LOCAL_DRIVE_ICON_LARGE;
    public static Image TRASH_ICON_LARGE;
    public static Image GOOGLE_DRIVE_ICON_LARGE;
    public static Image DROPBOX_DRIVE_ICON_LARGE;


    /**
     * Each email attachment icon comes in a plain and an _ALT variant, chosen by
     * EMAIL_ATTACHMENT_TYPE or EMAIL_ATTACHMENT_ALT_TYPE in the kind switches.
     */
    public static Image EMAIL_ATTACHMENT_ICON_16;
    public static Image EMAIL_ATTACHMENT_ICON_16_ALT;

    public static Image EMAIL_ATTACHMENT_ICON_32;
    public static Image EMAIL_ATTACHMENT_ICON_32_ALT;

    public static Image EMAIL_ATTACHMENT_ICON_128;
    public static Image EMAIL_ATTACHMENT_ICON_128_ALT;

    /**
     * The _ALT trash icons load the same files as their plain counterparts.
     */
    public static Image TRASH_EMAIL_ICON_16;
    public static Image TRASH_EMAIL_ICON_16_ALT;

    public static Image TRASH_EMAIL_ICON_32;
    public static Image TRASH_EMAIL_ICON_32_ALT;


    /**
     * Field initializers run in textual order before the static block below, so these three images
     * load first; EMAIL_ATTACHMENTS_ICON_32 reads the same file as EMAIL_ATTACHMENT_ICON_32.
     */
    public static Image LOCAL_STORAGE_ICON = ImageLoad.load(ImageLoad.class.getResourceAsStream("LOCAL_STORAGE_ICON.png"), 32, 32, true, true);
    public static Image CLOUD_STORAGE_ICON = ImageLoad.load(ImageLoad.class.getResourceAsStream("CLOUD_STORAGE_ICON.png"), 32, 32, true, true);
    public static Image EMAIL_ATTACHMENTS_ICON_32 = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments32.png"), 32, 32, true, true);


    /**
     * The 20-pixel profile icons and the 16-pixel ones further down load the same three files at
     * different sizes.
     */
    public static Image MY_COMPUTER_ICON_20;
    public static Image GOOGLE_DRIVE_ICON_20;
    public static Image DROPBOX_ICON_20;

    public static Image MY_COMPUTER_ICON_16;
    public static Image GOOGLE_DRIVE_PROFILE_ICON_16;
    public static Image DROPBOX_PROFILE_ICON_16;
    public static Image EMAIL_ATTACHMENTS_ICON_16;

    /**
     * IMAP_ICON is requested at 40 by 60, while GMAIL_ICON and IMPORT_ICON are requested at 40 by
     * 40.
     */
    public static Image IMAP_ICON;
    public static Image GMAIL_ICON;
    public static Image IMPORT_ICON;

    static {
        // Each resource name resolves relative to ImageLoad's package through
        // Class.getResourceAsStream, which gives ImageLoad a null stream for a name that isn't
        // found. Every image is loaded here once and the same instance is handed to all callers.
        DEFAULT_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("FILE_TYPE_16.png"), 16, 16, true, true);
        SCANNED_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("ScannedDocImage16.png"), 16, 16, true, true);
        IMAGE_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewImage16.png"), 16, 16, true, true);
        PDF_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewPdf16.png"), 16, 16, true, true);
        TEXT_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewText16.png"), 16, 16, true, true);
        ARCHIVE_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("ZIPArchive16.png"), 16, 16, true, true);
        PACKAGE_ICON_SMALL = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewPackage16.png"), 16, 16, true, true);

        // Large icons are requested at 128 by 128 whatever size the file name mentions; for
        // example, PreviewImage256.png and USB_TYPE_ICON_512.png are both requested at 128 by 128.
        int imgWidth = 128;
        int imgHeight = 128;
        DEFAULT_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("FILE_TYPE_128.png"), imgWidth, imgHeight, true, true);
        SCANNED_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("ScannedDocImage128.png"), imgWidth, imgHeight, true, true);
        IMAGE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewImage256.png"), imgWidth, imgHeight, true, true);
        PDF_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewPdf256.png"), imgWidth, imgHeight, true, true);
        TEXT_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewText256.png"), imgWidth, imgHeight, true, true);
        ARCHIVE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("ZIPArchive256.png"), imgWidth, imgHeight, true, true);
        PACKAGE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("PreviewPackage256.png"), imgWidth, imgHeight, true, true);

        MY_COMPUTER_ICON_20 = ImageLoad.load(ImageLoad.class.getResourceAsStream("MyComputer.png"), 20, 20, true, true);
        GOOGLE_DRIVE_ICON_20 = ImageLoad.load(ImageLoad.class.getResourceAsStream("GoogleDriveIcon.png"), 20, 20, true, true);
        DROPBOX_ICON_20 = ImageLoad.load(ImageLoad.class.getResourceAsStream("DropBoxIcon.png"), 20, 20, true, true);

        FOLDER_ICON_12 = ImageLoad.load(ImageLoad.class.getResourceAsStream("FOLDER_TYPE_16.png"), 12, 12, true, true);
        FOLDER_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("FOLDER_TYPE_16.png"), 16, 16, true, true);
        COLLECTION_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("COLLECTION_TYPE.png"), 16, 16, true, true);
        CABINET_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("CABINET_TYPE.png"), 16, 16, true, true);
        DRAWER_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("DRAWER_TYPE.png"), 16, 16, true, true);
        BOX_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("BOX_TYPE.png"), 16, 16, true, true);
        HARDDRIVE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("HARDDRIVE_TYPE_ICON_16.png"), 16, 16, true, true);
        USB_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("USB_TYPE_ICON_16.png"), 16, 16, true, true);
        LOCAL_DRIVE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("LOCALDRIVE_TYPE_ICON_16.png"), 16, 16, true, true);
        TRASH_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("Trash_ICON_16.png"), 16, 16, true, true);
        GOOGLE_DRIVE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("GOOGLEDRIVE_DRIVE_TYPE_ICON_16.png"), 16, 16, true, true);
        DROPBOX_DRIVE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("DROPBOX_DRIVE_TYPE_ICON_16.png"), 16, 16, true, true);


        FOLDER_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("FOLDER_TYPE_128.png"), imgWidth, imgHeight, true, true);

        COLLECTION_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("COLLECTION_TYPE_big.png"), imgWidth, imgHeight, true, true);
        CABINET_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("CABINET_TYPE_big.png"), imgWidth, imgHeight, true, true);
        DRAWER_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("DRAWER_TYPE_big.png"), imgWidth, imgHeight, true, true);
        BOX_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("BOX_TYPE_big.png"), imgWidth, imgHeight, true, true);
        HARDDRIVE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("HARDDRIVE_TYPE_ICON_256.png"), imgWidth, imgHeight, true, true);
        USB_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("USB_TYPE_ICON_512.png"), imgWidth, imgHeight, true, true);
        LOCAL_DRIVE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("LOCALDRIVE_TYPE_ICON_128.png"), imgWidth, imgHeight, true, true);
        TRASH_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("Trash_ICON_128.png"), imgWidth, imgHeight, true, true);
        GOOGLE_DRIVE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("GOOGLEDRIVE_DRIVE_TYPE_ICON_512.png"), imgWidth, imgHeight, true, true);
        DROPBOX_DRIVE_ICON_LARGE = ImageLoad.load(ImageLoad.class.getResourceAsStream("DROPBOX_DRIVE_TYPE_ICON_256.png"), imgWidth, imgHeight, true, true);

        EMAIL_ATTACHMENT_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments16.png"), 16, 16, true, true);
        EMAIL_ATTACHMENT_ICON_16_ALT = ImageLoad.load(ImageLoad.class.getResourceAsStream("email-attachment-icon-16.png"), 16, 16, true, true);

        EMAIL_ATTACHMENT_ICON_32 = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments32.png"), 32, 32, true, true);
        EMAIL_ATTACHMENT_ICON_32_ALT = ImageLoad.load(ImageLoad.class.getResourceAsStream("email-attachment-icon-32.png"), 32, 32, true, true);

        EMAIL_ATTACHMENT_ICON_128 = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments128.png"), 128, 128, true, true);
        EMAIL_ATTACHMENT_ICON_128_ALT = ImageLoad.load(ImageLoad.class.getResourceAsStream("email-attachment-icon-128.png"), 128, 128, true, true);

        TRASH_EMAIL_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("ea-trash16.png"), 16, 16, true, true);
        TRASH_EMAIL_ICON_16_ALT = ImageLoad.load(ImageLoad.class.getResourceAsStream("ea-trash16.png"), 16, 16, true, true);

        TRASH_EMAIL_ICON_32 = ImageLoad.load(ImageLoad.class.getResourceAsStream("ea-trash32.png"), 32, 32, true, true);
        TRASH_EMAIL_ICON_32_ALT = ImageLoad.load(ImageLoad.class.getResourceAsStream("ea-trash32.png"), 32, 32, true, true);

        IMAP_ICON = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments-imap-icon.png"), 40, 60, true, true);
        GMAIL_ICON = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments-gmail-icon.png"), 40, 40, true, true);
        IMPORT_ICON = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments-import-icon.png"), 40, 40, true, true);

        MY_COMPUTER_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("MyComputer.png"), 16, 16, true, true);
        GOOGLE_DRIVE_PROFILE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("GoogleDriveIcon.png"), 16, 16, true, true);
        DROPBOX_PROFILE_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("DropBoxIcon.png"), 16, 16, true, true);
        EMAIL_ATTACHMENTS_ICON_16 = ImageLoad.load(ImageLoad.class.getResourceAsStream("emailattachments16.png"), 16, 16, true, true);

        // The maps are filled only after every image has been assigned; moving these puts above
        // the loads would store null values.
        SMALL_ICONS_BY_TYPE.put(DEFAULT_TYPE, DEFAULT_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(SCANNED_TYPE, SCANNED_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(IMAGE_TYPE, IMAGE_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(PDF_TYPE, PDF_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(TEXT_TYPE, TEXT_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(ARCHIVE_TYPE, ARCHIVE_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(PACKAGE_TYPE, PACKAGE_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(VIDEO_TYPE, DEFAULT_ICON_SMALL);
        SMALL_ICONS_BY_TYPE.put(AUDIO_TYPE, DEFAULT_ICON_SMALL);

        LARGE_ICONS_BY_TYPE.put(DEFAULT_TYPE, DEFAULT_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(SCANNED_TYPE, SCANNED_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(IMAGE_TYPE, IMAGE_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(PDF_TYPE, PDF_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(TEXT_TYPE, TEXT_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(ARCHIVE_TYPE, ARCHIVE_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(PACKAGE_TYPE, PACKAGE_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(VIDEO_TYPE, DEFAULT_ICON_LARGE);
        LARGE_ICONS_BY_TYPE.put(AUDIO_TYPE, DEFAULT_ICON_LARGE);

        // The archive entry is keyed "Zip / Archive", which is a different string from the
        // "Archive files" that getFileTypeLabel returns.
        SEARCH_TYPE_NAMES.put("Scanned files", SCANNED_TYPE);
        SEARCH_TYPE_NAMES.put("Text files", TEXT_TYPE);
        SEARCH_TYPE_NAMES.put("Pdf files", PDF_TYPE);
        SEARCH_TYPE_NAMES.put("Image files", IMAGE_TYPE);
        SEARCH_TYPE_NAMES.put("Zip / Archive", ARCHIVE_TYPE);
        SEARCH_TYPE_NAMES.put("Package files", PACKAGE_TYPE);
        SEARCH_TYPE_NAMES.put("Video files", VIDEO_TYPE);
        SEARCH_TYPE_NAMES.put("Audio files", AUDIO_TYPE);
    }

    /**
     * The body is empty, but calling a static method forces class initialization, so a call loads
     * every image at that point rather than at the first icon lookup.
     */
    public static void preload() {
    }

    /**
     * DEFAULT_TYPE and any code not listed give the empty string, whereas getFileTypeLabel falls
     * back to "Other files".
     */
    public static String getFileTypeName(int fileType) {

        String fileTypeName = "";

        switch (fileType) {
            case SCANNED_TYPE:
                fileTypeName = "Scanned file";
                break;
            case IMAGE_TYPE:
                fileTypeName = "Image";
                break;
            case PDF_TYPE:
                fileTypeName = "Pdf file";
                break;
            case TEXT_TYPE:
                fileTypeName = "Text file";
                break;
            case ARCHIVE_TYPE:
                fileTypeName = "Archive";
                break;
            case PACKAGE_TYPE:
                fileTypeName = "Package";
                break;
            case VIDEO_TYPE:
                fileTypeName = "Video";
                break;
            case AUDIO_TYPE:
                fileTypeName = "Audio";
                break;
        }

        return fileTypeName;
    }

    public static String getFileTypeLabel(int fileType) {

        String fileTypeName = "";

        switch (fileType) {
            case SCANNED_TYPE:
                fileTypeName = "Scanned files";
                break;
            case IMAGE_TYPE:
                fileTypeName = "Image files";
                break;
            case PDF_TYPE:
                fileTypeName = "Pdf files";
                break;
            case TEXT_TYPE:
                fileTypeName = "Text files";
                break;
            case ARCHIVE_TYPE:
                fileTypeName = "Archive files";
                break;
            case PACKAGE_TYPE:
                fileTypeName = "Package files";
                break;
            case VIDEO_TYPE:
                fileTypeName = "Video files";
                break;
            case AUDIO_TYPE:
                fileTypeName = "Audio files";
                break;
            // Every code not listed, including DEFAULT_TYPE and all kind and drive codes, gets
            // "Other files".
            default:
                fileTypeName = "Other files";
                break;
        }

        return fileTypeName;
    }

    /**
     * DEFAULT_TYPE returns without taking the lock, and any code absent from the map also gets the
     * default. For example, 1003 gives IMAGE_ICON_SMALL, 1008 gives the default through its map
     * entry, and 0 gives the default because it has no entry.
     */
    public static Image getSmallIconForType(int type) {

        if (type == DEFAULT_TYPE) {
            return DEFAULT_ICON_SMALL;
        }

        // Locking the map itself excludes any other code that synchronizes on the same map.
        synchronized (SMALL_ICONS_BY_TYPE) {
            if (SMALL_ICONS_BY_TYPE.containsKey(type)) {
                return SMALL_ICONS_BY_TYPE.get(type);
            }
            return DEFAULT_ICON_SMALL;
        }
    }

    /**
     * Mirrors getSmallIconForType with the 128-pixel images, so it falls back to
     * DEFAULT_ICON_LARGE.
     */
    public static Image getLargeIconForType(int type) {

        if (type == DEFAULT_TYPE) {
            return DEFAULT_ICON_LARGE;
        }

        synchronized (LARGE_ICONS_BY_TYPE) {
            if (LARGE_ICONS_BY_TYPE.containsKey(type)) {
                return LARGE_ICONS_BY_TYPE.get(type);
            }
            return DEFAULT_ICON_LARGE;
        }
    }

    /**
     * Returns a new map on each call, holding every search label that matches the text together
     * with its file-type code; text that AppWindow.isBlank reports as blank gives an empty map.
     */
    public static Map<String, Integer> findFileTypesMatching(String fileTypeText) {

        Map<String, Integer> map = new HashMap();

        if (!AppWindow.isBlank(fileTypeText)) {

            // Lowercasing both the input and each label makes the match case-insensitive.
            fileTypeText = fileTypeText.toLowerCase();

            synchronized (SEARCH_TYPE_NAMES) {
                Set<Map.Entry<String, Integer>> fileTypeMapentrySet = SEARCH_TYPE_NAMES.entrySet();
                for (Map.Entry<String, Integer> entry : fileTypeMapentrySet) {
                    String fileTypeStr = entry.getKey();
                    fileTypeStr = fileTypeStr.toLowerCase();
                    // The match works in both directions. For example, "PDF" becomes "pdf", which
                    // is inside "pdf files", so it returns {"Pdf files"=1004}. "files" matches all
                    // eight labels. "archive files" matches none, because neither it nor "zip /
                    // archive" contains the other.
                    if (fileTypeStr.contains(fileTypeText) || fileTypeText.contains(fileTypeStr)) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                }
                return map;
            }

        }
        return map;
    }

    /**
     * Codes 0 and 1 both give MY_COMPUTER_ICON_16, and any code not listed gives null.
     */
    public static Image getProfileIcon(int profileType) {
        Image profileIcon = null;

        if (profileType == 0) {
            profileIcon = MY_COMPUTER_ICON_16;
        } else if (profileType == 1) {
            profileIcon = MY_COMPUTER_ICON_16;
        } else if (profileType == GOOGLE_DRIVE_PROFILE) {
            profileIcon = GOOGLE_DRIVE_PROFILE_ICON_16;
        } else if (profileType == DROPBOX_PROFILE) {
            profileIcon = DROPBOX_PROFILE_ICON_16;
        } else if (profileType == MY_COMPUTER_PROFILE) {
            profileIcon = EMAIL_ATTACHMENTS_ICON_16;
        }
        return profileIcon;
    }

    /**
     * Covers container kinds, drives, the literal 101, SCANNED_TYPE and the two email attachment
     * types; both hard drive codes share one icon.
     */
    public static Image getSmallIconForKind(int type) {

        Image image = null;
        switch (type) {
            case FOLDER_KIND:
                image = FOLDER_ICON_16;
                break;
            case COLLECTION_KIND:
                image = COLLECTION_ICON_16;
                break;
            case CABINET_KIND:
                image = CABINET_ICON_16;
                break;
            case DRAWER_KIND:
                image = DRAWER_ICON_16;
                break;
            case BOX_KIND:
                image = BOX_ICON_16;
                break;
            // The literal 101 maps to the trash icon.
            case 101:
                image = TRASH_ICON_16;
                break;
            case GOOGLE_DRIVE_DRIVE_TYPE:
                image = GOOGLE_DRIVE_ICON_16;
                break;
            case DROPBOX_DRIVE_TYPE:
                image = DROPBOX_DRIVE_ICON_16;
                break;
            case HARD_DRIVE_TYPE:
                image = HARDDRIVE_ICON_16;
                break;
            case HARD_DRIVE_ALT_TYPE:
                image = HARDDRIVE_ICON_16;
                break;
            case USB_DRIVE_TYPE:
                image = USB_ICON_16;
                break;
            case LOCAL_DRIVE_TYPE:
                image = LOCAL_DRIVE_ICON_16;
                break;
            case SCANNED_TYPE:
                image = SCANNED_ICON_SMALL;
                break;
            case EMAIL_ATTACHMENT_TYPE:
                image = EMAIL_ATTACHMENT_ICON_16;
                break;
            case EMAIL_ATTACHMENT_ALT_TYPE:
                image = EMAIL_ATTACHMENT_ICON_16_ALT;
                break;
            // Unlisted codes, such as IMAGE_TYPE or LOCAL codes outside the cases, leave the image
            // null, so callers must handle a null result.
            default:
                break;
        }

        return image;
    }

    /**
     * Uses the same cases as getSmallIconForKind but with the 128-pixel images, including
     * EMAIL_ATTACHMENT_ICON_128 for the attachment types.
     */
    public static Image getLargeIconForKind(int type) {

        Image image = null;
        switch (type) {
            case FOLDER_KIND:
                image = FOLDER_ICON_LARGE;
                break;
            case COLLECTION_KIND:
                image = COLLECTION_ICON_LARGE;
                break;
            case CABINET_KIND:
                image = CABINET_ICON_LARGE;
                break;
            case DRAWER_KIND:
                image = DRAWER_ICON_LARGE;
                break;
            case BOX_KIND:
                image = BOX_ICON_LARGE;
                break;
            case 101:
                image = TRASH_ICON_LARGE;
                break;
            case GOOGLE_DRIVE_DRIVE_TYPE:
                image = GOOGLE_DRIVE_ICON_LARGE;
                break;
            case DROPBOX_DRIVE_TYPE:
                image = DROPBOX_DRIVE_ICON_LARGE;
                break;
            case HARD_DRIVE_TYPE:
                image = HARDDRIVE_ICON_LARGE;
                break;
            case HARD_DRIVE_ALT_TYPE:
                image = HARDDRIVE_ICON_LARGE;
                break;
            case USB_DRIVE_TYPE:
                image = USB_ICON_LARGE;
                break;
            case LOCAL_DRIVE_TYPE:
                image = LOCAL_DRIVE_ICON_LARGE;
                break;
            case SCANNED_TYPE:
                image = SCANNED_ICON_LARGE;
                break;
            case EMAIL_ATTACHMENT_TYPE:
                image = EMAIL_ATTACHMENT_ICON_128;
                break;
            case EMAIL_ATTACHMENT_ALT_TYPE:
                image = EMAIL_ATTACHMENT_ICON_128_ALT;
                break;
            default:
                break;
        }

        return image;
    }

    /**
     * Files and file packages go through the type map, which never lacks a fallback; anything else
     * goes through the kind switch, which may give null. For example, type 0 on a folder gives
     * FOLDER_ICON_16, while type 0 on a file gives DEFAULT_ICON_SMALL.
     */
    public static Image getSmallIcon(FileItem fileItem) {

        Image image;
        if (fileItem.isFile() || fileItem.isFilePackage()) {
            image = getSmallIconForType(fileItem.getType());
        } else {
            image = getSmallIconForKind(fileItem.getType());
        }

        return image;
    }

    public static Image getLargeIcon(FileItem fileItem) {

        Image image;

        if (fileItem.isFile() || fileItem.isFilePackage()) {
            image = getLargeIconForType(fileItem.getType());
        } else {
            image = getLargeIconForKind(fileItem.getType());
        }

        return image;
    }

    /**
     * True exactly when the item is a file or a file package.
     */
    public static boolean hasSpecialSource(FileItem fileItem) {

        if (!fileItem.isFile() && !fileItem.isFilePackage()) {
            return false;
        }
        return true;
    }

    public static boolean isScannedFile(FileItem fileItem) {

        if (fileItem.getType() == SCANNED_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * True for any file or file package, and also for any item whose type is one of the two email
     * attachment codes.
     */
    public static boolean isVirtualItem(FileItem fileItem) {

        if (!hasSpecialSource(fileItem) && fileItem.getType() != EMAIL_ATTACHMENT_TYPE && fileItem.getType() != EMAIL_ATTACHMENT_ALT_TYPE) {
            return false;
        }
        return true;
    }

    /**
     * Both ends are inclusive: 100 and 302 give true, while 99, 303 and 1001 give false.
     */
    public static boolean isInTypeRange(FileItem fileItem) {

        if (fileItem.getType() >= 100 && fileItem.getType() <= 302) {
            return true;
        }

        return false;
    }


    /**
     * Types outside the 100..302 range count as containers; inside that range
     * only the listed drive types do.
     *
     * @param parentFileItem
     * @return
     */
    public static boolean isContainerType(FileItem parentFileItem) {

        int type = parentFileItem.getType();

        if (type >= 100 && type <= 302) {
            // For example, 105 (LOCAL_DRIVE_TYPE) and 101 give false, and 102 and 300 give true; 0
            // (FOLDER_KIND) and 1003 take the outer branch and give true.
            if (type != HARD_DRIVE_TYPE && type != HARD_DRIVE_ALT_TYPE && type != USB_DRIVE_TYPE && type != GOOGLE_DRIVE_DRIVE_TYPE && type != DROPBOX_DRIVE_TYPE) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }
}
