/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.TransferListener: told of the progress,
 * failure or end (with the acquired image file) of a transfer started on a Device.
 */
package eu.gnome.morena;

import java.io.File;

public interface TransferListener {
	void transferDone(File file);

	void transferFailed(int code, String error);

	void transferProgress(int percent);
}
