/*
 * Border that draws a dashed outline which appears gradually around a component, as if it were
 * being sewn. A Swing timer started in the constructor raises a progress counter and repaints the
 * given component. Each paintBorder call turns progress into a length and spends it side by side,
 * clockwise from the top-left corner, through drawSewnStitches. Once progress covers the whole
 * perimeter, the paint stops the timer and the outline stays complete.
 */
package linguist.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Timer;
import javax.swing.border.Border;

public class AnimatedStitchedBorder implements Border {
    private final Color stitchColor;
    private final int stitchLength;
    private final int gapLength;
    private final int thickness;
    /**
     * Pixels of outline revealed so far; it is set to 0 only in the constructor and grows by 6 on
     * every timer tick.
     */
    private int progress;
    private final Timer timer;

    public AnimatedStitchedBorder(Component component, Color stitchColor, int stitchLength, int gapLength, int thickness) {
        this.stitchColor = stitchColor;
        this.stitchLength = stitchLength;
        this.gapLength = gapLength;
        this.thickness = thickness;
        this.progress = 0;

        // Each 15 ms tick adds 6 pixels, so for a 100x40 component the 280-pixel perimeter is
        // reached after 47 ticks, about 0.7 seconds.
        this.timer = new Timer(15, e -> {
            progress += 6;
            component.repaint();
        });
        this.timer.setRepeats(true);
        this.timer.start();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    @Override
    public boolean isBorderOpaque() {
        // The gaps between stitches leave parts of the insets unpainted, so whatever lies beneath
        // must show through.
        return false;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(stitchColor);
        g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int totalPerimeter = (width + height) * 2;
        // The four sides add up to exactly this sum, so this clamp bounds the total that the side
        // calls can consume.
        int sewnLength = Math.min(progress, totalPerimeter);

        // Teken van links boven naar rechts boven (Line 1)
        int drawnTop = drawSewnStitches(g2, x, y, x + width, y, sewnLength, true);
        // Trace for 100x40 with progress 150: the top takes 100, leaving 50; the right takes 40,
        // leaving 10; the bottom draws only 10 pixels from its right end; the left gets a negative
        // budget and draws nothing.
        sewnLength -= drawnTop;

        // Teken van rechts boven naar rechts onder (Line 2)
        int drawnRight = drawSewnStitches(g2, x + width - thickness, y, x + width - thickness, y + height, sewnLength, false);
        sewnLength -= drawnRight;

        // Teken van rechts onder naar links onder (Line 3)
        int drawnBottom = drawSewnStitches(g2, x + width, y + height - thickness, x, y + height - thickness, sewnLength, true);
        sewnLength -= drawnBottom;

        // Teken van links onder naar links boven (Line 4)
        int drawnLeft = drawSewnStitches(g2, x, y + height, x, y, sewnLength, false);
        sewnLength -= drawnLeft;

        // The timer is stopped only from a paint pass, so it keeps ticking until the component is
        // painted with full progress.
        if (progress >= totalPerimeter) {
            timer.stop();
        }

        g2.dispose();
    }

    private int drawSewnStitches(Graphics2D g2, int x1, int y1, int x2, int y2, int availableLength, boolean horizontal) {
        int segmentLength = horizontal ? Math.abs(x2 - x1) : Math.abs(y2 - y1);
        // A negative availableLength makes drawn negative, so the loop below never runs.
        int drawn = Math.min(availableLength, segmentLength);
        // Richting van het startpunt naar het eindpunt
        int direction = horizontal ? Integer.signum(x2 - x1) : Integer.signum(y2 - y1);

        int current = 0;
        // Stitches are measured from this side's own start point, so the dash pattern restarts at
        // each corner; with length 8 and gap 4 the dashes cover 0-8, 12-20, 24-32 and so on, and
        // the last one is cut off at drawn.
        while (current < drawn) {
            int stitchEnd = Math.min(current + stitchLength, drawn);
            if (horizontal) {
                g2.drawLine(x1 + direction * current, y1, x1 + direction * stitchEnd, y1);
            } else {
                g2.drawLine(x1, y1 + direction * current, x1, y1 + direction * stitchEnd);
            }
            current += stitchLength + gapLength;
        }
        return segmentLength; // Altijd de volledige zijde opvragen, ongeacht hoeveel getekend is
    }

    // Statische fabrieksmethode
    public static Border createAnimatedStitchedBorder(Component c) {
        // Light gray stitches 8 pixels long with 4-pixel gaps and a 2-pixel stroke; the animation
        // starts as soon as this returns.
        return new AnimatedStitchedBorder(c, new Color(180, 180, 180), 8, 4, 2);
    }
}
