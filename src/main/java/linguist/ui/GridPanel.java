package linguist.ui;

public class GridPanel extends javax.swing.JPanel {
    public GridPanel() {}
    public static java.awt.Color brighter(java.awt.Color a0, double a1) { return null; }
    public static java.awt.Color darker(java.awt.Color a0, double a1) { return null; }
    public void setGrid(boolean a0) {}
    public void setImage(java.net.URL a0) {}
    public void setImage(java.awt.image.BufferedImage a0) {}
    public void setTransparent(boolean a0) {}
}
