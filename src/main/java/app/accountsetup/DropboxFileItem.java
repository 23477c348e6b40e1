package app.accountsetup;

import app.toolkit.AppLogger;
import com.pelrivo.dp.AppWindow;

import org.json.JSONObject;

/**
 * An item of a Dropbox profile: a cloud item that also knows its Dropbox display path. What the
 * profile database keeps for it beyond the common columns (its config column) is toConfigString(),
 * read back with setConfigData().
 */
public class DropboxFileItem extends CloudFileItem {

	static final String KEY_PATH_DISPLAY = "pathDisplay";

	/** the item's path on Dropbox as the server displays it, e.g. "/Photos/a.jpg" */
	public String pathDisplay;

	public DropboxFileItem() {
	}

	/**
	 * Reads the config stored with the item (toConfigString's form); blank leaves it as is.
	 */
	public void setConfigData(String config) {
		if (AppWindow.isBlank(config)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(config);
			pathDisplay = jsonObject.optString(KEY_PATH_DISPLAY, null);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public String toConfigString() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_PATH_DISPLAY, pathDisplay != null ? pathDisplay : JSONObject.NULL);
		return jsonObject.toString();
	}
}
