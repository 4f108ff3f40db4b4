package linguist;

public class MyUndoListener implements javax.swing.event.UndoableEditListener {
    public MyUndoListener() {}
    public void compoundEditBreak(boolean a0) {}
    public void compoundEditEnd(boolean a0) {}
    public void redoAction() {}
    public void resetUndoManager() {}
    public void setLimit(int a0) {}
    public void undoAction() {}
    public void undoableEditHappened(javax.swing.event.UndoableEditEvent a0) {}
}
