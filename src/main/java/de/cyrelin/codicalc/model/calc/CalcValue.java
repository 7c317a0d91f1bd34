package de.cyrelin.codicalc.model.calc;

import java.util.Enumeration;

/**
 * CalcValue might be CalcElements (might define an algorithm for calculating
 * the result) or any other result of an CalcElements calc() method.
 * 
 * Simple CalcValue might be IntegerConstants or StringConstants.
 */
public interface CalcValue {

	/**
	 * The types are distinct bits, so several can be combined into one mask with |.
	 */
	public static final int STRING_TYPE  = 1;
	public static final int NUMERIC_TYPE = 1 << 1; // currently we only support Integer 
	public static final int BOOLEAN_TYPE = 1 << 2;
	public static final int RANGE_TYPE   = 1 << 3;
	
	public int getType();
	
	public String getString()
		throws CalcException;
		
	public int getInteger()
		throws CalcException;
	
	/**
	 * A single value enumerates just itself; a range enumerates its cell values in order.
	 */
	public Enumeration getValues();
	
}
