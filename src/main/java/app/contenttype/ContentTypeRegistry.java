package app.contenttype;

import com.pelrivo.dp.AppWindow;

import app.files.FileTypeIcons;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import app.toolkit.StringArrays;

public class ContentTypeRegistry {
	private static ContentTypeRegistry instance;

	public static ContentTypeRegistry getInstance() {
		if (instance == null) {
			instance = new ContentTypeRegistry();
			instance.initialize();
		}
		return instance;
	}

	private ContentTypeInfo unknownType = new ContentTypeInfo(
			FileTypeIcons.KEY_SEPARATOR, "Unknown",
			FileTypeIcons.KEY_SEPARATOR, "", "", 1000);

	Map<String, ContentTypeInfo> typesByUti = new Hashtable<String, ContentTypeInfo>();
	private ContentTypeInfo itemType = null;
	private ContentTypeInfo folderType = null;
	private ContentTypeInfo volumeType = null;
	private ContentTypeInfo packageType = null;

	private ContentTypeRegistry() {

	}

	private void initialize() {
		this.registerKnownTypes();
		this.indexTypes();
	}

	private void registerKnownTypes() {
		ContentTypeInfo contentType;
		String appleContentType;
		String desc;
		String mimeType;
		String extension;
		String parentContentType;
		int fileType;
		for (Object[] knownContentType : contentTypeTable) {
			appleContentType = (String) knownContentType[0];
			desc = (String) knownContentType[1];
			mimeType = (String) knownContentType[2];
			extension = (String) knownContentType[3];
			parentContentType = (String) knownContentType[4];
			fileType = (Integer) knownContentType[5];
			contentType = new ContentTypeInfo(appleContentType, desc, mimeType,
					extension, parentContentType, fileType);
			typesByUti.put(appleContentType, contentType);
		}
		folderType = typesByUti.get("public.folder");
		volumeType = typesByUti.get("public.volume");
		packageType = typesByUti.get("com.apple.package");
		itemType = typesByUti.get(FileTypeIcons.KEY_SUFFIX);

	}

	public ContentTypeInfo getItemType() {
		return itemType;
	}

	public ContentTypeInfo getFolderType() {
		return folderType;
	}

	public ContentTypeInfo getUnknownType() {
		return unknownType;
	}

	public ContentTypeInfo getVolumeType() {
		return volumeType;
	}

	public ContentTypeInfo getPackageType() {
		return packageType;
	}

	public ContentTypeInfo getByUti(String appleContentType) {
		if (!AppWindow.isBlank(appleContentType)) {
			ContentTypeInfo contentType = typesByUti.get(appleContentType);
			if (contentType != null) {
				return contentType;
			}
		}
		return unknownType;
	}

	public ContentTypeInfo getByTypeTree(String contentTypeTree) {
		if (!AppWindow.isBlank(contentTypeTree)) {
			String[] contentTypeTreeSplit = StringArrays
					.parseStringArray(contentTypeTree);
			if (contentTypeTreeSplit != null && contentTypeTreeSplit.length > 0) {
				for (String contentTypeChild : contentTypeTreeSplit) {
					ContentTypeInfo contentType = typesByUti
							.get(contentTypeChild);
					if (contentType != null) {
						return contentType;
					}
				}
			}
		}
		return unknownType;
	}

	public ContentTypeInfo getByMimeType(String mimeType) {
		if (!AppWindow.isBlank(mimeType)) {
			ContentTypeInfo contentType = typesByMimeType.get(mimeType);
			if (contentType != null) {
				return contentType;
			}
		}
		return unknownType;
	}

	public ContentTypeInfo getByExtension(String extension) {
		if (!AppWindow.isBlank(extension)) {
			extension = extension.toLowerCase();
			ContentTypeInfo contentType = typesByExtension.get(extension);
			if (contentType != null) {
				return contentType;
			}
		}
		return unknownType;
	}

	private void indexTypes() {
		ContentTypeInfo contentType;
		String mimeTypes;
		String exts;
		String[] mimeTypesSplit;
		String[] extsSplit;
		Collection<ContentTypeInfo> contentTypes = typesByUti.values();
		for (ContentTypeInfo contentType2 : contentTypes) {
			contentType = contentType2;
			if (!AppWindow.isBlank(contentType.getDescription())) {
				this.typesByDescription.put(contentType.getDescription()
						.toLowerCase(), contentType);
			}
			mimeTypes = contentType.getMimeType();
			if (!AppWindow.isBlank(mimeTypes)) {
				mimeTypesSplit = mimeTypes.split(",");
				for (String mimeType : mimeTypesSplit) {
					if (!AppWindow.isBlank(mimeType)) {
						typesByMimeType.put(mimeType.trim(), contentType);
					}
				}
			}
			exts = contentType.getExtension();
			if (!AppWindow.isBlank(exts)) {
				extsSplit = exts.split(",");
				for (String extension : extsSplit) {
					if (!AppWindow.isBlank(extension)) {
						typesByExtension.put(extension.trim(), contentType);
					}
				}
			}
		}
		// Map file type codes to their base content types
		this.typesByFileType.put(1002, itemType);
		this.typesByFileType.put(1005,
				typesByUti.get("public.text"));
		this.typesByFileType.put(1004,
				typesByUti.get("com.adobe.pdf"));
		this.typesByFileType.put(1003,
				typesByUti.get("public.image"));
		this.typesByFileType.put(1006,
				typesByUti.get("public.archive"));
		this.typesByFileType.put(1007,
				typesByUti.get("com.apple.package"));
		this.typesByFileType.put(1008,
				typesByUti.get("public.movie"));
		this.typesByFileType.put(1009,
				typesByUti.get("public.audio"));
	}

	public Set<ContentTypeInfo> searchByDescription(String text) {
		if (!AppWindow.isBlank(text)) {
			Set<ContentTypeInfo> set = new HashSet<ContentTypeInfo>();
			text = text.toLowerCase();
			Set<Map.Entry<String, ContentTypeInfo>> descSearchMapEntrySet = typesByDescription
					.entrySet();
			for (Map.Entry<String, ContentTypeInfo> entry : descSearchMapEntrySet) {
				if (entry.getKey().contains(text)) {
					set.add(entry.getValue());
				}
			}
			return set;
		} else {
			return null;
		}
	}

	public ContentTypeInfo getByFileType(int fileType) {
		return typesByFileType.get(fileType);
	}

	Map<String, ContentTypeInfo> typesByDescription = new Hashtable<String, ContentTypeInfo>();
	Map<String, ContentTypeInfo> typesByMimeType = new Hashtable<String, ContentTypeInfo>();
	Map<String, ContentTypeInfo> typesByExtension = new Hashtable<String, ContentTypeInfo>();
	Map<Integer, ContentTypeInfo> typesByFileType = new Hashtable<Integer, ContentTypeInfo>();

	public static final int FLAG_NONE = 0;
	public static final int FLAG_FIRST = 1;
	public static final int FLAG_SECOND = 2;
	public static final int FLAG_THIRD = 3;
	public static final int FLAG_FOURTH = 4;
	public static final int FLAG_FIFTH = 5;

	Object[][] contentTypeTable = {
			// Beginning of content types table

			{
					// Content Type
					"public.item",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001,
					"",
					""
			},

			{ "public.content",
					"",
					"",
					"",
					"",
					1001,
					"",
					"" },

			{ "public.composite-content",
					"", "", "", "", 1001, "",
					"" },

			{ "public.data",
					"", "", "", "", 1001, "",
					"" },

			{ "public.database",
					"", "", "", "", 1001, "",
					"" },

			{
					// Content Type
					"public.calendar-event",
					// Description
					"Calendar Event",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.message",
					// Description
					"Message",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.presentation",
					// Description
					"Presentation",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.contact",
					// Description
					"Contact",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.archive",
					// Description
					"Archive file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					"public.disk-image",
					// Description
					"Disk image",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.text",
					// Description
					"Any Text file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.plain-text",
					// Description
					"Plain text file",
					// Mime Types
					"text/plain",
					// Extensions
					".txt",
					// Parents
					"public.text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.utf8-plain-text",
					// Description
					"Unicode-8 Plain text file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.plain-text",
					// File type
					1005, "",
					"" },

			{ "public.utf16-external-plain-text",
					"",
					"",
					"",
					"public.plain-text",
					1005,
					"",
					""
			},

			{
					// Content Type
					"public.utf16-plain-text",
					// Description
					"Unicode-16 Plain text file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.plain-text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"com.apple.traditional-mac-plain-text",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.rtf",
					// Description
					"Rich Text file",
					// Mime Types
					"text/rtf",
					// Extensions
					".rtf",
					// Parents
					"public.text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"com.apple.ink.inktext",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.html",
					// Description
					"HTML text file",
					// Mime Types
					"text/html",
					// Extensions
					".html,.htm",
					// Parents
					"public.text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.xml",
					// Description
					"XML text file",
					// Mime Types
					"text/xml",
					// Extensions
					".xml",
					// Parents
					"public.text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.source-code",
					// Description
					"Source code file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.plain-text",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.c-source",
					// Description
					"C source code",
					// Mime Types
					"",
					// Extensions
					".c",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.objective-c-source",
					// Description
					"Objective-C source code",
					// Mime Types
					"",
					// Extensions
					".m",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.c-plus-plus-source",
					// Description
					"C++ source code",
					// Mime Types
					"",
					// Extensions
					".cp,.cpp,.c++,.cc,.cxx",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.objective-c-plus-plus-source",
					// Description
					"Objective-C++ source code",
					// Mime Types
					"",
					// Extensions
					".mm",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.c-header",
					// Description
					"C header file",
					// Mime Types
					"",
					// Extensions
					".h",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.c-plus-plus-header",
					// Description
					"C++ header file",
					// Mime Types
					"",
					// Extensions
					".hpp, .h++ , .hxx",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"com.sun.java-source",
					// Description
					"Java source code",
					// Mime Types
					"",
					// Extensions
					".java, .jav",
					// Parents
					"public.source-code",
					// File type
					1005, "",
					"" },

			{ "public.script",
					"",
					"",
					"",
					"public.source-code",
					1005,
					"",
					""
			},

			{ "public.assembly-source",
					"",
					"",
					"",
					"public.source-code",
					1005,
					"",
					""
			},

			{ "com.apple.rez-source",
					"",
					"",
					"",
					"public.source-code",
					1005,
					"",
					""
			},

			{ "public.mig-source",
					"",
					"",
					"",
					"public.source-code",
					1005,
					"",
					""
			},

			{ "com.apple.symbol-export",
					"",
					"",
					"",
					"public.source-code",
					1005,
					"",
					""
			},

			{
					// Content Type
					"com.netscape.javascript-source",
					// Description
					"JavaScript",
					// Mime Types
					"text/javascript",
					// Extensions
					".js, .jscript, .javascript",
					// Parents
					"public.source-code, public.executable",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.shell-script",
					// Description
					"Shell script",
					// Mime Types
					"",
					// Extensions
					".sh, .command",
					// Parents
					"public.script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.csh-script",
					// Description
					"C-shell script",
					// Mime Types
					"",
					// Extensions
					".csh",
					// Parents
					"public.shell-script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.perl-script",
					// Description
					"Perl script",
					// Mime Types
					"text/x-perl-script",
					// Extensions
					".pl, .pm",
					// Parents
					"public.shell-script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.python-script",
					// Description
					"Python script",
					// Mime Types
					"text/x-python-script",
					// Extensions
					".py",
					// Parents
					"public.shell-script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.ruby-script",
					// Description
					"Ruby script",
					// Mime Types
					"text/ruby-script",
					// Extensions
					".rb, .rbw",
					// Parents
					"public.shell-script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"public.php-script",
					// Description
					"PHP script",
					// Mime Types
					"text/x-php-script, text/php, application/php",
					// Extensions
					".php, .php3, .php4, .ph3, .ph4, .phtml",
					// Parents
					"public.shell-script",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"com.sun.java-web-start",
					// Description
					"Java web start(jnlp)",
					// Mime Types
					"application/x-java, jnlp-file, application/jnlp",
					// Extensions
					".jnlp",
					// Parents
					"public.xml",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.applescript.text",
					// Description
					"AppleScript text",
					// Mime Types
					"",
					// Extensions
					".applescript",
					// Parents
					"public.script",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.applescript.script",
					// Description
					"AppleScript",
					// Mime Types
					"",
					// Extensions
					".scpt",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{ "public.object-code",
					"",
					"",
					"",
					"",
					1001,
					"",
					""
			},

			{
					// Content Type
					"com.apple.mach-o-binary",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.pef-binary",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.microsoft.windows-executable",
					// Description
					"Microsoft Windows application",
					// Mime Types
					"application/x-msdownload",
					// Extensions
					".exe",
					// Parents
					"public.executable",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.microsoft.windows-dynamic-link-library",
					// Description
					"Microsoft dynamic link library",
					// Mime Types
					"application/x-msdownload",
					// Extensions
					".dll",
					// Parents
					"public.executable",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.sun.java-class",
					// Description
					"Java class",
					// Mime Types
					"",
					// Extensions
					".class",
					// Parents
					"public.executable",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.sun.java-archive",
					// Description
					"Java archive(JAR file)",
					// Mime Types
					"application/java-archive",
					// Extensions
					".jar",
					// Parents
					"public.executable, public.archive",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.quartz-composer-composition",
					// Description
					"Quartz Composer composition",
					// Mime Types
					"application/x-quartzcomposer",
					// Extensions
					".qtz",
					// Parents
					"public.executable",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"org.gnu.gnu-tar-archive",
					// Description
					"GNU archive",
					// Mime Types
					"application/x-gtar",
					// Extensions
					".gtar",
					// Parents
					"public.archive",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					"public.tar-archive",
					// Description
					"Tar archive",
					// Mime Types
					"application/x-tar, application/tar",
					// Extensions
					".tar",
					// Parents
					"org.gnu.gnu-tar-archive",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					"org.gnu.gnu-zip-archive",
					// Description
					"Gzip archive",
					// Mime Types
					"application/x-gzip, application/gzip",
					// Extensions
					".gz, .gzip",
					// Parents
					"public.archive",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					"org.gnu.gnu-zip-tar-archive",
					// Description
					"Gzip tar archive",
					// Mime Types
					"",
					// Extensions
					".tgz",
					// Parents
					"org.gnu.gnu-zip-archve",
					// File type
					1006, "",
					"" },

			{ "com.apple.binhex-archive",
					"",
					"",
					"",
					"public.archive",
					1006,
					"",
					""
			},

			{ "com.apple.macbinary-archive",
					"", "", "", "public.archive",
					1006, "", "" },

			{ "public.url",
					"", "", "", "", 1001, "",
					"" },

			{ "public.file-url",
					"", "", "", "", 1001, "",
					"" },

			{ "public.url-name",
					"", "", "", "", 1001, "",
					"" },

			{
					// Content Type
					"public.vcard",
					// Description
					"Apple Vcard(electronic business card)",
					// Mime Types
					"text/directory, text/vcard, text/x-vcard",
					// Extensions
					".vcf, .vcard",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.image",
					// Description
					"Image",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"public.fax",
					// Description
					"Fax",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.jpeg",
					// Description
					"JPEG image",
					// Mime Types
					"image/jpeg",
					// Extensions
					".jpg, .jpeg",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"public.jpeg-2000",
					// Description
					"JPEG 2000 image",
					// Mime Types
					"image/jp2",
					// Extensions
					".jp2",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"public.tiff",
					// Description
					"TIFF image",
					// Mime Types
					"image/tiff",
					// Extensions
					".tif, .tiff",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{ "public.camera-raw-image",
					"Camera raw image",
					"",
					"",
					"public.image",
					1003,
					"",
					""
			},

			{
					// Content Type
					"com.apple.pict",
					// Description
					"PICT image",
					// Mime Types
					"image/pict, image/x-pict, image/x-macpict",
					// Extensions
					".pic, .pct, .pict",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.apple.macpaint-image",
					// Description
					"MacPaint image",
					// Mime Types
					"",
					// Extensions
					".pntg",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"public.png",
					// Description
					"PNG image",
					// Mime Types
					"image/png",
					// Extensions
					".png",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"public.xbitmap-image",
					// Description
					"X bitmap image",
					// Mime Types
					"image/x-xbitmap",
					// Extensions
					".xbm",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.apple.quicktime-image",
					// Description
					"QuickTime image",
					// Mime Types
					"image/x-quicktime",
					// Extensions
					".qif, .qtif",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.apple.icns",
					// Description
					"Mac OS icon image",
					// Mime Types
					"",
					// Extensions
					".icns",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{ "com.apple.txn.text-multimedia-data",
					"", "", "", "", 1001, "",
					"" },

			{ "public.audiovisual-content",
					"",
					"",
					"",
					"",
					1001,
					"",
					""
			},

			{
					// Content Type
					"public.movie",
					// Description
					"Movie",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.audiovisual-content",
					// File type
					1008, "",
					"" },

			{
					// Content Type
					"public.video",
					// Description
					"Video (no audio)",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.movie",
					// File type
					1008, "",
					"" },

			{
					// Content Type
					"com.apple.quicktime-movie",
					// Description
					"QuickTime movie",
					// Mime Types
					"video/quicktime",
					// Extensions
					".mov, .qt",
					// Parents
					"public.movie",
					// File type
					1008, "",
					"" },

			{
					// Content Type
					"public.avi",
					// Description
					"AVI movie",
					// Mime Types
					"video/avi, video/msvideo, video/x-msvideo",
					// Extensions
					".avi, .vfw",
					// Parents
					"public.movie",
					// File type
					1008, "",
					"" },

			{ "public.mpeg",
					"MPEG movie",
					"video/mpg, video/mpeg, video/x-mpg, video/x-mpeg",
					".mpg, .mpeg, .m75, .m15",
					"public.movie",
					1008,
					"",
					"" },

			{
					// Content Type
					"public.mpeg-4",
					// Description
					"mp4 movie",
					// Mime Types
					"video/mp4, video/mp4v",
					// Extensions
					".mp4",
					// Parents
					"public.movie",
					// File type
					1008, "",
					"" },

			{ "public.3gpp",
					"3GPP movie",
					"video/3gpp, audio/3gpp",
					".3gp, .3gpp",
					"public.movie",
					1008,
					"",
					""
			},

			{ "public.3gpp2",
					"3GPP2 movie",
					"video/3gpp2, audio/3gpp2",
					".3g2 , .3gp2",
					"public.movie",
					1008,
					"",
					""
			},

			{
					// Content Type
					"public.audio",
					// Description
					"",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.audiovisual-content",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"public.mp3",
					// Description
					"mp3 audio",
					// Mime Types
					"audio/mpeg, audio/mpeg3, audio/mpg, audio/mp3, audio/x-mpeg, audio/x-mpeg3, audio/x-mpg, audio/x-mp3",
					// Extensions
					".mp3",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{ "public.mpeg-4-audio",
					"MPEG-4 audio",
					"",
					".m4a",
					"public.audio",
					1009,
					"",
					""
			},

			{
					// Content Type
					"com.apple.protected-mpeg-4-audio",
					// Description
					"Protected MPEG-4 audio(iTunes music)",
					// Mime Types
					"",
					// Extensions
					".m4p, .m4b",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{ "public.ulaw-audio",
					"\u03bcLaw audio",
					"audio/basic, audio/au, audio/snd",
					".au, .ulw, .snd",
					"public.audio",
					1009,
					"",
					""
			},

			{
					// Content Type
					"public.aifc-audio",
					// Description
					"AIFF-C audio",
					// Mime Types
					"audio/aiff, audio/x-aiff",
					// Extensions
					".aifc, .aiff, .aif",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"public.aiff-audio",
					// Description
					"AIFF audio",
					// Mime Types
					"audio/aiff, audio/x-aiff",
					// Extensions
					".aiff, .aif",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"com.apple.coreaudio-format",
					// Description
					"Core Audio format",
					// Mime Types
					"",
					// Extensions
					".caf",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{ "public.directory",
					"", "", "", "", 1001, "",
					"" },

			{
					// Content Type
					"public.folder",
					// Description
					"Folder",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.directory",
					// File type
					0, "",
					"" },

			{
					// Content Type
					"public.volume",
					// Description
					"Volume",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.folder",
					// File type
					102, "",
					"" },

			{
					// Content Type
					"com.apple.package",
					// Description
					"Package file",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.directory",
					// File type
					1007, "",
					"" },

			{
					// Content Type
					"com.apple.bundle",
					// Description
					"Bundle directory",
					// Mime Types
					"",
					// Extensions
					".bundle",
					// Parents
					"public.directory",
					// File type
					0, "",
					"" },

			{ "public.executable",
					"", "", "", "", 1001, "",
					"" },

			{ "com.apple.application",
					"", "", "", "public.executable", 1001, "", "" },

			{
					// Content Type
					"com.apple.application-bundle",
					// Description
					"Application",
					// Mime Types
					"",
					// Extensions
					".app",
					// Parents
					"com.apple.package, com.apple.bundle, com.apple.application",
					// File type
					1007, "",
					"" },

			{ "com.apple.application-file",
					"", "", "", "", 1001, "",
					"" },

			{ "com.apple.deprecated-application-file",
					"", "", "", "", 1001, "",
					"" },

			{
					// Content Type
					"com.apple.plugin",
					// Description
					"Plugin",
					// Mime Types
					"",
					// Extensions
					".plugin",
					// Parents
					"com.apple.bundle, com.apple.package",
					// File type
					1007, "",
					"" },

			{
					// Content Type
					"com.apple.metadata-importer",
					// Description
					"Spotlight importer plugin",
					// Mime Types
					"",
					// Extensions
					".mdimporter",
					// Parents
					"com.apple.plugin",
					// File type
					1007, "",
					"" },

			{
					// Content Type
					"com.apple.dashboard-widget",
					// Description
					"Dashboard widget",
					// Mime Types
					"",
					// Extensions
					".wdgt",
					// Parents
					"com.apple.bundle, com.apple.package",
					// File type
					1007, "",
					"" },

			{ "public.cpio-archive",
					"",
					"",
					"",
					"",
					1001,
					"",
					""
			},

			{
					// Content Type
					"com.pkware.zip-archive",
					// Description
					"Zip archive file",
					// Mime Types
					"application/zip",
					// Extensions
					".zip",
					// Parents
					"public.archive",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					"com.apple.webarchive",
					// Description
					"Web Kit webarchive",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.framework",
					// Description
					"Framework",
					// Mime Types
					"",
					// Extensions
					".framework",
					// Parents
					"com.apple.bundle",
					// File type
					0, "",
					"" },

			{
					// Content Type
					"com.apple.rtfd",
					// Description
					"Rich Text Format Directory",
					// Mime Types
					"",
					// Extensions
					".rtfd",
					// Parents
					"com.apple.package",
					// File type
					1001, "",
					"" },

			{ "com.apple.flat-rtfd",
					"", "", "", "", 1001, "",
					"" },

			{ "com.apple.resolvable",
					"", "", "", "", 1001, "",
					"" },

			{ "public.symlink",
					"UNIX-style symlink", "", "", "com.apple.resolvable",
					1001, "", "" },

			{ "com.apple.mount-point",
					"Volume mount point", "", "", "com.apple.resolvable",
					1001, "", "" },

			{ "com.apple.alias-record",
					"Alias record", "", "", "com.apple.resolvable",
					1001, "", "" },

			{ "com.apple.alias-file",
					"Alias file", "", "", "com.apple.resolvable",
					1001, "", "" },

			{
					// Content Type
					"public.font",
					// Description
					"Font",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.truetype-font",
					// Description
					"TrueType font",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.postscript-font",
					// Description
					"PostScript font",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"public.font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.truetype-datafork-suitcase-font",
					// Description
					"TrueType data fork font",
					// Mime Types
					"",
					// Extensions
					".dfont",
					// Parents
					"public.truetype-font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.opentype-font",
					// Description
					"PostScript OpenType font",
					// Mime Types
					"",
					// Extensions
					".otf",
					// Parents
					"public.font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.truetype-ttf-font",
					// Description
					"TTF TrueType OpenType font",
					// Mime Types
					"",
					// Extensions
					".ttf",
					// Parents
					"public.truetype-font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"public.truetype-collection-font",
					// Description
					"TTC TrueType collection font",
					// Mime Types
					"",
					// Extensions
					".ttc",
					// Parents
					"public.font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.font-suitcase",
					// Description
					"Apple Font suitcase",
					// Mime Types
					"",
					// Extensions
					".suit",
					// Parents
					"public.font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.postscript-lwfn-font",
					// Description
					"PostScript Type 1 outline font",
					// Mime Types
					"",
					// Extensions
					"",
					// Parents
					"com.adobe.postscript-font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.postscript-pfb-font",
					// Description
					"PostScriptType1 outline font",
					// Mime Types
					"",
					// Extensions
					".pfb",
					// Parents
					"com.adobe.postscript-font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.postscript.pfa-font",
					// Description
					"PostScriptType 1 outline font",
					// Mime Types
					"",
					// Extensions
					".pfa",
					// Parents
					"com.adobe.postscript-font",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.colorsync-profile",
					// Description
					"ColorSync profile",
					// Mime Types
					"",
					// Extensions
					".icc, .icm",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.pdf",
					// Description
					"PDF file",
					// Mime Types
					"application/pdf",
					// Extensions
					".pdf",
					// Parents
					"",
					// File type
					1004, "",
					"" },

			{
					// Content Type
					"com.adobe.postscript",
					// Description
					"PostScript file",
					// Mime Types
					"application/postscript",
					// Extensions
					".ps",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.encapsulated-postscript",
					// Description
					"Encapsulated PostScript",
					// Mime Types
					"",
					// Extensions
					".eps",
					// Parents
					"com.adobe.postscript",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.adobe.photoshop-image",
					// Description
					"Adobe Photoshop document",
					// Mime Types
					"image/x-photoshop, image/photoshop, image/vnd.adobe.photoshop, image/psd, application/photoshop",
					// Extensions
					".psd",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.adobe.illustrator.ai-image",
					// Description
					"Adobe Illustrator document",
					// Mime Types
					"",
					// Extensions
					".ai",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.compuserve.gif",
					// Description
					"GIF image",
					// Mime Types
					"image/gif",
					// Extensions
					".gif",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.microsoft.bmp",
					// Description
					"Windows bitmap image",
					// Mime Types
					"image/x-ms-bmp, image/bmp",
					// Extensions
					".bmp",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.microsoft.ico",
					// Description
					"Windows icon image",
					// Mime Types
					"image/vnd.microsoft.icon",
					// Extensions
					".ico",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.microsoft.word.doc",
					// Description
					"Microsoft Word",
					// Mime Types
					"application/msword",
					// Extensions
					".doc",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.microsoft.excel.xls",
					// Description
					"Microsoft Excel",
					// Mime Types
					"application/vnd.ms-excel",
					// Extensions
					".xls",
					// Parents
					"",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.microsoft.powerpoint.ppt",
					// Description
					"Microsoft PowerPoint presentation",
					// Mime Types
					"application/mspowerpoint",
					// Extensions
					".ppt",
					// Parents
					"public.presentation",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.microsoft.waveform-audio",
					// Description
					"Waveform audio",
					// Mime Types
					"audio/wav, audio/wave",
					// Extensions
					".wav, .wave",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"com.microsoft.advanced-systems-format",
					// Description
					"Microsoft Windows media",
					// Mime Types
					"video/x-ms-asf, video/x-ms-wm, video/x-ms-wmv, video/x-ms-wmp, video/x-ms-wma",
					// Extensions
					".asf, .wm, .wmv, .wmp, .wma",
					// Parents
					"public.audiovisual-content",
					// File type
					1008, "",
					"" },

			{
					// Content Type
					"com.apple.keynote.key",
					// Description
					"Apple Keynote document",
					// Mime Types
					"",
					// Extensions
					".key",
					// Parents
					"com.apple.package, public.presentation",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.apple.keynote.kth",
					// Description
					"Apple Keynote theme",
					// Mime Types
					"",
					// Extensions
					".kth",
					// Parents
					"com.apple.package, public.composite-content",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.truevision.tga-image",
					// Description
					"TGA image",
					// Mime Types
					"image/targa, image/tga, application/tga",
					// Extensions
					".tga",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.sgi.sgi-image",
					// Description
					"SGI (Silicon Graphics image)",
					// Mime Types
					"image/sgi",
					// Extensions
					".sgi",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.ilm.openexr-image",
					// Description
					"OpenEXR image",
					// Mime Types
					"",
					// Extensions
					".exr",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.kodak.flashpix.image",
					// Description
					"FlashPix image",
					// Mime Types
					"image/fpx, application/vnd.fpx",
					// Extensions
					".fpx",
					// Parents
					"public.image",
					// File type
					1003, "",
					"" },

			{
					// Content Type
					"com.j2.jfx-fax",
					// Description
					"J2 fax",
					// Mime Types
					"",
					// Extensions
					".jfx",
					// Parents
					"public.fax",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.js.efx-fax",
					// Description
					"eFax fax",
					// Mime Types
					"image/efax",
					// Extensions
					".efx",
					// Parents
					"public.fax",
					// File type
					1001, "",
					"" },

			{
					// Content Type
					"com.digidesign.sd2-audio",
					// Description
					"Digidesign Sound Designer II audio",
					// Mime Types
					"",
					// Extensions
					".sd2",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"com.real.realmedia",
					// Description
					"RealMedia movie",
					// Mime Types
					"application/vnd.rn-realmedia",
					// Extensions
					".rm",
					// Parents
					"public.movie",
					// File type
					1008, "",
					"" },

			{
					// Content Type
					"com.real.realaudio",
					// Description
					"RealMedia audio",
					// Mime Types
					"audio/vnd.rn-realaudio, audio/x-pn-realaudio",
					// Extensions
					".ram, .ra",
					// Parents
					"public.audio",
					// File type
					1009, "",
					"" },

			{
					// Content Type
					"com.real.smil",
					// Description
					"Real SMIL",
					// Mime Types
					"application/smil",
					// Extensions
					".smil",
					// Parents
					"public.xml",
					// File type
					1005, "",
					"" },

			{
					// Content Type
					"com.allume.stuffit-archive",
					// Description
					"Stuffit archive",
					// Mime Types
					"application/x-stuffit, application/x-sit , application/stuffit",
					// Extensions
					".sit, .sitx",
					// Parents
					"public.archive",
					// File type
					1006, "",
					"" },

			{
					// Content Type
					FileTypeIcons.KEY_SUFFIX,
					// Description
					"ScanX Item",
					// Mime Types
					"",
					// Extensions
					FileTypeIcons.SECONDARY_KEY_NAME,
					// Parents
					"com.apple.package",
					// File type
					1002, "",
					""
			}
	};

}
