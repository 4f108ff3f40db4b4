/*
 * An image file shown in its own tab, at its own size at first; plusResource and minusResource
 * zoom it by a quarter.
 */
package linguist;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Shows an image file in a tab of the main view and zooms it in and out. The constructor loads the
 * icon and tags the scroll pane with this resource. setMainView must run before closeResource can
 * remove anything, because it stores the view and adds the tab, titled with the file's name. Each
 * zoom multiplies a running scale and rescales the original icon, not the last scaled copy.
 */
public class ImageResource extends DefaultResource {

    private final String path;
    private final ImageIcon icon;
    private final JLabel label = new JLabel();
    private final JScrollPane scrollPane = new JScrollPane(label);
    private double scale = 1.0;
    private MainView topui;

    public ImageResource(String path) {
        this.path = path;
        icon = new ImageIcon(path);
        label.setIcon(icon);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        scrollPane.putClientProperty("resource", this);
    }

    @Override
    public void setMainView(MainView mainui) {
        topui = mainui;
        topui.getTabView().addTab(this, new File(path).getName(), scrollPane);
    }

    private void zoom(double factor) {
        scale *= factor;
        int w = (int) (icon.getIconWidth() * scale);
        int h = (int) (icon.getIconHeight() * scale);
        // Once a side would round to 0 pixels, the label keeps its previous image while scale
        // keeps shrinking. For example, a 3-pixel-wide icon gets width 0 after five zoom-outs
        // (scale 0.32768).
        if (w > 0 && h > 0) {
            label.setIcon(new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH)));
        }
    }

    @Override
    public void plusResource() {
        zoom(1.25);
    }

    @Override
    public void minusResource() {
        zoom(0.8);
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public void closeResource() {
        if (topui != null) {
            topui.getTabView().removeTab(new File(path).getName());
        }
    }
}
