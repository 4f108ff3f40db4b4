/*
 * Keeps the program's keyboard shortcuts in one static map from short keys ("c1", "c2", "k1" to
 * "k6") to KeyStroke objects, and provides a modal dialog for changing one of them.
 * setKeyPreferences fills the map from the Preferences store, falling back to built-in defaults.
 * saveKeyPreferences writes every entry back as a "keycode modifiers" string. Any code can read
 * entries through getKeyStroke. A dialog shows the stored stroke for its key and records the next
 * non-modifier key released in its text field. On OK it rejects strokes already used by another
 * key, updates the map and any menu accelerator, and for "c1" and "c2" also updates AppPreferences
 * and the clipboard handler.
 */
package linguist;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public final class KeyPreferences extends JDialog implements ActionListener {

    /**
     * The three check boxes exist only in the "c1" and "c2" dialogs and stay null otherwise, so
     * every later use checks for null first.
     */
    private JCheckBox m_speechActiveBox;
    private JCheckBox m_autoPasteBox;
    private JCheckBox m_pressedTwiceBox;
    private JTextField m_field;
    /**
     * Both modifier combo boxes share one list whose index means: 0 none, 1 Shift, 2 Ctrl, 3 Meta,
     * 4 Alt; actionPerformed relies on that order.
     */
    private JComboBox m_modbox;
    private JComboBox m_modbox2;

    private JButton jb1;
    private JButton jb2;
    /**
     * Map key being edited; it selects the extra options in init and the entry replaced on OK.
     */
    private String m_key;
    /**
     * Stroke stored for m_key when the dialog opened, or null; it is put back if the new choice
     * clashes.
     */
    private KeyStroke m_keystroke;
    /**
     * Shared by every dialog and the static methods; it holds nothing until setKeyPreferences has
     * run.
     */
    private static Map m_keyStrokesMap = new HashMap();

    private JComponent m_component;

    /**
     * Set only by setKeyPreferences; while it is null, saveKeyPreferences does nothing.
     */
    private static Preferences m_kprefs;

    private static int m_menuShortcutMask = AppPreferences.getMenuShortcutKeyMask();

    private MainView m_ui;

    /**
     * True for "c1" and "c2"; those dialogs get a single modifier box, so only one modifier can be
     * picked for them.
     */
    private boolean m_systemShortcut = false;

    /**
     * Builds a modal dialog owned by the main view; component may be null or a menu item whose
     * accelerator is changed on OK.
     */
    KeyPreferences(MainView ui, String title, String key, JComponent component) {
        super(ui, title, true);            
        // Lets processWindowEvent see the window-closing event so that closing the window behaves
        // like Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        m_key = key;
        m_component = component;
        m_ui = ui;

        // Any exception from init is only printed, so the dialog can still open with only some of
        // its controls built.
        try {
            init();
            pack();
            m_field.requestFocusInWindow();
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {

        // Only "c1" gets the auto-paste box and only "c2" the speech box; both get the
        // double-press box, ticked when the matching action value is 2.
        if (m_key.equals("c1")) {
            m_systemShortcut = true;
            m_autoPasteBox = new JCheckBox("Paste automatically");
            m_autoPasteBox.setSelected(AppPreferences.autoPaste);
            m_pressedTwiceBox = new JCheckBox("Double press");
            if (AppPreferences.copyAction == 2)
                m_pressedTwiceBox.setSelected(true);
        }
        else if (m_key.equals("c2")) {
            m_systemShortcut = true;
            m_speechActiveBox = new JCheckBox("Active");
            m_speechActiveBox.setSelected(AppPreferences.speakShortcutActive);
            m_pressedTwiceBox = new JCheckBox("Double press");
            if (AppPreferences.speakAction == 2)
                m_pressedTwiceBox.setSelected(true);
        }

        m_field = new JTextField();
        Font font = m_field.getFont();
        font = font.deriveFont(Font.BOLD);
        m_field.setFont(font);
        m_field.setPreferredSize(new Dimension(100, m_field.getPreferredSize().height));
        // Captures the key on release instead of keeping typed text, so the field always shows the
        // name of the last key and never the typed characters.
        m_field.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();
                // Releasing a modifier on its own is ignored, so pressing and releasing Ctrl after
                // a letter keeps the letter.
                if (keyCode == KeyEvent.VK_SHIFT || // Ignore SHIFT.
                    keyCode == KeyEvent.VK_CONTROL || // Ignore CTRL.
                    keyCode == KeyEvent.VK_ALT || // Ignore ALT.
                    keyCode == KeyEvent.VK_META) { // Ignore META.
                    return;
                }
                String keyString;
                // Backspace clears the display but its keycode is still stored, so it can be saved
                // as a shortcut with an empty "keychar".
                if (keyCode == KeyEvent.VK_BACK_SPACE) {
                    keyString = "";
                }
                else {
                    keyString = KeyEvent.getKeyText(keyCode);
                }
                m_field.setText(keyString);
                // These client properties are what actionPerformed reads; the displayed text
                // itself is never parsed.
                m_field.putClientProperty("keycode", keyCode);
                m_field.putClientProperty("keychar", keyString);
            }
        });

        String[] keys = new String[] { "", 
                                    KeyEvent.getKeyModifiersText(InputEvent.SHIFT_MASK), 
                                    KeyEvent.getKeyModifiersText(InputEvent.CTRL_MASK), 
                                    KeyEvent.getKeyModifiersText(InputEvent.META_MASK), 
                                    KeyEvent.getKeyModifiersText(InputEvent.ALT_MASK) };

        m_modbox = new JComboBox(keys);
        font = m_modbox.getFont();
        font = font.deriveFont(Font.BOLD);
        m_modbox.setFont(font);


        // Only non-system shortcuts get a second modifier box; m_modbox2 stays null otherwise and
        // actionPerformed then treats its index as -1.
        if (!m_systemShortcut) {
            m_modbox2 = new JComboBox(keys);
            m_modbox2.setFont(font);
        }


        // Preloads the controls from the stroke stored for this key, so OK without any change
        // writes the same stroke back.
        m_keystroke = (KeyStroke)m_keyStrokesMap.get(m_key);
        if (m_keystroke != null) {

            int k = m_keystroke.getKeyCode();
            int m = m_keystroke.getModifiers();
 
            m_field.putClientProperty("keycode", k);
            if (k != KeyEvent.VK_BACK_SPACE) {
                m_field.putClientProperty("keychar", KeyEvent.getKeyText(k));
                m_field.setText(KeyEvent.getKeyText(k));
            }
            else {
                m_field.putClientProperty("keychar", "");
                m_field.setText("");
            }

            // The modifier text is split at the first "+": text "A+B" selects A in the first box
            // and B in the second. Text that matches no list entry leaves the box unchanged.
            String mods = KeyEvent.getKeyModifiersText(m);
            if ((mods == null) || (mods.length() == 0)) {
                m_modbox.setSelectedIndex(0);
                if (m_modbox2 != null)
                    m_modbox2.setSelectedIndex(0);
            }
            else if (mods != null) {
                int plus = mods.indexOf("+");
                if (plus == -1) {
                    m_modbox.setSelectedItem(mods);
                    if (m_modbox2 != null)
                        m_modbox2.setSelectedIndex(0);
                }
                else { 
                    String m1 = mods.substring(0,plus);
                    String m2 = mods.substring(plus+1);
                    m_modbox.setSelectedItem(m1);
                    if (m_modbox2 != null)
                        m_modbox2.setSelectedItem(m2);
                }
            }
        }


        // Button captions come from the linguist bundle in the user's locale; a missing key makes
        // getString throw, and the constructor only prints that exception.
        jb1 = new JButton((ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())).getString("OK"));
        jb2 = new JButton((ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())).getString("CANCEL"));

        jb1.addActionListener(this);
        jb2.addActionListener(this);

        JPanel content = (JPanel)this.getContentPane();
        content.setBorder(new EmptyBorder(new Insets(10,10,5,10)));

        JPanel panel1 = new JPanel();
        setResizable(false);

        panel1.add(m_modbox);
        panel1.add(new JLabel("+"));
        if (m_modbox2 != null) {
            panel1.add(m_modbox2);
            panel1.add(new JLabel("+"));
        }
        panel1.add(m_field);

        if (m_pressedTwiceBox != null)
            panel1.add(m_pressedTwiceBox);
        
        if (m_autoPasteBox != null)
            panel1.add(m_autoPasteBox);

        if (m_speechActiveBox != null)
            panel1.add(m_speechActiveBox);

        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(new Insets(10,0,0,0)));
        panel2.setLayout(new FlowLayout());
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER));

        panel2.add(jb1);
        panel2.add(jb2);

        content.add(panel1, BorderLayout.CENTER);
        content.add(panel2, BorderLayout.SOUTH);
    }

    /**
     * Must run before any dialog opens or getKeyStroke is used, because it fills the shared map
     * and sets m_kprefs. Each stored value is a "keycode modifiers" pair of numbers; keys with no
     * stored value get a default from keyString with the system modifier.
     */
    static void setKeyPreferences() {
        m_kprefs = AppPreferences.getPreferences();

        String k;
        k = m_kprefs.get("c1", keyString(KeyEvent.VK_C, AppPreferences.modifierKeySystem));
        makeKeyStroke("c1", k);
        // "c2" has no default in the get call: an empty result is swapped for one of two fixed
        // pairs, chosen by AppPreferences.operatingSystem.
        k = m_kprefs.get("c2", "");
        if (k.length() == 0) {
            if (AppPreferences.operatingSystem == 1) {
                k = "8 130"; // VK_BACK_SPACE
            }
            else {
                k = "77 130"; // VK_M
            }
        }
        makeKeyStroke("c2", k);
        k = m_kprefs.get("k1", keyString(KeyEvent.VK_DOWN, AppPreferences.modifierKeySystem));
        makeKeyStroke("k1", k);
        k = m_kprefs.get("k2", keyString(KeyEvent.VK_RIGHT, AppPreferences.modifierKeySystem));
        makeKeyStroke("k2", k);
        k = m_kprefs.get("k3", keyString(KeyEvent.VK_LEFT, AppPreferences.modifierKeySystem));
        makeKeyStroke("k3", k);
        k = m_kprefs.get("k4", keyString(KeyEvent.VK_UP, AppPreferences.modifierKeySystem));
        makeKeyStroke("k4", k);
        k = m_kprefs.get("k5", keyString(KeyEvent.VK_S, AppPreferences.modifierKeySystem));
        makeKeyStroke("k5", k);
        k = m_kprefs.get("k6", keyString(KeyEvent.VK_R, AppPreferences.modifierKeySystem));
        makeKeyStroke("k6", k);
    }

    /**
     * Writes each map entry as "keycode modifiers" under its own key, the same format
     * makeKeyStroke parses; entries that were never loaded are never written.
     */
    static void saveKeyPreferences() {
        if (m_kprefs != null) {
            int kcode;
            int mcode;
            Set set = m_keyStrokesMap.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String s = (String)it.next();
                KeyStroke ks = (KeyStroke)m_keyStrokesMap.get(s);
                kcode = ks.getKeyCode();
                mcode = ks.getModifiers();
                m_kprefs.put(s, Integer.toString(kcode) + " " + Integer.toString(mcode));
            }
        }
    }

    /**
     * Values that do not split into exactly two space-separated parts (an empty string, for
     * example) are skipped and leave the map unchanged; a part that is not a number makes parseInt
     * throw NumberFormatException.
     */
    private static void makeKeyStroke(String key, String value) {
        String[] arr = value.split(" ");
        if (arr.length == 2) {
            int k = Integer.parseInt(arr[0]);
            int m = Integer.parseInt(arr[1]);
            KeyStroke ks = KeyStroke.getKeyStroke(k, m);
            m_keyStrokesMap.put(key, ks);
        }
    }

    /**
     * Builds the default string, e.g. keycode 40 with modifier 2 gives "40 2".
     */
    private static String keyString(int key, int modifier) {
        String s = Integer.toString(key) + " " + Integer.toString(modifier);
        return s;
    }

    /**
     * Returns null for a key that was never loaded, including every key before setKeyPreferences
     * has run.
     */
    public static KeyStroke getKeyStroke(String k) {
        KeyStroke s = (KeyStroke)m_keyStrokesMap.get(k);
        if (s == null)
            return null;
        return s;
    }

    /**
     * Disposes on window close before passing the event on, so closing the window saves nothing.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            cancel();
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }

    /**
     * Cancel just disposes. OK builds a stroke from the chosen key and modifiers and saves it, but
     * does nothing if no key was ever captured or loaded ("keycode" is null).
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        }
        else if (e.getSource() == jb1) {

            int mod1 = m_modbox.getSelectedIndex();
            int mod2;

            if (m_modbox2 != null)
                mod2 = m_modbox2.getSelectedIndex();
            else
                mod2 = -1;

            if (mod1 == 0)
                mod1 = mod2;

            Integer keycode = (Integer)m_field.getClientProperty("keycode");
            if (keycode != null) {
                int modcode = 0;
                // Turns the two box indexes into one mask; the order of the pair does not matter,
                // so Ctrl then Shift (2, 1) and Shift then Ctrl (1, 2) both give SHIFT_DOWN_MASK +
                // CTRL_DOWN_MASK. The same index twice, or -1 from a missing second box, gives the
                // single modifier.
                if (mod1 == 1) {
                    if (mod2 == 2) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK;
                    }
                    else if (mod2 == 3) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    }
                    else if (mod2 == 4) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else {
                        modcode = InputEvent.SHIFT_DOWN_MASK; 
                    }
                }
                else if (mod1 == 2) {
                    if (mod2 == 1) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK;
                    }
                    else if (mod2 == 3) {
                        modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    }
                    else if (mod2 == 4) {
                        modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else {
                        modcode = InputEvent.CTRL_DOWN_MASK; 
                    }
                }
                else if (mod1 == 3) {
                    if (mod2 == 1) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    }
                    else if (mod2 == 2) {
                        modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    }
                    else if (mod2 == 4) {
                        modcode = InputEvent.META_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else {
                        modcode = InputEvent.META_DOWN_MASK; 
                    }
                }
                else if (mod1 == 4) {
                    if (mod2 == 1) {
                        modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else if (mod2 == 2) {
                        modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else if (mod2 == 3) {
                        modcode = InputEvent.META_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    }
                    else {
                        modcode = InputEvent.ALT_DOWN_MASK; 
                    }
                }

                KeyStroke ks = KeyStroke.getKeyStroke(keycode.intValue(), modcode);
                
                // The key's own entry is removed first so that keeping its current stroke does not
                // count as a clash with itself.
                m_keyStrokesMap.remove(m_key);
                if (m_keyStrokesMap.containsValue(ks)) {
                    // On a clash the previous stroke is restored, a message is shown and the
                    // dialog stays open so the user can choose again.
                    if (m_keystroke != null)
                        m_keyStrokesMap.put(m_key, m_keystroke);
                    JOptionPane.showMessageDialog(this,
                                                  ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUT IN USE"));
                    return;
                }
                
                m_keyStrokesMap.put(m_key, ks);

                // Only a JMenuItem gets the new accelerator; other components only see the change
                // in the shared map.
                if (m_component != null) {
                    if (m_component instanceof JMenuItem) {
                        JMenuItem item = (JMenuItem)m_component;
                        item.setAccelerator(ks);
                    }
                }

                // True only when the stroke uses the single modifier matching
                // AppPreferences.operatingSystem: Meta when it is 1, Ctrl otherwise.
                boolean systemModifier = false;
                if ((AppPreferences.operatingSystem == 1) && (modcode == InputEvent.META_DOWN_MASK)) {
                    systemModifier = true;
                }
                else if ((AppPreferences.operatingSystem != 1) && (modcode == InputEvent.CTRL_DOWN_MASK)) {
                    systemModifier = true;
                }

                // The copy shortcut string is "keychar code", where the code is 1, 2, 4 or 8 for
                // Shift, Ctrl, Meta or Alt alone and 0 otherwise, so Alt+X gives "X 8".
                if (m_key.equals("c1")) {
                    if (m_autoPasteBox != null)
                        AppPreferences.autoPaste = m_autoPasteBox.isSelected();
                    if (m_speechActiveBox != null)
                        AppPreferences.speakShortcutActive = m_speechActiveBox.isSelected();
                    if (m_pressedTwiceBox != null && m_pressedTwiceBox.isSelected()) 
                        AppPreferences.copyAction = 2;
                    else
                        AppPreferences.copyAction = 1;
                    String keychar = (String)m_field.getClientProperty("keychar");
                    if (keychar != null) {
                        // The letter C with the system modifier and single press is stored as an
                        // empty copyShortcut, and the clipboard handler is not notified in that
                        // case.
                        if ((keychar.equals("C")) && (systemModifier) && (AppPreferences.copyAction < 2)) {
                            AppPreferences.copyShortcut = "";
                        }
                        else {
                            AppPreferences.copyShortcut = keychar;
                            if (modcode == InputEvent.SHIFT_DOWN_MASK)
                                AppPreferences.copyShortcut += " 1";
                            else if (modcode == InputEvent.CTRL_DOWN_MASK)
                                AppPreferences.copyShortcut += " 2";
                            else if (modcode == InputEvent.META_DOWN_MASK)
                                AppPreferences.copyShortcut += " 4";
                            else if (modcode == InputEvent.ALT_DOWN_MASK) 
                                AppPreferences.copyShortcut += " 8";
                            else
                                AppPreferences.copyShortcut += " 0";
                            // Called only after copyShortcut has been updated, so the handler sees
                            // the new value.
                            m_ui.getResourceView().getClipboardHandler().setCopyActionKey();
                        }
                    }
                }
                else if (m_key.equals("c2")) {
                    if (m_speechActiveBox != null)
                        AppPreferences.speakShortcutActive = m_speechActiveBox.isSelected();
                    // Same "keychar code" format as the copy shortcut, but with no special case:
                    // e.g. Shift+M gives "M 1".
                    if (m_pressedTwiceBox != null && m_pressedTwiceBox.isSelected()) 
                        AppPreferences.speakAction = 2;
                    else
                        AppPreferences.speakAction = 1;
                    String keychar = (String)m_field.getClientProperty("keychar");
                    if (keychar != null) {
                        AppPreferences.speakShortcut = keychar;
                        if (modcode == InputEvent.SHIFT_DOWN_MASK)
                            AppPreferences.speakShortcut += " 1";
                        else if (modcode == InputEvent.CTRL_DOWN_MASK)
                            AppPreferences.speakShortcut += " 2";
                        else if (modcode == InputEvent.META_DOWN_MASK)
                            AppPreferences.speakShortcut += " 4";
                        else if (modcode == InputEvent.ALT_DOWN_MASK) 
                            AppPreferences.speakShortcut += " 8";
                        else
                            AppPreferences.speakShortcut += " 0";
                        m_ui.getResourceView().getClipboardHandler().setSpeakActionKey();
                    }
                }
            }
            // Reached after a successful save and also when no key was captured; only a clash
            // returns early and keeps the dialog open.
            cancel();
        }
    }
}
