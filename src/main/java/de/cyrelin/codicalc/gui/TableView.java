package de.cyrelin.codicalc.gui;

import de.cyrelin.codicalc.model.TableModel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Grid view of the table model as a MIDP custom item.
 */
public class TableView extends CustomItem {

    /** First visible row and column (scroll offsets) */
    private int topRow = 0;
    /** getX and getY subtract them */
    private int leftCol = 0;
    
    /** Pixel range displayed (at most) */
    private int viewHeight, viewWidth;

	/** code for a traversal without direction */
	public static final int NONE_TRAVERSAL = NONE;

    private Display display;
    private String title;
    private TableModel model;
    private TableController controller;

    /** Maintained by CustomItem interface */
    private int contentWidth, contentHeight;
    /** Configurable layout for microtable */
    private int cellHeight = 18, cellWidth = 29, rowHeaderHeight = 13, columnHeaderWidth = 10;

	public TableView(String title, Display display, TableModel model, TableController controller, int viewHeight, int viewWidth) {
    	super(title);
    	this.title      = title;
    	this.display    = display;
    	this.model      = model;
    	this.controller = controller;
    	this.viewHeight = viewHeight;
    	this.viewWidth  = viewWidth;
    	// LAYOUT_EXPAND lets the form widen the item past its preferred width.
    	this.setLayout(this.getLayout() | Item.LAYOUT_EXPAND);
        this.contentWidth = this.getMinContentWidth();
        this.contentHeight = this.getMinContentHeight();
    	}

    /**
     * scrollTo measures against contentWidth and contentHeight, so a new size changes how many
     * cells fit.
     */
    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        // remember the new content size, e.g. after screen rotation
        this.contentWidth = w;
        this.contentHeight = h;
    	}

    protected int getMinContentWidth() {
        return this.viewWidth;
    	}

    protected int getMinContentHeight() {
        return this.viewHeight;
    	}

    protected int getPrefContentWidth(int height) {
        return this.viewWidth;
    	}

    protected int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    	}

    protected void paint(Graphics graphics, int w, int h) {
        try {
        	// clear with white background
        	graphics.setColor(255, 255, 255);
        	graphics.fillRect(0, 0, w, h);

        	graphics.setColor(0, 0, 0);

        	// paint the rows' IDs to the left
        	for (int rowID = this.topRow; rowID < this.model.getRowCount(); rowID++) {
	        	graphics.drawString(Integer.toString(rowID + 1), 0, this.getY(rowID), Graphics.TOP | Graphics.LEFT);
	        	// paint row breaks
	        	graphics.drawLine(0, this.getY(rowID + 1), w, this.getY(rowID + 1));
        		}
        	// draw a double line right of rowheader.
    		graphics.drawLine(this.columnHeaderWidth - 1, 0, this.columnHeaderWidth - 1, h);
    		graphics.drawLine(this.columnHeaderWidth, 0, this.columnHeaderWidth, h);
        	// paint the columns' IDs to the top
        	for (int colID = this.leftCol; colID < this.model.getColumnCount(); colID++) {
	        	graphics.drawChar((char) ('A' + colID), this.getX(colID) + this.cellWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
	        	// draw a break after column
	        	graphics.drawLine(this.getX(colID + 1), 0, this.getX(colID + 1), h);
        		}
    		// draw a double line under the column header.
    		graphics.drawLine(0, this.rowHeaderHeight - 1, w, this.rowHeaderHeight - 1);
    		graphics.drawLine(0, this.rowHeaderHeight, w, this.rowHeaderHeight);
			// contents
    		for (int rowID = this.topRow; rowID < this.model.getRowCount(); rowID++) {
	    		for (int colID = this.leftCol; colID < this.model.getColumnCount(); colID++) {
					// Results are right-aligned at the next column's left edge.
					graphics.drawString(model.getResultAt(colID, rowID), this.getX(colID + 1), this.getY(rowID), Graphics.TOP | Graphics.RIGHT);
					}
    			} /* end content painting */

    		/* Mark cursor on select position */

    		graphics.setColor(0, 0, 255);

    		/* While selecting an operand, mark the edited cell */
    		if (this.controller.getEditMode()) {
    			graphics.fillRect(this.getX(this.controller.getEditCol()), this.getY(this.controller.getEditRow()), this.cellWidth, this.cellHeight);
		    	// mark the cell's content inverse (white on blue)
    			graphics.setColor(255, 255, 255);
		    	graphics.drawString(model.getResultAt(this.controller.getEditCol(), this.controller.getEditRow()), this.getX(this.controller.getEditCol() + 1), this.getY(this.controller.getEditRow()), Graphics.TOP | Graphics.RIGHT);
		    	// the cursor cell is then marked green
		    	graphics.setColor(0, 255, 0);
	        	}
	    	// mark the cell directly by simply shadowing a rectangle
	    	graphics.fillRect(this.getX(this.controller.getCursorCol()), this.getY(this.controller.getCursorRow()), this.cellWidth, this.cellHeight);
	    	// mark the cell's content inverse
	    	graphics.setColor(255, 255, 255);
	    	graphics.drawString(model.getResultAt(this.controller.getCursorCol(), this.controller.getCursorRow()), this.getX(this.controller.getCursorCol() + 1), this.getY(this.controller.getCursorRow()), Graphics.TOP | Graphics.RIGHT);
	    	}
    	catch (Exception e) {
    		System.out.println("paint: " + e.getMessage());
    		e.printStackTrace();
    		}
    	} /* paint */

    /**
     * Returns the controller's decision so the form knows whether focus stays here.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        if (this.controller.getTraversedIn()) {
			// remember old position in model
			int oldCursorCol = this.controller.getCursorCol();
			int oldCursorRow = this.controller.getCursorRow();
			boolean stillTraversed = this.controller.traverse(dir, viewportWidth, viewportHeight, visRect);
	        // repaint the previously selected cell
	        if (stillTraversed)
	        	this.repaint(this.getX(oldCursorCol), this.getY(oldCursorRow), this.cellWidth, this.cellHeight);
	        // visRect is rewritten on both paths so the form scrolls the cursor cell into view.
	        this.rebuildVisRect(visRect);
			return stillTraversed;
	    	}
	    else {
	        boolean traversedIn = this.controller.traverse(dir, viewportWidth, viewportHeight, visRect);
	        rebuildVisRect(visRect);
	        return traversedIn;
	    	}
		}

    private void rebuildVisRect(int visRect[]) {
        boolean scrolledTo = this.scrollTo(this.controller.getCursorCol(), this.controller.getCursorRow());
        visRect[0] = this.getX(this.controller.getCursorCol());
        visRect[1] = this.getY(this.controller.getCursorRow());
        visRect[2] = this.cellWidth;
        visRect[3] = this.cellHeight;
        // if not taken care of by scrollTo already
        if (!scrolledTo)
        	this.repaint();
    	}

    /**
     * At most one adjustment per call; columns are checked before rows, so a diagonal jump fixes
     * rows on a later call. Example: width 128, header 10, cell 29 gives (128-10)/29 = 4 columns;
     * cursor column 5 with leftCol 0 needs 6*29+10 = 184 > 128, so leftCol becomes 5-4+1 = 2 and
     * column 5 starts at x 97.
     */
    protected boolean scrollTo(int colID, int rowID) {
		// Check boundaries
		if ((((colID - this.leftCol) + 1) * this.cellWidth) + this.columnHeaderWidth > this.contentWidth) {
	        this.leftCol = Math.max(0, colID - (this.contentWidth - this.columnHeaderWidth) / this.cellWidth + 1);
	        this.repaint();
	        return true;
			}	        
		else if (colID < this.leftCol) {
			this.leftCol = Math.max(0, colID);
			this.repaint();
			return true;
			}
		 else if (((rowID - this.topRow) + 1) * this.cellHeight + this.rowHeaderHeight  > this.contentHeight) {
			this.topRow = Math.max(0, rowID - (this.contentHeight - this.rowHeaderHeight) / this.cellHeight + 1);
			this.repaint();
			return true;
			}
		else if (rowID < this.topRow) {
			this.topRow = Math.max(0, rowID);
			this.repaint();
			return true;
	    	}
    	// false means nothing scrolled and no repaint was requested.
    	return false;
    	}

    protected void traverseOut() {
    	this.controller.traverseOut();
    	this.repaint(this.getX(this.controller.getCursorCol()), this.getY(this.controller.getCursorRow()), this.cellWidth, this.cellHeight);
    	}

    public void showWarning(String desc) {
        Alert alert = new Alert(title, desc, null, AlertType.ALARM);
		display.setCurrent(alert);
    	}

    /**
     * With leftCol 2, column 3 starts at 10 + 1*29 = 39; columns left of leftCol get x below the
     * header width.
     */
    public int getX(int colID) {
    	return this.columnHeaderWidth + (colID - this.leftCol) * this.cellWidth;
    	}

    public int getY(int rowID) {
    	return this.rowHeaderHeight + (rowID - this.topRow) * this.cellHeight;
    	}

	/** Lets the controller request a repaint */
    public void askForRepaint() {
		this.repaint();
    	}
}
