/*
 * A small filled triangle pointing in one of the SwingConstants directions (NORTH, SOUTH, EAST,
 * WEST), used on the arrow half of SplitButton.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ArrowIcon implements Icon {

    private static final int SIZE = 9;

    private final int direction;
    private final Color color;

    public ArrowIcon(int direction, Color color) {
        this.direction = direction;
        this.color = color;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color col = color;
        if (col == null) {
            col = c.getForeground();
        }
        if (c != null && !c.isEnabled()) {
            col = Color.GRAY;
        }
        g2.setColor(col);
        int s = SIZE - 1;
        int h = SIZE / 2;
        int[] xs;
        int[] ys;
        switch (direction) {
            case SwingConstants.NORTH:
                xs = new int[]{x, x + s, x + h};
                ys = new int[]{y + s - 2, y + s - 2, y + 2};
                break;
            case SwingConstants.EAST:
                xs = new int[]{x + 2, x + 2, x + s - 2};
                ys = new int[]{y, y + s, y + h};
                break;
            case SwingConstants.WEST:
                xs = new int[]{x + s - 2, x + s - 2, x + 2};
                ys = new int[]{y, y + s, y + h};
                break;
            default: // SOUTH
                xs = new int[]{x, x + s, x + h};
                ys = new int[]{y + 2, y + 2, y + s - 2};
                break;
        }
        g2.fillPolygon(xs, ys, 3);
        g2.dispose();
    }
}
