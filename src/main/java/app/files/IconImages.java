package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.res.images.ImageLoad;

import javafx.scene.image.Image;

public class IconImages {
	
	public static Image largeIcon302 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(302)), 32, 32, true, true);
	public static Image smallIcon303 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(303)), 16, 16, true, true);
	public static Image largeIcon304 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(304)), 32, 32, true, true);
	public static Image tagPanelIcon = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(305)), 32, 32, true, true);
	public static Image smallIcon306 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(306)), 16, 16, true, true);
	public static Image smallIcon307 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(307)), 16, 16, true, true);
	public static Image smallIcon308 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(308)), 16, 16, true, true);
	public static Image smallIcon309 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(309)), 16, 16, true, true);
	public static Image smallIcon310 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(310)), 16, 16, true, true);
	public static Image smallIcon311 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(311)), 16, 16, true, true);
	public static Image tinyIcon312 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(312)), 12, 12, true, true);
	public static Image tinyIcon313 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(313)), 12, 12, true, true);
	public static Image smallIcon314 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(314)), 16, 16, true, true);
	public static Image smallIcon315 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(315)), 16, 16, true, true);
	public static Image smallIcon316 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(316)), 16, 16, true, true);
	public static Image smallIcon317 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(317)), 16, 16, true, true);
	public static Image smallIcon318 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(318)), 16, 16, true, true);
	public static Image arrowNextIcon = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-next.png")), 16, 16, true, true);
	public static Image arrowPreviousIcon = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-previous.png")), 16, 16, true, true);
	public static Image smallIcon319 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(319)), 16, 16, true, true);
	public static Image largeIcon320 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(320)), 32, 32, true, true);
	public static Image activeTagIcon = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(321)), 16, 16, true, true);
	public static Image hugeIcon322 = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.getString(322)), 128, 128, true, true);
	public static Image inactiveTagIcon = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-16.png")), 16, 16, true, true);
	public static Image inactiveTagIconLarge = new Image(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-128.png")), 128, 128, true, true);

	public static void preload() {		
	}

}
