package com.bralavik.core.utilType;

import com.bralavik.core.utils.Utils;

/**
 * ABBase
 * 
 * A base class all BralaVik classes should extend. Provides several utility functions.
 *
 */
public abstract class ABBase {

	/**
	 * Constructor
	 */
	public ABBase() {

	}
	
	/**
	 * logMsg logs a message if logging is enabled.
	 * The message is prefixed with the log tag.
	 *
	 * @param msg (String) The message to log
	 */
	protected void logMsg(String msg) {
		// Only this method checks isLoggingEnabled. Warnings and errors are always written, so a
		// subclass that disables logging silences routine messages only.
		if(isLoggingEnabled()) {
			// With a tag of "Net", logMsg("up") writes "Net: up".
			Utils.logMsg(getLogTag() + ": " + msg);
		}
	}
	
	/**
	 * logWarning logs a warning.
	 * The message is prefixed with the log tag.
	 * 
	 * @param msg (String) The message to log
	 */
	protected void  logWarning(String msg) {
		Utils.logWarning(getLogTag() + ": " + msg);
	}
	
	/**
	 * logError logs an error.
	 * The message is prefixed with the log tag.
	 * 
	 * @param msg (String) The message to log
	 */
	protected void logError(String msg) {
		Utils.logError(getLogTag() + ": " + msg);
	}
	
	/**
	 * Force implementation of this method
	 * @return Returns the log-tag to use for this class
	 */
	protected abstract String getLogTag();
	
	/**
	 * Allows for checking if logging is enabled
	 * 
	 * By default logging is enabled, but subclasses can override this behavior
	 * @return returns true if messages logged using logMsg will be logged, false otherwise     
	 */
	protected boolean isLoggingEnabled() {
		return true;
	}

}
