/*
 * Paints a dashed border of round-capped strokes around a Swing component and reserves an equal
 * inset on every side for the stroke width. paintBorder prepares a copied graphics context and
 * calls drawStitches once per edge; drawStitches walks that edge in steps of one dash plus one gap
 * and clips the last dash to the edge's end.
 */
package linguist.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class StitchedBorder implements Border {

    private final Color stitchColor;
    private final int stitchLength;
    private final int gapLength;
    private final int thickness;

    public StitchedBorder(Color stitchColor, int stitchLength, int gapLength, int thickness) {
        this.stitchColor = stitchColor;
        this.stitchLength = stitchLength;
        this.gapLength = gapLength;
        this.thickness = thickness;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Works on a copy so the colour, stroke and antialiasing changes never reach the caller's
        // Graphics; the copy is disposed once all four edges are drawn.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(stitchColor);
        g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw top and bottom borders
        drawStitches(g2, x, y, x + width, y, true);
        // The bottom and right edges are moved in by thickness so their strokes fall inside the
        // inset that getBorderInsets reserves.
        drawStitches(g2, x, y + height - thickness, x + width, y + height - thickness, true);

        // Draw left and right borders
        drawStitches(g2, x, y, x, y + height, false);
        drawStitches(g2, x + width - thickness, y, x + width - thickness, y + height, false);

        g2.dispose();
    }

    private void drawStitches(Graphics2D g2, int x1, int y1, int x2, int y2, boolean horizontal) {
        // Only the length along the drawing direction is measured; the lines are then drawn at y1
        // (horizontal) or x1 (vertical), so the other cross coordinate is not used.
        int totalLength = horizontal ? Math.abs(x2 - x1) : Math.abs(y2 - y1);
        // Each step moves by one dash plus one gap, so stitchLength + gapLength must be positive
        // for the loop to advance. With the 8/4 preset on a 30-pixel edge, dashes start at 0, 12
        // and 24, and the last one is cut to 24..30.
        for (int current = 0; current < totalLength; current += stitchLength + gapLength) {
            int stitchEnd = Math.min(current + stitchLength, totalLength);
            if (horizontal) {
                g2.drawLine(x1 + current, y1, x1 + stitchEnd, y1);
            } else {
                g2.drawLine(x1, y1 + current, x1, y1 + stitchEnd);
            }
        }
    }

    public static Border createKodoStitchedBorder() {
        // With a thickness of 2, this preset reserves a 2-pixel inset on every side.
        return new StitchedBorder(new Color(180, 180, 180), 8, 4, 2);
    }
}
