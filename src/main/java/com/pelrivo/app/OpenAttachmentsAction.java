package com.pelrivo.app;

import app.accountsetup.AppProfile;
import app.accountsetup.EmailAttachmentsProfile;
import app.files.AppWindowManager;
import app.files.AppWindowManager.AppWindowInitials;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.ui.itemview.RootFolder;

public class OpenAttachmentsAction extends AppLauncher {

	public OpenAttachmentsAction() {

	}

	@Override
	public void start() {
		AppProfile[] appProfiles = DatabaseManager2.getInstance().getAdditionalProfiles();
		EmailAttachmentsProfile emailAttachmentsProfile = null;
		for (AppProfile appProfile : appProfiles) {
			if (appProfile.canDownload()) {
				emailAttachmentsProfile = (EmailAttachmentsProfile) appProfile;
				break;
			}
		}

		if (emailAttachmentsProfile != null) {
			FileItem rootFileItem = emailAttachmentsProfile.getRootFileItem();
			AppWindowManager.getInstance().openAppWindow(AppWindowInitials.forFileItem(rootFileItem));
		} else {
			AppWindowManager.getInstance().openAppWindow(AppWindowInitials.forResults(new RootFolder()));
		}
	}
}
