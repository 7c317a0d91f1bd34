package de.cyrelin.codicalc.model.parser;

/**
 * class used to describe Exceptions during parsing. 
 */
public class ParseException extends Exception {

	/**
	 * Raised when cell input can't be turned into a CalcElement.
	 */
	public ParseException(String msg) {
		super(msg);
	}
	
}
