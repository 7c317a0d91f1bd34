/*
 * Parses a table cell's input; the result is delivered through the cell rather than returned.
 */
package de.cyrelin.codicalc.model.parser;

import de.cyrelin.codicalc.model.TableCell;

public interface Parser {
	
    public void parseCell(TableCell cell);

}
