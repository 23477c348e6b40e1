package app.accountsetup;

import app.toolkit.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import org.json.JSONObject;

/**
 * Sign-in to a Google account for its mail (OAuth code flow with a loopback redirect that the
 * login dialog watches) through google-api-client. The app's client id and secret are not part of
 * the sources: they are read from the system properties "google.client.id" and
 * "google.client.secret".
 */
public class GoogleAuth {

	public static final String redirectUri = "http://localhost";

	static final List<String> SCOPES = Arrays.asList("https://mail.google.com/", "email", "profile");
	static final String USER_INFO_URL = "https://openidconnect.googleapis.com/v1/userinfo";

	static final HttpTransport TRANSPORT = new NetHttpTransport();
	static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

	static String clientId() {
		return System.getProperty("google.client.id", "");
	}

	static String clientSecret() {
		return System.getProperty("google.client.secret", "");
	}

	/**
	 * The page where the user signs in and lets the app read the mail.
	 */
	public static String buildAuthorizationUrl(String state) {
		GoogleAuthorizationCodeRequestUrl url = new GoogleAuthorizationCodeRequestUrl(clientId(), redirectUri, SCOPES)
				.setAccessType("offline");
		url.set("prompt", "consent");
		if (state != null) {
			url.setState(state);
		}
		return url.build();
	}

	public static GoogleTokenResponse exchangeCodeForTokens(String authorizationCode) throws Exception {
		return new GoogleAuthorizationCodeTokenRequest(TRANSPORT, JSON_FACTORY, clientId(), clientSecret(),
				authorizationCode, redirectUri).execute();
	}

	/**
	 * A new access token for the account whose refresh token is given.
	 */
	public static String refreshAccessToken(String refreshToken) throws IOException {
		return new GoogleRefreshTokenRequest(TRANSPORT, JSON_FACTORY, refreshToken, clientId(), clientSecret()).execute()
				.getAccessToken();
	}

	public static GoogleCredential createCredential(GoogleTokenResponse tokenResponse) {
		return new GoogleCredential.Builder().setTransport(TRANSPORT).setJsonFactory(JSON_FACTORY)
				.setClientSecrets(clientId(), clientSecret()).build().setFromTokenResponse(tokenResponse);
	}

	/**
	 * {e-mail address, name} of the signed-in user; null if they can't be read.
	 */
	public static String[] getUserInfo(GoogleCredential credential) {
		try {
			HttpRequest request = TRANSPORT.createRequestFactory(credential)
					.buildGetRequest(new GenericUrl(USER_INFO_URL));
			HttpResponse response = request.execute();
			try {
				JSONObject userInfo = new JSONObject(response.parseAsString());
				String email = userInfo.optString("email", null);
				if (email == null) {
					return null;
				}
				return new String[] { email, userInfo.optString("name", "") };
			} finally {
				response.disconnect();
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			return null;
		}
	}
}
