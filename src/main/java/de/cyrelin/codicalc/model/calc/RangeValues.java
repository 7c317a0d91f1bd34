/*
 * Ordered list of cell values produced by a range. It has no scalar form, so getString and
 * getInteger always throw, and consumers such as SUM iterate getValues instead.
 */
package de.cyrelin.codicalc.model.calc;

import java.util.Enumeration;
import java.util.Vector;

public class RangeValues implements CalcValue {
	
	Vector range = new Vector();

	public void addValue(CalcValue v) {
		range.addElement(v);
	}
	
	public int getType() {
		return CalcValue.RANGE_TYPE;
	}

	public Enumeration getValues() {
		return range.elements();
	}
	
	public String getString()
		throws CalcException
	{
		throw new CalcException("No String representation of a Range");
	}
  
	
	public int getInteger()
		throws CalcException
	{
		throw new CalcException("No Integer representation of a Range");
	}
	
}
