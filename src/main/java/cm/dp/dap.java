package cm.dp;

/**
 * Tells which application the program runs as. It is the file organizer (3) unless the start asks
 * for the mail attachment downloader (5) with the system property dp.app=5 (-Ddp.app=5).
 */
public class dap {

	public static final String APP_PROPERTY = "dp.app";

	public static int ai() {
		return "5".equals(System.getProperty(APP_PROPERTY)) ? 5 : 3;
	}
}
