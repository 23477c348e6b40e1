/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.DeviceListChangeListener: told when the
 * list of devices that the Manager sees changes.
 */
package eu.gnome.morena;

public interface DeviceListChangeListener {
	void listChanged();

	void deviceConnected(Device device);

	void deviceDisconnected(Device device);
}
