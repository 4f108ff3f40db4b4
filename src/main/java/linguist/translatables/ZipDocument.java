package linguist.translatables;

public class ZipDocument {
    public ZipDocument() {}
    public String loadTextFile(java.io.File a0, String a1) { return null; }
    public String loadZipFile(java.util.zip.ZipFile a0, String a1, String a2) { return null; }
    public void storeFile(java.io.File a0, String a1, String a2) {}
    public void storeZipFile(java.io.File a0, java.util.zip.ZipFile a1, String[] a2, String[] a3) {}
}
