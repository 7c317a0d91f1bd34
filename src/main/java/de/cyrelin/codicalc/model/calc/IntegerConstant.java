/*
 * Integer literal that is both a formula element and its own value. calc records it as started and
 * finished in both tables and returns it, with no cycle check of its own.
 */
package de.cyrelin.codicalc.model.calc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IntegerConstant implements CalcElement, CalcValue {

	int number;

	public IntegerConstant(int n) {
		number = n;
	}

	public int getType() {
		return CalcValue.NUMERIC_TYPE;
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
		return String.valueOf(number);
	}


	public int getInteger() {
		return number;	
	}


	/**
	 * Wraps the single value so that callers can iterate ranges and scalars alike.
	 */
	public Enumeration getValues() {
		Vector v = new Vector(1);
		v.addElement(this);
		return v.elements();
	}

}
