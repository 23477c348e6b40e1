package app.toolkit;

import com.sun.glass.ui.Window;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.TKStage;
import com.sun.javafx.tk.quantum.WindowStage;

import javafx.stage.Stage;

/*
 * The native window handle of a Stage (HWND on Windows, NSWindow on macOS), read from the glass
 * window that JavaFX 21 shows the stage in. Native calls that want an owner window take it.
 */
public class WindowHandles {

	// 0 where there is none: no stage, a stage not shown yet, or a toolkit without glass windows.
	public static long getWindowHandle(Stage stage) {
		if (stage == null) {
			return 0;
		}
		try {
			TKStage peer = WindowHelper.getPeer(stage);
			if (peer instanceof WindowStage) {
				Window window = ((WindowStage) peer).getPlatformWindow();
				if (window != null) {
					return window.getNativeWindow();
				}
			}
		} catch (Throwable t) {
			AppLogger.logException(t);
		}
		return 0;
	}
}
