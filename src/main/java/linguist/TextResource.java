package linguist;

public class TextResource extends linguist.DefaultResource {
    public TextResource() {}
    public void editDocumentNote(String a0) {}
    public void editNonTranslatables() {}
    public void newDocument(String a0) {}
    public void openFile(java.io.File a0, String a1) {}
    public void setParagraphView(boolean a0) {}
}
