/*
 * Checked exception for a file item that cannot be updated; removeDropFolder passes it on to its
 * caller.
 */
package app.error;

public class ItemModifyException extends Exception {

	public ItemModifyException() {
		super("Can't update/modify file item");
	}
}
