/*
 * Corrupts the store that a clean run has saved and checks that the next start logs a reason and
 * falls back to the sample table. Saving happens through controller.terminate(false), not through
 * the Bye command. One more test holds the store open during a save and expects an alert.
 */
package de.cyrelin.codicalc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Load's fallbacks to the sample table, and a save that fails. */
public class StoreTest {

    @Test
    public void aStoreOfAnotherVersionGivesTheSampleTable() throws Exception {
        // The header keeps its name but carries the ints 1 and 1 instead of 1 and 0.
        assertSampleTableAfter(1, "CodiCalc", 1, 1, "Not the correct CodiCalc RecordStore V1.0");
    }

    @Test
    public void aCellRecordOutOfPlaceGivesTheSampleTable() throws Exception {
        // Record 15 is the 13th cell record; stored row by row across 10 columns, that is (2|1),
        // and the test writes (1|2) there.
        assertSampleTableAfter(3 + 12, null, 1, 2, "Data corrupted. Expected:(2|1), found:(1|2)");
    }

    /**
     * Saves a table whose A1 is changed, overwrites one record (the header when utf is given, else
     * a cell record) and starts again.
     */
    private static void assertSampleTableAfter(int recordId, String utf, int a, int b, String reason) throws Exception {
        Phone phone = Phone.startClean();
        // A1 is changed so that getting "Hallo" back proves the saved table was discarded.
        phone.model.setRawInputAt(0, 0, "Changed");
        phone.controller.terminate(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (utf != null) {
            out.writeUTF(utf);
        }
        out.writeInt(a);
        out.writeInt(b);
        if (utf == null) {
            out.writeUTF("Moved");
        }
        RecordStore rs = RecordStore.openRecordStore("CodiCalcDefault", false);
        rs.setRecord(recordId, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        Phone next = Phone.start();
        next.awaitConsole(reason);
        assertEquals("Hallo", next.model.getRawInputAt(0, 0));
        next.awaitResult("D6", "240");
    }

    @Test
    public void aFailedSaveShowsAnAlert() throws Exception {
        final Phone phone = Phone.startClean();
        // The store is opened here before the save and closed only after the alert is checked.
        RecordStore open = RecordStore.openRecordStore("CodiCalcDefault", true);
        try {
            phone.controller.terminate(false);
            Phone.await("an alert", () -> phone.display.getCurrent() instanceof Alert);
            assertTrue(((Alert) phone.display.getCurrent()).getString().startsWith("Saving failed:"));
        } finally {
            open.closeRecordStore();
        }
    }
}
