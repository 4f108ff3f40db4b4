package linguist.ui;

public class GridPopupMenu extends javax.swing.JPopupMenu {
    public GridPopupMenu() {}
    public void setGrid(boolean a0) {}
}
