/*
 * Adds the integer values of both evaluated operands into a new IntegerConstant; sums past the int
 * range wrap around.
 */
package de.cyrelin.codicalc.model.calc;

public class AddOperation extends Operation {
	
	public AddOperation(CalcElement operand1, CalcElement operand2) {
		super(operand1, operand2);
	}
 
	protected CalcValue operation(CalcValue value1, CalcValue value2) 
		throws CalcException
	{
		return new IntegerConstant(value1.getInteger() + value2.getInteger());
	}
}
