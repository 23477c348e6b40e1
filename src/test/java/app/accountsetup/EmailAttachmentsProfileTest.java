package app.accountsetup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.files.AppWindowController;
import app.files.AppWindowManager;
import app.files.FileItem;
import app.files.MainView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.icegreen.greenmail.user.GreenMailUser;
import com.pelrivo.app.DP;
import com.pelrivo.app.FxTestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import javafx.scene.control.Hyperlink;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail account profile against a local IMAP server (GreenMail on the loopback address).
 */
class EmailAttachmentsProfileTest {

	static final String EMAIL = "alice@example.test";
	static final String PASSWORD = "secret";
	static final long DAY = 24L * 3600 * 1000;

	@TempDir
	static Path home;

	@TempDir
	Path tmp;

	GreenMail greenMail;
	GreenMailUser user;
	int port;

	@BeforeAll
	static void app() throws Exception {
		// the profile reports to the windows on the FX thread
		FxTestSupport.startAsApp5(home);
	}

	@BeforeEach
	void startServer() throws Exception {
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		greenMail.start();
		user = greenMail.setUser(EMAIL, EMAIL, PASSWORD);
		port = greenMail.getImap().getPort();
	}

	@AfterEach
	void stopServer() {
		greenMail.stop();
	}

	void deliver(String subject, Date received, String... attachmentNames) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("bob@example.test", "Bob"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
		message.setSubject(subject);
		message.setSentDate(received);
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see attached");
		multipart.addBodyPart(text);
		for (String name : attachmentNames) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(("data of " + name).getBytes(),
					"application/octet-stream")));
			attachment.setFileName(name);
			attachment.setDisposition(MimeBodyPart.ATTACHMENT);
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		message.saveChanges();
		greenMail.getManagers().getImapHostManager().getInbox(user).appendMessage(message, new Flags(), received);
	}

	File profileFolder() throws Exception {
		return EmailAttachmentsProfile.createProfileFolder(tmp.toFile(), 0, "127.0.0.1", false, port, EMAIL, PASSWORD,
				null, null);
	}

	EmailAttachmentsProfile newProfile() throws Exception {
		File dir = profileFolder();
		EmailAttachmentsProfile profile = new EmailAttachmentsProfile();
		profile.setProfileId(5);
		profile.setProfileType(1000);
		profile.loadConfig(EmailAttachmentsProfile.buildDbConfig(dir.getAbsolutePath(), EMAIL));
		return profile;
	}

	/** The account as the add-account dialog adds it: AppProfile.createProfile, which starts its sync. */
	EmailAttachmentsProfile addedProfile(int id) throws Exception {
		return (EmailAttachmentsProfile) AppProfile.createProfile(id, 1000,
				EmailAttachmentsProfile.buildDbConfig(profileFolder().getAbsolutePath(), EMAIL));
	}

	static String[] names(FileItem[] fileItems) {
		return Arrays.stream(fileItems).map(FileItem::getName).toArray(String[]::new);
	}

	@Test
	void testConnectionCountsTheInboxAndReportsAWrongPassword() throws Exception {
		deliver("one", new Date());
		Object[] out = new Object[1];
		assertNull(EmailAttachmentsProfile.testConnection(0, "127.0.0.1", false, port, EMAIL, PASSWORD, null, null, out));
		assertEquals(1L, out[0]);

		String error = EmailAttachmentsProfile.testConnection(0, "127.0.0.1", false, port, EMAIL, "wrong", null, null,
				new Object[1]);
		assertNotNull(error);
		assertTrue(error.contains(EMAIL), error);
	}

	@Test
	void downloadsTheAttachmentsIntoTheProfileFolderAndListsThem() throws Exception {
		long now = System.currentTimeMillis();
		deliver("Invoice", new Date(now - 3 * DAY), "invoice.pdf");
		deliver("no attachment", new Date(now - 2 * DAY));
		deliver("Photos", new Date(now - DAY), "a.jpg", "b.jpg");

		EmailAttachmentsProfile profile = newProfile();
		List<DatedName> arrivals = new ArrayList<>();
		Object handle = profile.takeRecentItem(arrivals);
		assertEquals(2, profile.syncNow());
		assertEquals(0, profile.getErrorStatus());
		profile.restoreRecentItem(handle, arrivals);

		// the files are in the profile's folder
		File dir = new File(profile.getBkDirPath());
		assertTrue(dir.getName().endsWith(EmailAttachmentsProfile.ROOT_FOLDER_NAME));
		assertNotNull(EmailAttachmentsProfile.findEaDir(dir));

		// as MultiEmailItemsCollection lists them: newest first
		EmailItem[] emails = profile.listEmails(EmailAttachmentsProfile.LOAD_7_DAYS, 0, 0, false);
		assertEquals(2, emails.length);
		assertEquals("Photos", emails[0].getSubject());
		assertEquals("Invoice", emails[1].getSubject());
		assertTrue(emails[0].getFrom().contains("bob@example.test"));
		assertEquals(2, emails[0].getAttachmentsCount());
		assertEquals(2, arrivals.size());

		// as EmailAttachmentsCollection lists a mail's attachments
		AttachmentItem[] attachments = profile.listAttachments(emails[0]);
		assertArrayEquals(new String[] { "a.jpg", "b.jpg" }, names(attachments));
		File a = new File(attachments[0].getLocation());
		assertEquals(dir, a.getParentFile().getParentFile());
		assertEquals("data of a.jpg", new String(Files.readAllBytes(a.toPath())));
		assertEquals(2, profile.getAttachmentFiles(emails[0]).size());
		assertEquals(emails[0], attachments[0].getEmailItem());

		// as EmailAttachmentsView pages them
		Object[] page = profile.getNearbyEmails(null, 1, false, true, false);
		assertArrayEquals(new String[] { "Photos" },
				Arrays.stream((EmailItem[]) page[0]).map(EmailItem::getSubject).toArray());
		assertEquals(Boolean.TRUE, page[1]);
		page = profile.getNearbyEmails(emails[0], 1, false, true, false);
		assertArrayEquals(new String[] { "Invoice" },
				Arrays.stream((EmailItem[]) page[0]).map(EmailItem::getSubject).toArray());
		assertEquals(Boolean.FALSE, page[1]);
		page = profile.getNearbyEmails(emails[1], 50, false, false, false);
		assertEquals(1, ((EmailItem[]) page[0]).length);

		// a mail and an attachment are found again by their keys
		assertEquals(emails[1].getId(), profile.getFileItemByPath(emails[1].getUniqueId(), 0).getId());
		assertTrue(profile.getFileItemByPath(a.getAbsolutePath(), 0) instanceof AttachmentItem);

		// nothing new on the next run; a new profile over the folder reads the same mails
		assertEquals(0, profile.syncNow());
		EmailAttachmentsProfile reloaded = new EmailAttachmentsProfile();
		reloaded.loadConfig(profile.getTypeName());
		assertEquals(2, reloaded.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, false).length);
		assertEquals("127.0.0.1", reloaded.getImapServer());
		assertEquals(port, reloaded.getImapPort());
		assertFalse(reloaded.isSsl());
	}

	@Test
	void aMailGoneFromTheServerIsMarkedDeleted() throws Exception {
		deliver("keep", new Date(), "k.txt");
		deliver("drop", new Date(), "d.txt");
		EmailAttachmentsProfile profile = newProfile();
		assertEquals(2, profile.syncNow());

		// the second mail is expunged on the server
		com.icegreen.greenmail.store.MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(user);
		long dropUid = inbox.getMessageUids()[1];
		inbox.getMessage(dropUid).setFlag(Flags.Flag.DELETED, true);
		inbox.expunge();

		assertEquals(0, profile.syncNow());
		assertEquals(1, profile.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, false).length);
		EmailItem[] all = profile.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, true);
		assertEquals(2, all.length);
		assertEquals(1, Arrays.stream(all).filter(EmailItem::isDeleted).count());
	}

	@Test
	void aWrongPasswordIsAnErrorOfTheProfile() throws Exception {
		deliver("one", new Date(), "x.txt");
		EmailAttachmentsProfile profile = newProfile();
		org.json.JSONObject config = new org.json.JSONObject(profile.getEasConfigJson());
		config.put(com.pelrivo.app.DP.getString(368), "wrong");
		profile.reloadFromConfig(config);

		assertEquals(-1, profile.syncNow());
		assertEquals(EmailAttachmentsProfile.ERROR_LOGIN, profile.getErrorStatus());
		assertNotNull(profile.getErrorMessage(profile.getErrorStatus()));
		assertEquals(0, profile.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, true).length);
	}

	@Test
	void aLoginErrorOfALaterSyncShowsInTheSidebar() throws Exception {
		deliver("one", new Date(), "x.txt");
		EmailAttachmentsProfile profile = addedProfile(7);
		MainView mainView = FxTestSupport.onFx(() -> {
			MainView view = new MainView(new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null)), null);
			AppWindowManager.getInstance().registerAppWindow(view.getAppWindow());
			AppWindowManager.getInstance().notifyProfileAdded(profile);
			return view;
		});
		// the sync that createProfile started is over once the mail is in and its status gone
		for (int i = 0; i < 200 && (profile.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, true).length == 0
				|| profile.getStatusText() != null); i++) {
			Thread.sleep(50);
		}

		JSONObject config = new JSONObject(profile.getEasConfigJson());
		config.put(DP.getString(368), "wrong");
		profile.reloadFromConfig(config);
		assertEquals(-1, profile.syncNow());
		Hyperlink link = FxTestSupport.onFx(() -> (Hyperlink) mainView.getMailItems()[0].lookup(".hyperlink"));
		assertNotNull(link);
		assertEquals(profile.getErrorMessage(EmailAttachmentsProfile.ERROR_LOGIN), link.getText());
	}

	@Test
	void anAccountAddedAgainInItsFolderDownloadsNothingNew() throws Exception {
		deliver("Photos", new Date(), "a.jpg");
		assertEquals(1, newProfile().syncNow());

		// removed, then added again in the same folder: neither its own sync nor this one saves a copy
		EmailAttachmentsProfile again = addedProfile(6);
		assertEquals(0, again.syncNow());
		EmailItem[] emails = again.listEmails(EmailAttachmentsProfile.LOAD_ALL, 0, 0, true);
		assertEquals(1, emails.length);
		String[] files = new File(emails[0].getStringParentId()).list();
		Arrays.sort(files);
		assertArrayEquals(new String[] { "a.jpg", EmailAttachmentsProfile.MAIL_FILE_NAME }, files);
		assertArrayEquals(new String[] { "a.jpg" }, names(again.listAttachments(emails[0])));
	}
}
