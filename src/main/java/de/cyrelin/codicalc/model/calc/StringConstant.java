/*
 * Text literal that is both a formula element and its own value; calc records it as finished
 * immediately and returns it.
 */
package de.cyrelin.codicalc.model.calc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StringConstant implements CalcElement, CalcValue {

	String content;

	public StringConstant(String s) {
		content = s;
	}

	public int getType() {
		return CalcValue.STRING_TYPE;
	}


	public CalcValue calc(Hashtable calculatedValues, Hashtable calculating) {
		calculating.put(this, this);
		calculatedValues.put(this, this);
		return this;
	}


	public CalcValue getResult() {
		return this;
	}
	

	public String getString() {
		return content;
	}

            
	/**
	 * Throws even when the text is digits, e.g. "12"; the parser turns numeric cell input into
	 * IntegerConstant instead.
	 */
	public int getInteger()
		throws CalcException
	{
		throw new CalcException("No int representation for "+content);
	}

	
	
	public Enumeration getValues() {
		Vector v = new Vector(1);
		v.addElement(this);
		return v.elements();
	}
	

}
