package app.accountsetup;

import app.action.Mapper;
import app.contenttype.ContentTypeInfo;
import app.error.FolderExistsException;
import app.error.ItemModifyException;
import app.fileview.ActionRecord;
import app.files.AppWindowController;
import app.files.AppWindowManager;
import app.files.AttributeValue;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.LibraryManager;
import app.files.Tag;
import app.search.SearchInfo;
import app.search.engine.ProfileSearcher;
import app.search.engine.SearchCallback;
import app.toolkit.AppLogger;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.EmailAttachmentsCollection;
import app.ui.itemview.MultiEmailItemsCollection;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.dp.AppWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mail attachment downloader's profile (type 1000): a mail account read over IMAP whose
 * attachments are saved in the profile's folder (by default under the app's attachments folder).
 * Each mail with attachments gets a folder named by its IMAP UID holding the attachment files and
 * the mail's metadata (MAIL_FILE_NAME: subject, sender, received time, file names, deleted flag).
 * The account settings ("cfg", JSON under the keys the account dialogs use) sit in the profile
 * folder's EA_DIR_NAME folder, written through cfg-temp with the previous copy kept as cfg-old.
 * The profile's database config is {"dir", "email"} (buildDbConfig). Kind 0 is an IMAP account
 * with a password, kind 1 a Gmail account signed in with OAuth (XOAUTH2 with the access token, got
 * anew from the refresh token when the server refuses it).
 */
public class EmailAttachmentsProfile extends AppProfile {

	/** the profile folder's name ends with this (lower case: the restore dialog compares so) */
	public static final String ROOT_FOLDER_NAME = "mailattachments";

	static final String EA_DIR_NAME = "_EA";
	static final String CONFIG_FILE_NAME = "cfg";
	static final String MAIL_FILE_NAME = "mail.json";

	// keys of the profile's database config
	static final String DB_DIR = "dir";
	static final String DB_EMAIL = "email";

	// own keys of the account config (the others are the account dialogs' keys)
	static final String CFG_KIND = "accountKind";
	static final String CFG_LAST_UID = "lastUid";
	static final String CFG_UID_VALIDITY = "uidValidity";

	// keys of a mail's metadata
	static final String MAIL_UID = "uid";
	static final String MAIL_SUBJECT = "subject";
	static final String MAIL_FROM = "from";
	static final String MAIL_RECEIVED = "received";
	static final String MAIL_DELETED = "deleted";
	static final String MAIL_ATTACHMENTS = "attachments";

	static final String INBOX = "INBOX";

	/** id of the root item; mails have their UID + ID_OFFSET as id */
	static final long ROOT_ID = 1;
	static final long ID_OFFSET = 10;

	/** minutes between two checks for new mail */
	static final long SYNC_INTERVAL = 5 * 60 * 1000L;

	public static final int ERROR_NONE = 0;
	public static final int ERROR_LOGIN = 1;
	public static final int ERROR_CONNECTION = 2;

	// data load (time frame) types of listEmails; 0..5 end now and take new arrivals
	public static final int LOAD_TODAY = 0;
	public static final int LOAD_7_DAYS = 1;
	public static final int LOAD_30_DAYS = 2;
	public static final int LOAD_90_DAYS = 3;
	public static final int LOAD_365_DAYS = 4;
	public static final int LOAD_ALL = 5;
	public static final int LOAD_MONTH = 6;

	private String dbConfig;
	private File profileDir;
	private String emailAddress;
	private JSONObject easConfig = new JSONObject();

	/** the downloaded mails, newest first */
	private final List<EmailItem> emails = new ArrayList<>();
	private final Map<Long, List<String>> attachmentNames = new LinkedHashMap<>();

	private final List<List<DatedName>> recentQueues = new Vector<>();

	private volatile int detachStatus = 0;
	private volatile boolean stopped;
	private Thread syncThread;
	private final Object syncLock = new Object();

	// ------------------------------------------------------------------ static helpers

	/**
	 * Connects to the account and opens its inbox; null when it works, else the error. out[0] gets
	 * the number of messages in the inbox (Long).
	 */
	public static String testConnection(int kind, String host, boolean ssl, int port, String email, String pwd,
			String accessTok, String refreshTok, Object[] out) {
		Store store = null;
		try {
			store = connectWithRefresh(kind, host, ssl, port, email, pwd, new String[] { accessTok, refreshTok });
			Folder inbox = store.getFolder(INBOX);
			inbox.open(Folder.READ_ONLY);
			if (out != null && out.length > 0) {
				out[0] = Long.valueOf(inbox.getMessageCount());
			}
			inbox.close(false);
			return null;
		} catch (AuthenticationFailedException e) {
			return "Login failed for " + email + ": " + e.getMessage();
		} catch (Exception e) {
			AppLogger.logException(e);
			return "Can't connect to " + host + ":" + port + ": " + e.getMessage();
		} finally {
			close(store);
		}
	}

	static Store connect(int kind, String host, boolean ssl, int port, String email, String pwd, String accessTok)
			throws MessagingException {
		String protocol = ssl ? "imaps" : "imap";
		Properties props = new Properties();
		props.put("mail.store.protocol", protocol);
		props.put("mail." + protocol + ".host", host);
		props.put("mail." + protocol + ".port", String.valueOf(port));
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		if (kind == 1) {
			props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
		}
		Session session = Session.getInstance(props);
		Store store = session.getStore(protocol);
		store.connect(host, port, email, kind == 1 ? accessTok : pwd);
		return store;
	}

	/**
	 * Connects as connect does; for a Gmail account whose access token the server refuses, once more
	 * with a new one from the refresh token. tokens: {access token, refresh token}; tokens[0] gets the
	 * new one.
	 */
	static Store connectWithRefresh(int kind, String host, boolean ssl, int port, String email, String pwd,
			String[] tokens) throws MessagingException {
		try {
			return connect(kind, host, ssl, port, email, pwd, tokens[0]);
		} catch (AuthenticationFailedException e) {
			if (kind != 1 || tokens[1] == null) {
				throw e;
			}
			try {
				tokens[0] = GoogleAuth.refreshAccessToken(tokens[1]);
			} catch (IOException refreshFailed) {
				AppLogger.logException(refreshFailed);
				throw e;
			}
			return connect(kind, host, ssl, port, email, pwd, tokens[0]);
		}
	}

	static void close(Store store) {
		if (store != null) {
			try {
				store.close();
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}
	}

	/**
	 * The folder holding the account config inside a profile folder, or null if it has none.
	 */
	public static File findEaDir(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File eaDir = new File(dir, EA_DIR_NAME);
		if (hasConfig(eaDir)) {
			return eaDir;
		}
		if (hasConfig(dir)) {
			return dir;
		}
		return null;
	}

	static boolean hasConfig(File dir) {
		return new File(dir, CONFIG_FILE_NAME).isFile() || new File(dir, CONFIG_FILE_NAME + "-old").isFile()
				|| new File(dir, CONFIG_FILE_NAME + "-temp").isFile();
	}

	/**
	 * The account config in a file; null if it is missing or not JSON.
	 */
	public static JSONObject readEasConfig(File configFile) {
		if (configFile == null || !configFile.isFile()) {
			return null;
		}
		try {
			String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
			return new JSONObject(text);
		} catch (Exception e) {
			AppLogger.logException(e);
			return null;
		}
	}

	/**
	 * Writes the account config through cfg-temp, keeping the previous one as cfg-old.
	 */
	static void writeEasConfig(File eaDir, JSONObject config) throws IOException {
		eaDir.mkdirs();
		File configFile = new File(eaDir, CONFIG_FILE_NAME);
		File tempFile = new File(eaDir, CONFIG_FILE_NAME + "-temp");
		File oldFile = new File(eaDir, CONFIG_FILE_NAME + "-old");
		Files.write(tempFile.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
		if (configFile.exists()) {
			Files.move(configFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(tempFile.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * An error text if a profile of this e-mail address exists already, else null.
	 */
	public static String findProfileByEmail(String email) {
		for (AppProfile appProfile : DatabaseManager2.getInstance().getAllProfiles()) {
			if (appProfile instanceof EmailAttachmentsProfile) {
				String address = ((EmailAttachmentsProfile) appProfile).getEmailAddress();
				if (address != null && address.equalsIgnoreCase(email)) {
					return "A profile for " + email + " exists already";
				}
			}
		}
		return null;
	}

	/**
	 * The database config of a profile whose folder is dir.
	 */
	public static String buildDbConfig(String dir, String email) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(DB_DIR, dir);
		jsonObject.put(DB_EMAIL, email);
		return jsonObject.toString();
	}

	/**
	 * Makes the folder of a new account's profile under parentDir and writes its account config;
	 * returns the profile folder.
	 */
	public static File createProfileFolder(File parentDir, int kind, String host, boolean ssl, int port,
			String email, String pwd, String accessTok, String refreshTok) throws IOException {
		String safeName = email.replaceAll("[\\\\/:*?\"<>|]", "_");
		File dir = new File(parentDir, safeName + "-" + ROOT_FOLDER_NAME);
		dir.mkdirs();
		JSONObject config = new JSONObject();
		config.put(CFG_KIND, kind);
		config.put(DP.getString(359), email);
		config.put(DP.getString(365), host);
		config.put(DP.getString(366), ssl);
		config.put(DP.getString(367), port);
		if (pwd != null) {
			config.put(DP.getString(368), pwd);
		}
		if (accessTok != null) {
			config.put(DP.getString(360), accessTok);
		}
		if (refreshTok != null) {
			config.put(DP.getString(362), refreshTok);
		}
		// the account added again in its old folder goes on from the mails downloaded there
		JSONObject old = readEasConfig(new File(new File(dir, EA_DIR_NAME), CONFIG_FILE_NAME));
		if (old != null && email.equalsIgnoreCase(old.optString(DP.getString(359)))) {
			config.putOpt(CFG_LAST_UID, old.opt(CFG_LAST_UID));
			config.putOpt(CFG_UID_VALIDITY, old.opt(CFG_UID_VALIDITY));
		}
		writeEasConfig(new File(dir, EA_DIR_NAME), config);
		return dir;
	}

	// ------------------------------------------------------------------ config

	@Override
	public void loadConfig(String config) throws Exception {
		this.dbConfig = config;
		JSONObject jsonObject = new JSONObject(config);
		profileDir = new File(jsonObject.getString(DB_DIR));
		emailAddress = jsonObject.optString(DB_EMAIL, null);
		File eaDir = findEaDir(profileDir);
		if (eaDir != null) {
			JSONObject easConfigJsonObject = readEasConfig(new File(eaDir, CONFIG_FILE_NAME));
			if (easConfigJsonObject == null) {
				easConfigJsonObject = readEasConfig(new File(eaDir, CONFIG_FILE_NAME + "-old"));
			}
			if (easConfigJsonObject == null) {
				easConfigJsonObject = readEasConfig(new File(eaDir, CONFIG_FILE_NAME + "-temp"));
			}
			if (easConfigJsonObject != null) {
				easConfig = easConfigJsonObject;
			}
		}
		if (emailAddress == null) {
			emailAddress = easConfig.optString(DP.getString(359), null);
		}
		loadMails();
	}

	@Override
	protected void initialize() {
		super.initialize();
		startSync();
	}

	@Override
	public String getTypeName() {
		return dbConfig;
	}

	public String getEasConfigJson() {
		synchronized (syncLock) {
			return easConfig.toString();
		}
	}

	/**
	 * Saves a changed account config (new password or tokens) and checks the account again.
	 */
	public void reloadFromConfig(JSONObject config) {
		try {
			synchronized (syncLock) {
				writeEasConfig(getEaDir(), config);
				easConfig = config;
			}
			setErrorStatus(ERROR_NONE);
			wakeSync();
		} catch (IOException e) {
			AppLogger.logException(e);
		}
	}

	File getEaDir() {
		return new File(profileDir, EA_DIR_NAME);
	}

	public int getKind() {
		return easConfig.optInt(CFG_KIND, easConfig.has(DP.getString(362)) ? 1 : 0);
	}

	public String getImapServer() {
		return easConfig.optString(DP.getString(365), "");
	}

	public boolean isSsl() {
		return easConfig.optBoolean(DP.getString(366), true);
	}

	public int getImapPort() {
		return easConfig.optInt(DP.getString(367), 993);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	String getPassword() {
		return easConfig.optString(DP.getString(368), null);
	}

	String getAccessToken() {
		return easConfig.optString(DP.getString(360), null);
	}

	public String getBkDirPath() {
		return profileDir != null ? profileDir.getAbsolutePath() : null;
	}

	@Override
	public String getProfileKey() {
		return emailAddress;
	}

	@Override
	public boolean canSearch() {
		return false;
	}

	@Override
	public boolean canEditNames() {
		return false;
	}

	@Override
	public boolean canUpload() {
		return false;
	}

	@Override
	public boolean canDownload() {
		return true;
	}

	@Override
	public int getMaxDepth() {
		// items are matched by their string id
		return 1;
	}

	@Override
	public String getErrorMessage(int errorStatus) {
		switch (errorStatus) {
			case ERROR_LOGIN:
				return "Login to " + emailAddress + " failed, please sign in again";
			case ERROR_CONNECTION:
				return "Can't reach " + getImapServer();
			default:
				return null;
		}
	}

	@Override
	public void showErrorDialog(int errorStatus, Stage ownerWindow) {
		if (errorStatus == ERROR_LOGIN) {
			showProfileSettings(ownerWindow);
		} else if (errorStatus != ERROR_NONE) {
			AppWindow.showAlert(javafx.scene.control.Alert.AlertType.ERROR, DP.getLabel(41), getErrorMessage(errorStatus),
					null, ownerWindow);
		}
	}

	// the sync's status, progress and errors go to the windows' sidebars too, on the FX thread

	@Override
	public void setStatusText(String statusText) {
		super.setStatusText(statusText);
		Platform.runLater(() -> AppWindowManager.getInstance().setProfileText(this, statusText));
	}

	@Override
	public void setProgressValue(double progressValue) {
		super.setProgressValue(progressValue);
		Platform.runLater(() -> AppWindowManager.getInstance().setProfileValue(this, progressValue));
	}

	@Override
	public void setErrorStatus(int errorStatus) {
		super.setErrorStatus(errorStatus);
		Platform.runLater(() -> {
			if (errorStatus == ERROR_NONE) {
				AppWindowManager.getInstance().notifyProfileUpdated(this);
			} else {
				AppWindowManager.getInstance().setProfileError(this, errorStatus);
			}
		});
	}

	/**
	 * The account's sign-in dialog: IMAP settings, or Google's sign-in for a Gmail account.
	 */
	public void showProfileSettings(Stage ownerStage) {
		try {
			if (getKind() == 1) {
				GoogleLoginController controller = new GoogleLoginController(this, ownerStage);
				AppWindow.loadWindowWithOwner(DP.getString(34), DP.getLabel(219), controller, true, ownerStage, null);
			} else {
				ImapSettingsController controller = new ImapSettingsController(this, ownerStage);
				AppWindow.loadWindowWithOwner(DP.getString(37), DP.getLabel(218), controller, false, ownerStage, null);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	// ------------------------------------------------------------------ detach

	/**
	 * 0: idle, 1: the profile is being removed.
	 */
	public int getDetachStatus() {
		return detachStatus;
	}

	/**
	 * Stops downloading and removes the profile; the downloaded files stay.
	 */
	public void startDetach() {
		if (detachStatus == 1) {
			return;
		}
		detachStatus = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				stopSync();
				// removing the profile updates the windows: on the FX thread
				Platform.runLater(() -> {
					try {
						LibraryManager.getInstance().saveProfile(EmailAttachmentsProfile.this);
					} catch (Throwable t) {
						AppLogger.logException(t);
					}
					detachStatus = 0;
				});
			}
		}).start();
	}

	// ------------------------------------------------------------------ download

	void startSync() {
		stopped = false;
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					syncNow();
					synchronized (syncLock) {
						try {
							syncLock.wait(SYNC_INTERVAL);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}, "mail-attachments-" + getProfileId());
		syncThread.setDaemon(true);
		syncThread.start();
	}

	void wakeSync() {
		synchronized (syncLock) {
			syncLock.notifyAll();
		}
	}

	void stopSync() {
		stopped = true;
		wakeSync();
	}

	/**
	 * Downloads the attachments of the mails that arrived since the last run and marks the mails
	 * gone from the server as deleted. Returns the number of mails saved, or -1 on an error (the
	 * profile's error status tells which).
	 */
	public int syncNow() {
		String host;
		boolean ssl;
		int port;
		int kind;
		String pwd;
		String accessTok;
		String[] tokens;
		synchronized (syncLock) {
			host = getImapServer();
			ssl = isSsl();
			port = getImapPort();
			kind = getKind();
			pwd = getPassword();
			accessTok = getAccessToken();
			tokens = new String[] { accessTok, easConfig.optString(DP.getString(362), null) };
		}
		Store store = null;
		Folder inbox = null;
		int saved = 0;
		try {
			setStatusText("Checking " + emailAddress);
			store = connectWithRefresh(kind, host, ssl, port, emailAddress, pwd, tokens);
			if (tokens[0] != null && !tokens[0].equals(accessTok)) {
				synchronized (syncLock) {
					easConfig.put(DP.getString(360), tokens[0]);
				}
			}
			inbox = store.getFolder(INBOX);
			inbox.open(Folder.READ_ONLY);
			UIDFolder uidFolder = (UIDFolder) inbox;
			long uidValidity = uidFolder.getUIDValidity();
			long lastUid;
			synchronized (syncLock) {
				lastUid = easConfig.optLong(CFG_LAST_UID, 0);
				if (easConfig.optLong(CFG_UID_VALIDITY, uidValidity) != uidValidity) {
					lastUid = 0;
				}
			}

			Message[] all = inbox.getMessages();
			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(UIDFolder.FetchProfileItem.UID);
			inbox.fetch(all, fetchProfile);

			Set<Long> serverUids = new HashSet<>();
			List<Message> newMessages = new ArrayList<>();
			for (Message message : all) {
				long uid = uidFolder.getUID(message);
				serverUids.add(uid);
				if (uid > lastUid) {
					newMessages.add(message);
				}
			}
			markDeleted(serverUids);

			long maxUid = lastUid;
			for (int i = 0; i < newMessages.size() && !stopped; i++) {
				Message message = newMessages.get(i);
				long uid = uidFolder.getUID(message);
				setProgressValue((double) i / newMessages.size());
				if (saveMessage(message, uid)) {
					saved++;
				}
				maxUid = Math.max(maxUid, uid);
				synchronized (syncLock) {
					easConfig.put(CFG_LAST_UID, maxUid);
					easConfig.put(CFG_UID_VALIDITY, uidValidity);
				}
			}
			synchronized (syncLock) {
				easConfig.put(CFG_LAST_UID, maxUid);
				easConfig.put(CFG_UID_VALIDITY, uidValidity);
				writeEasConfig(getEaDir(), easConfig);
			}
			setErrorStatus(ERROR_NONE);
			return saved;
		} catch (AuthenticationFailedException e) {
			AppLogger.logException(e);
			setErrorStatus(ERROR_LOGIN);
			return -1;
		} catch (Exception e) {
			AppLogger.logException(e);
			setErrorStatus(ERROR_CONNECTION);
			return -1;
		} finally {
			if (inbox != null && inbox.isOpen()) {
				try {
					inbox.close(false);
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
			close(store);
			setProgressValue(1);
			setStatusText(null);
		}
	}

	/**
	 * Saves the attachments of a mail in its folder with the mail's metadata; false if it has none.
	 */
	boolean saveMessage(Message message, long uid) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<>();
		collectAttachments(message, parts);
		if (parts.isEmpty()) {
			return false;
		}
		File mailDir = new File(profileDir, String.valueOf(uid));
		mailDir.mkdirs();
		List<String> names = new ArrayList<>();
		for (Part part : parts) {
			String name = safeFileName(MimeUtility.decodeText(part.getFileName()));
			File file = uniqueFile(mailDir, name);
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			names.add(file.getName());
		}
		Date received = message.getReceivedDate();
		if (received == null) {
			received = message.getSentDate();
		}
		if (received == null) {
			received = new Date();
		}
		JSONObject mail = new JSONObject();
		mail.put(MAIL_UID, uid);
		mail.put(MAIL_SUBJECT, message.getSubject() != null ? message.getSubject() : "");
		mail.put(MAIL_FROM, fromOf(message));
		mail.put(MAIL_RECEIVED, received.getTime());
		mail.put(MAIL_DELETED, false);
		mail.put(MAIL_ATTACHMENTS, new JSONArray(names));
		Files.write(new File(mailDir, MAIL_FILE_NAME).toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));

		EmailItem emailItem = toEmailItem(mail, mailDir);
		synchronized (emails) {
			emails.add(emailItem);
			attachmentNames.put(emailItem.getId(), names);
			sortEmails();
		}
		notifyRecent(emailItem);
		return true;
	}

	static void collectAttachments(Part part, List<Part> parts) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				collectAttachments(multipart.getBodyPart(i), parts);
			}
		} else if (part.getFileName() != null
				&& (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || !part.isMimeType("text/*"))) {
			parts.add(part);
		}
	}

	static String fromOf(Message message) throws MessagingException {
		Address[] from = message.getFrom();
		if (from == null || from.length == 0) {
			return "";
		}
		if (from[0] instanceof InternetAddress) {
			return ((InternetAddress) from[0]).toUnicodeString();
		}
		return from[0].toString();
	}

	static String safeFileName(String name) {
		String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		if (safe.isEmpty() || safe.equals(".") || safe.equals("..") || safe.equals(MAIL_FILE_NAME)) {
			safe = "attachment" + (safe.equals(MAIL_FILE_NAME) ? "-" + MAIL_FILE_NAME : "");
		}
		return safe;
	}

	static File uniqueFile(File dir, String name) {
		File file = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 2; file.exists(); i++) {
			file = new File(dir, base + " (" + i + ")" + ext);
		}
		return file;
	}

	void markDeleted(Set<Long> serverUids) {
		List<EmailItem> snapshot;
		synchronized (emails) {
			snapshot = new ArrayList<>(emails);
		}
		for (EmailItem emailItem : snapshot) {
			boolean deleted = !serverUids.contains(emailItem.getId() - ID_OFFSET);
			if (deleted != emailItem.isDeleted()) {
				emailItem.setDeleted(deleted);
				File mailFile = new File(emailItem.getStringParentId(), MAIL_FILE_NAME);
				try {
					JSONObject mail = readEasConfig(mailFile);
					if (mail != null) {
						mail.put(MAIL_DELETED, deleted);
						Files.write(mailFile.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					AppLogger.logException(e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ mails on disk

	/**
	 * Reads the mails saved in the profile folder.
	 */
	void loadMails() {
		List<EmailItem> loaded = new ArrayList<>();
		Map<Long, List<String>> loadedNames = new LinkedHashMap<>();
		File[] dirs = profileDir != null ? profileDir.listFiles() : null;
		if (dirs != null) {
			for (File dir : dirs) {
				JSONObject mail = readEasConfig(new File(dir, MAIL_FILE_NAME));
				if (mail != null) {
					try {
						EmailItem emailItem = toEmailItem(mail, dir);
						loaded.add(emailItem);
						loadedNames.put(emailItem.getId(), attachmentNamesOf(mail));
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			}
		}
		synchronized (emails) {
			emails.clear();
			attachmentNames.clear();
			emails.addAll(loaded);
			attachmentNames.putAll(loadedNames);
			sortEmails();
		}
	}

	static List<String> attachmentNamesOf(JSONObject mail) {
		JSONArray array = mail.optJSONArray(MAIL_ATTACHMENTS);
		List<String> names = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				names.add(array.getString(i));
			}
		}
		return names;
	}

	EmailItem toEmailItem(JSONObject mail, File mailDir) {
		long uid = mail.getLong(MAIL_UID);
		List<String> names = attachmentNamesOf(mail);
		EmailItem emailItem = new EmailItem();
		emailItem.setId(uid + ID_OFFSET);
		emailItem.setParentId(ROOT_ID);
		emailItem.setProfileId(getProfileId());
		emailItem.setStringId(uniqueIdOf(uid));
		emailItem.setUniqueId(uniqueIdOf(uid));
		emailItem.setStringParentId(mailDir.getAbsolutePath());
		emailItem.setSubject(mail.optString(MAIL_SUBJECT, ""));
		emailItem.setFrom(mail.optString(MAIL_FROM, ""));
		DateValue received = new DateValue(new Date(mail.optLong(MAIL_RECEIVED, mailDir.lastModified())));
		emailItem.setReceivedTime(received);
		emailItem.setCreatedAt(received);
		emailItem.setModifiedAt(received);
		emailItem.setDeleted(mail.optBoolean(MAIL_DELETED, false));
		emailItem.setAttachmentsCount(names.size());
		emailItem.setName(names.isEmpty() ? emailItem.getSubject() : names.get(0));
		emailItem.setFile(false);
		emailItem.setType(FileTypeIcons.EMAIL_ATTACHMENT_TYPE);
		if (!names.isEmpty()) {
			// the mail shows as its first attachment
			File first = new File(mailDir, names.get(0));
			emailItem.setLocation(first.getAbsolutePath());
			emailItem.setContentType(FileSystemProfile.contentTypeOf(first.getName()));
			emailItem.setSize(first.length());
		}
		return emailItem;
	}

	static String uniqueIdOf(long uid) {
		return "mail-" + uid;
	}

	void sortEmails() {
		Collections.sort(emails, (a, b) -> Long.compare(b.getReceivedTime().getTimeMillis(),
				a.getReceivedTime().getTimeMillis()));
	}

	List<EmailItem> snapshot(boolean alsoIncludeDeleted) {
		List<EmailItem> list = new ArrayList<>();
		synchronized (emails) {
			for (EmailItem emailItem : emails) {
				if (alsoIncludeDeleted || !emailItem.isDeleted()) {
					list.add(emailItem);
				}
			}
		}
		return list;
	}

	/**
	 * The attachments of a mail.
	 */
	public AttachmentItem[] listAttachments(EmailItem emailItem) {
		List<String> names;
		synchronized (emails) {
			names = attachmentNames.get(emailItem.getId());
		}
		if (names == null) {
			return new AttachmentItem[0];
		}
		File mailDir = new File(emailItem.getStringParentId());
		List<AttachmentItem> items = new ArrayList<>();
		for (String name : names) {
			File file = new File(mailDir, name);
			AttachmentItem item = new AttachmentItem();
			item.setEmailItem(emailItem);
			item.setProfileId(getProfileId());
			item.setParentId(emailItem.getId());
			item.setName(name);
			item.setFile(true);
			item.setLocation(file.getAbsolutePath());
			item.setStringId(file.getAbsolutePath());
			item.setStringParentId(emailItem.getStringId());
			ContentTypeInfo contentType = FileSystemProfile.contentTypeOf(name);
			item.setContentType(contentType);
			int fileType = contentType.getFileType();
			item.setType(fileType < FileTypeIcons.DEFAULT_TYPE ? FileTypeIcons.DEFAULT_TYPE : fileType);
			item.setSize(file.length());
			item.setCreatedAt(emailItem.getReceivedTime());
			item.setModifiedAt(new DateValue(new Date(file.lastModified())));
			item.setDeleted(emailItem.isDeleted() || !file.exists());
			items.add(item);
		}
		return items.toArray(new AttachmentItem[0]);
	}

	/**
	 * The attachment files of a mail or an attachment.
	 */
	public List<File> getAttachmentFiles(FileItem fileItem) {
		List<File> files = new ArrayList<>();
		if (fileItem instanceof EmailItem) {
			for (AttachmentItem item : listAttachments((EmailItem) fileItem)) {
				File file = new File(item.getLocation());
				if (file.exists()) {
					files.add(file);
				}
			}
		} else if (fileItem != null && fileItem.getLocation() != null) {
			File file = new File(fileItem.getLocation());
			if (file.exists()) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * A page of mails next to a reference mail, newest first: toward older ones (toOldest) or
	 * newer ones; without a reference, the newest (toOldest) or none. Returns {EmailItem[],
	 * Boolean more mails exist beyond the page}.
	 */
	public Object[] getNearbyEmails(EmailItem refItem, int pageSize, boolean includeRef, boolean toOldest,
			boolean alsoIncludeDeleted) {
		List<EmailItem> list = snapshot(alsoIncludeDeleted);
		int refIndex = -1;
		if (refItem != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == refItem.getId()) {
					refIndex = i;
					break;
				}
			}
		}
		List<EmailItem> page;
		boolean more;
		if (toOldest) {
			int start = refItem == null ? 0 : (refIndex < 0 ? list.size() : refIndex + (includeRef ? 0 : 1));
			int end = Math.min(list.size(), start + pageSize);
			page = start < end ? list.subList(start, end) : new ArrayList<>();
			more = end < list.size();
		} else {
			int end = refItem == null || refIndex < 0 ? 0 : refIndex + (includeRef ? 1 : 0);
			int start = Math.max(0, end - pageSize);
			page = list.subList(start, end);
			more = start > 0;
		}
		return new Object[] { page.toArray(new EmailItem[0]), Boolean.valueOf(more) };
	}

	/**
	 * The mails of a time frame (see getDataLoadOptions), newest first.
	 */
	public EmailItem[] listEmails(int dataLoadType, int month, int year, boolean alsoIncludeDeleted) {
		long[] range = getLoadRange(dataLoadType, month, year);
		List<EmailItem> list = new ArrayList<>();
		for (EmailItem emailItem : snapshot(alsoIncludeDeleted)) {
			long time = emailItem.getReceivedTime().getTimeMillis();
			if (time >= range[0] && time <= range[1]) {
				list.add(emailItem);
			}
		}
		return list.toArray(new EmailItem[0]);
	}

	/**
	 * {from, to} (epoch ms) of a time frame that ends now; {0, 0} for a month's frame.
	 */
	public long[] getLoadRange(int dataLoadType) {
		if (dataLoadType < LOAD_TODAY || dataLoadType > LOAD_ALL) {
			return new long[] { 0, 0 };
		}
		return getLoadRange(dataLoadType, 0, 0);
	}

	long[] getLoadRange(int dataLoadType, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		switch (dataLoadType) {
			case LOAD_TODAY:
				break;
			case LOAD_7_DAYS:
				calendar.add(Calendar.DAY_OF_MONTH, -7);
				break;
			case LOAD_30_DAYS:
				calendar.add(Calendar.DAY_OF_MONTH, -30);
				break;
			case LOAD_90_DAYS:
				calendar.add(Calendar.DAY_OF_MONTH, -90);
				break;
			case LOAD_365_DAYS:
				calendar.add(Calendar.DAY_OF_MONTH, -365);
				break;
			case LOAD_MONTH: {
				calendar.set(year, month, 1);
				long from = calendar.getTimeInMillis();
				calendar.add(Calendar.MONTH, 1);
				return new long[] { from, calendar.getTimeInMillis() - 1 };
			}
			default:
				return new long[] { 1, Long.MAX_VALUE };
		}
		return new long[] { calendar.getTimeInMillis(), Long.MAX_VALUE };
	}

	/**
	 * The time frames offered: {label, type, month, year}; the fixed frames, then each month that
	 * has mails, newest first.
	 */
	public List<Object[]> getDataLoadOptions() {
		List<Object[]> options = new ArrayList<>();
		options.add(new Object[] { "Today", LOAD_TODAY, 0, 0 });
		options.add(new Object[] { "Last 7 days", LOAD_7_DAYS, 0, 0 });
		options.add(new Object[] { "Last 30 days", LOAD_30_DAYS, 0, 0 });
		options.add(new Object[] { "Last 90 days", LOAD_90_DAYS, 0, 0 });
		options.add(new Object[] { "Last 365 days", LOAD_365_DAYS, 0, 0 });
		options.add(new Object[] { "All", LOAD_ALL, 0, 0 });
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
		Set<String> seen = new HashSet<>();
		Calendar calendar = Calendar.getInstance();
		for (EmailItem emailItem : snapshot(true)) {
			calendar.setTimeInMillis(emailItem.getReceivedTime().getTimeMillis());
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			if (seen.add(year + "-" + month)) {
				options.add(new Object[] { format.format(calendar.getTime()), LOAD_MONTH, month, year });
			}
		}
		return options;
	}

	/**
	 * The view of a mail item: its attachments for a mail (or an attachment's mail), the mails of
	 * the last chosen time frame for the root.
	 */
	public BaseItemView populateAttachmentItem(FileItem fileItem, AppWindowController appWindow) {
		if (fileItem instanceof EmailItem) {
			return new EmailAttachmentsCollection(this, (EmailItem) fileItem);
		}
		if (fileItem instanceof AttachmentItem) {
			return new EmailAttachmentsCollection(this, ((AttachmentItem) fileItem).getEmailItem());
		}
		int dataLoadType = LOAD_30_DAYS;
		int month = 0;
		int year = 0;
		if (appWindow != null) {
			Object type = appWindow.getAttribute(MultiEmailItemsCollection.LAST_SEL_DATA_LOAD_TYPE_KEY);
			Object lastMonth = appWindow.getAttribute(MultiEmailItemsCollection.LAST_SEL_MONTH_KEY);
			Object lastYear = appWindow.getAttribute(MultiEmailItemsCollection.LAST_SEL_YEAR_KEY);
			if (type instanceof Integer && lastMonth instanceof Integer && lastYear instanceof Integer) {
				dataLoadType = (Integer) type;
				month = (Integer) lastMonth;
				year = (Integer) lastYear;
			}
		}
		return new MultiEmailItemsCollection(this, dataLoadType, month, year);
	}

	// ------------------------------------------------------------------ recent arrivals

	void notifyRecent(EmailItem emailItem) {
		DatedName datedName = new DatedName(emailItem.getUniqueId(), emailItem.getReceivedTime().getTimeMillis());
		List<List<DatedName>> queues;
		synchronized (recentQueues) {
			queues = new ArrayList<>(recentQueues);
		}
		for (List<DatedName> queue : queues) {
			if (queue instanceof javafx.collections.ObservableList) {
				// a view's queue: its listeners update the view, on the FX thread
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						synchronized (queue) {
							queue.add(datedName);
						}
					}
				});
			} else {
				synchronized (queue) {
					queue.add(datedName);
				}
			}
		}
	}

	/**
	 * Registers a queue that gets each newly downloaded mail; the queue is the handle.
	 */
	@Override
	public Object takeRecentItem(List<DatedName> recentItemsQueue) {
		synchronized (recentQueues) {
			recentQueues.add(recentItemsQueue);
		}
		return recentItemsQueue;
	}

	@Override
	public void restoreRecentItem(Object item, List<DatedName> recentItemsQueue) {
		synchronized (recentQueues) {
			recentQueues.remove(item);
			recentQueues.remove(recentItemsQueue);
		}
	}

	@Override
	public void pruneRecentItems(int daysBack, List<DatedName> recentItemsQueue) {
		long limit = System.currentTimeMillis() - daysBack * 24L * 3600 * 1000;
		synchronized (recentItemsQueue) {
			recentItemsQueue.removeIf(datedName -> datedName.getTime() < limit);
		}
	}

	// ------------------------------------------------------------------ AppProfile

	@Override
	public FileItem createFileItem() {
		return new FileItem();
	}

	@Override
	public void registerFileItem(FileItem child) {
	}

	@Override
	public FileItem getParentFileItem(FileItem fileItem) throws FolderExistsException {
		// a mail account has no folders to add
		return null;
	}

	@Override
	public FileItem updateFileItem(FileItem fileItem, Map<String, Object> additionalConfigs, Integer newType,
			String newName, FileItem parentFileItem, Tag[] tags, String[] keywords, AttributeValue[] attributeValues)
			throws ItemModifyException {
		throw new ItemModifyException();
	}

	/**
	 * Renames an attachment file.
	 */
	@Override
	public void renameFileItem(FileItem fileItem, String newName, Mapper<String, Void> callback)
			throws ItemModifyException {
		if (!(fileItem instanceof AttachmentItem) || AppWindow.isBlank(newName)) {
			throw new ItemModifyException();
		}
		AttachmentItem item = (AttachmentItem) fileItem;
		File file = new File(item.getLocation());
		File newFile = new File(file.getParentFile(), safeFileName(newName));
		if (!file.exists() || newFile.exists() || !file.renameTo(newFile)) {
			throw new ItemModifyException();
		}
		EmailItem emailItem = item.getEmailItem();
		File mailFile = new File(emailItem.getStringParentId(), MAIL_FILE_NAME);
		JSONObject mail = readEasConfig(mailFile);
		if (mail != null) {
			JSONArray array = mail.optJSONArray(MAIL_ATTACHMENTS);
			List<String> names = new ArrayList<>();
			for (int i = 0; array != null && i < array.length(); i++) {
				String name = array.getString(i);
				names.add(name.equals(file.getName()) ? newFile.getName() : name);
			}
			mail.put(MAIL_ATTACHMENTS, new JSONArray(names));
			try {
				Files.write(mailFile.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				AppLogger.logException(e);
			}
			synchronized (emails) {
				attachmentNames.put(emailItem.getId(), names);
				for (EmailItem known : emails) {
					if (known.getId() == emailItem.getId()) {
						if (!names.isEmpty()) {
							known.setName(names.get(0));
							known.setLocation(new File(mailFile.getParentFile(), names.get(0)).getAbsolutePath());
						}
					}
				}
			}
		}
		item.setName(newFile.getName());
		item.setLocation(newFile.getAbsolutePath());
		item.setStringId(newFile.getAbsolutePath());
		if (callback != null) {
			callback.apply("done");
		}
	}

	/**
	 * Tags go on the attachment files, as for any local file.
	 */
	@Override
	public int addTag(FileItem fileItem, Tag tag) throws ItemModifyException {
		return DatabaseManager2.getInstance().getRootProfile().addTag(fileItem, tag);
	}

	@Override
	public int removeTag(FileItem fileItem, Tag tag) throws ItemModifyException {
		return DatabaseManager2.getInstance().getRootProfile().removeTag(fileItem, tag);
	}

	@Override
	public boolean isFolder(FileItem src) {
		return !src.isFile();
	}

	@Override
	public boolean deleteFileItems(FileItem[] fileItems) throws ItemModifyException {
		return false;
	}

	@Override
	public boolean shareFileItems(long ownerHandle, boolean delete, FileItem[] fileItems) {
		return false;
	}

	@Override
	public void loadThumbnail(FileItem fileItem, ImageView imageView, int width, int height, int maxWidth,
			int maxHeight, boolean useCache, boolean forceReload, Callback<Image, Void> callback) {
		if (fileItem.getLocation() != null) {
			DatabaseManager2.getInstance().getRootProfile().loadThumbnail(fileItem, imageView, width, height,
					maxWidth, maxHeight, useCache, forceReload, callback);
		} else if (callback != null) {
			callback.call(null);
		}
	}

	@Override
	public void loadIcon(FileItem fileItem, ImageView imageView, int typeCode) {
		Image icon = fileItem.isFile() ? FileTypeIcons.getSmallIcon(fileItem) : FileTypeIcons.EMAIL_ATTACHMENT_ICON_16;
		if (icon != null) {
			imageView.setImage(icon);
		}
	}

	/**
	 * Opens an attachment (or a mail's first attachment) with the desktop's handler.
	 */
	@Override
	public void editFileItem(FileItem fileItem) {
		if (fileItem.getLocation() != null) {
			DatabaseManager2.getInstance().getRootProfile().editFileItem(fileItem);
		}
	}

	@Override
	public boolean isEditable(FileItem fileItem) {
		return fileItem instanceof AttachmentItem;
	}

	@Override
	public void recordAction(FileItem fileItem, String action) {
	}

	@Override
	public ActionRecord[] getAvailableActions(FileItem fileItem) {
		return new ActionRecord[0];
	}

	@Override
	public FileItem getRootFileItem() {
		FileItem fileItem = createFileItem();
		fileItem.setId(ROOT_ID);
		fileItem.setParentId(0);
		fileItem.setProfileId(getProfileId());
		fileItem.setName(emailAddress != null ? emailAddress : "");
		fileItem.setStringId(profileDir != null ? profileDir.getAbsolutePath() : null);
		fileItem.setFile(false);
		fileItem.setType(FileTypeIcons.EMAIL_ATTACHMENT_ALT_TYPE);
		fileItem.setUnModifiable(true);
		return fileItem;
	}

	@Override
	public FileItem[] getRootFileItems() {
		return new FileItem[] { getRootFileItem() };
	}

	@Override
	public FileItem getFileItemById(long id, int loadType) {
		if (id == ROOT_ID) {
			return getRootFileItem();
		}
		synchronized (emails) {
			for (EmailItem emailItem : emails) {
				if (emailItem.getId() == id) {
					return emailItem;
				}
			}
		}
		return null;
	}

	/**
	 * A mail by its unique id, or an attachment by its file's path.
	 */
	@Override
	public FileItem getFileItemByPath(String pathOrStringId, int loadType) {
		if (pathOrStringId == null) {
			return null;
		}
		List<EmailItem> list = snapshot(true);
		for (EmailItem emailItem : list) {
			if (pathOrStringId.equals(emailItem.getUniqueId())) {
				return emailItem;
			}
		}
		File file = new File(pathOrStringId);
		File mailDir = file.getParentFile();
		if (mailDir != null) {
			for (EmailItem emailItem : list) {
				if (mailDir.getAbsolutePath().equals(emailItem.getStringParentId())) {
					for (AttachmentItem item : listAttachments(emailItem)) {
						if (item.getLocation().equals(file.getAbsolutePath())) {
							return item;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The root lists the mails, a mail its attachments.
	 */
	@Override
	public FileItem[] getChildFileItems(FileItem parentFileItem) {
		if (parentFileItem instanceof EmailItem) {
			return listAttachments((EmailItem) parentFileItem);
		}
		if (parentFileItem.getId() == ROOT_ID) {
			return snapshot(false).toArray(new FileItem[0]);
		}
		return new FileItem[0];
	}

	@Override
	public void reloadFileItem(FileItem fileItem, int loadType) {
		flushFileItem(fileItem);
	}

	/**
	 * Brings a mail item up to date with the downloaded mail (deleted flag, attachments).
	 */
	@Override
	public void flushFileItem(FileItem fileItem) {
		if (fileItem instanceof EmailItem) {
			FileItem known = getFileItemById(fileItem.getId(), LOAD_CACHED);
			if (known instanceof EmailItem && known != fileItem) {
				EmailItem emailItem = (EmailItem) fileItem;
				emailItem.setDeleted(((EmailItem) known).isDeleted());
				emailItem.setAttachmentsCount(((EmailItem) known).getAttachmentsCount());
				emailItem.setName(known.getName());
				emailItem.setLocation(known.getLocation());
			}
		}
	}

	@Override
	public int getFileIdByPath(String pathOrStringId) {
		return 0;
	}

	@Override
	public boolean setOption(String pathOrStringId, boolean recursively) {
		return false;
	}

	@Override
	public boolean clearOption(String pathOrStringId, boolean recursively) {
		return false;
	}

	@Override
	public ProfileSearcher createSearchTask(SearchInfo searchInfo, SearchCallback callbackObject) {
		return null;
	}

	@Override
	public FileItem getParentOf(FileItem fileItem) {
		if (fileItem instanceof AttachmentItem) {
			return ((AttachmentItem) fileItem).getEmailItem();
		}
		if (fileItem instanceof EmailItem) {
			return getRootFileItem();
		}
		return null;
	}

	@Override
	public boolean canDelete(FileItem fileItem) {
		return false;
	}

	@Override
	public boolean canShare(FileItem fileItem) {
		return false;
	}

	@Override
	public boolean canOpen(FileItem fileItem) {
		return fileItem.getLocation() != null && new File(fileItem.getLocation()).exists();
	}

	@Override
	public boolean canCopy(FileItem fileItem) {
		return canOpen(fileItem);
	}

	@Override
	public String getDisplayPath(FileItem fileItem) {
		return fileItem.getLocation() != null ? fileItem.getLocation() : fileItem.getName();
	}

	@Override
	public String generateFileName(FileItem parent, String name, String type) {
		return null;
	}

	@Override
	public FileItem findFileItem(int profileId, FileItem parentFileItem, String namePath,
			StringBuilder backReference) {
		backReference.append("A mail account holds no new documents");
		return null;
	}

	@Override
	public List<Object[]> getInitialRows() {
		return new ArrayList<Object[]>();
	}
}
