/*
 * Extends the HSQLDB SimpleLog so every message is still written by the parent, and messages at
 * level 1 are also passed to an optional callback. Each of the three logContext overloads writes
 * first, then calls the callback with the message text alone, without prefix, source or throwable.
 */
package database;

import javafx.util.Callback;

import org.hsqldb.lib.SimpleLog;

/**
 * SimpleLog that passes level 1 messages to an error callback.
 */
public class CallbackLog extends SimpleLog {
	
	
	/**
	 * Null means no forwarding; the callback may set this back to null from inside its own call to
	 * stop further calls.
	 */
	private Callback<String, Void> errorCallback;
	
	public void setErrorCallback(Callback<String, Void> errorCallback) {
		this.errorCallback = errorCallback;
	}


	public CallbackLog(String path, int type, boolean append) {
		super(path, type, append);
	}

	@Override
	public synchronized void logContext(int atLevel, String logMessage) {
		super.logContext(atLevel, logMessage);
		
		if(errorCallback!=null && atLevel==1) {
			errorCallback.call(logMessage);
		}
	}

	@Override
	public synchronized void logContext(int atLevel, String prefix, String source, String message) {
		super.logContext(atLevel, prefix, source, message);
		if(errorCallback!=null && atLevel==1) {
			errorCallback.call(message);
		}
	}


	@Override
	public synchronized void logContext(Throwable t, String message, int atLevel) {
		super.logContext(t, message, atLevel);
		if(errorCallback!=null && atLevel==1) {
			errorCallback.call(message);
		}
	}
	
	

}
