/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.Device (a commercial SDK that no Maven
 * registry serves): an image source whose transfer hands the acquired image files to a
 * TransferListener. Only the members this project calls are here.
 */
package eu.gnome.morena;

public interface Device {
	void startTransfer(TransferListener listener) throws Exception;
}
