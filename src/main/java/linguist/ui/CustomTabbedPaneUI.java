package linguist.ui;

public class CustomTabbedPaneUI extends javax.swing.plaf.basic.BasicTabbedPaneUI {
    public CustomTabbedPaneUI() {}
}
