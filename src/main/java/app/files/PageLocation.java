/*
 * Pairs a file with an integer index in a plain mutable holder whose setters do no checks.
 */
package app.files;

import java.io.File;

public class PageLocation {

	private File pageFile;
	private int pageIndex;
	public File getPageFile() {
		return pageFile;
	}
	public void setPageFile(File pageFile) {
		this.pageFile = pageFile;
	}
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
}
