/*
 * Multiplies the integer values of both operands into a new IntegerConstant; products past the int
 * range wrap, e.g. 65536 * 65536 gives 0.
 */
package de.cyrelin.codicalc.model.calc;

public class MultiplyOperation extends Operation {
	
	public MultiplyOperation(CalcElement operand1, CalcElement operand2) {
		super(operand1, operand2);
	}
	
	
	protected CalcValue operation(CalcValue value1, CalcValue value2) 
		throws CalcException
	{
		return new IntegerConstant(value1.getInteger() * value2.getInteger());
	}
}
