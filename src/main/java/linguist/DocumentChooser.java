package linguist;

public class DocumentChooser {
    public DocumentChooser(linguist.MainView a0) {}
    public linguist.Resource fileLoad(java.io.File a0, String a1, String a2, Object a3, java.util.Map a4) { return null; }
    public linguist.Resource fileOpen(java.io.File a0, String a1, String a2, String a3, java.util.Map a4) { return null; }
}
