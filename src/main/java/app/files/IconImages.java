package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.res.images.ImageLoad;

import javafx.scene.image.Image;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class IconImages {
	
	public static Image largeIcon302 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(302)), 32, 32, true, true);
	public static Image smallIcon303 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(303)), 16, 16, true, true);
	public static Image largeIcon304 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(304)), 32, 32, true, true);
	public static Image tagPanelIcon = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(305)), 32, 32, true, true);
	public static Image smallIcon306 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(306)), 16, 16, true, true);
	public static Image smallIcon307 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(307)), 16, 16, true, true);
	public static Image smallIcon308 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(308)), 16, 16, true, true);
	public static Image smallIcon309 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(309)), 16, 16, true, true);
	public static Image smallIcon310 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(310)), 16, 16, true, true);
	public static Image smallIcon311 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(311)), 16, 16, true, true);
	public static Image tinyIcon312 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(312)), 12, 12, true, true);
	public static Image tinyIcon313 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(313)), 12, 12, true, true);
	public static Image smallIcon314 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(314)), 16, 16, true, true);
	public static Image smallIcon315 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(315)), 16, 16, true, true);
	public static Image smallIcon316 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(316)), 16, 16, true, true);
	public static Image smallIcon317 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(317)), 16, 16, true, true);
	public static Image smallIcon318 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(318)), 16, 16, true, true);
	public static Image arrowNextIcon = load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-next.png")), 16, 16, true, true);
	public static Image arrowPreviousIcon = load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-previous.png")), 16, 16, true, true);
	public static Image smallIcon319 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(319)), 16, 16, true, true);
	public static Image largeIcon320 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(320)), 32, 32, true, true);
	public static Image activeTagIcon = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(321)), 16, 16, true, true);
	public static Image hugeIcon322 = load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(322)), 128, 128, true, true);
	public static Image inactiveTagIcon = load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-16.png")), 16, 16, true, true);
	public static Image inactiveTagIconLarge = load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-128.png")), 128, 128, true, true);

	private static Image load(InputStream in, double w, double h, boolean preserve, boolean smooth) {
		try (InputStream s = in) {
			return new Image(s, w, h, preserve, smooth);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void preload() {		
	}

}
