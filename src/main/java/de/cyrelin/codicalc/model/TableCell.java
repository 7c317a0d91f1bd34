package de.cyrelin.codicalc.model;

import de.cyrelin.codicalc.model.calc.CalcElement;

/**
 * interface for a cell within a table
 */
public interface TableCell {

    TableModel getTableModel();

    /**
     * Text to show for the cell, which is not always a computed value.
     */
    String getResult();

    String getRawInput();

    void setRawInput(String input);

    void setCalcElement(CalcElement calcElement);

    CalcElement getCalcElement();
}
