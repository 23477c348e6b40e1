/*
 * Contract for opening a database file, running SQL text on a connection and closing it; every
 * method may throw. The three open methods differ in how much setup follows the connect.
 */
package database;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface DatabaseAccess {

	Connection openConnection(final String mainDataFile) throws Exception;
	
	void closeConnection(Connection conn) throws Exception;
	
	/**
	 * colNames chooses which columns each returned map holds, keyed by those same names.
	 */
	List<Map<String,Object>> queryRows(Connection connection, String expression, String[] colNames) throws Exception;
	
	int executeUpdate(Connection connection, String expression) throws Exception;
	
	long executeInsertReturningLong(Connection connection, String expression) throws Exception;
	
	int executeInsertReturningInt(Connection connection, String expression) throws Exception;

	Connection openConnectionWithHelper(String mainDataFile, InitialRowsProvider databaseCreateHelper) throws Exception;

	Connection openConnectionOnly(String mainDataFile) throws Exception;


	
}
