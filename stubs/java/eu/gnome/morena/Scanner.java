/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.Scanner: a Device with a flatbed and
 * possibly a document feeder (functional units), colour modes, resolutions and duplex. Only the
 * members this project calls are here.
 */
package eu.gnome.morena;

import java.util.List;

public interface Scanner extends Device {
	int getFunctionalUnit();

	void setFunctionalUnit(int functionalUnit);

	int getFlatbedFunctionalUnit();

	/** The feeder's functional unit, or a negative value when the scanner has none. */
	int getFeederFunctionalUnit();

	boolean isDuplexSupported();

	boolean isDuplexEnabled();

	void setDuplexEnabled(boolean duplexEnabled);

	int getMode();

	void setMode(int mode);

	List<Integer> getSupportedModes();

	int getResolution();

	void setResolution(int resolution);

	List<Integer> getSupportedResolutions();

	void cancelTransfer();
}
