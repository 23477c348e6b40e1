package com.pelrivo.app;

import app.files.AppWindowManager;
import app.files.AppWindowManager.AppWindowInitials;

public class ShowDefaultViewAction extends AppLauncher {

	public ShowDefaultViewAction() {

	}

	@Override
	public void start() {
		AppWindowManager.getInstance().openAppWindow(AppWindowInitials.createDefault());
	}
}
