/*
 * Keeps two maps of text shortcuts. The first maps user-defined abbreviations to full phrases and
 * is stored as key=value lines in a UTF-8 file under the shortcuts resource folder. The second
 * holds locale-driven punctuation replacements that are rebuilt from preferences. addShortcut
 * suggests an abbreviation for a phrase and stores the user's choice. showShortcuts lists entries
 * in a modal dialog with remove, save and close actions. loadShortcuts records the file name that
 * saveShortcuts reuses, so loading first avoids a name prompt on save.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import linguist.ui.GridPanel;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

public class TextShortcuts {

    private MainView topui;
    /**
     * File name of the current shortcuts file, set by loadShortcuts when the file exists or by the
     * prompt in saveShortcuts; while null, saving must ask for one.
     */
    private String name;
    /**
     * Folder of shortcut files, built from the package path and the platform file separator;
     * loadShortcuts creates it when it is absent.
     */
    static String path = AppPreferences.packagePath + "resources" + AppPreferences.fs + "shortcuts";
    /**
     * User shortcuts, from abbreviation to expanded text; the raw type holds only String keys and
     * values as this class fills it.
     */
    private ConcurrentHashMap shortcutsMap;
    /**
     * Punctuation replacements keyed by the typed mark; only setDefaultShortcuts fills it, and
     * saveShortcuts does not write it.
     */
    private ConcurrentHashMap shortcutsMap2;

    public TextShortcuts(MainView topui) {
        this.topui = topui;
        shortcutsMap = new ConcurrentHashMap();
        shortcutsMap2 = new ConcurrentHashMap();
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers are what saveShortcuts
     * later writes.
     */
    public Map getShortcutsMap() {
        return shortcutsMap;
    }

    public Map getShortcutsMap2() {
        return shortcutsMap2;
    }

    /**
     * Clears the replacement map and refills it only for French, so every other language leaves it
     * empty. For fr_CA only the colon gets a non-breaking space. Other French locales also get one
     * before semicolon, exclamation and question marks, e.g. "?" maps to NBSP followed by "?".
     */
    public void setDefaultShortcuts(Locale locale) {
        shortcutsMap2.clear();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (lang != null && lang.equals("fr")) {
            if (country != null && country.equals("CA")) {
                if (AppPreferences.addNonBreakingSpaceFrench) {
                    String nb = Character.toString('\u00a0');
                    shortcutsMap2.put(":", nb + ":");
                }
                if (AppPreferences.changeQuotesToGuillemetsFrench) {
                    String guillemet = Character.toString('\u00ab');
                    // The straight double quote maps to the opening guillemet character.
                    shortcutsMap2.put("\"", guillemet);
                }
            } else {
                if (AppPreferences.addNonBreakingSpaceFrench) {
                    String nb = Character.toString('\u00a0');
                    shortcutsMap2.put(":", nb + ":");
                    shortcutsMap2.put(";", nb + ";");
                    shortcutsMap2.put("!", nb + "!");
                    shortcutsMap2.put("?", nb + "?");
                }
                if (AppPreferences.changeQuotesToGuillemetsFrench) {
                    String guillemet = Character.toString('\u00ab');
                    shortcutsMap2.put("\"", guillemet);
                }
            }
        }
    }

    /**
     * Splits the phrase on whitespace, suggests the first letters of its words as the
     * abbreviation, and stores the accepted or edited abbreviation mapped to the rejoined phrase.
     * Example: "  as soon as possible" splits into "", "as", "soon", "as", "possible"; the empty
     * leading token is skipped, giving the suggestion "asap" and the full text "as soon as
     * possible".
     */
    public void addShortcut(String shortcut) {

        String[] ws = shortcut.split("\\s+");
        StringBuilder mem = new StringBuilder();
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < ws.length; i++) {
            String w = ws[i];
            if (w != null && w.length() > 0) {
                mem.append(w.charAt(0));
                full.append(w);
                // A single space follows every kept word except the last token, so runs of
                // whitespace collapse to one space.
                if (i < ws.length -1)
                    full.append(" ");
            }
        }

        // The prompt is the localized prefix followed by the original phrase; the variable is then
        // overwritten with the user's answer.
        shortcut = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("THE SHORTCUT FOR") + " " + shortcut;

        Object o = JOptionPane.showInputDialog(topui, shortcut, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"), JOptionPane.PLAIN_MESSAGE, null, null, mem.toString());
        // Cancel returns null and nothing is stored; an empty answer is ignored too, and an
        // existing abbreviation is overwritten.
        if (o != null) {
            shortcut = o.toString();
            if (shortcut != null && shortcut.length() > 0) {
                // The joined phrase passes through XMLHelper.hexToUnicode and is stored only when
                // that result is non-empty.
                String fullString = XMLHelper.hexToUnicode(full.toString());
                if (shortcut.length() > 0 && fullString.length() > 0)
                    shortcutsMap.put(shortcut, fullString);
            }
        }
    }

    /**
     * Shows nothing when there are no user shortcuts.
     */
    public void showShortcuts() {
        if (!shortcutsMap.isEmpty()) {
            // The column count follows the entry count: up to 10 entries give one column, 11 to 20
            // give two, and more than 20 give three.
            int cols = 1;
            if (shortcutsMap.size() > 20)
                cols = 3;
            else if(shortcutsMap.size() > 10)
                cols = 2;

            final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"));
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setLayout(new BorderLayout());
            dialog.setModal(true);
            dialog.setResizable(false);

            GridPanel panel = new GridPanel();
            panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
            panel.setLayout(new GridLayout(0, cols, 2, 2));

            JScrollPane scroll = new JScrollPane(panel);
            scroll.setBorder(new EmptyBorder(0,5, 0, 5));
            scroll.getVerticalScrollBar().setUnitIncrement(10);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            // Past 60 entries the scroll pane is fixed at 500 by 500 pixels and scrolls; smaller
            // lists take the panel's natural size.
            if (shortcutsMap.size() > 60)
                scroll.setPreferredSize(new Dimension(500, 500));
            dialog.add(scroll, BorderLayout.CENTER);
            
            // Each entry becomes a "key=value" string through the entry's toString, and sorting
            // those strings orders the buttons by abbreviation.
            Set e = shortcutsMap.entrySet();
            String s[] = new String[e.size()];
            Iterator it = e.iterator();
            int i = 0;
            while (it.hasNext()) {
                String pair = it.next().toString();
                s[i++] = pair;
            }

            FontIcon ficon = null;
            Arrays.sort(s);
            for (i = 0; i < s.length; i++) {
                String pair = s[i];
                // The split is made at the first '=', so an abbreviation containing '=' is cut
                // short, while an expansion may contain one.
                int j = pair.indexOf('=');
                final String acr = pair.substring(0, j);
                String full = pair.substring(j+1);
                JButton menuFileItem = new JButton(new AbstractAction(acr) {

                    @Override
                    public void actionPerformed(final ActionEvent a) {
                       dialog.setVisible(false);
                       dialog.dispose();
                       final JButton menu = (JButton)a.getSource();
                       String ac = menu.getText();
                       shortcutsMap.remove(ac);
                    }
                });
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
                menuFileItem.setToolTipText(full);
                menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
                // One close icon is built from the first button's font size and colour, then
                // shared by all buttons.
                if (ficon == null)
                    ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, menuFileItem.getFont().getSize() + 4, menuFileItem.getForeground());
                menuFileItem.setIcon(ficon);
                menuFileItem.setIconTextGap(16);
                menuFileItem.setHorizontalTextPosition(SwingConstants.RIGHT);
                panel.add(menuFileItem);
            }

            GridPanel southPanel = new GridPanel();
            JButton jb = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
            jb.setHorizontalAlignment(SwingConstants.LEFT);
            // Remove clears every user shortcut and immediately writes the now empty file.
            jb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    shortcutsMap.clear();
                    saveShortcuts();
                }
            });
            southPanel.add(jb);
            
            JButton jbs = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE"));
            jbs.setHorizontalAlignment(SwingConstants.LEFT);
            jbs.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    saveShortcuts();
                }
            });
            southPanel.add(jbs);

            jb = new JButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLOSE"));
            jb.setHorizontalAlignment(SwingConstants.LEFT);
            jb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            southPanel.add(jb);
            dialog.add(southPanel, BorderLayout.SOUTH);

            // Centres the dialog over the main frame using the preferred size measured before
            // pack.
            Dimension dlgSize = dialog.getPreferredSize();
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocation();
            dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            dialog.pack();
            // Focus is requested on Save before setVisible, because the modal dialog blocks in
            // setVisible until it is closed.
            jbs.requestFocusInWindow(); 
            dialog.setVisible(true);
        }
    }

    /**
     * Replaces the user map with the contents of the configured file, one key=value line at a
     * time, split at the first '='. Lines without '=' or with an empty side are skipped.
     */
    public void loadShortcuts() {

        shortcutsMap.clear();
        FileInputStream fis = null;
        try {
            File file;
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdir();
            
            file = new File(path + AppPreferences.fs + AppPreferences.textShortcutsFile);
            if (file.exists()) {

                // Remembering the name lets saveShortcuts write back to the same file without
                // prompting; when the file is missing, name keeps its earlier value.
                name = file.getName();

                fis = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                for (;;) {
                    String line = in.readLine();
                    // Reading stops at the end of the file; empty lines are skipped.
                    if (line == null)
                        break;
                    if (line.length() <= 0)
                        continue;

                    int i;
                    if ((i = line.indexOf('=')) != -1) {
                        String key = line.substring(0, i);
                        String value = line.substring(i + 1);
                        if (value != null && key != null && value.length() > 0 && key.length() > 0)
                            shortcutsMap.put(key, value);
                    }
                }
            }
                
        } catch (IOException ex) {
            Logger.getLogger(TextShortcuts.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
                Logger.getLogger(TextShortcuts.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Writes every user shortcut as a key=value line to path/name, prompting for a name first when
     * none is known. A cancelled or empty name aborts the save. The name gets ".txt" unless it
     * already ends with it in any letter case, so "mine" becomes "mine.txt", and it becomes the
     * preferred shortcuts file.
     */
    public void saveShortcuts() {
        if (name == null) {
            name = JOptionPane.showInputDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NAME") + ":", "");
        }

        if (name != null && name.length() > 0) {
            if (!name.toLowerCase().endsWith(".txt"))
                name += ".txt";

            AppPreferences.textShortcutsFile = name;
            // to avoid a possible error while saving we write to a temp file first
            // then we delete the original and rename the temp to the original file name
            try {
                File file = new File(path + AppPreferences.fs + name);
                // The temp file, prefixed "old", is created in the target folder so the final
                // rename stays within one directory.
                File tempFile = File.createTempFile("old", null, file.getParentFile());
                FileOutputStream fout = new FileOutputStream(tempFile);
                BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));

                // Lines are written in the map's iteration order, not sorted as in the dialog.
                Set e = shortcutsMap.entrySet();

                Iterator it = e.iterator();
                while (it.hasNext()) {

                    String pair = it.next().toString();
                    awriter.write(pair + AppPreferences.ls);
                }
                awriter.close();
                fout.close();

                if (file.exists())
                    file.delete();

                // If the rename fails, the IOException is only printed, and the temp file stays
                // beside the deleted original.
                if (!tempFile.renameTo(file))
                    throw new IOException();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
