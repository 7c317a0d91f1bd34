/*
 * Divides the first operand's integer by the second's, truncating toward zero: 7/2 gives 3 and
 * -7/2 gives -3; a zero divisor raises ArithmeticException.
 */
package de.cyrelin.codicalc.model.calc;

public class DivideOperation extends Operation {
	
	public DivideOperation(CalcElement operand1, CalcElement operand2) {
		super(operand1, operand2);
	}
 
 
	protected CalcValue operation(CalcValue value1, CalcValue value2) 
		throws CalcException
	{
		return new IntegerConstant(value1.getInteger() / value2.getInteger());
	}
}
