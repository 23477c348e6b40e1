/*
 * Supplies extra rows; each array is id, parent id, string id, string parent id, name.
 */
package database;

import java.util.List;

public interface InitialRowsProvider {

	public List<Object[]> getInitialRows();
	
}
