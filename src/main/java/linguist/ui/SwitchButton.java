package linguist.ui;

public class SwitchButton extends javax.swing.JComponent {
    public SwitchButton() {}
    public void setSelected(boolean a0) {}
    public void setTopUI(linguist.MainView a0) {}
}
