/*
 * Listens for phrases from other programs and hands them to the program.
 *
 * Input by copy: the handler owns the system clipboard (ResourceView.setClipboardSensitive puts an
 * empty text there with this handler as owner). When another program copies, the handler loses
 * the ownership, reads the copied text, takes the ownership back with the same text and hands the
 * text over. Copies made inside this program (its own panes, addStringToClipboard) are not handed
 * over.
 *
 * Input by selection: a global mouse listener (jnativehook) sees a drag or a double click in
 * another program and reads the selected text (the X11 primary selection, elsewhere a copy key
 * stroke sent with Robot).
 *
 * Global shortcuts (jnativehook key listener): the copy shortcut (Settings, "c1": copyShortcut,
 * copyAction 2 = pressed twice) replaces the plain system copy as the way to hand a phrase over;
 * the speak shortcut ("c2", "Talk to AI": speakShortcut, speakAction, speakShortcutActive) starts
 * speaking to the AI from any program.
 *
 * A handed-over phrase goes, as the quick options say, to the AI (automatic prompt) or else into
 * the target pane, and to speech. pause(true) stops all of this until pause(false).
 */
package linguist;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseListener;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ClipboardHandler implements ClipboardOwner, NativeMouseListener, NativeKeyListener {

    /** Time given to the other program to fill the clipboard or the selection, in ms. */
    static final int DELAY = 200;
    /** Longest time between the two presses of a double-press shortcut, in ms. */
    static final int DOUBLE_PRESS = 500;

    /** The handler of the window now open; one left by a restarted window stays quiet. */
    private static ClipboardHandler active;

    private final MainView topui;
    private boolean paused = false;
    private boolean stringOut = false;
    private boolean targetOut = false;
    private boolean mouseListening = false;
    private boolean keyListening = false;
    /** Key text and modifier code (0, 1 Shift, 2 Ctrl, 4 Meta, 8 Alt) of the two shortcuts. */
    private String copyKey;
    private int copyCode;
    private String speakKey;
    private int speakCode;
    private long copyPressed;
    private long speakPressed;
    private int pressX;
    private int pressY;

    public ClipboardHandler(MainView mv) {
        topui = mv;
        active = this;
        setCopyActionKey();
        setSpeakActionKey();
        if (AppPreferences.inputMethod == 1) {
            addNativeMouseListeners();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause(boolean pause) {
        paused = pause;
    }

    /**
     * The program itself puts a text on the clipboard with no owner; the ownership lost by that is
     * not a phrase from another program.
     */
    public void setStringOut(boolean out) {
        stringOut = out;
    }

    /**
     * The program puts its target on the clipboard with this handler as owner; when another
     * program then copies that same text back it is not handed over again.
     */
    public void setTargetOut(boolean out) {
        targetOut = out;
    }

    /**
     * Input by copy hands over on the plain system copy only while no own copy shortcut is set.
     */
    boolean copyByOwnership() {
        return AppPreferences.inputMethod == 0 && copyKey == null;
    }

    @Override
    public void lostOwnership(final Clipboard clipboard, Transferable contents) {
        if (active != this) {
            return;
        }
        final boolean own = stringOut;
        final String old = targetOut ? getText(contents) : null;
        stringOut = false;
        targetOut = false;
        Timer t = new Timer(DELAY, e -> {
            Transferable now;
            try {
                now = clipboard.getContents(null);
            } catch (IllegalStateException ex) {
                ((Timer) e.getSource()).restart();
                return;
            }
            String text = getText(now);
            if (text == null) {
                clipboard.setContents(now != null ? now : new StringSelection(""), this);
                return;
            }
            // Taking the ownership back keeps the text for pasting and brings the next loss.
            clipboard.setContents(new StringSelection(text), this);
            if (!own && !isLocal(now) && copyByOwnership() && !text.equals(old)) {
                handOver(text, false);
            }
        });
        t.setRepeats(false);
        t.start();
    }

    /**
     * Contents another program put on the system clipboard come as the toolkit's
     * ClipboardTransferable; contents set by this program (its panes' copy, its own code) are
     * held locally.
     */
    static boolean isLocal(Transferable t) {
        return !t.getClass().getName().endsWith(".ClipboardTransferable");
    }

    /**
     * The phrase goes into the target pane, unless the automatic prompt takes it: the AI's reply
     * then becomes the unit's target, and the pane is emptied so that the next move leaves that
     * target as it is. A copied phrase is spoken with "Speak input" and sent to the AI with
     * "Automatic prompt" (ResourceView.autoChat); a selected one is spoken with "Speak selection"
     * and sent to the AI with "Automatic on selection". The trial limit on automatic transfers is
     * counted here.
     */
    void handOver(String text, boolean selection) {
        if (paused || text == null) {
            return;
        }
        text = text.trim();
        if (text.length() == 0) {
            return;
        }
        ResourceView rview = topui.getResourceView();
        if (rview.reachedTrialVersionClipboardLimit()) {
            return;
        }
        rview.clipboardCount++;
        if (AppPreferences.chatGPTAction != (selection ? 2 : 1)) {
            topui.getTargetView().grabSelection(text);
        } else {
            topui.getTargetView().setTargetPaneText("");
        }
        if (selection) {
            if (AppPreferences.chatGPTAction == 2) {
                rview.translateAI(text);
            }
            if (AppPreferences.speakTTS == 2) {
                rview.speak(text);
            }
        } else {
            rview.autoChat(text);
        }
    }

    private static String getText(Clipboard clipboard) {
        if (clipboard == null) {
            return null;
        }
        try {
            return getText(clipboard.getContents(null));
        } catch (IllegalStateException ex) {
            return null;
        }
    }

    private static String getText(Transferable t) {
        try {
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return (String) t.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /* ---------------- global hooks ---------------- */

    private static boolean registerHook() {
        if (GlobalScreen.isNativeHookRegistered()) {
            return true;
        }
        Logger logger = Logger.getLogger(GlobalScreen.class.getPackage().getName());
        logger.setLevel(Level.WARNING);
        logger.setUseParentHandlers(false);
        try {
            GlobalScreen.registerNativeHook();
            return true;
        } catch (NativeHookException | UnsatisfiedLinkError ex) {
            Logger.getLogger(ClipboardHandler.class.getName()).log(Level.WARNING, "No global mouse and key hook: " + ex.getMessage());
            return false;
        }
    }

    private void unregisterHookIfIdle() {
        if (!mouseListening && !keyListening && GlobalScreen.isNativeHookRegistered()) {
            try {
                GlobalScreen.unregisterNativeHook();
            } catch (NativeHookException ex) {
                Logger.getLogger(ClipboardHandler.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    public void addNativeMouseListeners() {
        if (!mouseListening && registerHook()) {
            GlobalScreen.addNativeMouseListener(this);
            mouseListening = true;
        }
    }

    public void removeNativeMouseListeners() {
        if (mouseListening) {
            GlobalScreen.removeNativeMouseListener(this);
            mouseListening = false;
            unregisterHookIfIdle();
        }
    }

    public void removeNativeKeyListener() {
        if (keyListening) {
            GlobalScreen.removeNativeKeyListener(this);
            keyListening = false;
            unregisterHookIfIdle();
        }
    }

    private void updateKeyListener() {
        boolean want = copyKey != null || speakKey != null;
        if (want && !keyListening && registerHook()) {
            GlobalScreen.addNativeKeyListener(this);
            keyListening = true;
        } else if (!want) {
            removeNativeKeyListener();
        }
    }

    /**
     * Reads copyShortcut ("" = the plain system copy, handed over through the clipboard) and
     * copyAction.
     */
    public void setCopyActionKey() {
        String[] k = parseShortcut(AppPreferences.copyShortcut);
        copyKey = k == null ? null : k[0];
        copyCode = k == null ? 0 : Integer.parseInt(k[1]);
        updateKeyListener();
    }

    public void setSpeakActionKey() {
        String[] k = parseShortcut(AppPreferences.speakShortcut);
        speakKey = k == null ? null : k[0];
        speakCode = k == null ? 0 : Integer.parseInt(k[1]);
        updateKeyListener();
    }

    /**
     * "M 2" gives {"M", "2"}; an empty or malformed value gives null.
     */
    static String[] parseShortcut(String s) {
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf(' ');
        if (i <= 0) {
            return null;
        }
        return new String[]{s.substring(0, i), s.substring(i + 1)};
    }

    /**
     * The modifier code of a native event in the format of the shortcut strings.
     */
    static int modifierCode(int mods) {
        int code = 0;
        if ((mods & NativeInputEvent.SHIFT_MASK) != 0) code |= 1;
        if ((mods & NativeInputEvent.CTRL_MASK) != 0) code |= 2;
        if ((mods & NativeInputEvent.META_MASK) != 0) code |= 4;
        if ((mods & NativeInputEvent.ALT_MASK) != 0) code |= 8;
        return code;
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        String key = NativeKeyEvent.getKeyText(e.getKeyCode());
        int code = modifierCode(e.getModifiers());
        long now = System.currentTimeMillis();
        if (copyKey != null && copyKey.equalsIgnoreCase(key) && copyCode == code) {
            if (AppPreferences.copyAction == 2 && now - copyPressed > DOUBLE_PRESS) {
                copyPressed = now;
                return;
            }
            copyPressed = 0;
            final boolean systemCopy = copyKey.equalsIgnoreCase("C") && (code == 2 || code == 4);
            SwingUtilities.invokeLater(() -> copyByShortcut(systemCopy));
        } else if (speakKey != null && AppPreferences.speakShortcutActive && speakKey.equalsIgnoreCase(key) && speakCode == code) {
            if (AppPreferences.speakAction == 2 && now - speakPressed > DOUBLE_PRESS) {
                speakPressed = now;
                return;
            }
            speakPressed = 0;
            SwingUtilities.invokeLater(() -> {
                if (!paused) {
                    topui.getResourceView().speakToAI(AppPreferences.chatGPTDefaultPrompt);
                }
            });
        }
    }

    /**
     * The copy shortcut was pressed in another program: unless it is the system copy itself, the
     * selection there is copied first; the copied text is then handed over.
     */
    private void copyByShortcut(boolean systemCopy) {
        if (paused || AppPreferences.inputMethod != 0 || ownWindowActive()) {
            return;
        }
        if (!systemCopy) {
            pressCopy();
        }
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Timer t = new Timer(DELAY, e -> handOver(getText(clipboard), false));
        t.setRepeats(false);
        t.start();
    }

    @Override
    public void nativeMousePressed(NativeMouseEvent e) {
        pressX = e.getX();
        pressY = e.getY();
    }

    /**
     * A drag or a double click with the first button outside the program's window selects text
     * in another program.
     */
    @Override
    public void nativeMouseReleased(NativeMouseEvent e) {
        if (e.getButton() != NativeMouseEvent.BUTTON1) {
            return;
        }
        boolean drag = Math.abs(e.getX() - pressX) > 3 || Math.abs(e.getY() - pressY) > 3;
        if (!drag && e.getClickCount() < 2) {
            return;
        }
        final int x = e.getX();
        final int y = e.getY();
        SwingUtilities.invokeLater(() -> {
            if (paused || AppPreferences.inputMethod != 1) {
                return;
            }
            if (topui.isShowing() && topui.getBounds().contains(x, y)) {
                return;
            }
            Timer t = new Timer(DELAY, ev -> takeSelection());
            t.setRepeats(false);
            t.start();
        });
    }

    private void takeSelection() {
        Clipboard selection = Toolkit.getDefaultToolkit().getSystemSelection();
        if (selection != null) {
            handOver(getText(selection), true);
            return;
        }
        // No primary selection (Windows, macOS): copy it.
        pressCopy();
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Timer t = new Timer(DELAY, e -> handOver(getText(clipboard), true));
        t.setRepeats(false);
        t.start();
    }

    private boolean ownWindowActive() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null;
    }

    /**
     * Sends the system copy key stroke (Cmd+C on macOS, Ctrl+C elsewhere) to the program that
     * has the focus.
     */
    private static void pressCopy() {
        try {
            Robot robot = new Robot();
            int mod = AppPreferences.operatingSystem == 1 ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;
            robot.keyPress(mod);
            robot.keyPress(KeyEvent.VK_C);
            robot.keyRelease(KeyEvent.VK_C);
            robot.keyRelease(mod);
        } catch (Exception ex) {
            Logger.getLogger(ClipboardHandler.class.getName()).log(Level.WARNING, null, ex);
        }
    }
}
