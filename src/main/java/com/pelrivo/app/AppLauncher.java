package com.pelrivo.app;

/**
 *   Starts the application; create() picks the implementation for an app id.
 */

public abstract class AppLauncher {
    public abstract void start();

    public static AppLauncher create(int appId) {
        AppLauncher appImpl = null;

        switch (appId) {
            case 3:
                appImpl = new ShowDefaultViewAction();
            	break;

            case 5:
                appImpl = new OpenAttachmentsAction();
            	break;

        }
        return appImpl;
    }
}
