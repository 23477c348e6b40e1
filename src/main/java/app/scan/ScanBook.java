/*
 * Holds a named scan book and its ordered page list. Every page operation locks on the list, and
 * getPages returns an array snapshot, so callers can iterate over the pages without holding the
 * lock.
 */
package app.scan;

import java.util.ArrayList;

public class ScanBook {
 
	private String path;
	private String name;
	/**
	 * Guarded by its own monitor and never handed out directly.
	 */
	private ArrayList<ScanBookPage> pages;
	
	public ScanBook(String name, String location) {
		pages = new ArrayList<ScanBookPage>();
		this.name = name;
		this.path = location;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int indexOfPage(ScanBookPage page) {
		synchronized (pages) {
			return pages.indexOf(page);
		}
	}
	
	public void addPage(ScanBookPage page) {
		synchronized (pages) {
			pages.add(page);
		}
	}

	public void insertPage(int index, ScanBookPage page) {
		synchronized (pages) {
			pages.add(index, page);
		}
	}

	public void removePage(ScanBookPage page) {
		synchronized (pages) {
			pages.remove(page);
		}
	}

	public ScanBookPage[] getPages() {
		synchronized (pages) {
			return pages.toArray(new ScanBookPage[0]);
		}
	}
}
