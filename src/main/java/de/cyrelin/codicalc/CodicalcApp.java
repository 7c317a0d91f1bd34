/*
 * The MIDlet builds a TableController once, on its first startApp, and asks it on destroyApp to
 * store the table before dropping the reference; exit runs that same shutdown and then tells the
 * platform the MIDlet is gone.
 */
package de.cyrelin.codicalc;

import de.cyrelin.codicalc.gui.TableController;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class CodicalcApp extends MIDlet {
    public String title = "CodiCalc V 0.1.8";
    /**
     * Stays false if the controller constructor throws, so destroyApp then skips terminate.
     */
    private boolean isInitialized = false;

    private TableController controller;

    protected void startApp() {
        // startApp can be called again after a pause, so this check keeps a second controller from
        // being built.
        if (isInitialized) {
            return;
        }
        try {
            controller = new TableController(title, this, Display.getDisplay(this));
			isInitialized = true;
        	System.out.println(title);
        } catch (Throwable t) {
        	// If the constructor fails just report it on the console
        	System.out.println(title + " " + t.getMessage());
        	t.printStackTrace();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (isInitialized) {
            this.controller.terminate(unconditional);
        }
		this.controller = null;
    }

    protected void pauseApp() {
        // no pause for this app
    }

    public void exit() {
        try {
            this.destroyApp(false);
            // Skipped if destroyApp throws, because the catch below swallows the exception.
            notifyDestroyed();
        } catch (MIDletStateChangeException mscEx) {
            // ignored
        }
    }

    public void showWarning(String desc) {

        Alert alert = new Alert(title, desc, null, AlertType.ALARM);
		Display.getDisplay(this).setCurrent(alert);
    }
}
