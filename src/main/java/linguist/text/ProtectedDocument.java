package linguist.text;

public class ProtectedDocument {
    public ProtectedDocument(javax.swing.JTextPane a0) {}
    public void protect(int a0, int a1) {}
    public void removeProtection() {}
    public void reset() {}
    public void trackChanges(boolean a0) {}
}
