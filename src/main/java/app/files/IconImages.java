/*
 * Loads the application's icon images once, as static fields, when the class is first initialized.
 * Each field reads a classpath resource through ImageLoad.load, in sizes of 12, 16, 32 or 128.
 * Other classes read the fields directly: TagItem picks activeTagIcon or inactiveTagIcon, and
 * TagPanel uses tagPanelIcon. All loads run in the static initializer, so an exception from any
 * one of them fails initialization of the whole class.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.res.images.ImageLoad;

import javafx.scene.image.Image;

public class IconImages {
	
	/**
	 * Names go through ImageLoad.class.getResourceAsStream, so a name without a leading slash
	 * resolves relative to ImageLoad's package, not this one.
	 */
	public static Image largeIcon302 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(302)), 32, 32, true, true);
	public static Image smallIcon303 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(303)), 16, 16, true, true);
	public static Image largeIcon304 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(304)), 32, 32, true, true);
	/**
	 * Used by TagPanel as the leading image of its collapsible tags section.
	 */
	public static Image tagPanelIcon = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(305)), 32, 32, true, true);
	public static Image smallIcon306 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(306)), 16, 16, true, true);
	public static Image smallIcon307 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(307)), 16, 16, true, true);
	public static Image smallIcon308 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(308)), 16, 16, true, true);
	public static Image smallIcon309 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(309)), 16, 16, true, true);
	public static Image smallIcon310 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(310)), 16, 16, true, true);
	public static Image smallIcon311 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(311)), 16, 16, true, true);
	public static Image tinyIcon312 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(312)), 12, 12, true, true);
	public static Image tinyIcon313 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(313)), 12, 12, true, true);
	public static Image smallIcon314 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(314)), 16, 16, true, true);
	public static Image smallIcon315 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(315)), 16, 16, true, true);
	public static Image smallIcon316 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(316)), 16, 16, true, true);
	public static Image smallIcon317 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(317)), 16, 16, true, true);
	public static Image smallIcon318 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(318)), 16, 16, true, true);
	/**
	 * The two arrow icons and the two inactive tag icons take their names from DP.passThrough on a
	 * literal file name, not from DP.getString on a number.
	 */
	public static Image arrowNextIcon = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-next.png")), 16, 16, true, true);
	public static Image arrowPreviousIcon = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("arrow-previous.png")), 16, 16, true, true);
	public static Image smallIcon319 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(319)), 16, 16, true, true);
	public static Image largeIcon320 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(320)), 32, 32, true, true);
	/**
	 * TagItem.refresh chooses between this and inactiveTagIcon, which has the same 16-pixel size,
	 * according to Tag.isInactive.
	 */
	public static Image activeTagIcon = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(321)), 16, 16, true, true);
	public static Image hugeIcon322 = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.getString(322)), 128, 128, true, true);
	public static Image inactiveTagIcon = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-16.png")), 16, 16, true, true);
	public static Image inactiveTagIconLarge = ImageLoad.load(
			ImageLoad.class.getResourceAsStream(
					DP.passThrough("tag-icon-inactive-128.png")), 128, 128, true, true);

	/**
	 * The body is empty, but calling a static method initializes the class, so this runs every
	 * load above right away instead of on first field access.
	 */
	public static void preload() {		
	}

}
