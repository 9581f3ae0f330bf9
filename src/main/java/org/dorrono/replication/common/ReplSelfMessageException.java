/*
 * A checked exception carrying an optional message and no state of its own.
 */
package org.dorrono.replication.common;

public class ReplSelfMessageException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ReplSelfMessageException(){
		super();
	}

	public ReplSelfMessageException(String message){
		super(message);
	}
}
