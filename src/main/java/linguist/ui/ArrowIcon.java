package linguist.ui;

public class ArrowIcon implements javax.swing.Icon {
    public ArrowIcon(int a0, java.awt.Color a1) {}
    public int getIconHeight() { return 0; }
    public int getIconWidth() { return 0; }
    public void paintIcon(java.awt.Component a0, java.awt.Graphics a1, int a2, int a3) {}
}
