/*
 * Describes a rectangular cell range as one CellReference per cell and evaluates them all into a
 * RangeValues. The constructor normalises the corners, so the order of the two given corners does
 * not matter. calc uses the same cycle tables as CellReference.
 */
package de.cyrelin.codicalc.model.calc;

import de.cyrelin.codicalc.model.TableModel;

import java.util.Hashtable;

public class RangeElements implements CalcElement {
	
	TableModel table;
    int startCol, startRow, endCol, endRow;
	
    CalcElement[] calcElements;
    
	RangeValues result = null;
	
	public RangeElements(TableModel tab, int sc, int sr, int ec, int er) {
		table = tab;
		
		if (sc < ec) {
			startCol = sc;
			endCol = ec;
		} else {
			startCol = ec;
			endCol = sc;
		}
		
		if (sr < er) {
			startRow = sr;
			endRow = er;
		} else {
			startRow = er;
			endRow = sr;
		}
		
		// Row-major layout: for A1:B2 (columns 0-1, rows 0-1) the array has 4 slots, holding A1,
		// B1, A2 and B2 at indices 0 to 3.
		calcElements = new CalcElement[(endCol-startCol+1) *(endRow-startRow+1)];
		
		for (int r=startRow; r <= endRow; r++) {
			for (int c=startCol; c <= endCol; c++) {
				calcElements[(r-startRow)*(endCol-startCol+1)+c-startCol] = 
					new CellReference(tab, c, r);
			}
		}
	}
	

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
			// A fresh RangeValues is built for each evaluation; values are added in array order,
			// and the first failing cell aborts the whole range.
			calculating.put(this, this);
			
			result = new RangeValues();
			for (int i=0; i<calcElements.length; i++) {
				result.addValue(calcElements[i].calc(calculatedValues, calculating));
			}
			
			calculatedValues.put(this, result);
		}
		return result;
	}

	
	public CalcValue getResult() {
		return result;
	}
	
}
