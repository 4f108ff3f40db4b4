package linguist.translatables;

public class TextDocument extends linguist.DefaultResource {
    public TextDocument() {}
    public javax.swing.text.Document getDocument() { return null; }
    public javax.swing.text.JTextComponent getTextPane() { return null; }
    public String loadTextFile(java.io.File a0, String a1) { return null; }
    public void newDocument(String a0) {}
    public void setParagraphView(boolean a0) {}
    public void storeFile(java.io.File a0, String a1, String a2) {}
}
