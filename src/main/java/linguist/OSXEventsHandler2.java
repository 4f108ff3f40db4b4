/*
 * macOS only: hands the application menu's About, Preferences and Quit to the main view through
 * java.awt.Desktop (Java 9 and later). Quit closes the window the same way as Session > Exit, so
 * the session and the preferences are saved first.
 */
package linguist;

import java.awt.Desktop;
import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;

public class OSXEventsHandler2 {

    public OSXEventsHandler2(final MainView mv) {
        if (OSXAdapter.supported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> SwingUtilities.invokeLater(() -> mv.showAbout()));
        }
        if (OSXAdapter.supported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(e -> SwingUtilities.invokeLater(() -> mv.showOptions(null, 0)));
        }
        if (OSXAdapter.supported(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler((e, response) -> {
                // The window's closing listener saves and exits; the system quit is cancelled so
                // it cannot end the program before that has run.
                response.cancelQuit();
                SwingUtilities.invokeLater(() -> mv.dispatchEvent(new WindowEvent(mv, WindowEvent.WINDOW_CLOSING)));
            });
        }
    }
}
