package app.scan;

/**
 * One page of a scan book: the name of the page image in the book's pages folder with its size,
 * and the name of its thumbnail in the thumbnails folder with the thumbnail's size.
 */
public class ScanBookPage {
	private final String name;
	private final int width;
	private final int height;
	private final String thumbName;
	private final int thumbWidth;
	private final int thumbHeight;

	public ScanBookPage(String name, int width, int height, String thumbName, int thumbWidth, int thumbHeight) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.thumbName = thumbName;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	public String getName() {
		return name;
	}

	/** The page image's file name (in the book's pages folder). */
	public String getFileName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getThumbName() {
		return thumbName;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}
}
