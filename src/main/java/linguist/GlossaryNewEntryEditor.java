package linguist;

public class GlossaryNewEntryEditor extends javax.swing.JDialog {
    public GlossaryNewEntryEditor(linguist.MainView a0) {}
    public void setEntry(String a0) {}
    public void setKey(String a0) {}
}
