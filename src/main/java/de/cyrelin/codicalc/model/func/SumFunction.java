/*
 * Adds integer arguments and unwraps range values one level. Any value without an integer form is
 * skipped, so with A1:A3 holding 1, x and 2 the sum is 3.
 */
package de.cyrelin.codicalc.model.func;

import de.cyrelin.codicalc.model.calc.CalcException;
import de.cyrelin.codicalc.model.calc.CalcValue;
import de.cyrelin.codicalc.model.calc.IntegerConstant;
import de.cyrelin.codicalc.model.calc.RangeValues;

import java.util.Enumeration;

public class SumFunction implements Function {

    public String getName() {
        return "SUM";
    }

    /**
     * No arguments give 0, and the total wraps past the int range.
     */
    public CalcValue calc(CalcValue[] params) {
        int sum = 0;
        // Debug output of the argument count on standard output.
        System.out.println("Sum params:" + params.length);
       
        for (int i=0; i<params.length; i++) {
            if (params[i] instanceof RangeValues) {
                RangeValues rangeValues = (RangeValues) params[i];
                for (Enumeration e = rangeValues.getValues(); e.hasMoreElements();) {
                    try {
	                    sum += ((CalcValue) e.nextElement()).getInteger();
	                } catch (CalcException ex) {}
                }
            } else {
	            try {
	                sum += params[i].getInteger();
	            } catch (CalcException e) {}
            }
        }
        return new IntegerConstant(sum);
    }




}
