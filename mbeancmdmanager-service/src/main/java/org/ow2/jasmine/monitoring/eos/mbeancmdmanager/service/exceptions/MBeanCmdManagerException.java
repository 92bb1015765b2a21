package org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service.exceptions;

/**
 * Exception thrown by the MBeanCmd manager when a remote operation fails.
 */

public class MBeanCmdManagerException extends Exception {
	/**
	 * Default constructor
	 * 
	 * @param error the problem that occured
	 */
	public MBeanCmdManagerException(String error) {
		// Passing the text up makes getMessage() return it.
		super(error);
		// The field's "= null" initializer runs before this line, so this value stays.
		this.error = error;
	}
	
	/**
	 * The message of the exception
	 */
	private String error = null;
}
