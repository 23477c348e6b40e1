/*
 * Opens HSQLDB file databases through JDBC, swaps in a log that reacts to engine errors, creates
 * and seeds tables, and runs plain SQL text. openConnection connects, replaces the log, creates
 * tables, then inserts initial rows; openConnectionWithHelper calls prepareSchema instead of
 * createTables and passes a row provider on; openConnectionOnly just connects and replaces the
 * log. Each setup step catches and logs its own failure, so one failing statement does not stop
 * the rest. executeUpdate and both insert methods are synchronized on this instance, while
 * queryRows is not.
 */
package database;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.files.AppWindowManager;
import app.files.Tag;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.util.Callback;

import org.hsqldb.Database;
import org.hsqldb.DatabaseManager;
import org.hsqldb.DatabaseType;
import org.hsqldb.lib.SimpleLog;

import app.toolkit.AppLogger;

/**
 * Performs hsql open, queries, updates, closes
 *
 */
public class HsqlDatabaseAccess implements DatabaseAccess {


	/**
	 * Written into the version row that createTables inserts when its query finds none.
	 */
	int schemaVersion = 1;

	public HsqlDatabaseAccess() {
	}


	private boolean debugMode = false;


	@Override
	public Connection openConnection(String mainDataFile) throws Exception {
		try {

			// Loads the JDBC driver class by name so DriverManager can find it.
			Class.forName(DP.getString(90));

			Connection c=null;

			if(debugMode) {
				c=DriverManager.getConnection(
						DP.getString(91) + mainDataFile, 
						DP.getString(92), 
						"");
			}else {
				// The URL is a fixed prefix plus the data file path, with a fixed user and an
				// empty password.
				c=DriverManager.getConnection(
					DP.getString(91) + mainDataFile, 
					DP.getString(92), 
					"");
			}

			//initialize log file
			initLogFile(mainDataFile);
			
			// Tables come before insertInitialRows because that step queries and fills them;
			// createTables also inserts the fixed tags.
			createTables(c);

			insertInitialRows(c, null);

			return c;

		} catch (Exception e) {
			AppLogger.logException(e);
			String errorPrefix=e.getMessage();
			// Only errors whose message starts with this prefix show the alert and exit the app on
			// the FX thread; the exception is rethrown in every case, so the caller sees it too.
			if(errorPrefix!=null && errorPrefix.startsWith(DP.getString(94))) {
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						AppWindow.showAlert(Alert.AlertType.ERROR,
								DP.getLabel(183)
								, DP.getLabel(184), DP.getLabel(185), 
								null);
						AppWindow.exitApp();
					}

				});

			}
			throw e;
		}
	}

	@Override
	public Connection openConnectionWithHelper(String mainDataFile, InitialRowsProvider databaseCreateHelper) throws Exception {
		try {

			Class.forName(DP.getString(90));

			Connection c=null;

			if(debugMode) {
				c=DriverManager.getConnection(
						DP.getString(91) + mainDataFile, 
						DP.getString(92), 
						"");
			}else {
				c=DriverManager.getConnection(
						DP.getString(91) + mainDataFile, 
						DP.getString(92), 
						"");
			}

			//initialize log file
			initLogFile(mainDataFile);
			
			//prepare schema
			prepareSchema(c);

			// Provider rows are inserted between the standard seed rows and the final statement of
			// insertInitialRows.
			insertInitialRows(c, databaseCreateHelper);

			return c;

		} catch (Exception e) {
			AppLogger.logException(e);
			// Unlike openConnection, failures here show no alert and only log and rethrow.
			throw e;

		}
	}


	@Override
	public Connection openConnectionOnly(String mainDataFile) throws Exception {
		try {

			Class.forName(DP.getString(90));

			Connection c=null;

			if(debugMode) {
				c=DriverManager.getConnection(
						DP.getString(91) + mainDataFile, 
						DP.getString(92), 
						"");
			}else {
				c=DriverManager.getConnection(
						DP.getString(91) + mainDataFile, 
						DP.getString(92), 
						"");
			}

			//initialize log file
			initLogFile(mainDataFile);

			// No tables are created and no rows seeded on this path.
			return c;

		} catch (Exception e) {
			AppLogger.logException(e);
			throw e;

		}
	}

	/**
	 * Replaces the database's application log with a {@link CallbackLog} that reports errors.
	 * @param mainDataFile
	 */
	private synchronized void initLogFile(String mainDataFile) {
		// The engine for this file must already be open, so this runs only after getConnection; it
		// is found by file type and path.
		Database existingEngine= DatabaseManager.lookupDatabaseObject(DatabaseType.DB_FILE, mainDataFile);
		SimpleLog simpleLog= existingEngine.logger.appLog;
		String filePath=null;
		try {
			// filePath is read by reflection from the old log; if that fails it stays null and the
			// new log is built with a null path.
			filePath=(String) AppWindow.getField(simpleLog.getClass(), "filePath", simpleLog);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
		// The old log is closed while its monitor is held, so the close cannot overlap another
		// call synchronized on that log.
		synchronized (existingEngine.logger.appLog) {
			existingEngine.logger.appLog.close();	
		}

		// The replacement log writes to the same file path the old one used.
		final CallbackLog mySimpleLog = new CallbackLog(filePath, 1, false);
		Callback<String,Void> errorCallback=new Callback<String, Void>() {

			@Override
			public Void call(String logMessage) {
				AppLogger.logSevere(DP.getString(98)+logMessage);
				// Clearing the callback on its first call means a burst of level 1 errors gives
				// one alert and one quit schedule.
				mySimpleLog.setErrorCallback(null);

				//show alert
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(186)
								, DP.passThrough("Please restart App."), DP.passThrough("Critical updates installed. Please restart App for the changes to take effect."), 
								null);

						// Quit is scheduled through the window manager rather than performed here.
						AppWindowManager.getInstance().scheduleQuit();

					}

				});

				return null;
			}

		};
		mySimpleLog.setErrorCallback(errorCallback);
		// From now on the engine writes its messages through the CallbackLog.
		existingEngine.logger.appLog= mySimpleLog;

		AppLogger.logInfoMessage(DP.getString(30));
	}
	
	private void prepareSchema(Connection c) {
		
	}
	
	/**
	 * Create tables.
	 * @param c
	 */
	private void createTables(Connection c) {
		try {
			// Each statement below has its own try, so a failure is logged and the remaining steps
			// still run.
			executeUpdate(c, DP.getString(102));
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		try {
			String queryStmt=DP.getString(103);
			String[] colNames= {DP.getString(104), DP.getString(105)};
			List<Map<String, Object>> entries=queryRows(c, queryStmt, colNames);
			// The version row is inserted only when the query finds no rows, so reopening a file
			// keeps its stored row; schemaVersion 1 makes the statement end in 1').
			if(entries==null || entries.size()==0) {
				try {
					String stmt=DP.getString(106)+schemaVersion+"')";
					executeUpdate(c, stmt);
				} catch (Exception e) {
					AppLogger.logException(e);
				}	
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
		try {
			// IF NOT EXISTS makes repeated opens harmless; ids start at 1 and step by 1.
			executeUpdate(c, DP.passThrough("CREATE TABLE IF NOT EXISTS ADDITIONALPROFILES (id INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1) PRIMARY KEY, type INTEGER, config LONGVARCHAR DEFAULT '')"));
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		

		try {
			executeUpdate(c, DP.getString(108));
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		// Fixed tags with ids 0 and 1, both of type 1.
		insertTag(c, 0, 1, DP.getString(117));
		insertTag(c, 1, 1, DP.getString(118));

		
		//entries of the form id=name; only ids from 500 to 999 are inserted
		String tagsStr= DP.getString(109);
		// Entries split on commas, then on '=': "500=x" inserts id 500 with type 0, "42=x" is out
		// of range and skipped, "abc=x" fails to parse and is logged, and "a=b=c" yields three
		// parts and is skipped.
		String[] tags=tagsStr.split(",");
		for (String tag : tags) {
			String[] tagSplit = tag.split("=");
			if(tagSplit.length==2) {
				String id=tagSplit[0];
				String name=tagSplit[1];
				try {
					int tagIntId = Integer.parseInt(id);
					if(tagIntId>=500 && tagIntId<1000) {
						insertTag(c, tagIntId, 0, name);
					}
					
				} catch (Exception e) {
					AppLogger.logException(e);	
				}
			}
		}
		

		// Id 1000 sits just above the parsed range.
		insertTag(c, 1000, 1, DP.getString(119));


		try {
			executeUpdate(c, DP.getString(120));
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
		try {
			executeUpdate(c, DP.getString(121));
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		try {
			executeUpdate(c, DP.getString(122));
		} catch (Exception e) {
			AppLogger.logException(e);
		}


	}





	/**
	 * Inserts the tag unless a row with this id already exists.
	 * @param c
	 * @param tagId
	 * @param tagType
	 * @param tagName
	 */
	private void insertTag(Connection c, int tagId, int tagType, String tagName) {
		try {
			// Any returned row for this id skips the insert, so seeding the same file twice adds
			// nothing.
			String queryStmt=DP.getString(112)+tagId;
			String[] colNames= {DP.getString(104), DP.getString(110)}; 
			List<Map<String, Object>> entries=queryRows(c, queryStmt, colNames);
			if(entries==null || entries.size()==0 ) {
				try {
					// The string id and the unique id are both derived from the name by
					// Tag.toStringId.
					String tagStringId=Tag.toStringId(tagName);
					String uniqueId=tagStringId;
					String stmt=DP.getString(111)
							+tagId+", '"+tagStringId+"', '"+uniqueId+"', "+tagType+", '"+tagName+"')";
					executeUpdate(c, stmt);
				} catch (Exception e) {
					AppLogger.logException(e);
				}	
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}

	}


	/**
	 * 
	 * @param c
	 * @param databaseCreateHelper supplies extra rows to insert, may be null
	 */
	private void insertInitialRows(Connection c, InitialRowsProvider databaseCreateHelper) {
		try {
			// As in insertTag, each seed insert below runs only when its query returns no rows, so
			// repeated opens do not add duplicates.
			executeUpdate(c, DP.getString(123));
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		try {
			String queryStmt=DP.getString(124);
			String[] colNames= {DP.getString(104), DP.getString(110)}; 
			List<Map<String, Object>> entries=queryRows(c, queryStmt, colNames);
			if(entries==null || entries.size()==0) {
				try {
					String stmt=DP.getString(125);
					executeUpdate(c, stmt);
				} catch (Exception e) {
					AppLogger.logException(e);
				}	
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}

		try {
			String queryStmt=DP.getString(126);
			String[] colNames= {DP.getString(104), DP.getString(110)}; 
			List<Map<String, Object>> entries=queryRows(c, queryStmt, colNames);
			if(entries==null || entries.size()==0 ) {
				try {
					String stmt=DP.getString(127);
					executeUpdate(c, stmt);
				} catch (Exception e) {
					AppLogger.logException(e);
				}	
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}

		if(databaseCreateHelper!=null) {
			List<Object[]> dataList = databaseCreateHelper.getInitialRows();
			if(dataList!=null) {
				for(Object[] dataArray:dataList){
					// id accepts any Number, but dataArray[1] must be a boxed Long; any other type
					// throws ClassCastException outside the per-row try, ending the open with an
					// error. Each array needs at least five elements.
					long id= ((Number) dataArray[0]).longValue();
					long parentId= (long) dataArray[1];
					String stringId= (String) dataArray[2];
					String stringParentId= (String) dataArray[3];
					String name= (String) dataArray[4];

					//skip rows whose id already exists
					try {
						String queryStmt=DP.getString(128)
								+id;
						String[] colNames= {DP.getString(104), DP.getString(110)}; 
						List<Map<String, Object>> entries=queryRows(c, queryStmt, colNames);
						if(entries==null || entries.size()==0 ) {
							try {
								// String fields go through escapeSql, so a'b is written as a''b
								// inside the quotes.
								String stmt=DP.getString(129)
										+" ("+id+", "+parentId+", '"+escapeSql(stringId)+"', '"+escapeSql(stringParentId)+"', '"+escapeSql(name)+"')";
								executeUpdate(c, stmt);
							} catch (Exception e) {
								AppLogger.logException(e);
							}	
						}	
					} catch (Exception e) {
						AppLogger.logException(e);
					}

				}	
			}
		}

		try {
			// Runs after provider rows whether or not any were inserted.
			executeUpdate(c, DP.getString(130));
		} catch (Exception e) {
			AppLogger.logException(e);
		}


	}


	@Override
	public void closeConnection(Connection conn) throws Exception{
		try {
			// If this statement throws, the connection is not closed and the exception is rethrown
			// after logging.
			Statement st= conn.createStatement();
			st.execute(DP.getString(89));
			conn.close();  
		} catch (Exception e) {
			AppLogger.logException(e);
			throw e;

		}
	}


	@Override
	public List<Map<String, Object>> queryRows(Connection connection, String expression, String[] colNames) throws Exception{
		Statement statement=null;
		try {
			ResultSet rs=null;
			statement=connection.createStatement();
			// Each row becomes a map filled by getObject for each requested name; other columns
			// are ignored, and an empty result gives an empty list.
			rs=statement.executeQuery(expression);

			List<Map<String, Object>> returnList= new ArrayList<>();

			while(rs.next()){
				Map<String, Object> rowObject= new HashMap<String, Object>();
				for (String colName: colNames) {
					rowObject.put(colName, rs.getObject(colName));	
				}
				returnList.add(rowObject);
			}

			printResultSet(rs);

			statement.close();
			return returnList;	
		} catch (Exception e) {
			AppLogger.logException(e);
			// On failure the statement is closed before rethrowing, since the success path's close
			// was never reached.
			closeStatement(statement);
			throw e;
		}
	}


	@Override
	public synchronized int executeUpdate(Connection connection, String expression) throws Exception {
		Statement statement=null;
		try {
			statement=connection.createStatement();
			int res = statement.executeUpdate(expression);
			if(res == -1){
				System.out.println("error : "+expression);
			}
			statement.close();
			return res;
		} catch (Exception e) {
			AppLogger.logException(e);
			closeStatement(statement);
			throw e;
		}

	}
	
	/**
	 * Null-safe because createStatement may have thrown before statement was set; a failing close
	 * is only logged.
	 */
	private static void closeStatement(Statement statement) {
		try {
			if(statement!=null) {
				statement.close();
			}
		} catch (SQLException e) {
			AppLogger.logException(e);
		}
	}

	private static String escapeSql(String value) {
		// Doubling single quotes keeps the value inside a '...' SQL literal; null is returned as
		// is, and string concatenation then writes it as the text null.
		return value==null ? null : value.replace("'", "''");
	}

	@Override
	public synchronized long executeInsertReturningLong(Connection connection, String expression) throws Exception {
		
		
		// Stays -1 when the driver returns no generated key.
		long key=-1;
		
		Statement statement=null;
		try {
			statement=connection.createStatement();
			// RETURN_GENERATED_KEYS makes the driver return the identity value, read from the
			// first column of the first row.
			int res = statement.executeUpdate(expression, Statement.RETURN_GENERATED_KEYS);
			
			if(res == -1){
				System.out.println("error : "+expression);
			}
			
			ResultSet rs = statement.getGeneratedKeys();
			if(rs.next()){
				key = rs.getLong(1);
			}
			statement.close();
			
		} catch (Exception e) {
			AppLogger.logException(e);
			closeStatement(statement);
			throw e;
		}
		
		return key;
		
		
	}
	
	
	@Override
	public synchronized int executeInsertReturningInt(Connection connection, String expression) throws Exception {
		
		
		// Same flow as the long variant, with the key read as an int.
		int key=-1;
		
		try {
			Statement statement=connection.createStatement();
			int res = statement.executeUpdate(expression, Statement.RETURN_GENERATED_KEYS);
			
			if(res == -1){
				System.out.println("error : "+expression);
			}
			
			ResultSet rs = statement.getGeneratedKeys();
			if(rs.next()){
				key = rs.getInt(1);
			}
			statement.close();
			
		} catch (Exception e) {
			AppLogger.logException(e);
			throw e;
		}
		
		return key;
		
		
	}


	/**
	 * NOTE: ResultSet results are consumed when the ResultSet is used
	 * @param rs
	 * @throws SQLException
	 */
	public static void printResultSet(ResultSet rs)
			throws SQLException {

		ResultSetMetaData meta   = rs.getMetaData();
		int               colmax = meta.getColumnCount();
		int               i;
		Object            o = null;

		for (; rs.next(); ) {
			for (i = 0; i < colmax; ++i) {
				// JDBC columns are 1-based, hence i + 1.
				o = rs.getObject(i + 1);

				System.out.print(o.toString() + " ");
			}

			System.out.println(" ");
		}
	}

}
