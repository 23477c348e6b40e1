/*
 * Holds one tag's data: numeric id, type, name, string id, unique id, inactive flag and used
 * count, all set through setters that do no checks. Static helpers derive identifiers: toStringId
 * and sanitizeName rewrite characters, and buildStringId wraps a string id with app, device and
 * random parts.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

public class Tag {
	
	/**
	 * TagUtils.tagNamesOf lists only tags of type TYPE_USER.
	 */
	public static final int TYPE_USER = 0;
	public static final int TYPE_SYSTEM = 1;
	
	public static final int STATE_ACTIVE = 0;
	public static final int STATE_INACTIVE = 1;

	private int id;
	
	public Tag() {
		
	}

	@Override
	public String toString() {
		return name;
	}

	private int type;
	
	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getStringId() {
		return stringId;
	}


	public void setStringId(String stringId) {
		this.stringId = stringId;
	}


	public String getUniqueId() {
		return uniqueId;
	}


	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}


	public boolean isInactive() {
		return inactive;
	}


	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}


	public int getUsedCount() {
		return usedCount;
	}


	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}


	private String name;
	
	
	private String stringId;
	
	
	private String uniqueId;

	private boolean inactive;	
	
	private int usedCount;
	/**
	 * Only spaces change: "my new tag" becomes "my-new-tag", and case and other characters stay as
	 * they are.
	 */
	public static String toStringId(String tagName) {		
		String newStringId = tagName.replace(" ", "-");
		return newStringId;
	}

	/**
	 * For app id 7 on a Mac, device id D and stringId "work", the result is "t_a_7_v_2_s_0_M_D_u_"
	 * + AppWindow.randomString(6) + "_i_work". The platform letter is M, W or O.
	 */
	public static String buildStringId(String stringId, DatabaseManager2 project) {
		// set the device info
		String session = "";
		if(Env.isMac()) {
			session = "0_M_"+project.getDeviceId();
		}else if(Env.isWindows()){
			session = "0_W_"+project.getDeviceId();
		}else {
			session = "0_O_"+project.getDeviceId();
		}
		
		// set a version
		String v = "2";
		// set the application id
		String aId = "" + DP.getInstance().getAppConfig().getAppId();
		String s = session;
		// set a unique id
		String uid = AppWindow.randomString(6);
		
		String unstringId = "t_a_"+aId
							+"_v_"+v
							+"_s_"+s
							+"_u_"+uid
							+"_i_"+stringId;
		return unstringId;
	}

	/**
	 * Each character outside ASCII letters and digits becomes one space, so the length stays the
	 * same: "C++ tag!" becomes "C   tag ".
	 */
	public static String sanitizeName(String tagName) {
		return tagName.replaceAll("[^a-zA-Z0-9]", " ");
	}
}
