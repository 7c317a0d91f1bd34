/*
 * Checks how formulas are parsed and calculated by writing inputs into cells of the sample table
 * through the model, then polling for the shown result or a console message. One MIDlet is started
 * for the whole class, so every test sees the cells earlier tests left. Results come from work on
 * other threads, so each check waits with Phone.awaitResult or Phone.awaitConsole instead of
 * reading at once.
 */
package de.cyrelin.codicalc.gui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parser's and the calculation's rules, on the sample table of a started MIDlet. */
public class CalculationTest {

    /**
     * Shared by every test in this class, so a cell one test writes stays set for the next.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startClean();
        // D6 showing 240 means the sample table's sum has been calculated, so the start has
        // finished before any test writes.
        phone.awaitResult("D6", "240");
    }

    /** Writes the input into the cell as typing does and waits for its result. */
    private static void assertResult(String input, String expected) {
        // Column 9, row 14 counted from zero is cell J15, the cell polled on the next line.
        phone.model.setRawInputAt(9, 14, input);
        phone.awaitResult("J15", expected);
    }

    @Test
    public void operatorsGroupByPrecedenceLeftToRight() {
        assertResult("=2+3*4", "14");
        assertResult("=2*3-4", "2");
        // Grouped left to right: (1-2)-3 = -4, where right grouping would give 2.
        assertResult("=1-2-3", "-4");
        assertResult("=12/3/2", "2");
        assertResult("=(1+2)*(3+(4))", "21");
        // Spaces around tokens are skipped, and 7/2 gives 3 because division truncates.
        assertResult("= 7 / 2 ", "3");
    }

    @Test
    public void referencesAndSum() {
        assertResult("=d2*2", "180");
        // Corners given in reverse and widened to column C still give D2:D4's 240.
        assertResult("=sum(D4:C2)", "240");
        // Comma and semicolon both separate arguments: 90 + 60 + 1 = 151.
        assertResult("=SUM(D2,D3;1)", "151");
        // The text cells A1:B1 add nothing, so the sum is D2's 90.
        assertResult("=sum(A1:B1;D2)", "90");
        assertResult("=sum(sum(D2:D3),1)", "151");
    }

    @Test
    public void inputThatDoesNotParseShowsRaw() {
        // Each input pairs by index with the console reason in the next array.
        String[] inputs = {"=1+", "=1 2", "=1A", "=1%2", "=(1+2", "=sum(D2:)"};
        String[] reasons = {"ERROR in parsing 1+", "ERROR in parsing 1 2", "ERROR in parsing 1A",
                "ERROR in parsing 1%2", "Missing closing bracket in(1+2", "Could not parse function arg:D2:"};
        for (int i = 0; i < inputs.length; i++) {
            phone.model.setRawInputAt(9, 13, inputs[i]);
            phone.awaitConsole("Parser: " + reasons[i]);
            // A failed parse leaves the cell's result as "raw: " plus its input.
            assertEquals("raw: " + inputs[i], phone.model.getResultAt(9, 13));
        }
    }

    @Test
    public void aCellThatDoesNotParseFailsOnlyTheFormulasThatReferToIt() {
        phone.model.setRawInputAt(8, 13, "5");
        // I15 refers to I14, so 5 + 1 gives 6.
        phone.model.setRawInputAt(8, 14, "=I14+1");
        phone.awaitResult("I15", "6");
        phone.model.setRawInputAt(8, 13, "=1+");
        assertEquals("raw: =1+", phone.model.getResultAt(8, 13));
        // Writing J15 sets off a recalculation; it still gives 4 while it reports that I15's
        // reference I14 cannot be parsed.
        assertResult("=2+2", "4");
        phone.awaitConsole("Recalc: Cell I14 could not be parsed");
        // Empties I15 again, because the MIDlet is shared with the other tests.
        phone.model.setRawInputAt(8, 14, "");
    }

    @Test
    public void textAndNumbersWithoutEquals() {
        // Input without a leading "=" is shown as typed, even when it looks like arithmetic.
        assertResult("-12", "-12");
        assertResult("1+2", "1+2");
        assertResult("=", "=");
    }

    @Test
    public void textInArithmeticShowsRaw() {
        // A1 holds the text "Hallo", so multiplying it has no number to use and J13 falls back to
        // its raw input.
        phone.model.setRawInputAt(9, 12, "=A1*2");
        phone.awaitConsole("No int representation for Hallo");
        assertEquals("raw: =A1*2", phone.model.getResultAt(9, 12));
    }
}
