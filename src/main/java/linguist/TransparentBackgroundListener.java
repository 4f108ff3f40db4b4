/*
 * Captures the screen area behind the main frame with a Robot and passes that image to every
 * registered TransparentBackground component through setTransparentBackgroud. refresh() limits
 * captures to one every 2 seconds. For each capture it hides the frame, waits, takes the
 * screenshot, shows the frame again, hands the image to each component and queues repaints on the
 * Swing event thread. The focus callbacks only toggle the public refresh flag, and the component
 * callbacks do nothing. When the last component is removed, the frame is asked to drop this
 * listener.
 */
package linguist;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class TransparentBackgroundListener implements ComponentListener, WindowFocusListener {

    private MainView frame;
    private BufferedImage _background;
    /**
     * Static, so every instance shares one 2-second throttle window.
     */
    private static long _lastUpdate = 0;
    private boolean _refreshRequested = true;
    private Robot _robot;
    private Rectangle _screenRect;
    private ArrayList comps;
    public boolean refresh = true;

    /**
     * If the Robot cannot be created, the constructor returns before _screenRect and comps are
     * set, so both stay null.
     */
    public TransparentBackgroundListener (MainView frame) {
        this.frame = frame;
        try {
            _robot = new Robot();
        } catch (AWTException e) {
            e.printStackTrace();
            return;
        }
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // A rectangle built from width and height alone starts at 0,0, so the capture covers the
        // default screen size from its top-left corner.
        _screenRect = new Rectangle(dim.width, dim.height);
        comps = new ArrayList();
    }

    public void addBackgroundComp (final TransparentBackground comp) {
        comps.add(comp);
    }

    public void removeBackgroundComp (final TransparentBackground comp) {
        comps.remove(comp);
        if (comps.size() == 0) {
            frame.removeTransparentBackgroundListener();
        }
    }

    /**
     * The frame is hidden so the capture shows what lies beneath it. The 400 ms pause gives the
     * window system time to repaint before the screenshot, and it blocks the calling thread for
     * that long. An interrupt only cuts the wait short.
     */
    public void updateBackground () {
        frame.setVisible(false);
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }
        _background = _robot.createScreenCapture(_screenRect);
        frame.setVisible(true);
    }

    BufferedImage getBackground () {
        return _background;
    }

    /**
     * Example: with _lastUpdate at 1000 ms, a call at 2500 ms does nothing (1500 is not over
     * 2000), while a call at 3100 ms captures. The timestamp advances even when the frame is
     * hidden and nothing is captured, so the next attempt waits another 2 seconds.
     */
    protected void refresh () {
        long now = System.currentTimeMillis();
        if (_refreshRequested && now - _lastUpdate > 2000) {
            if (frame.isVisible()) {
                updateBackground();
                _refreshRequested = false;

                Iterator it = comps.iterator();
                while (it.hasNext()) {
                    TransparentBackground jcomp = (TransparentBackground) it.next();
                    jcomp.setTransparentBackgroud(_background);
                }

                // Schedules a repaint for all registered background components
                repaintAll();
            }
            _refreshRequested = true;
            _lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * The repaint loop runs later on the event dispatch thread, not on the thread that called
     * refresh().
     */
    protected void repaintAll () {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run () {
                Iterator it = comps.iterator();
                while (it.hasNext()) {
                    TransparentBackground jcomp = (TransparentBackground) it.next();
                    jcomp.repaint();
                }
            }

        });
    }

    @Override
    public void componentHidden (ComponentEvent e) {
    }

    @Override
    public void componentMoved (ComponentEvent e) {
    }

    @Override
    public void componentResized (ComponentEvent e) {
    }

    @Override
    public void componentShown (ComponentEvent e) {
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        refresh = true;
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        // The check is deferred until the focus change has been processed. If any window owned by
        // the frame is showing by then, refresh becomes false.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run () {
                Window[] activeframes = frame.getOwnedWindows();
                for (int i=0; i<activeframes.length; i++) {
                    if (activeframes[i].isShowing()) {
                        refresh = false;
                        break;
                    }
                }
            }
        });
    }
}
