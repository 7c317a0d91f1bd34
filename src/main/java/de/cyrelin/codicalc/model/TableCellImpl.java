/*
 * Holds one cell's raw text and the CalcElement that the table's parser derives from it, and
 * reports either the computed value or the raw text. Setting new input clears the element and
 * reparses, while installing an element tells the table, which may start a recalculation.
 */
package de.cyrelin.codicalc.model;

import de.cyrelin.codicalc.model.calc.CalcElement;
import de.cyrelin.codicalc.model.calc.CalcException;
import de.cyrelin.codicalc.model.calc.CalcValue;

/**
 * a cell within a table
 */
public class TableCellImpl
        implements TableCell {

    String rawString;

    TableModel table;

    CalcElement calcElement = null;

    boolean parsed = false;

    int row;

    int col;

    public TableCellImpl(TableModel table, int col, int row, String rawString) {

        this.table = table;

        this.col = col;

        this.row = row;

        this.rawString = rawString;

        // The cell hands itself to the parser only after all its fields are set, so the parser can
        // read its text and position.
        table.getParser().parseCell(this);
    }

    public TableModel getTableModel() {

        return table;
    }

    public String getResult() {

        try {
            if (calcElement != null) {
                CalcValue res = calcElement.getResult();
                if (res != null) {
                    return res.getString();
                }
            }
            // Reached when no element is installed or its result is null; a CalcException shows
            // its message instead.
            return "raw: " + getRawInput();
        } catch (CalcException e) {
            return e.getMessage();
        }
    }

    public String getRawInput() {

        return rawString;
    }

    public void setRawInput(String input) {

        synchronized (this) {
            this.rawString = input;
            parsed = false;
            calcElement = null;
            table.getParser().parseCell(this);
        }
    }

    public void setCalcElement(CalcElement calcElement) {
        synchronized (this) {
            this.calcElement = calcElement;
            parsed = true;
        }

        // Notifies the table after leaving the lock; the table then starts a recalculation pass
        // unless it is loading.
        table.cellCalcElementChanged(this, col, row);
    }

    public CalcElement getCalcElement() {
        return this.calcElement;
    }
}
