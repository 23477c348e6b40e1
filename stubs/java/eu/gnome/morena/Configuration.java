/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.Configuration: static settings read when
 * the Manager starts (device types to look for, working mode). The stand-in only records them.
 */
package eu.gnome.morena;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
	private static final Map<String, Boolean> deviceTypes = new LinkedHashMap<>();
	private static int mode;

	public static synchronized void addDeviceType(String deviceType, boolean enabled) {
		deviceTypes.put(deviceType, enabled);
	}

	public static synchronized void setMode(int newMode) {
		mode = newMode;
	}
}
