/*
 * macOS only: hands the application menu's Quit, About and Preferences events to methods of the
 * main view, found by reflection (registerForMacOSXEvents on macOS 10.7 and 10.8). The events come
 * through java.awt.Desktop's application handlers.
 */
package linguist;

import java.awt.Desktop;
import java.lang.reflect.Method;

public class OSXAdapter {

    /**
     * Runs the handler, then lets the quit go on. A handler that takes one boolean (savePrefs) is
     * told that the program exits.
     */
    public static void setQuitHandler(final MainView target, final Method handler) {
        if (!supported(Desktop.Action.APP_QUIT_HANDLER)) {
            return;
        }
        Desktop.getDesktop().setQuitHandler((e, response) -> {
            invoke(target, handler);
            response.performQuit();
        });
    }

    public static void setAboutHandler(final MainView target, final Method handler) {
        if (!supported(Desktop.Action.APP_ABOUT)) {
            return;
        }
        Desktop.getDesktop().setAboutHandler(e -> invoke(target, handler));
    }

    public static void setPreferencesHandler(final MainView target, final Method handler) {
        if (!supported(Desktop.Action.APP_PREFERENCES)) {
            return;
        }
        Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, handler));
    }

    static boolean supported(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void invoke(MainView target, Method handler) {
        try {
            Class[] types = handler.getParameterTypes();
            if (types.length == 1 && types[0] == boolean.class) {
                handler.invoke(target, true);
            } else {
                handler.invoke(target);
            }
        } catch (Exception ex) {
            System.err.println("OSXAdapter could not run " + handler.getName());
            ex.printStackTrace();
        }
    }
}
