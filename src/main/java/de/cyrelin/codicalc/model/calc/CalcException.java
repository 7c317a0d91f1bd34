package de.cyrelin.codicalc.model.calc;

/**
 * class used to describe Exception during calculation.
 */
public class CalcException extends Exception {

	/**
	 * Raised for evaluation errors such as a circular reference or a value with no int or String
	 * form.
	 */
	public CalcException(String msg) {
		super(msg);
	}
	
}
