/*
 * macOS only, for a Java 8 runtime: hands the application menu's About, Preferences and Quit to
 * the main view. This build needs Java 17, where java.awt.Desktop carries these events, so it
 * does the same as OSXEventsHandler2.
 */
package linguist;

public class OSXEventsHandler {

    public OSXEventsHandler(MainView mv) {
        new OSXEventsHandler2(mv);
    }
}
