/*
 * Keeps a fixed 10 by 15 grid of cells in a row-major Vector, fills it from the device record
 * store or with sample content, and writes it back. Each change to a cell's calculation starts a
 * RecalcThread, and each thread first joins the one started before it, so passes queue in start
 * order and each ends by notifying listeners. The tableLoading flag suppresses those per-cell
 * passes while the grid is built in bulk, and one pass is started when building ends. Loading and
 * storing share one record layout: a header, the dimensions, then one record per cell.
 */
package de.cyrelin.codicalc.model;

import de.cyrelin.codicalc.model.calc.CalcElement;
import de.cyrelin.codicalc.model.calc.CalcException;
import de.cyrelin.codicalc.model.parser.Parser;
import de.cyrelin.codicalc.model.parser.ParserImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * implementation of the data model
 */
public class TableModelImpl
        implements TableModel {

    public static final int MAJOR_VERSION = 1;

    public static final int MINOR_VERSION = 0;

    public static final String DEFAULT_STORE = "CodiCalcDefault";

    /**
     * Row-major list of TableCell objects, where the index is row * getColumnCount() + col.
     */
    Vector cells;

    Vector tableModelListeners = new Vector();

    Parser parser;

    /**
     * True while cells are created in bulk; cellCalcElementChanged starts no pass then.
     */
    private boolean tableLoading = false;

    /**
     * Most recently started pass, read and replaced under the model's lock; the next pass waits
     * for it.
     */
    RecalcThread lastStartedThread = null;

    public TableModelImpl() {

        parser = new ParserImpl();
        // Capacity is 15 * 10 = 150, but the Vector stays empty until init fills it.
        cells = new Vector(getRowCount() * getColumnCount());
    }

    /**
     * try loading from record store. If that fails, create table from scratch
     */
    public void init() {
        try {
            // Any failure from load, such as a missing store or a version or position mismatch,
            // falls through to building a fresh table.
            load();
        } catch (Exception e) {
            System.out.println("Creating table from scratch... cause:\n" + e.getMessage());
            e.printStackTrace();
            // Set before the cells are created so that parsing each cell does not start its own
            // pass.
            tableLoading = true;
            // Discards any cells that a failed load added partway through.
            cells.removeAllElements();
            for (int row = 0; row < getRowCount(); row++) {
                for (int col = 0; col < getColumnCount(); col++) {
                    TableCellImpl cell = new TableCellImpl(this, col, row, "");
                    cells.addElement(cell);
                }
            }
            // Column index 3 is D and row index 5 is row 6, so (3, 5) sums D2 to D4, and (1, 1)
            // refers to B1.
            setRawInputAt(0, 0, "Hallo");
            setRawInputAt(1, 0, "Max");
            setRawInputAt(1, 1, "=B1");
            setRawInputAt(3, 1, "90");
            setRawInputAt(3, 2, "60");
            setRawInputAt(3, 3, "90");
            setRawInputAt(3, 5, "=sum(D2:D4)");
            tableLoading = false;
            new RecalcThread(this).start();
        }
    }

    public void addTableModelListener(TableModelListener tableModelListener) {

        tableModelListeners.addElement(tableModelListener);
    }

    public void removeTableModelListener(TableModelListener tableModelListener) {

        tableModelListeners.removeElement(tableModelListener);
    }

    public Parser getParser() {

        return parser;
    }

    public int getRowCount() {

        return 15;
    }

    public int getColumnCount() {

        return 10;
    }

    public String getResultAt(int col, int row) {

        return cellAt(col, row).getResult();
    }

    public String getRawInputAt(int col, int row) {

        return cellAt(col, row).getRawInput();
    }

    public void setRawInputAt(int col, int row, String input) {

        cellAt(col, row).setRawInput(input);
    }

    public void cellCalcElementChanged(TableCell cell, int col, int row) {

        // During bulk loading the loader starts a single pass at the end instead.
        if (!tableLoading) {
            new RecalcThread(this).start();
        }
    }

    /**
     * read the table from the default record store
     */
    public void load()
            throws RecordStoreException, IOException {

        tableLoading = true;
        // Opened without creating it, so a missing store throws and init rebuilds the table from
        // scratch.
        RecordStore rs = RecordStore.openRecordStore(DEFAULT_STORE, false, RecordStore.AUTHMODE_ANY, true);
        try {
            Enumeration listeners = tableModelListeners.elements();
            while (listeners.hasMoreElements()) {
                TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
                // Listeners get the store's record count, which is 2 + 150 = 152 for a store
                // written by store().
                tableModelListener.loadingTableStarted(rs.getNumRecords());
            }

            byte headerRecord[] = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(headerRecord);
            DataInputStream dis = new DataInputStream(bais);
            // The application name is read and skipped, and only the version pair is checked;
            // because of &&, the minor version is read only if the major version matched.
            dis.readUTF();
            boolean codicalcOK = dis.readInt() == MAJOR_VERSION && dis.readInt() == MINOR_VERSION;

            if (!codicalcOK) {
                // Thrown inside the try, so the RecordStoreException handler below closes the
                // store before rethrowing.
                throw new RecordStoreException("Not the correct CodiCalc RecordStore V" + MAJOR_VERSION + "." + MINOR_VERSION);
            }
            cells.removeAllElements();
            for (int row = 0; row < getRowCount(); row++) {
                for (int col = 0; col < getColumnCount(); col++) {
                    // Record 1 is the header and record 2 holds the dimensions, which are never
                    // read here, so cells start at record 3: cell (2, 1) is record 3 + 1 * 10 + 2
                    // = 15.
                    byte cellRecord[] = rs.getRecord(2 + 1 + row * getColumnCount() + col);

                    bais = new ByteArrayInputStream(cellRecord);
                    dis = new DataInputStream(bais);
                    int colCheck = dis.readInt();
                    int rowCheck = dis.readInt();
                    // Each record carries its own position, and a mismatch means the records are
                    // not in the expected order.
                    if (colCheck != col || rowCheck != row) {
                        throw new RecordStoreException("Data corrupted. Expected:(" + col + "|"
                                + row + "), found:(" + colCheck + "|" + rowCheck + ")");
                    }
                    // Created while tableLoading is true, so parsing this cell starts no pass.
                    TableCellImpl cell = new TableCellImpl(this, col, row, dis.readUTF());
                    cells.addElement(cell);
                    listeners = tableModelListeners.elements();
                    while (listeners.hasMoreElements()) {
                        TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
                        tableModelListener.loadedRecord(2 + 1 + row * getColumnCount() + col);
                    }
                }
            }
        } catch (RecordStoreException rse) {
            // Leaves loading mode and starts a pass over whatever cells exist; that pass aborts if
            // the grid is incomplete.
            tableLoading = false;
            new RecalcThread(this).start();

            rs.closeRecordStore();
            throw rse;
        } catch (IOException ioe) {
            rs.closeRecordStore();
            throw ioe;
        }
        rs.closeRecordStore();

        Enumeration listeners = tableModelListeners.elements();

        // A pass starts before listeners hear that loading finished, so cellsContentChanged may
        // come before or after loadingTableFinished.
        tableLoading = false;
        new RecalcThread(this).start();

        while (listeners.hasMoreElements()) {
            TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
            tableModelListener.loadingTableFinished();
        }

    }

    /**
     * write the table into a freshly created default record store
     */
    public void store()
            throws RecordStoreException, IOException {

        Enumeration listeners = tableModelListeners.elements();
        while (listeners.hasMoreElements()) {
            TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
            // Total records written: one header, one dimensions record and 150 cells.
            tableModelListener.savingTableStarted(2 + getRowCount() * getColumnCount());
        }

        try {
            // The old store is removed first so the new one holds only this save's records, in
            // order.
            RecordStore.deleteRecordStore(DEFAULT_STORE);
        } catch (RecordStoreNotFoundException rsnfe) {
            // nothing stored yet
        }
        RecordStore rs = RecordStore.openRecordStore(DEFAULT_STORE, true,
                RecordStore.AUTHMODE_ANY, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF("CodiCalc");
        dos.writeInt(MAJOR_VERSION);
        dos.writeInt(MINOR_VERSION);
        // Flushing before toByteArray gets every written byte into the array, and reset afterwards
        // leaves the next record with only its own bytes.
        dos.flush();
        byte data[] = baos.toByteArray();
        rs.addRecord(data, 0, data.length);
        baos.reset();
        dos.writeInt(getColumnCount());
        dos.writeInt(getRowCount());
        dos.flush();
        data = baos.toByteArray();
        rs.addRecord(data, 0, data.length);
        baos.reset();
        for (int row = 0; row < getRowCount(); row++) {
            for (int col = 0; col < getColumnCount(); col++) {
                dos.writeInt(col);
                dos.writeInt(row);
                dos.writeUTF(cellAt(col, row).getRawInput());
                dos.flush();
                data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                baos.reset();
                listeners = tableModelListeners.elements();
                while (listeners.hasMoreElements()) {
                    TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
                    // Passes the same number that load computes for this cell, so progress
                    // numbering matches between saving and loading.
                    tableModelListener.savedRecord(2 + 1 + row * getColumnCount() + col);
                }
            }
        }
        listeners = tableModelListeners.elements();
        while (listeners.hasMoreElements()) {
            TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
            tableModelListener.savingTableFinished();
        }
        rs.closeRecordStore();
    }

    public TableCell cellAt(int col, int row) {

        // For example, D6 is col 3, row 5, giving index 5 * 10 + 3 = 53; an index past the filled
        // size throws ArrayIndexOutOfBoundsException.
        return (TableCell) cells.elementAt(row * getColumnCount() + col);
    }

    /**
     * One recalculation pass over every cell, run on its own thread at minimum priority.
     */
    static class RecalcThread extends Thread {

        /**
         * The pass started just before this one, which run waits for while it is alive.
         */
        RecalcThread threadBeforeThis;

        private final TableModelImpl model;

        RecalcThread(TableModelImpl model) {

            this.model = model;
        }

        public void start() {

            // Swapping lastStartedThread under the model lock gives each pass the one started just
            // before it, even when passes start from different threads.
            synchronized (model) {
                threadBeforeThis = model.lastStartedThread;
                model.lastStartedThread = this;
            }
            setPriority(Thread.MIN_PRIORITY);
            super.start();
        }

        public void run() {

            try {
                if (threadBeforeThis != null && threadBeforeThis.isAlive()) {
                    threadBeforeThis.join();
                }
                // Dropping the finished predecessor keeps the chain of started passes from growing.
                threadBeforeThis = null;
                try {
                    // Probes the last cell; if the grid is not fully built yet, the Vector throws
                    // and the pass stops without notifying listeners.
                    model.cellAt(model.getColumnCount() - 1, model.getRowCount() - 1);
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println("Cells not initialized. Calculation aborted");
                    return;
                }
                // Sized 15 * 10 * 2 = 300; both tables are passed to every cell's calc in this
                // pass, so whatever one cell records there is visible to later cells.
                Hashtable used = new Hashtable(model.getRowCount()
                        * model.getColumnCount() * 2);
                Hashtable done = new Hashtable(model.getRowCount()
                        * model.getColumnCount() * 2);
                for (int row = 0; row < model.getRowCount(); row++) {
                    for (int col = 0; col < model.getColumnCount(); col++) {
                        CalcElement calcElement = model.cellAt(col, row).getCalcElement();
                        if (calcElement != null) {
                            try {
                                // A failing cell is logged and the pass continues with the next
                                // cell.
                                calcElement.calc(done, used);
                            } catch (CalcException e) {
                                System.out.println("Recalc: " + e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            // Labels the cell spreadsheet-style, so col 3, row 5 prints D6.
                            System.out.println("Cell " + (char) ('A' + col)
                                    + Integer.toString(row + 1) + " could not be calculated.");
                        }
                    }
                }
                Enumeration listeners = model.tableModelListeners.elements();
                while (listeners.hasMoreElements()) {
                    TableModelListener tableModelListener = (TableModelListener) listeners.nextElement();
                    // Listeners are told once, after every cell has been tried.
                    tableModelListener.cellsContentChanged(model);
                }
            } catch (Throwable t) {
                // Catching Throwable logs any failure, including an interrupted join, and ends the
                // thread without propagating it.
                System.out.println("Recalc: " + t);
                t.printStackTrace();
            }
        }
    }

}
