package linguist;

public class ClipboardHandler implements java.awt.datatransfer.ClipboardOwner {
    public ClipboardHandler(linguist.MainView a0) {}
    public void addNativeMouseListeners() {}
    public boolean isPaused() { return false; }
    public void lostOwnership(java.awt.datatransfer.Clipboard a0, java.awt.datatransfer.Transferable a1) {}
    public void pause(boolean a0) {}
    public void removeNativeKeyListener() {}
    public void removeNativeMouseListeners() {}
    public void setCopyActionKey() {}
    public void setSpeakActionKey() {}
    public void setStringOut(boolean a0) {}
    public void setTargetOut(boolean a0) {}
}
