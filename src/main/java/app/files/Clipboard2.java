package app.files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's own cut/copy clipboard of FileItems (not the system clipboard). MainBrowserPane's
 * Cut, Copy and Add-to-copy fill it, its Paste hands the content to CopyManager.pasteClipboard,
 * which copies (state 0) or moves (state 1) the items and clears the clipboard after a cut.
 * Listeners hear of every new content, and of the content that was cleared.
 */
public class Clipboard2 {

	private static Clipboard2 instance;

	private ClipboardContent2 content;

	private final List<ClipboardListener> listeners = new CopyOnWriteArrayList<ClipboardListener>();

	public static synchronized Clipboard2 getInstance() {
		if (instance == null) {
			instance = new Clipboard2();
		}
		return instance;
	}

	public ClipboardContent2 getContent() {
		return content;
	}

	/**
	 * Replaces the content; null clears the clipboard.
	 */
	public void setContent(ClipboardContent2 newContent) {
		ClipboardContent2 oldContent = content;
		content = newContent;

		for (ClipboardListener listener : listeners) {
			if (newContent == null) {
				listener.onClipboardCleared(oldContent);
			} else {
				listener.onClipboardChanged(newContent);
			}
		}
	}

	/**
	 * Puts the items on the clipboard in place of what it held: state 0 copy, 1 cut.
	 */
	public void setItems(FileItem[] fileItems, int state) {
		setContent(new ClipboardContent2(fileItems, state));
	}

	/**
	 * Adds the items to what the clipboard holds, keeping its state (a copy when it was empty).
	 */
	public void addItems(FileItem[] fileItems) {
		if (content == null) {
			setItems(fileItems, 0);
			return;
		}

		ClipboardContent2 newContent = new ClipboardContent2(content.getFileItems().toArray(new FileItem[0]), content.state);
		for (FileItem fileItem : fileItems) {
			if (!newContent.items.contains(fileItem)) {
				newContent.items.add(fileItem);
			}
		}
		setContent(newContent);
	}

	public void addListener(ClipboardListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ClipboardListener listener) {
		listeners.remove(listener);
	}

	public interface ClipboardListener {
		void onClipboardChanged(ClipboardContent2 clipboardContent);

		void onClipboardCleared(ClipboardContent2 clipboardContent);
	}

	/**
	 * The items on the clipboard and whether they were copied (state 0) or cut (state 1).
	 */
	public static class ClipboardContent2 {
		public final int state;
		private final List<FileItem> items = new ArrayList<FileItem>();

		public ClipboardContent2(FileItem[] fileItems, int state) {
			this.state = state;
			if (fileItems != null) {
				Collections.addAll(items, fileItems);
			}
		}

		public List<FileItem> getItems() {
			return Collections.unmodifiableList(items);
		}

		public List<FileItem> getFileItems() {
			return new ArrayList<FileItem>(items);
		}
	}
}
