/*
 * Evaluates a formula reference to one table cell by fetching that cell's parsed element and
 * computing it. The two hashtables passed through calc mark elements as in progress and as
 * finished. Reaching an element that is in progress but not finished means a circular reference.
 * The computed value is cached in the result field.
 */
package de.cyrelin.codicalc.model.calc;

import de.cyrelin.codicalc.model.TableCell;
import de.cyrelin.codicalc.model.TableModel;

import java.util.Hashtable;

public class CellReference implements CalcElement {
    TableModel table;
    int col;
    int row;

    CalcValue result = null;

    public CellReference(TableModel table, int col, int row) {
        this.table = table;
        this.col = col;
        this.row = row;
    }
	
	
    public int getCol() {
        return col;
    }
    public int getRow() {
        return row;
    }


    /**
     * Keys are the reference objects themselves, so two references to the same cell are tracked
     * separately. If the element's calc throws, this reference stays marked in progress with no
     * result, so visiting it again with the same tables reports a circular reference.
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
    		CalcElement element = getCellCalcElement();
    		// A cell whose input does not parse has no element; only the formulas that refer to it
    		// fail.
    		if (element == null) {
    			// Column index 2 and row index 1 print as C2.
    			throw new CalcException("Cell " + (char) ('A' + col) + (row + 1) + " could not be parsed");
    		}
    		result = element.calc(calculatedValues, calculating);
    		calculatedValues.put(this, result);
    	}
        return result;
    }

    public CalcValue getResult() {
        return result;
    }
    
    
    protected TableCell getCell() {
        return table.cellAt(col, row);
    }
    protected CalcElement getCellCalcElement() {
        return getCell().getCalcElement();
    }
}
