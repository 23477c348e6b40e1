package app.accountsetup;

import app.toolkit.AppLogger;
import com.pelrivo.dp.AppWindow;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Sign-in to Dropbox (OAuth code flow without redirect: Dropbox shows the code, the login
 * dialog reads it) and the API client of an access token, through dropbox-core-sdk. The app's
 * Dropbox key and secret are not part of the sources: they are read from the system properties
 * "dropbox.app.key" and "dropbox.app.secret".
 */
public class DropboxAuth {

	/** client identifier of the API requests; also the extension of the per-item config files */
	public static final String APP_NAME = "dpfiles";

	static DbxRequestConfig requestConfig() {
		return DbxRequestConfig.newBuilder(APP_NAME).build();
	}

	static DbxWebAuth webAuth() {
		String key = System.getProperty("dropbox.app.key");
		String secret = System.getProperty("dropbox.app.secret");
		if (AppWindow.isBlank(key) || AppWindow.isBlank(secret)) {
			return null;
		}
		return new DbxWebAuth(requestConfig(), new DbxAppInfo(key, secret));
	}

	/**
	 * The page where the user lets the app use the account; null without the app's key.
	 */
	public static String getAuthorizeUrl() {
		DbxWebAuth webAuth = webAuth();
		if (webAuth == null) {
			return null;
		}
		return webAuth.authorize(DbxWebAuth.newRequestBuilder().withNoRedirect().build());
	}

	/**
	 * The access token for the code Dropbox showed; null if it is refused.
	 */
	public static String exchangeCodeForToken(String authorizationCode) {
		DbxWebAuth webAuth = webAuth();
		if (webAuth == null || AppWindow.isBlank(authorizationCode)) {
			return null;
		}
		try {
			DbxAuthFinish authFinish = webAuth.finishFromCode(authorizationCode.trim());
			return authFinish.getAccessToken();
		} catch (Exception e) {
			AppLogger.logException(e);
			return null;
		}
	}

	/**
	 * The API client of an access token; null without a token.
	 */
	public static DbxClientV2 createClient(String accessToken) {
		if (AppWindow.isBlank(accessToken)) {
			return null;
		}
		return new DbxClientV2(requestConfig(), accessToken);
	}
}
