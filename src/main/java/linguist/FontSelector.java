package linguist;

public class FontSelector extends javax.swing.JDialog {
    public FontSelector(linguist.MainView a0, String a1, int a2) {}
}
