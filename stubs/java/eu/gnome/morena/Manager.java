/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.Manager (a commercial SDK that no Maven
 * registry serves; a real one talks to TWAIN/WIA/ICA scanners). This one lists a single stand-in
 * scanner (a WIAScanner whose transfer delivers one blank page image) so that the scan flow runs
 * without a device.
 */
package eu.gnome.morena;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.gnome.morena.wia.WIAScanner;

public class Manager {
	private static Manager instance;

	private final List<Device> devices = new ArrayList<>();
	private final List<DeviceListChangeListener> listeners = new CopyOnWriteArrayList<>();

	private Manager() {
		devices.add(new WIAScanner("Stand-in scanner"));
	}

	public static synchronized Manager getInstance() {
		if (instance == null) {
			instance = new Manager();
		}
		return instance;
	}

	public synchronized List<Device> listDevices() {
		return new ArrayList<>(devices);
	}

	public void addDeviceListChangeListener(DeviceListChangeListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceListChangeListener(DeviceListChangeListener listener) {
		listeners.remove(listener);
	}
}
