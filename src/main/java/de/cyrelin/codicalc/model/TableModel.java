package de.cyrelin.codicalc.model;

import de.cyrelin.codicalc.model.parser.Parser;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * interface for the data model
 */
public interface TableModel {

    /**
     * register a table model listener
     * @param tableModelListener
     */
    void addTableModelListener(TableModelListener tableModelListener);

    /**
     * remove a table model listener
     * @param tableModelListener
     */
    void removeTableModelListener(TableModelListener tableModelListener);

    Parser getParser();

    int getRowCount();

    int getColumnCount();

    /**
     * Arguments are column first, then row, both zero-based.
     */
    TableCell cellAt(int col, int row);

    String getResultAt(int col, int row);

    String getRawInputAt(int col, int row);

    void setRawInputAt(int col, int row, String input);

    /**
     * Called by a cell once its calc element has been replaced; the implementation starts a
     * recalculation unless a load is in progress.
     */
    void cellCalcElementChanged(TableCell cell, int col, int row);

    void store()
            throws RecordStoreException,
            IOException;

}
