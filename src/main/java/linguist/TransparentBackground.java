package linguist;

public interface TransparentBackground {
    void repaint();
    void setTransparentBackgroud(java.awt.image.BufferedImage a0);
}
