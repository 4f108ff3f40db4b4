package linguist.xliff;

public class FileBody extends linguist.xliff.Group {
    public FileBody() {}
    public linguist.XMLElement[] createSDLLockedElement(java.util.Collection a0) { return null; }
}
