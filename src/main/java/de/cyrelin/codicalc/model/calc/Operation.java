/*
 * Base for binary arithmetic: calc evaluates operand1 then operand2 with the same tables, passes
 * both values to the subclass's operation, then caches and records the result. Unlike
 * CellReference it does not consult the tables first, so it recomputes each time calc reaches it.
 */
package de.cyrelin.codicalc.model.calc;

import java.util.Hashtable;

public abstract class Operation implements CalcElement {
	
	CalcElement operand1;
	CalcElement operand2;
	
	CalcValue result = null;
	
	
	public Operation(CalcElement operand1, CalcElement operand2) {
		this.operand1 = operand1;
		this.operand2 = operand2;
	}
	

	public CalcValue calc(Hashtable calculatedValues, Hashtable calculating)
		throws CalcException
	{
		calculating.put(this, this);
		result = operation(
			operand1.calc(calculatedValues, calculating), 
			operand2.calc(calculatedValues, calculating)
		);	
		calculatedValues.put(this, result);
		return result;
	}
	
	
	protected abstract CalcValue operation(CalcValue value1, CalcValue value2) 
		throws CalcException;
	
	
	public CalcValue getResult() {
		return result;
	}
}
