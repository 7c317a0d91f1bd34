/*
 * Evaluates a function call node: each parameter element is computed in order, the resulting
 * values are handed to the Function as an array, and its result is cached. It uses the same
 * in-progress and finished tables as CellReference to detect cycles and to reuse a finished
 * result.
 */
package de.cyrelin.codicalc.model.calc;

import de.cyrelin.codicalc.model.func.Function;

import java.util.Hashtable;
import java.util.Vector;

public class FunctionElement implements CalcElement {

    Function func;
    Vector params;

    CalcValue result = null;


    public FunctionElement(Function func, Vector params) {
        this.func = func;
        this.params = params;
    }

    /**
     * A parameter that throws stops the call before the function runs, and the exception reaches
     * the caller unchanged.
     */
    public CalcValue calc(Hashtable calculatedValues, Hashtable calculating)
        throws CalcException
    {
        if (calculating.containsKey(this)) {
            // are we already calculating this result?
            if (calculatedValues.containsKey(this) == false) {
                // circular reference detected
                throw new CalcException("Circular reference");
            }
            // already result available
         } else {
            calculating.put(this, this);
            // Debug output of the parameter count on standard output.
            System.out.println("params.size:" + params.size());
            CalcValue[] values = new CalcValue[params.size()];
            // calculate each param...
            for (int i=0; i<values.length; i++) {
                values[i] = ((CalcElement) params.elementAt(i)).calc(calculatedValues, calculating);
            }
            result = func.calc(values);
            calculatedValues.put(this, result);
        } 
        return result;
    }

    public CalcValue getResult() {
        return result;
    }
    
    
}
