package linguist;

public class FileFilters {
    public FileFilters() {}
    public void setFileFilters(String[] a0, String a1, javax.swing.JFileChooser a2) {}
}
