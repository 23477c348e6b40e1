/*
 * Stand-in for the Morena scanner SDK's eu.gnome.morena.wia.WIAScanner (a WIA scanner). This one
 * has no hardware behind it: it keeps its settings and its transfer writes one blank (white) page
 * image, sized from the resolution (A4), to a temporary PNG file and hands it to the listener's
 * transferDone on a worker thread, as a real transfer does.
 */
package eu.gnome.morena.wia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferListener;

public class WIAScanner implements Scanner {
	private static final int FLATBED = 0;

	private final String name;
	private int functionalUnit = FLATBED;
	private int mode = 8;
	private int resolution = 75;
	private volatile boolean cancelled;

	public WIAScanner(String name) {
		this.name = name;
	}

	public int getHandlingCapab() {
		return 0x01; // flatbed only
	}

	public int getHandlingSelect() {
		return 0x002; // flatbed selected
	}

	@Override
	public void startTransfer(final TransferListener listener) {
		cancelled = false;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.transferProgress(0);
					int width = (int) Math.round(8.27 * resolution);
					int height = (int) Math.round(11.69 * resolution);
					BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					Graphics2D graphics = page.createGraphics();
					graphics.setColor(Color.WHITE);
					graphics.fillRect(0, 0, width, height);
					graphics.dispose();
					File file = File.createTempFile("scan", ".png");
					file.deleteOnExit();
					ImageIO.write(page, "png", file);
					if (cancelled) {
						listener.transferFailed(1, "cancelled");
						return;
					}
					listener.transferProgress(100);
					listener.transferDone(file);
				} catch (Exception e) {
					listener.transferFailed(2, String.valueOf(e));
				}
			}
		}, "stand-in scanner transfer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public int getFunctionalUnit() {
		return functionalUnit;
	}

	@Override
	public void setFunctionalUnit(int functionalUnit) {
		this.functionalUnit = functionalUnit;
	}

	@Override
	public int getFlatbedFunctionalUnit() {
		return FLATBED;
	}

	@Override
	public int getFeederFunctionalUnit() {
		return -1;
	}

	@Override
	public boolean isDuplexSupported() {
		return false;
	}

	@Override
	public boolean isDuplexEnabled() {
		return false;
	}

	@Override
	public void setDuplexEnabled(boolean duplexEnabled) {
	}

	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public List<Integer> getSupportedModes() {
		return Arrays.asList(0xFFFFFFFF, 8, 0xFFFFFFF8);
	}

	@Override
	public int getResolution() {
		return resolution;
	}

	@Override
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	@Override
	public List<Integer> getSupportedResolutions() {
		return Arrays.asList(75, 150, 300);
	}

	@Override
	public void cancelTransfer() {
		cancelled = true;
	}

	@Override
	public String toString() {
		return name;
	}
}
