/*
 * Callbacks a table model fires after each recalculation pass and as loading or saving proceeds
 * record by record.
 */
package de.cyrelin.codicalc.model;

public interface TableModelListener {

    void cellsContentChanged(TableModel model);

    void loadingTableStarted(int records);

    void loadedRecord(int record);

    void loadingTableFinished();

    void savingTableStarted(int records);

    void savedRecord(int record);

    void savingTableFinished();
}
