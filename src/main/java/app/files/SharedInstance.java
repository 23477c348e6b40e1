/*
 * Keeps one instance, created on the first getInstance call, and runs init on it once right after
 * construction.
 */
package app.files;

public class SharedInstance {

	private static SharedInstance instance;
	
	public static SharedInstance getInstance() {
		if(instance == null) {
			instance = new SharedInstance();
			instance.init();
		}
		return instance;
	}

	private void init() {
	}

}
