/*
 * Drives the real main window that MainClass builds, with an empty preference store read from the
 * "resources" directory. All tests share one static window, and several replace it through a
 * restart, so every lookup goes through mv() rather than a kept reference. The helpers run work on
 * the event thread, poll for conditions and windows, and search component trees, menu popups
 * included, by type and predicate. Tests that change shared settings or the tab layout put them
 * back before returning, so the outcome does not depend on test order.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import linguist.browser.Helpers;
import linguist.ui.SwitchButton;

/**
 * The window jobs, on the window MainClass starts (empty preference store, licence check that
 * cannot reach its server).
 */
class MainWindowTest {

    /**
     * This is loaded after the window exists, with the user locale from AppPreferences, so menu
     * texts and dialog titles can be matched in the language the window uses.
     */
    static ResourceBundle bundle;

    @BeforeAll
    static void start() throws Exception {
        // as MainClass.main does before AWT starts
        System.setProperty("jdk.gtk.version", "3");
        // The store must be pointed and cleared before MainClass is constructed, because the
        // window reads its preferences while it is being built.
        AppPreferences.setPaths(new java.io.File("resources").getAbsolutePath() + "/");
        AppPreferences.clearPrefs();
        edt(() -> new MainClass());
        bundle = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale());
        started();
    }

    static MainView mv() {
        // This is re-read on each call because a restart replaces the MainView instance.
        return MainClass.getMainView();
    }

    static void edt(Runnable r) throws Exception {
        // An empty Runnable passed here flushes the event queue: everything queued before it has
        // run when the call returns.
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls up to 150 times, 100 ms apart, for roughly 15 seconds plus event-thread time. Each
     * round flushes the event queue first, then evaluates the condition on the test thread, and
     * the test fails with "timed out" if the condition never holds.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 150; i++) {
            edt(() -> { });
            if (c.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * The search is depth-first in component order, and a component is tested before its children.
     * A JMenu's items live in its popup rather than in getComponents, so they are checked one
     * level deep after the children. The result is null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = find((Container) c, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        if (root instanceof JMenu) {
            for (Component c : ((JMenu) root).getMenuComponents()) {
                if (type.isInstance(c) && p.test(type.cast(c))) {
                    return type.cast(c);
                }
            }
        }
        return null;
    }

    static <T extends Window> T showing(Class<T> type, Predicate<T> p) throws Exception {
        List<T> found = new ArrayList<>();
        // The list carries the match out of the lambda, which cannot assign a local variable, and
        // only the first window that qualifies is added.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w))) {
                    found.add(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    static JMenuItem menuItem(String menuKey, String itemKey) {
        JMenu menu = find(mv().getJMenuBar(), JMenu.class, m -> m.getText().equals(bundle.getString(menuKey)));
        // The bundle text is the receiver here, so items whose text is null simply fail to match.
        return find(menu, JMenuItem.class, i -> bundle.getString(itemKey).equals(i.getText()));
    }

    static int tab(String name) {
        // This returns -1 when the tab is not in the tabbed pane, for example when it is floated
        // or docked beside the content.
        return mv().getTabView().getTabbedPane().indexOfTab(name);
    }

    /** The start (or restart) has ended: the Focus page shows the licence check's report. */
    static void started() throws Exception {
        // The two waits run in order because the Focus pane has to exist before its page text can
        // be read.
        waitFor(() -> mv().getResourceView().getAIResource().getFocusPane() != null);
        waitFor(() -> focusText().trim().length() > 0);
    }

    /** The frame the Focus tab of the window now open floats in (not one of another window). */
    static JFrame focusFrame() throws Exception {
        return showing(JFrame.class, f -> SwingUtilities.isDescendingFrom(
                mv().getResourceView().getAIResource().getFocusPane().getWebPane(), f));
    }

    static String focusText() {
        // The page's visible text is read by running a script in the browser engine through
        // Helpers.doTask.
        return Helpers.doTask(() -> (String) mv().getResourceView().getAIResource().getFocusPane()
                .getWebPane().getBrowser().getEngine().executeScript("document.body.innerText"));
    }

    /** A1 */
    @Test
    void startOpensTheWindowAndReportsTheLicenceCheck() throws Exception {
        MainView mv = mv();
        assertTrue(mv.isShowing());
        assertEquals(AppPreferences.CTTitle, mv.getTitle());
        assertEquals(0, tab("Memory"));
        assertTrue(SwingUtilities.isDescendingFrom(mv.getTargetView().getToolBar(), mv.getToolBarsPanel()));
        assertNotNull(mv.getResourceView().getAIResource());
        started();
        assertEquals(0, AppPreferences.licenseActivation);
    }

    /** A2: exit saves size and tab layout; the next window gets them back. */
    @Test
    void exitSavesAndTheNextStartRestores() throws Exception {
        // Focus is added after the start, so the test waits for the tab before floating it.
        waitFor(() -> tab("Focus") != -1);
        edt(() -> {
            mv().setSize(900, 640);
            mv().floatTab(tab("Focus"), null);
        });
        MainView old = mv();
        // The restart must run on the event thread, and it replaces the window, which the next
        // assertion checks.
        edt(MainClass::restart);
        assertNotSame(old, mv());
        started();
        assertEquals(900, AppPreferences.getPreferences().getInt("width", -1));
        // Reloading the fields from the store shows the floating layout that the exit saved, of
        // the form "Focus:" followed by the geometry.
        AppPreferences.setAppPreferences();
        assertTrue(AppPreferences.autoFloat.startsWith("Focus:"), AppPreferences.autoFloat);
        assertEquals(new Dimension(900, 640), mv().getSize());
        JFrame focus = focusFrame();
        assertEquals("Focus", focus.getTitle());
        // Closing the floated frame puts Focus back into the tabbed pane.
        edt(() -> focus.dispatchEvent(new WindowEvent(focus, WindowEvent.WINDOW_CLOSING)));
        assertTrue(tab("Focus") != -1);
        // Clearing the layout and rebuilding the map stops later tests from seeing Focus float
        // when it is added.
        AppPreferences.autoFloat = "";
        TabView.createFloatingFramesMap();
    }

    /** A3: Transparent restarts into an undecorated window; Font sets the learning text font. */
    @Test
    void viewMenuTransparentAndFont() throws Exception {
        MainView old = mv();
        // Each click on Transparent restarts into a new window, so started() has to follow before
        // that window is used.
        edt(() -> menuItem("VIEW", "TRANSPARENT").doClick());
        assertNotSame(old, mv());
        assertTrue(AppPreferences.transparent);
        assertTrue(mv().isUndecorated());
        started();
        edt(() -> menuItem("VIEW", "TRANSPARENT").doClick());
        assertFalse(mv().isUndecorated());
        started();

        // Applying a font through FontSelector stores its name and sets the target pane's font,
        // here Serif at size 20.
        edt(() -> new FontSelector(mv(), "Font", -1).apply(new Font("Serif", Font.BOLD, 20)));
        assertEquals("Serif", AppPreferences.tfontname);
        assertEquals(20, mv().getTargetPane().getFont().getSize());
    }

    /** A4: a tab docked beside the content comes back with X; a floated one when its frame closes. */
    @Test
    void dockAndFloatATab() throws Exception {
        waitFor(() -> tab("Focus") != -1);
        // After docking, Focus leaves the tabbed pane, so tab() returns -1.
        edt(() -> mv().dockToMainView(tab("Focus"), 1, false));
        assertEquals(-1, tab("Focus"));
        assertEquals("Focus", mv().getDockName5());
        edt(() -> mv().saveUIState());
        // saveUIState records docked tabs as "name:position"; the 1 matches the position passed to
        // dockToMainView.
        assertEquals("Focus:1", AppPreferences.dockedTabsNames);
        edt(() -> mv().undockAllTabs());
        assertTrue(tab("Focus") != -1);

        edt(() -> mv().floatTab(tab("Focus"), null));
        assertEquals(-1, tab("Focus"));
        JFrame frame = focusFrame();
        edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(tab("Focus") != -1);
    }

    /** A5: the quick options; a language chosen there fills its prompt placeholder. */
    @Test
    void quickOptionsSetTheLanguages() throws Exception {
        edt(() -> mv().showOptions());
        // The language list is picked out as the combo box with more than 100 items.
        JDialog options = showing(JDialog.class, d -> d.getOwner() == mv() && "Options".equals(d.getTitle()));
        JComboBox first = find(options.getContentPane(), JComboBox.class, c -> c.getItemCount() > 100);
        // Choosing the item is enough to update langCode1 and the window's first language, because
        // no OK step follows.
        edt(() -> first.setSelectedItem("French"));
        assertEquals("fr", AppPreferences.langCode1);
        assertEquals("French", mv().getFirstLanguage());
        edt(() -> options.setVisible(false));
    }

    /**
     * Opens Settings on its shortcuts tab and rebinds Next, with the two modifier boxes' indexes
     * if given; returns the message shown, if any.
     */
    static String rebindNext(int keyCode, int... boxes) throws Exception {
        // invokeLater is used because Settings is modal: invokeAndWait would block until the
        // dialog closed. The same applies to the two clicks below.
        SwingUtilities.invokeLater(() -> mv().showOptions(null, 2));
        JDialog settings = showing(JDialog.class, d -> d.getOwner() == mv() && bundle.getString("PREFERENCES").equals(d.getTitle()));
        // The Next row is identified by its action command "k2", the same key that KeyPreferences
        // uses for the binding.
        JButton next = find(settings.getContentPane(), JButton.class, b -> "k2".equals(b.getActionCommand()));
        SwingUtilities.invokeLater(next::doClick);
        JDialog keys = showing(JDialog.class, d -> d.getOwner() == mv() && bundle.getString("KEYBOARD SHORTCUTS").equals(d.getTitle()));
        JTextField field = find(keys.getContentPane(), JTextField.class, f -> true);
        if (boxes.length == 2) {
            JComboBox box1 = find(keys.getContentPane(), JComboBox.class, c -> true);
            JComboBox box2 = find(keys.getContentPane(), JComboBox.class, c -> c != box1);
            edt(() -> {
                box1.setSelectedIndex(boxes[0]);
                box2.setSelectedIndex(boxes[1]);
            });
        }
        // Only a KEY_RELEASED event carrying the key code is sent; the modifiers come from the two
        // boxes.
        edt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
        JButton ok = find(keys.getContentPane(), JButton.class, b -> bundle.getString("OK").equals(b.getText()));
        SwingUtilities.invokeLater(ok::doClick);
        String message = null;
        // The half-second pause gives any refusal message time to appear before the open windows
        // are scanned.
        Thread.sleep(500);
        for (Window w : Window.getWindows()) {
            // Any showing dialog that holds a JOptionPane counts as the message; its text is kept
            // and the dialog is disposed.
            if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null) {
                JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
                message = String.valueOf(pane.getMessage());
                edt(() -> w.dispose());
            }
        }
        // Both dialogs are disposed whether or not a message was shown, so the next call starts
        // from a closed Settings dialog.
        edt(() -> {
            keys.dispose();
            settings.dispose();
        });
        return message;
    }

    /** A6: a free stroke becomes the new shortcut of Action > Next. */
    @Test
    void settingsRebindAShortcut() throws Exception {
        // With the boxes left as they open, N is bound as Ctrl+N and no message is shown.
        assertNull(rebindNext(KeyEvent.VK_N));
        KeyStroke ctrlN = KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK);
        assertEquals(ctrlN, KeyPreferences.getKeyStroke("k2"));
        // The Action > Next menu item takes the new stroke as its accelerator.
        assertEquals(ctrlN, menuItem("ACTION", "NEXT").getAccelerator());
        // a modifier chosen only in the second box is kept
        assertNull(rebindNext(KeyEvent.VK_J, 0, 2));
        // Index 0 in the first box and index 2 in the second give Ctrl+J, which is the result this
        // line asserts.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_J, KeyEvent.CTRL_DOWN_MASK), KeyPreferences.getKeyStroke("k2"));
    }

    /** A stroke another action has (Remove, Ctrl+R) is refused with a message. */
    @Test
    void shortcutInUseIsRefused() throws Exception {
        KeyStroke before = KeyPreferences.getKeyStroke("k2");
        assertEquals(bundle.getString("KEYBOARD SHORTCUT IN USE"), rebindNext(KeyEvent.VK_R));
        // The refused stroke leaves the Next binding as it was.
        assertEquals(before, KeyPreferences.getKeyStroke("k2"));
    }

    /** A key pasted when none is stored is kept as the API key, which the exit saves like the others. */
    @Test
    void pastedAPIKeyIsStored() throws Exception {
        String key = "sk-test-0123456789abcdefghij";
        // The prompt is modal, so it is opened with invokeLater to keep the test thread free to
        // fill it in.
        SwingUtilities.invokeLater(mv()::checkAPIKey);
        JDialog prompt = showing(JDialog.class, d -> "API Key".equals(d.getTitle()));
        JTextField field = find(prompt.getContentPane(), JTextField.class, f -> true);
        JButton ok = find(prompt.getContentPane(), JButton.class, b -> "OK".equals(b.getText()));
        edt(() -> field.setText(key));
        SwingUtilities.invokeLater(ok::doClick);
        waitFor(() -> !prompt.isShowing());
        // This flushes the event queue once more so that the code which runs after the prompt
        // closes has stored the key.
        edt(() -> { });
        assertEquals(key, AppPreferences.chatGPTAPIKey);
        // The key is cleared so that a later restart does not save it.
        AppPreferences.chatGPTAPIKey = "";
    }

    /** A7: About names the version and the licence state. */
    @Test
    void helpAbout() throws Exception {
        SwingUtilities.invokeLater(() -> menuItem("HELP", "ABOUT").doClick());
        JDialog about = showing(JDialog.class, d -> d.getOwner() == mv() && bundle.getString("ABOUT").equals(d.getTitle()));
        assertNotNull(find(about.getContentPane(), JLabel.class, l -> l.getText().contains(AppPreferences.productVersion)));
        // "Not activated" is expected because the licence check cannot reach its server, which
        // leaves licenseActivation at 0.
        assertNotNull(find(about.getContentPane(), JLabel.class, l -> l.getText().equals("Not activated")));
        edt(about::dispose);
    }

    /** A8: the context toolbar on the focused text: change case, cut, paste. */
    @Test
    void contextToolbar() throws Exception {
        JTextPane pane = mv().getTargetPane();
        edt(() -> {
            pane.setText("hello world");
            pane.selectAll();
            // Registering the pane as the focused text component makes the context toolbar buttons
            // act on it.
            mv().setFocusedTextComponent(pane);
        });
        Container bar = mv().getContextToolBar();
        edt(() -> find(bar, JButton.class, b -> bundle.getString("CHANGE CASE").equals(b.getToolTipText())).doClick());
        // Change case on the fully selected "hello world" gives "Hello world". Text is compared
        // trimmed throughout this test.
        assertEquals("Hello world", pane.getText().trim());
        edt(() -> {
            pane.selectAll();
            find(bar, JButton.class, b -> "Cut".equals(b.getName())).doClick();
        });
        assertEquals("", pane.getText().trim());
        edt(() -> find(bar, JButton.class, b -> "Paste".equals(b.getName())).doClick());
        // Paste brings back the text that Cut removed.
        assertEquals("Hello world", pane.getText().trim());
        edt(() -> pane.setText(""));
    }

    /** Backspace on the '<' of a tag in the target pane takes the rest of the tag with it. */
    @Test
    void backspaceOnATagBracketRemovesTheWholeTag() throws Exception {
        JTextPane pane = mv().getTargetPane();
        edt(() -> {
            pane.setText("ab<x1/>c");
            // Caret 3 lies just after the '<' of "<x1/>", since 'a', 'b' and '<' take positions 0
            // to 2.
            pane.setCaretPosition(3);
        });
        edt(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b')));
        // The removal is awaited rather than checked at once; "<x1/>" goes and "abc" remains.
        waitFor(() -> "abc".equals(pane.getText()));
        edt(() -> pane.setText(""));
    }

    /**
     * Another program: puts a phrase (an image for "-image") on the system clipboard and keeps it
     * a while.
     */
    public static class OtherProgram {
        /**
         * This runs in its own JVM, so the clipboard contents come from a different process from
         * the window's.
         */
        public static void main(String[] args) throws Exception {
            Transferable t = "-image".equals(args[0]) ? new ImageSelection() : new StringSelection(args[0]);
            SwingUtilities.invokeAndWait(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null));
            // The process stays alive for three seconds while the window reads the clipboard, then
            // exits.
            Thread.sleep(3000);
            System.exit(0);
        }
    }

    /**
     * Every call to getTransferData returns a new 8 by 8 RGB image.
     */
    static class ImageSelection implements Transferable {
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor f) {
            return DataFlavor.imageFlavor.equals(f);
        }

        public Object getTransferData(DataFlavor f) {
            return new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        }
    }

    static void copyInOtherProgram(String phrase) throws Exception {
        // The child JVM uses the same java.home and class path, so it can find OtherProgram.
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                OtherProgram.class.getName(), phrase).inheritIO().start();
        // This blocks until the child exits, which takes at least its three-second wait.
        p.waitFor();
    }

    /** B5: a phrase copied in another program reaches the target pane; the switch pauses this. */
    @Test
    void phrasesFromOtherProgramsAndTheSwitch() throws Exception {
        // These three settings are fixed before copying so that earlier tests cannot change how a
        // copied phrase is handled.
        AppPreferences.inputMethod = 0;
        AppPreferences.speakTTS = 3;
        AppPreferences.chatGPTAction = 0;
        JTextPane pane = mv().getTargetPane();
        edt(() -> pane.setText(""));
        copyInOtherProgram("la maison bleue");
        waitFor(() -> pane.getText().contains("la maison bleue"));

        // wide enough for the whole target toolbar, switch included
        edt(() -> {
            // The window is widened and validated so that the switch is laid out and can be found
            // in the toolbar.
            mv().setSize(1100, 700);
            mv().validate();
        });
        SwitchButton sw = find(mv().getTargetView().getToolBar(), SwitchButton.class, s -> true);
        // A single left-button release at (5,5) on the switch toggles it; the same event is used
        // both to pause and to resume.
        Runnable click = () -> sw.dispatchEvent(new MouseEvent(sw, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        edt(click);
        assertTrue(mv().getResourceView().getClipboardHandler().isPaused());
        edt(() -> pane.setText(""));
        copyInOtherProgram("le chat noir");
        // The 500 ms wait and the flush give a phrase copied while paused time to arrive; the pane
        // must stay empty.
        Thread.sleep(500);
        edt(() -> { });
        assertEquals("", pane.getText());
        edt(click);
        assertFalse(mv().getResourceView().getClipboardHandler().isPaused());
        // an image copied elsewhere leaves input by copy working
        copyInOtherProgram("-image");
        copyInOtherProgram("la porte verte");
        waitFor(() -> pane.getText().contains("la porte verte"));
        edt(() -> pane.setText(""));
    }

    /** The window stays on the screen whatever position was stored. */
    @Test
    void windowGeometryKeptOnTheScreen() throws Exception {
        // Example with a 1920 by 1080 screen: the stored values (1970, 10, 3840, -1) must end up
        // as bounds (0, 0, 1920, 540), so the window starts at the left edge, is no wider than the
        // screen, and gets half the screen height when no height is stored.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // past the right edge, wider than the screen, height not stored
        edt(() -> mv().setUISizePositions(screen.width + 50, 10, screen.width * 2, -1));
        waitFor(() -> new java.awt.Rectangle(0, 0, screen.width, screen.height / 2).equals(mv().getBounds()));
    }

    /** A stored floating layout "name:x,y,w,h" floats that tab, at that place, when it is added. */
    @Test
    void storedFloatingLayoutFloatsTheTabAdded() throws Exception {
        AppPreferences.autoFloat = "Notes:40,50,300,200";
        // The map is rebuilt so that the new autoFloat string takes effect for the tab added next.
        TabView.createFloatingFramesMap();
        edt(() -> mv().getTabView().addTab(null, "Notes", new JLabel("notes")));
        JFrame notes = showing(JFrame.class, f -> "Notes".equals(f.getTitle()));
        assertEquals(new java.awt.Rectangle(40, 50, 300, 200), notes.getBounds());
        // Memory stays at index 0 because the floated Notes tab never enters the tabbed pane.
        assertEquals(0, tab("Memory"));
        edt(() -> notes.dispatchEvent(new WindowEvent(notes, WindowEvent.WINDOW_CLOSING)));
        // The tab is removed and the layout cleared so that Notes does not float or remain for
        // other tests.
        edt(() -> mv().getTabView().removeTab("Notes"));
        AppPreferences.autoFloat = "";
        TabView.createFloatingFramesMap();
    }
}
