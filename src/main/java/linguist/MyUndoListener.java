/*
 * Undo and redo for a text pane. Edits go into an UndoManager with a limit; between
 * compoundEditBreak(true) and compoundEditEnd(true) they are gathered into one edit, so a
 * replacement made by the program is undone in one step.
 */
package linguist;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class MyUndoListener implements UndoableEditListener {

    private UndoManager undoManager = new UndoManager();
    private CompoundEdit compound;

    public MyUndoListener() {
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        if (compound != null) {
            compound.addEdit(e.getEdit());
        } else {
            undoManager.addEdit(e.getEdit());
        }
    }

    public void setLimit(int limit) {
        undoManager.setLimit(limit);
    }

    public void undoAction() {
        compoundEditEnd(true);
        try {
            if (undoManager.canUndo()) {
                undoManager.undo();
            }
        } catch (CannotUndoException ex) {
        }
    }

    public void redoAction() {
        try {
            if (undoManager.canRedo()) {
                undoManager.redo();
            }
        } catch (CannotRedoException ex) {
        }
    }

    /**
     * true starts gathering the following edits into one.
     */
    public void compoundEditBreak(boolean start) {
        compoundEditEnd(true);
        if (start) {
            compound = new CompoundEdit();
        }
    }

    /**
     * true closes the gathered edit and adds it to the history.
     */
    public void compoundEditEnd(boolean end) {
        if (end && compound != null) {
            compound.end();
            undoManager.addEdit(compound);
            compound = null;
        }
    }

    public void resetUndoManager() {
        compound = null;
        undoManager.discardAllEdits();
    }
}
