package linguist;

public class ScrollPaneWatermark extends javax.swing.JViewport {
    public ScrollPaneWatermark() {}
    public void setBackgroundTexture(java.net.URL a0) {}
}
