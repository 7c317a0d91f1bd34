/*
 * Contract for a formula node: calc evaluates it using the shared result and in-progress tables,
 * and getResult returns the last computed value.
 */
package de.cyrelin.codicalc.model.calc;

import java.util.Hashtable;

public interface CalcElement {
	
    public CalcValue calc(Hashtable results, Hashtable visited)
    	throws CalcException;
	
	public CalcValue getResult()
		throws CalcException;

}
