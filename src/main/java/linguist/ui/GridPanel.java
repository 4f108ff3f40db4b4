/*
 * The panel most of the window is built from. It paints, in this order, its background colour
 * (which may be translucent), a background image (a picture file stretched over the panel, or a
 * screen capture drawn where the panel sits on the screen, so the window looks see-through), and a
 * fine grid of lines in a slightly darker shade of the background.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import linguist.TransparentBackground;

public class GridPanel extends JPanel implements TransparentBackground {

    /** Distance in pixels between the grid lines. */
    private static final int GRID_STEP = 8;

    private boolean grid = false;
    private boolean transparent = false;
    private Image image;
    /** True when the image is a capture of the whole screen rather than a picture file. */
    private boolean screenImage = false;

    public GridPanel() {
    }

    /**
     * Each channel moves the given part of the way towards 255; 0.9 keeps 90 % of the colour.
     * The alpha is kept.
     */
    public static Color brighter(Color c, double factor) {
        int r = (int) (255 - (255 - c.getRed()) * factor);
        int g = (int) (255 - (255 - c.getGreen()) * factor);
        int b = (int) (255 - (255 - c.getBlue()) * factor);
        return new Color(r, g, b, c.getAlpha());
    }

    /**
     * Each channel is multiplied by the factor; 0.92 gives a shade 8 % darker. The alpha is kept.
     */
    public static Color darker(Color c, double factor) {
        int r = Math.max((int) (c.getRed() * factor), 0);
        int g = Math.max((int) (c.getGreen() * factor), 0);
        int b = Math.max((int) (c.getBlue() * factor), 0);
        return new Color(r, g, b, c.getAlpha());
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    /**
     * A transparent panel paints its (usually translucent) background colour itself, so it can
     * stay non-opaque and let what lies behind show through.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        repaint();
    }

    /**
     * Loads a picture file that is stretched over the whole panel.
     */
    public void setImage(URL url) throws IOException {
        image = ImageIO.read(url);
        screenImage = false;
        repaint();
    }

    /**
     * Takes a capture of the whole screen; it is drawn so that each pixel sits where it was on
     * the screen.
     */
    public void setImage(BufferedImage img) {
        image = img;
        screenImage = true;
        repaint();
    }

    @Override
    public void setTransparentBackgroud(BufferedImage img) {
        setImage(img);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!transparent && image == null && !grid) {
            super.paintComponent(g);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        int w = getWidth();
        int h = getHeight();
        if (isOpaque()) {
            super.paintComponent(g2);
        }
        if (image != null) {
            if (screenImage && isShowing()) {
                Point p = getLocationOnScreen();
                g2.drawImage(image, -p.x, -p.y, this);
            } else {
                g2.drawImage(image, 0, 0, w, h, this);
            }
        }
        Color bg = getBackground();
        if (transparent && bg != null) {
            g2.setColor(bg);
            g2.fillRect(0, 0, w, h);
        }
        if (grid && bg != null) {
            Color line = darker(bg, 0.92);
            g2.setColor(new Color(line.getRed(), line.getGreen(), line.getBlue(), Math.max(bg.getAlpha() / 2, 24)));
            for (int x = 0; x < w; x += GRID_STEP) {
                g2.drawLine(x, 0, x, h);
            }
            for (int y = 0; y < h; y += GRID_STEP) {
                g2.drawLine(0, y, w, y);
            }
        }
        g2.dispose();
    }
}
