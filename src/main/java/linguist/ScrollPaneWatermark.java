/*
 * A viewport that paints a background picture behind its view, so a non-opaque text pane shows
 * its text over the picture. The picture is tiled over the visible area and stays put while the
 * view scrolls.
 */
package linguist;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.JViewport;

public class ScrollPaneWatermark extends JViewport {

    private TexturePaint texture;

    public ScrollPaneWatermark() {
        // The picture is fixed to the viewport, so a scroll repaints it whole instead of copying
        // the moved pixels.
        setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }

    /**
     * Loads the picture; an unreadable one leaves the old picture (or none) in place.
     */
    public void setBackgroundTexture(URL url) {
        try {
            BufferedImage image = ImageIO.read(url);
            if (image != null) {
                texture = new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (texture != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(texture);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }
    }
}
