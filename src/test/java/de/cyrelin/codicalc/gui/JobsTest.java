/*
 * Runs the user's jobs end to end: start, moving the cursor, editing, calculating formulas,
 * picking operands, saving on Bye, and loading on the next start. Most tests begin with
 * Phone.startClean, which deletes the CodiCalcDefault store files so the sample table appears. The
 * last test keeps the store that its first phone's Bye wrote and starts the second phone with
 * Phone.start. Results are polled because calculation and exit finish on other threads.
 */
package de.cyrelin.codicalc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cyrelin.codicalc.model.TableModelListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/jobs.md, each through the MIDlet as the host starts it. */
public class JobsTest {

    @Test
    public void startShowsTheSampleTable() throws Exception {
        Phone phone = Phone.startClean();
        // The version appears both on the console and as the form's title.
        phone.awaitConsole("CodiCalc V 0.1.8");
        assertEquals("CodiCalc V 0.1.8", phone.form.getTitle());
        assertEquals("Hallo", phone.field.getString());
        phone.awaitResult("D6", "240");
        phone.awaitResult("B2", "Max");
        // D6 is column 3, row 5 from zero, and holds the sum that shows 240.
        assertEquals("=sum(D2:D4)", phone.model.getRawInputAt(3, 5));
    }

    @Test
    public void arrowKeysMoveTheCursorAndTheField() throws Exception {
        Phone phone = Phone.startClean();
        // Entering the grid at A1 shows A1's raw input in the field.
        assertTrue(phone.key(Canvas.DOWN));
        assertEquals("Hallo", phone.field.getString());
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.DOWN);
        // At B2 the field shows its raw "=B1", not the result "Max".
        assertEquals("=B1", phone.field.getString());
        phone.key(Canvas.UP);
        // UP from the top row returns false and hands focus back.
        assertFalse(phone.key(Canvas.UP));
        phone.view.traverseOut();
        // Re-entering with UP lands on the bottom row, and the reported rectangle stays within the
        // content height.
        assertTrue(phone.key(Canvas.UP));
        assertEquals(14, phone.controller.getCursorRow());
        assertTrue(phone.visRect[1] + phone.visRect[3] <= phone.view.getMinContentHeight());
        phone.view.traverseOut();
        // Re-entering with LEFT lands on the last column, still on row 14.
        phone.key(Canvas.LEFT);
        assertEquals(9, phone.controller.getCursorCol());
        assertEquals(14, phone.controller.getCursorRow());
    }

    @Test
    public void editCellWritesTheFieldIntoTheCell() throws Exception {
        Phone phone = Phone.startClean();
        phone.moveTo("D2");
        phone.command("Edit Cell");
        assertEquals("90", phone.field.getString());
        // Typing writes through at once: D2 = D3 + 1 = 61, and D6 = 61 + 60 + 90 = 211.
        phone.type("=D3+1");
        phone.awaitResult("D2", "61");
        phone.awaitResult("D6", "211");
        phone.command("To Table");
        // Outside edit mode, DOWN goes back to the cursor cell D2, and the field shows its raw
        // input.
        phone.key(Canvas.DOWN);
        assertFalse(phone.controller.getEditMode());
        assertEquals("=D3+1", phone.field.getString());
    }

    @Test
    public void formulasAreCalculated() throws Exception {
        Phone phone = Phone.startClean();
        phone.moveTo("E1");
        phone.command("Edit Cell");
        // 1 + 90*2 - (60+90)/5 = 1 + 180 - 30 = 151.
        phone.type("=1+D2*2-sum(D3:D4)/5");
        phone.awaitResult("E1", "151");
        // E1 now refers to itself, so it is reported as circular and shown raw.
        phone.type("=E1+1");
        phone.awaitConsole("Circular reference");
        assertEquals("raw: =E1+1", phone.model.getResultAt(4, 0));
    }

    @Test
    public void movingDownFromTheFieldPicksOperands() throws Exception {
        Phone phone = Phone.startClean();
        phone.moveTo("E2");
        phone.command("Edit Cell");
        phone.type("=D2+");
        // DOWN starts operand selection; edit mode stays on and E2 keeps the typed text.
        phone.key(Canvas.DOWN);
        assertTrue(phone.controller.getEditMode());
        assertEquals("=D2+", phone.model.getRawInputAt(4, 1));
        // The cursor starts from E2, so LEFT picks D2, and the next DOWN replaces it with D3.
        phone.key(Canvas.LEFT);
        assertEquals("=D2+D2", phone.field.getString());
        phone.key(Canvas.DOWN);
        assertEquals("=D2+D3", phone.field.getString());
        // Accept leaves edit mode and puts the cursor back on E2, which calculates to 90 + 60 =
        // 150.
        phone.command("Accept");
        assertFalse(phone.controller.getEditMode());
        assertEquals(4, phone.controller.getCursorCol());
        assertEquals(1, phone.controller.getCursorRow());
        assertEquals("=D2+D3", phone.field.getString());
        phone.awaitResult("E2", "150");
    }

    @Test
    public void byeSavesTheTable() throws Exception {
        final Phone phone = Phone.startClean();
        final Vector calls = new Vector();
        // The proxy records each listener call whose name starts with "sav" and ignores the rest.
        phone.model.addTableModelListener((TableModelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {TableModelListener.class}, (proxy, method, args) -> method.getName().startsWith("sav") && calls.add(method.getName())));
        phone.key(Canvas.DOWN);
        phone.command("Edit Cell");
        phone.type("Saved");
        phone.command("Bye");
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
        assertEquals("savingTableStarted", calls.firstElement());
        assertEquals("savingTableFinished", calls.lastElement());
        // Between start and finish come 150 calls, one per cell of the 10-by-15 grid seen in
        // CursorTest.
        assertEquals(2 + 150, calls.size());

        RecordStore rs = RecordStore.openRecordStore("CodiCalcDefault", false);
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The header record holds the name and the ints 1 and 0; StoreTest shows that 1 and 1 are
        // refused on load.
        assertEquals("CodiCalc", header.readUTF());
        assertEquals(1, header.readInt());
        assertEquals(0, header.readInt());
        // Cell records start at record 3, and the first is A1: column 0, row 0, then its raw
        // input.
        DataInputStream a1 = new DataInputStream(new ByteArrayInputStream(rs.getRecord(3)));
        assertEquals(0, a1.readInt());
        assertEquals(0, a1.readInt());
        assertEquals("Saved", a1.readUTF());
        assertEquals(2 + 150, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void startLoadsTheSavedTable() throws Exception {
        final Phone phone = Phone.startClean();
        phone.moveTo("D3");
        phone.command("Edit Cell");
        phone.type("10");
        phone.awaitResult("D6", "190");
        phone.command("Bye");
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != phone.app);

        // Phone.start keeps the store, so the loaded D3 of 10 gives D6 = 90 + 10 + 90 = 190.
        Phone next = Phone.start();
        assertEquals("10", next.model.getRawInputAt(3, 2));
        next.awaitResult("D6", "190");
        assertEquals("Hallo", next.field.getString());
    }
}
