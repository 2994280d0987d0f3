package org.micromanager.utils;

// Stand-in for the host program's exception.
public class MMException extends Exception {
	public MMException(String message){
		super(message);
	}
}
