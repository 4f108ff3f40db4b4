package linguist.ui;

public class UITools {
    public static boolean isShortcutDown(java.awt.event.MouseEvent a0) { return false; }
    public static void makeCompactGrid(javax.swing.JPanel a0, int a1, int a2, int a3, int a4, int a5, int a6) {}
}
