/*
 * An on/off switch: a rounded track with a round knob that sits right (on, green) or left (off,
 * grey). A click flips it and tells every EventSwitchSelected listener. On the target toolbar it
 * stands for "listening for phrases from other programs": switching it off pauses the listening
 * through MainView.pauseSession, switching it on resumes it.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import linguist.ClipboardHandler;
import linguist.MainView;

public class SwitchButton extends JComponent {

    private boolean selected = false;
    private final List<EventSwitchSelected> events = new ArrayList<>();
    private MainView topui;

    public SwitchButton() {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setToolTipText("Listen for phrases from other programs");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled() && contains(e.getPoint())) {
                    setSelected(!selected);
                    fireSelected();
                }
            }
        });
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the state without telling the listeners.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public void addEventSelected(EventSwitchSelected event) {
        events.add(event);
    }

    private void fireSelected() {
        for (EventSwitchSelected event : events) {
            event.onSelected(selected);
        }
    }

    /**
     * Links the switch to the main view: off pauses and on resumes the listening. pauseSession
     * toggles, so it is only called when the listening is not already in the wanted state.
     */
    public void setTopUI(MainView mv) {
        this.topui = mv;
        addEventSelected(new EventSwitchSelected() {
            @Override
            public void onSelected(boolean on) {
                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                if (ch.isPaused() == on) {
                    topui.pauseSession();
                }
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        int th = Math.min(h, w / 2);
        int y = (h - th) / 2;
        g2.setColor(selected ? new Color(27, 150, 66) : new Color(140, 140, 140));
        g2.fillRoundRect(0, y, w, th, th, th);
        int k = th - 4;
        int kx = selected ? w - k - 2 : 2;
        g2.setColor(Color.WHITE);
        g2.fillOval(kx, y + 2, k, k);
        g2.dispose();
    }
}
