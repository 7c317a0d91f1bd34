package de.cyrelin.codicalc.gui;

import de.cyrelin.codicalc.CodicalcApp;
import de.cyrelin.codicalc.model.TableModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CodicalcApp in MicroEmulator without a window and does what a MIDP 2.0 phone
 * does with it: arrow keys as traverse calls, commands to their listeners, typing into the field.
 */
final class Phone {

    /** Everything printed on the console since the tests began. */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
    }

    final CodicalcApp app;
    final Display display;
    final Form form;
    final TextField field;
    final TableView view;
    final TableController controller;
    final TableModel model;
    /** Where the console stood before this start. */
    final int consoleMark;
    /** The cell rectangle that the last key handed back to the form. */
    final int[] visRect = new int[4];

    private Phone(CodicalcApp app, int consoleMark) throws Exception {
        this.app = app;
        this.consoleMark = consoleMark;
        display = Display.getDisplay(app);
        form = (Form) display.getCurrent();
        field = (TextField) form.get(0);
        view = (TableView) form.get(1);
        controller = (TableController) read(view, "controller");
        model = (TableModel) read(controller, "model");
    }

    /** Starts the MIDlet as the host does, with the record store that the last run left. */
    static Phone start() throws Exception {
        int mark = console().length();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", CodicalcApp.class.getName()});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        await("the table form shows", () -> Display.getDisplay(midlet).getCurrent() instanceof Form
                && ((Form) Display.getDisplay(midlet).getCurrent()).get(0) instanceof TextField);
        return new Phone((CodicalcApp) midlet, mark);
    }

    /** Starts with no saved table. */
    static Phone startClean() throws Exception {
        deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    private static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteStores(files[i]);
            } else if (files[i].getName().startsWith("CodiCalcDefault")) {
                files[i].delete();
            }
        }
    }

    static String console() {
        synchronized (console) {
            return console.toString();
        }
    }

    /** An arrow key (or NONE) as the form sends it to the grid; returns whether focus stays. */
    boolean key(int dir) {
        return view.traverse(dir, view.getMinContentWidth(), view.getMinContentHeight(), visRect);
    }

    /**
     * Picks the command of this label from the grid, the field or the form and hands it to its
     * listener. An item's default command is looked up too, as a phone offers it.
     */
    void command(String label) throws Exception {
        Item[] items = {view, field};
        for (Item item : items) {
            Vector commands = new Vector((Vector) read(item, "commands"));
            commands.addElement(read(item, "defaultCommand"));
            for (Object c : commands) {
                if (c != null && ((Command) c).getLabel().equals(label)) {
                    ((ItemCommandListener) read(item, "commandListener")).commandAction((Command) c, item);
                    return;
                }
            }
        }
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector) getCommands.invoke(form)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) read(form, "listener")).commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Typing into the field: the new text, then the change reported to the form's listener. */
    void type(String text) {
        field.setString(text);
        controller.itemStateChanged(field);
    }

    /** Comes down from the field into the grid at A1 and moves the cursor to the cell. */
    void moveTo(String cell) {
        key(Canvas.DOWN);
        for (int i = 0; i < cell.charAt(0) - 'A'; i++) {
            key(Canvas.RIGHT);
        }
        for (int i = 1; i < Integer.parseInt(cell.substring(1)); i++) {
            key(Canvas.DOWN);
        }
    }

    /** Waits until the cell (such as "D6") shows this result. */
    void awaitResult(String cell, String expected) {
        int col = cell.charAt(0) - 'A';
        int row = Integer.parseInt(cell.substring(1)) - 1;
        await(cell + " shows " + expected, () -> expected.equals(model.getResultAt(col, row)));
    }

    /** Waits until the console, since this start, holds the text. */
    void awaitConsole(String text) {
        await("console prints " + text, () -> console().indexOf(text, consoleMark) >= 0);
    }

    /** Bounded poll for work done on the parsing, recalculation and exit threads. */
    static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out: " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what + ": " + e);
        }
    }

    static Object read(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
