/*
 * Drives the grid with arrow keys through Phone.key, which calls the view's traverse and returns
 * whether focus stays in the grid. Each test starts its own clean MIDlet. At the table's edges,
 * focus leaves the grid in normal moving but stays put while operands are being picked. Further
 * checks cover the visible rectangle following the cursor, and keys, commands and item changes the
 * controller does not expect showing an alert.
 */
package de.cyrelin.codicalc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The cursor at the borders, scrolling, and input that the controller does not know. */
public class CursorTest {

    @Test
    public void bordersLetFocusGoOutsideOperandSelection() throws Exception {
        Phone phone = Phone.startClean();
        // DOWN from the field enters the grid at A1.
        phone.key(Canvas.DOWN);
        assertFalse(phone.key(Canvas.LEFT));
        assertFalse(phone.key(Canvas.UP));
        // After focus is out, UP re-enters at the bottom row, and nine RIGHT keys reach column 9,
        // so the cursor ends at J15, the last cell.
        phone.view.traverseOut();
        phone.key(Canvas.UP);
        for (int col = 1; col < 10; col++) {
            phone.key(Canvas.RIGHT);
        }
        assertFalse(phone.key(Canvas.RIGHT));
        assertFalse(phone.key(Canvas.DOWN));
        assertEquals(9, phone.controller.getCursorCol());
        assertEquals(14, phone.controller.getCursorRow());
    }

    @Test
    public void bordersHoldTheCursorInOperandSelection() throws Exception {
        Phone phone = Phone.startClean();
        phone.key(Canvas.DOWN);
        phone.command("Edit Cell");
        // With a formula begun, DOWN enters operand selection at the cursor, A1.
        phone.type("=");
        phone.key(Canvas.DOWN);
        assertTrue(phone.key(Canvas.UP));
        assertTrue(phone.key(Canvas.LEFT));
        // The blocked moves inserted nothing.
        assertEquals("=", phone.field.getString());
        for (int col = 1; col < 10; col++) {
            phone.key(Canvas.RIGHT);
        }
        for (int row = 1; row < 15; row++) {
            phone.key(Canvas.DOWN);
        }
        assertTrue(phone.key(Canvas.RIGHT));
        assertTrue(phone.key(Canvas.DOWN));
        // Each move replaces the picked reference rather than adding one, so only the final J15
        // remains.
        assertEquals("=J15", phone.field.getString());
        assertTrue(phone.controller.getEditMode());
    }

    @Test
    public void aReferenceThatDoesNotFitTheFieldIsNotInserted() throws Exception {
        Phone phone = Phone.startClean();
        phone.moveTo("E2");
        phone.command("Edit Cell");
        // This formula is 20 characters; the LEFT below would append D2 to make 22.
        phone.type("=sum(D2:D4)+D2*D3-9+");
        phone.key(Canvas.DOWN);
        phone.key(Canvas.LEFT);
        assertAlert(phone, "Formula too long");
        // The refused reference changes neither the field nor the stored cell E2.
        assertEquals("=sum(D2:D4)+D2*D3-9+", phone.field.getString());
        assertEquals("=sum(D2:D4)+D2*D3-9+", phone.model.getRawInputAt(4, 1));
    }

    @Test
    public void theViewScrollsToTheCursorCell() throws Exception {
        Phone phone = Phone.startClean();
        // Phone.key passes these sizes to traverse as the viewport.
        int width = phone.view.getMinContentWidth();
        int height = phone.view.getMinContentHeight();
        phone.key(Canvas.DOWN);
        for (int col = 1; col < 10; col++) {
            phone.key(Canvas.RIGHT);
            assertTrue(phone.visRect[0] + phone.visRect[2] <= width);
        }
        // Column A's x has gone negative, so the grid has scrolled right to keep J in view.
        assertTrue(phone.view.getX(0) < 0);
        for (int row = 1; row < 15; row++) {
            phone.key(Canvas.DOWN);
            assertTrue(phone.visRect[1] + phone.visRect[3] <= height);
        }
        for (int col = 8; col >= 0; col--) {
            phone.key(Canvas.LEFT);
        }
        // Back at column A, the rectangle is at x 10 again, where the columns began before
        // scrolling.
        assertEquals(10, phone.visRect[0]);
        for (int row = 13; row >= 0; row--) {
            phone.key(Canvas.UP);
        }
        assertEquals(13, phone.visRect[1]);
    }

    @Test
    public void unknownInputShowsAnAlert() throws Exception {
        Phone phone = Phone.startClean();
        phone.key(Canvas.DOWN);
        // 99 is not one of the directions the controller handles.
        phone.key(99);
        assertAlert(phone, "dir 99 is unknown!");
        // Unknown commands are reported both from the form and from an item, and a change from an
        // item other than the field is reported too.
        phone.controller.commandAction(new Command("Other", Command.SCREEN, 1), phone.form);
        assertAlert(phone, "Command");
        phone.controller.commandAction(new Command("Other", Command.ITEM, 1), phone.view);
        assertAlert(phone, "Command");
        phone.controller.itemStateChanged(new StringItem(null, "x"));
        assertAlert(phone, "not expected.");
    }

    /**
     * Waits for an Alert holding the text, then shows the form again so the following keys and
     * checks work on the table.
     */
    private static void assertAlert(final Phone phone, final String text) {
        Phone.await("an alert " + text, () -> phone.display.getCurrent() instanceof Alert
                && ((Alert) phone.display.getCurrent()).getString().contains(text));
        phone.display.setCurrent(phone.form);
        Phone.await("the form again", () -> phone.display.getCurrent() == phone.form);
    }
}
