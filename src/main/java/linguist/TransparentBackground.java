/*
 * A component that shows a capture of the screen behind the window, refreshed by
 * TransparentBackgroundListener (GridPanel is one).
 */
package linguist;

import java.awt.image.BufferedImage;

public interface TransparentBackground {

    void repaint();

    /**
     * Receives a new capture of the whole screen.
     */
    void setTransparentBackgroud(BufferedImage image);
}
