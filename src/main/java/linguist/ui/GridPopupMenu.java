/*
 * A popup menu that can paint the same fine grid as GridPanel behind its items.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import javax.swing.JPopupMenu;

public class GridPopupMenu extends JPopupMenu {

    private static final int GRID_STEP = 8;

    private boolean grid = false;

    public GridPopupMenu() {
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (grid) {
            Color line = GridPanel.darker(getBackground(), 0.92);
            g.setColor(line);
            for (int x = 0; x < getWidth(); x += GRID_STEP) {
                g.drawLine(x, 0, x, getHeight());
            }
            for (int y = 0; y < getHeight(); y += GRID_STEP) {
                g.drawLine(0, y, getWidth(), y);
            }
        }
    }
}
