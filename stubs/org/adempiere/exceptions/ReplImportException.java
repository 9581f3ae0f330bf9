/*
 * Stand-in for the ERP's (ADempiere's) org.adempiere.exceptions.ReplImportException, which no
 * registry serves.
 */
package org.adempiere.exceptions;

public class ReplImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReplImportException(String message) {
		super(message);
	}
}
