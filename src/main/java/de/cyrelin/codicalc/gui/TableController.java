package de.cyrelin.codicalc.gui;

import de.cyrelin.codicalc.CodicalcApp;
import de.cyrelin.codicalc.model.TableModel;
import de.cyrelin.codicalc.model.TableModelImpl;
import de.cyrelin.codicalc.model.TableModelListener;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * Ties the model, the raw-input TextField and the TableView together and owns the cursor and
 * operand-selection state that the view reads when painting.
 */
public class TableController implements CommandListener, // Any Non Item commands.
        ItemCommandListener,  // Table view's edit commands.
        ItemStateListener, // TextField shows the current cell's raw input.
        TableModelListener {

	CodicalcApp app;
    private Display display;
    private String title;
    private TableModel model;
    private TextField editField;
    private TableView view;
    private Form viewForm;
    private Gauge progressBar = null;

    /** Table coordinates */
    private int cursorRow = 0, cursorCol = 0;
    
    /**
     * True while focus is inside the cell matrix; set on the first traverse into the view, cleared
     * by traverseOut and by the edit commands.
     */
    private boolean traversedIn = false;
    /**
     * Set when Edit Cell or Accept moves focus to the text field; if still set when focus
     * re-enters the matrix downward, operand selection starts. jump2CellCmd clears it.
     */
    private boolean editModeEnabled = false;
    /** If the cursor selects a cell as operand for the formula being edited */
    private boolean editMode = false;
    /** Position before editing mode */
    private int editCol, editRow,
            editCaretPosStart, editCaretPosEnd;

    /** Leave the application */
    private final Command exitCmd          = new Command("Bye",        Command.EXIT,   3);
    /** Enter cell editing mode */
    private final Command editCmd          = new Command("Edit Cell",  Command.ITEM,   1);
    /** Finish selecting an operand */
    private final Command finishEditModeCmd = new Command("Accept",    Command.ITEM,   1);
    private final Command jump2CellCmd     = new Command("To Table",   Command.ITEM,   1);

    public TableController(String title, CodicalcApp app, Display display) {
    	super();
        this.title = title;
		this.app = app;
        this.display = display;
		// create the model and register with it
		this.model = new TableModelImpl();
		// Registered before init(), so any listener calls made during init reach this controller;
		// view and viewForm are still null at that point.
		this.model.addTableModelListener(this);
		((TableModelImpl) model).init();
		// create the initial UI (=form) for the window
		this.newForm();
		// and make it the current item on this controller's display.
		display.setCurrentItem(this.view);
    	}

    /** If input will be written to output field. (Selecting table to fill formula) */
    public boolean getEditMode() { return this.editMode; }

    /** Instructs to put cursor on position in cell view for later copying. */
    protected void enterEditMode() {
    	// Only a formula (first char '=') starts operand selection; other input leaves the state
    	// untouched.
    	System.out.println("Edit Mode: " + this.editField.getCaretPosition());
    	// activate editMode only if the cell's content is a formula (i.e. starts
    	// with a "=" sign)
        if ((this.editField.getString().length() > 0) && (this.editField.getString().charAt(0) == '=') ) {
        	// remember the edited cell and caret position, then enter edit mode
        	this.editCol = this.cursorCol;
        	this.editRow = this.cursorRow;
        	this.editCaretPosStart = this.editField.getCaretPosition();
        	// Start equals end, so the first reference is inserted at the caret without replacing
        	// text; refreshEditField then moves the end past the inserted reference.
        	this.editCaretPosEnd = this.editCaretPosStart;
        	this.editMode = true;

        	// change commands to accept
        	this.view.removeCommand(this.editCmd);
        	this.view.addCommand(this.finishEditModeCmd);
        	}
        }

    /* TableModelListener interface implementation */

    /**
     * Respond to any model change by forcing a repaint
     * @param aModel model which was changed
     */
    public void cellsContentChanged(TableModel aModel) {
    	System.out.println("cellsContentChanged");
    	try {
	    	if (this.view != null )
				this.view.askForRepaint();
			}
		catch (Exception e) {
			System.out.println("paint: " + e.getMessage());
			e.printStackTrace();
			}
    	}
    
    /* CommandListener interface */
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCmd) {
            // Runs exit on its own thread so the store with its progress forms is not done inside
            // the command callback.
            new Thread() {
                public void run() {
                    app.exit();
                }
            }.start();
        } else {
            showWarning("Command " + command + " unknown!");
        }
    }
    
    /* ItemCommandListener interface implementation */

    /** Proceed with currently selected command */
    public void commandAction(Command cmd, Item item) {
        // Both commands share one path: Accept first leaves operand selection and puts the cursor
        // back on the edited cell, then both hand focus to the text field.
        if ((cmd == editCmd) || (cmd == finishEditModeCmd)) {
            // if we're transitioning out of this.editMode then
        	if (this.getEditMode()) {
	        	// reset the cursor to the edited cell
        		this.cursorCol = this.editCol;
        		this.cursorRow = this.editRow;
	        	// exit this.editMode
        		this.editMode = false;
	        	// swap finishEditModeCmd back to editCmd
	        	this.view.removeCommand(this.finishEditModeCmd);
	        	this.view.addCommand(this.editCmd);
	        	// also adjust scroll offset if required.
	        	this.view.scrollTo(this.cursorCol, this.cursorRow);
            	}
            // Focus moves to the text field, so the next traverse into the view counts as entering
            // again.
            this.traversedIn = false;
            // activate editModeEnabled so we start in editMode on next traversal
            this.editModeEnabled = true;
            // reset the input field with raw input (=formula) of currently selected cell
        	this.editField.setString(this.model.getRawInputAt(this.cursorCol, this.cursorRow));
            // finally forward focus to the input field
        	this.display.setCurrentItem(this.editField);
            } 
        else
            showWarning("Command " + cmd + " unknown!");
        }

    /** Create form to show with current model's content */
    protected void newForm() {
        // The field holds at most 20 characters; MIDP TextField throws IllegalArgumentException
        // for longer text, here and in every later setString.
        this.editField = new TextField(null, this.model.getRawInputAt(this.getCursorCol(), this.getCursorRow()), 20, TextField.ANY);
        this.editField.setDefaultCommand(jump2CellCmd);
        // make the inputField's default command jump back to view
        this.editField.setItemCommandListener(new ItemCommandListener() {
            /** Take back focus to cell view after editing */
            public void commandAction(Command command, Item item) {
                if (command == TableController.this.jump2CellCmd) {
                    TableController.this.editModeEnabled = false; // don't check cell content if it's formula for selecting new operands.
                    TableController.this.display.setCurrentItem(TableController.this.view);
                    } 
                else {
                    TableController.this.showWarning("Command " + command + " unknown!");
                }
            }
        });
        // create TableController's main form to display a title
        this.viewForm = new Form(this.title);
        // and add exit command
        this.viewForm.addCommand(exitCmd);
        // setup form to receive commands
        this.viewForm.setCommandListener(this);
        // setup this controller to get informed by this view's edit field
        this.viewForm.setItemStateListener(this);
    
        // Append the edit field to the form
        this.viewForm.append(this.editField);
        
        // create  view with interactive content 
        this.view = new TableView(null, this.display, this.model, this, this.viewForm.getHeight() - this.editField.getPreferredHeight(), // vertical size of viewport without the space of the input field 
        		this.viewForm.getWidth()); // and fills also horizontally
        this.view.setDefaultCommand(editCmd);
        this.view.setItemCommandListener(this);
        this.viewForm.append(this.view);

        // and register with this controller's display
        this.display.setCurrent(this.viewForm);
    	}

    public int getCursorRow() {
		return this.cursorRow;
	}

	public int getCursorCol() {
		return this.cursorCol;
	}

    public int getEditRow() { 
		return this.editRow;
		}

    public int getEditCol() {
		return this.editCol;
		}

	/**
     * Is the focus currently inside the cell matrix?
     */
    public boolean getTraversedIn() {
        return this.traversedIn;
    	}

    /**
     * Synchronize traverse command from View with internal state of table a.k.a controller
     * @param dir traversal direction
     * @return whether the traversal stays inside the view
     */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
		// Returning true keeps focus in the view, false lets the form move focus on. At a border
		// the matrix is left, except during operand selection, where the cursor stays put.
		if (this.traversedIn) {
	    	// traverse in cell matrix
	    	// A border hit returns before refreshEditField, so neither the cursor nor the field
	    	// changes.
	    	switch (dir) {
	        	case Canvas.UP: // move cursor upwards by one cell
	    			if (this.cursorRow > 0) {
						this.cursorRow--;
	            		}
	    			else { // hitting top border
	    				if (this.editMode)
	    					// stay inside while selecting an operand
	    					return true;
	    				else // leave the view
	    					return false;
	            		}
	    			break;
	    		case Canvas.DOWN: // move cursor downwards by one cell
	    			if ( this.cursorRow < this.model.getRowCount() - 1) {
	    				this.cursorRow++;
	            		}
	    			else { // hitting bottom border
	    				if (this.editMode)
	    					// stay inside while selecting an operand
	    					return true;
	    				else // leave the view
	    					return false;
	            		}
	    			break;
	    		case Canvas.LEFT: // move left one cell
	    			if (this.cursorCol > 0) {
						this.cursorCol--;
	            		}
	    			else { // hitting leftmost border
	    				if (this.editMode)
	    					// stay inside while selecting an operand
	    					return true;
	    				else // leave the view
	    					return false;
	            		}
	    			break;
	    		case Canvas.RIGHT: // move right one cell
	    			if ( this.cursorCol < this.model.getColumnCount() - 1) {
	    				this.cursorCol++;
	            		}
	    			else { // hitting rightmost border
	    				if (this.editMode)
	    					// stay inside while selecting an operand
	    					return true;
	    				else // leave the view
	    					return false;
	            		}
	    			break;
	    		// Returns before refreshEditField, so no reference is inserted in operand
	    		// selection.
	    		case TableView.NONE_TRAVERSAL: // no movement, nothing to refresh
	    			return true;
	    		// An unknown code warns but still refreshes the field for the unchanged cell.
	    		default: // this traverse code is invalid
	    			this.showWarning("dir " + dir + " is unknown!");
	    			break;
	    	}
	    	// adopt newly selected cell with the parent input field
	        this.refreshEditField();
	    	// and report as traversed in, if we get here.
	    	return true;
    		}
		else {
			// entering the cell matrix from the surrounding form
			this.traversedIn = true;
			switch (dir) {
				case Canvas.UP: // select last line of matrix
					this.cursorRow = this.model.getRowCount() - 1;
					break;
				case Canvas.DOWN: // entering from the input field
					// Operand selection only starts when focus arrives from the field after an
					// edit command.
					if (this.editModeEnabled) {
						this.enterEditMode();
						// The cursor is still on the edited cell: no reference is inserted until it
						// moves.
						if (this.editMode)
							return true;
						}
					break;
				case Canvas.LEFT: // select last column
					this.cursorCol = this.model.getColumnCount() - 1;
					break;
				case Canvas.RIGHT: // keep the current cell
				case TableView.NONE_TRAVERSAL:
					break;
				default: // this traverse code is invalid
			    	this.showWarning("dir " + dir + " is unknown!");
					break;
				}
			// adopt newly selected cell with the parent input field.
	        this.refreshEditField();
	        return true;
			}
		}
    
    /** Called by View when the focus leaves the cell matrix */
    protected void traverseOut() {
    	if (this.traversedIn)
    		this.traversedIn = false;
    	}
    
    /** Show the selected cell's content, or insert its reference into the formula in edit mode */
    private void refreshEditField() {
    	// In operand selection the reference replaces the span [editCaretPosStart,
    	// editCaretPosEnd). Example: "=A1+" with both at 4 and cursor at column 1, row 2 gives
    	// "=A1+B3" with end 6; moving to C3 then yields "=A1+C3", not "=A1+B3C3".
    	if (this.getEditMode()) {
    		String content = this.editField.getString();
    		String head = content.substring(0, this.editCaretPosStart);
    		String tail = content.substring(this.editCaretPosEnd);
    		StringBuffer formula = new StringBuffer(head);
    		// Column as one letter from 'A', as in the view's header; rows are shown 1-based, so
    		// row 2 becomes "3".
    		formula.append((char) ('A' + this.getCursorCol())).append(Integer.toString(1 + this.getCursorRow()));
    		// The field holds at most 20 characters; a reference that does not fit is not inserted.
    		if (formula.length() + tail.length() > this.editField.getMaxSize()) {
    			this.showWarning("Formula too long");
    			return;
    			}
    		this.editCaretPosEnd = formula.length();
    		formula.append(tail);
    		// write expression into model
    		this.model.setRawInputAt(this.editCol, this.editRow, formula.toString());
    		System.out.println("neb" + formula);
    		// set new expression content.
    		this.editField.setString(formula.toString());
    		}
    	else
	    	// update input field with values from model
	    	this.editField.setString(this.model.getRawInputAt(this.cursorCol, this.cursorRow));
    	}
    
    /** React on user input in TextField */
    public void itemStateChanged(Item changedItem) {
        // User typing goes to the cell under the cursor and repaints the grid at once.
        if (changedItem == this.editField) {
        	System.out.println("itemStateChanged:" + this.editField.getString());
        	// feed user input from field into the internal model
        	this.model.setRawInputAt(this.getCursorCol(), this.getCursorRow(), this.editField.getString());
        	// make sure the next paint reflects the changes we made in model
        	this.view.askForRepaint();
            } 
        else {
            // Somethings wrong. We're not expecting any other items to be changing!
            this.showWarning("Item " + changedItem + " not expected.");
        	}
    	}

    /** Save the model to record store */
    public void terminate(boolean unconditional) {
    	// The unconditional flag is not used; save failures are shown as an alert instead of
    	// thrown, so destroyApp still completes.
    	try {
    		this.model.store();
        	} 
    	catch (RecordStoreException rse) {
            showWarning("Saving failed:" + rse.getMessage());
            rse.printStackTrace();
        	} 
    	catch (IOException ioe) {
            showWarning("Saving failed:" + ioe.getMessage());
            ioe.printStackTrace();
        	}
    	}

    /* Utility methods */

    public void loadingTableStarted(int sumOfRecords) {
        // Non-interactive gauge from 0 to sumOfRecords; the progress form replaces the table form
        // until loadingTableFinished.
        progressBar = new Gauge("Loading table ...", false, sumOfRecords, 0);
        Form progressForm = new Form("CodiCalc");
        progressForm.append(progressBar);
        display.setCurrent(progressForm);
    	}

    public void loadedRecord(int record) {
        // Only valid after loadingTableStarted; before that progressBar is null. MIDP Gauge clamps
        // values above the maximum.
        progressBar.setValue(record);
    	}

    public void loadingTableFinished() {
        // During construction init() runs before newForm(), so view is null here then; newForm
        // shows the form itself later.
        if (view != null && viewForm != null) {
            // loading is done show origin's form
        	System.out.println("table finished");
            display.setCurrent(viewForm);
        	}
    	}

    public void savingTableStarted(int sumOfRecords) {
        progressBar = new Gauge("Saving table ...", false, sumOfRecords, 0);
        Form form = new Form("CodiCalc");
        form.append(progressBar);
        display.setCurrent(form);
    	}

    public void savedRecord(int record) {
        // Only valid after savingTableStarted; before that progressBar is null.
        progressBar.setValue(record);
    	}

    public void savingTableFinished() {
        if (view != null && viewForm != null) {
            // saving is done show origin's form
            display.setCurrent(viewForm);
        	}
    	}

    public void showWarning(String desc) {
        // The alert replaces the current screen and MIDP returns to that screen when it is
        // dismissed.
        Alert alert = new Alert(title, desc, null, AlertType.ALARM);
		display.setCurrent(alert);
    	}
}
