/*
 * A named spreadsheet function that receives its already evaluated arguments as an array.
 */
package de.cyrelin.codicalc.model.func;

import de.cyrelin.codicalc.model.calc.CalcValue;

public interface Function {

    public String getName();

    public CalcValue calc(CalcValue params[]);

}
