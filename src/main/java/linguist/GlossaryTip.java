/*
 * A small undecorated window that shows a glossary entry near the mouse; hideInfo hides it.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

public class GlossaryTip {

    private JWindow window;
    private JLabel label;

    public GlossaryTip() {
    }

    /**
     * Shows text (HTML allowed) at the given screen point.
     */
    public void showInfo(String text, Point p) {
        if (window == null) {
            window = new JWindow();
            label = new JLabel();
            label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            window.getContentPane().add(label, BorderLayout.CENTER);
        }
        label.setText(text);
        window.pack();
        window.setLocation(p);
        window.setVisible(true);
    }

    public void hideInfo() {
        if (window != null) {
            window.setVisible(false);
        }
    }
}
