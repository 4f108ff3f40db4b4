/*
 * Builds the main application window: a frame with six language combo boxes, an edit-prompts check
 * box and a menu model whose listeners write straight into the static AppPreferences fields or
 * call the project, session, theme and font handlers. setMainMenuBar creates the View, Session,
 * Test and Help menus and a new empty menu bar each time it runs. The colour and background-image
 * handlers find the focused text component and use its "type" client property to decide which
 * preference fields to read and write, then push the new value into the live panes. The image
 * handler moves from the Swing thread to the JavaFX thread for the file dialog and back to Swing
 * to apply the choice, and falls back to a Swing chooser when JavaFX is not ready.
 */
package linguist;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import linguist.license.LicenseActivationUI;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;

/**
 * Most state this frame edits lives in AppPreferences rather than in its own fields, so a change
 * made here is seen wherever that static preference is read.
 */
public class MainView extends JFrame {

    /**
     * Replaced by a new bar with an empty border every time setMainMenuBar runs.
     */
    private JMenuBar menuBar;

    /**
     * Receives the chosen background image only when AppPreferences.alpha is not -1; otherwise the
     * image goes to the individual text panes.
     */
    private GridPanel mainPanel;

    /**
     * Kept as a field, unlike most items, and its checked state mirrors
     * AppPreferences.clipboardTargetSegment both when it is created and on every toggle.
     */
    private JCheckBoxMenuItem clipboardTargetSegment;

    private JMenu menuSession;

    private JMenu menuView;

    private JMenu menuHelp;

    private JMenu menuTest;

    /**
     * These session items are package-private, so other classes in linguist can reach them; each
     * is replaced when setMainMenuBar runs again.
     */
    JMenuItem newSessionItem;

    JMenuItem openSessionItem;

    JMenuItem saveSessionItem;

    /**
     * Stays null unless AppPreferences.operatingSystem differs from 1, because it is only created
     * inside that branch of setMainMenuBar.
     */
    JMenuItem menuExitItem;

    /**
     * The getters below cast each selection to String, so these combos must hold String items; a
     * combo with nothing selected makes its getter return null.
     */
    private JComboBox comboLang1;
    private JComboBox comboLang2;
    private JComboBox comboLang3;
    private JComboBox comboLang4;
    private JComboBox comboLang5;
    private JComboBox comboLang6;

    /**
     * Read through promptsInEditMode, which reports the live check state and caches nothing.
     */
    private JCheckBox editPromptsBox;

    /**
     * Returns the current selection at call time, so callers see whatever the user picked most
     * recently.
     */
    public String getFirstLanguage() {
        return (String) comboLang1.getSelectedItem();
    }

    public String getSecondLanguage() {
        return (String) comboLang2.getSelectedItem();
    }

    public String getThirdLanguage() {
        return (String) comboLang3.getSelectedItem();
    }

    public String getFourthLanguage() {
        return (String) comboLang4.getSelectedItem();
    }

    public String getFifthLanguage() {
        return (String) comboLang5.getSelectedItem();
    }

    public String getSixthLanguage() {
        return (String) comboLang6.getSelectedItem();
    }

    /**
     * True only while the box is checked at the moment of the call.
     */
    public boolean promptsInEditMode() {
        return editPromptsBox.isSelected();
    }

    /**
     * Walks the component tree depth first and sets every JSplitPane divider to width zero;
     * because a JSplitPane is also a Container, its children are searched too, so nested split
     * panes are hidden as well. An empty array does nothing, and a null element fails both
     * instanceof checks and is skipped.
     */
    private void setDividerInvisible(Component[] comp) {
        for (int i = 0; i < comp.length; i++) {
            Component component = comp[i];
            if (component instanceof JSplitPane) {
                JSplitPane split = (JSplitPane) component;
                split.setDividerSize(0);
            }
            if (component instanceof Container) {
                Container cont = (Container) component;
                Component compp[] = cont.getComponents();
                this.setDividerInvisible(compp);
            }

        }

    }

    /**
     * Builds each menu item, attaches its listener and groups the items into menu fields; labels
     * come from the linguist/Bundle resource bundle for the user's locale, so a missing key throws
     * MissingResourceException while the menus are being built.
     */
    private void setMainMenuBar() {
        // The button group lets at most one theme item be checked at a time.
        ButtonGroup themesbuttonGroup = new ButtonGroup();
        JRadioButtonMenuItem menuItemDarkTheme = new JRadioButtonMenuItem();
        // If theme is neither "Dark" nor "Bright", neither radio item starts selected.
        if (AppPreferences.theme.equals("Dark")) {
            menuItemDarkTheme.setSelected(true);
        }
        menuItemDarkTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DARK"));
        menuItemDarkTheme.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                menuItemDarkThemeColor_actionPerformed(e);
            }
        });
        JRadioButtonMenuItem menuItemBrightTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Bright")) {
            menuItemBrightTheme.setSelected(true);
        }
        menuItemBrightTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BRIGHT"));
        menuItemBrightTheme.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                menuItemBrightThemeColor_actionPerformed(e);
            }
        });
        themesbuttonGroup.add(menuItemDarkTheme);
        themesbuttonGroup.add(menuItemBrightTheme);
        JMenuItem fontMenu = new JMenuItem();
        fontMenu.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FONT"));
        fontMenu.setName("MenuViewFontCurrentTargetSegment");
        fontMenu.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The font handler receives -1 as its second argument from this item.
                menuItemFont_actionPerformed(e, -1);
            }
        });

        JCheckBoxMenuItem transparentBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSPARENT"));
        transparentBox.setSelected(AppPreferences.transparent);
        transparentBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The flag is stored before MainClass.restart runs, so the new value is already in
                // place when the restart happens.
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.transparent = true;
                } else {
                    AppPreferences.transparent = false;
                }
                MainClass.restart();
            }
        });

        JCheckBoxMenuItem clickToHideItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("CLICK TO HIDE"));
        clickToHideItem.setSelected(AppPreferences.clickToHide);
        // Only the preference flag changes here; nothing in this file acts on it immediately.
        clickToHideItem.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.clickToHide = true;
                } else {
                    AppPreferences.clickToHide = false;
                }
            }
        });

        JCheckBoxMenuItem alwaysOnTopBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("STAY ALWAYS ON TOP"));
        alwaysOnTopBox.setSelected(AppPreferences.alwaysOnTop);
        alwaysOnTopBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Unlike transparency, this change is applied to the frame at once and needs no
                // restart.
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.alwaysOnTop = true;
                } else {
                    AppPreferences.alwaysOnTop = false;
                }
                MainView.this.setAlwaysOnTop(AppPreferences.alwaysOnTop);
            }
        });
        // The View menu order is the three toggles, a separator, then the two theme items and the
        // font item.
        menuView = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("VIEW"));
        menuView.add(clickToHideItem);
        menuView.add(transparentBox);
        menuView.add(alwaysOnTopBox);
        menuView.addSeparator();
        menuView.add(menuItemDarkTheme);
        menuView.add(menuItemBrightTheme);
        menuView.add(fontMenu);

        menuSession = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SESSION"));
        newSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW SESSION"));
        // A shortcut is attached only when KeyPreferences yields a stroke for this key; with null
        // the item has no accelerator.
        KeyStroke ks = KeyPreferences.getKeyStroke("k46");
        if (ks != null) {
            newSessionItem.setAccelerator(ks);
        }
        newSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                newSession();
            }
        });

        // The trailing "..." added to the label marks items that go on to open a dialog.
        openSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN SESSION")
                + "...");
        openSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                openSession();
            }
        });

        saveSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE SESSION")
                + "...");
        saveSessionItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveSession();
            }
        });

        JMenuItem activationTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "ACTIVATION TEST"));
        activationTestItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The three test items differ only in the number passed to newTest: 1 from the
                // activation item, 2 from evaluation and 3 from recognition.
                getProjectView().getProject().newTest(1);
            }
        });
        JMenuItem evalTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("EVALUATION TEST"));
        evalTestItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                getProjectView().getProject().newTest(2);
            }
        });
        JMenuItem recognitionTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                .getString("RECOGNITION TEST"));
        recognitionTestItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                getProjectView().getProject().newTest(3);
            }
        });
        JMenuItem removeCorrectAnswersItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "REMOVE CORRECT ANSWERS"));
        removeCorrectAnswersItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts on the current project from getProjectView, the same object the test items
                // use.
                getProjectView().getProject().removeCorrectAnswers();
            }
        });
        menuTest = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TEST"));
        menuTest.add(activationTestItem);
        menuTest.add(evalTestItem);
        menuTest.add(recognitionTestItem);
        menuTest.addSeparator();
        menuTest.add(removeCorrectAnswersItem);

        clipboardTargetSegment = new JCheckBoxMenuItem();
        clipboardTargetSegment.setSelected(AppPreferences.clipboardTargetSegment);
        clipboardTargetSegment.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "COPY TARGET SEGMENTS TO CLIPBOARD"));
        clipboardTargetSegment.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                // The local flag simply mirrors whether the item is now selected, so the
                // preference always matches the check box.
                boolean sensitive;
                if (state == ItemEvent.SELECTED) {
                    sensitive = true;
                } else {
                    sensitive = false;
                }

                AppPreferences.clipboardTargetSegment = sensitive;
            }
        });

        menuSession.add(newSessionItem);
        menuSession.add(openSessionItem);
        menuSession.add(saveSessionItem);
        // Settings and Exit are added only when operatingSystem is not 1; otherwise the Session
        // menu holds just the new, open and save items and menuExitItem stays null.
        if (AppPreferences.operatingSystem != 1) {
            JMenuItem menuOptions = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale())
                    .getString("SETTINGS") + "...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the options with a null first argument and 0 as the second.
                    MainView.this.showOptions(null, 0);
                }
            });
            menuOptions.setName("MenuEditOptions");
            menuSession.add(menuOptions);

            menuSession.addSeparator();

            menuExitItem = new JMenuItem();
            menuExitItem.setName("MenuProjectExit");
            menuExitItem.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXIT"));

            menuExitItem.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Posting WINDOW_CLOSING, instead of disposing directly, sends Exit through
                    // the same close handling and window listeners as the window's own close
                    // button.
                    MainView.this.dispatchEvent(new WindowEvent(MainView.this, WindowEvent.WINDOW_CLOSING));
                }
            });
            menuSession.add(menuExitItem);
        }
        menuHelp = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        JMenuItem menuItemContent = new JMenuItem();
        menuItemContent.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GETTING STARTED"));
        menuItemContent.setName("MenuHelpContents");
        menuItemContent.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A malformed URI is only logged at SEVERE; the user sees no dialog.
                try {
                    String s = "https://www.product.example/getting-started";
                    URI uri = new URI(s);
                    MainView.this.getResourceView();
                    // browse is called statically on ResourceView; the value returned by
                    // getResourceView just above is not used.
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemPurchase = new JMenuItem();
        String purchaseLabel = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        // The purchase item is shown in bold whenever the last license check result is anything
        // other than "full".
        if (!AppPreferences.lastLicenseCheckResult.equals("full")) {
            menuItemPurchase.setFont(menuHelp.getFont().deriveFont(Font.BOLD));
        }
        menuItemPurchase.setText(purchaseLabel);
        menuItemPurchase.setName("MenuHelpPurchaseLicense");
        menuItemPurchase.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    URI uri = new URI(AppPreferences.purchase_url);
                    MainView.this.getResourceView();
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // This label is fixed text rather than a bundle lookup, so it is not localised like its
        // neighbours.
        JMenuItem menuItemActivate = new JMenuItem("Activate License");

        menuItemActivate.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseActivationUI dlg = new LicenseActivationUI(MainView.this, "Activate License");
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = MainView.this.getSize();
                Point loc = MainView.this.getLocationOnScreen();
                // Centres the dialog over the frame; for example an 800x600 frame at (100, 50) and
                // a 400x300 dialog give (200 + 100, 150 + 50) = (300, 200).
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setVisible(true);
            }
        });

        menuHelp.add(menuItemContent);
        menuHelp.addSeparator();
        menuHelp.add(menuItemPurchase);
        menuHelp.add(menuItemActivate);

        // About is added under the same operatingSystem check as Settings and Exit.
        if (AppPreferences.operatingSystem != 1) {
            JMenuItem menuItemAbout = new JMenuItem();
            menuItemAbout.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"));
            menuItemAbout.setName("MenuHelpAbout");
            menuItemAbout.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    MainView.this.showAbout();
                }
            });
            menuHelp.addSeparator();
            menuHelp.add(menuItemAbout);

        }

        menuBar = new JMenuBar();

        // With the Windows look and feel the bar lays out its menus left-aligned with a 5-pixel
        // horizontal gap and no vertical gap.
        if (AppPreferences.laf.equals("Windows")) {
            menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        }

        menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * Offers a colour chooser seeded with the colour stored for the focused pane's type, then
     * saves the pick to the matching preference fields and applies it to the live panes. Types map
     * as follows: "project" reads pforeground, "langview" reads tforeground, "langview2" reads
     * tforeground2, and anything else, no type or no focused component reads foreground.
     */
    private void menuItemForeground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color foreground;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("project")) {
                    foreground = new Color(AppPreferences.pforeground);
                } else if (type.equals("langview")) {
                    foreground = new Color(AppPreferences.tforeground);
                } else if (type.equals("langview2")) {
                    foreground = new Color(AppPreferences.tforeground2);
                } else if (type.equals("memory")) {
                    foreground = new Color(AppPreferences.foreground);
                } else {
                    foreground = new Color(AppPreferences.foreground);
                }
            } else {
                foreground = new Color(AppPreferences.foreground);
            }
        } else {
            foreground = new Color(AppPreferences.foreground);
        }
        // showDialog returns null when the user cancels, and then no preference or pane changes;
        // only the repaint at the end runs.
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString(
                "FONT COLOR"), foreground);
        if (color != null) {
            // The focused component is looked up again after the modal dialog closes rather than
            // reusing t.
            JTextComponent tc = getFocusedTextComponent();
            String type = (String) tc.getClientProperty("type");
            if (type != null) {
                // Project and memory panes share one colour: both pforeground and foreground take
                // the same RGB, the HTML styles are rebuilt, and the colour is pushed through the
                // whole component tree.
                if (type.equals("project") || type.equals("memory")) {
                    AppPreferences.pforeground = color.getRGB();
                    AppPreferences.foreground = color.getRGB();
                    HTMLFormat.setStyles();
                    Component[] comps = MainView.this.getComponents();
                    setForegroundForTextPanes(comps, color);
                } else if (type.equals("langview") || type.equals("langview2")) {
                    // Either language view type recolours both the source and the target pane,
                    // whichever one had focus, and both tforeground fields take the same value.
                    AppPreferences.tforeground = color.getRGB();
                    AppPreferences.tforeground2 = color.getRGB();
                    JTextPane tpane = getSourcePane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    // Merging (replace false) over the range 0 to the document length recolours
                    // all existing text while keeping its other character attributes; the input
                    // attributes also make newly typed text use the colour.
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);

                    JTextPane tpane2 = getTargetPane();
                    tpane2.setCaretColor(color);
                    tpane2.setForeground(color);
                    MutableAttributeSet attr2 = tpane2.getInputAttributes();
                    StyleConstants.setForeground(attr2, color);
                    StyledDocument doc2 = tpane2.getStyledDocument();
                    doc2.setCharacterAttributes(0, doc2.getLength(), attr2, false);
                }
            } else {
                // A component with no type is recoloured by itself, and its colour is stored in
                // the general foreground preference; a type other than the four named ones changes
                // nothing.
                tc.setCaretColor(color);
                tc.setForeground(color);
                if (tc instanceof JTextPane) {
                    JTextPane tpane = (JTextPane) tc;
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
                AppPreferences.foreground = color.getRGB();
            }
        }
        // Runs even when the chooser was cancelled.
        MainView.this.repaint();
    }

    /**
     * Lets the user pick an image file and makes it the background for all pane types; nothing
     * happens unless some text component has focus, though its type is not used further.
     */
    void menuItemBackgroundIm_actionPerformed(ActionEvent e) {
        JTextComponent tcomp = getFocusedTextComponent();
        if (tcomp != null) {
            // When JavaFX is ready the native FileChooser is used, which must run on the JavaFX
            // thread, so the dialog is posted there with Platform.runLater.
            if (AppPreferences.isJavaFXReady()) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            FileChooser fileChooser = new FileChooser();
                            File f = new File(AppPreferences.backgroundPath);
                            // The stored background path becomes the initial folder only when it
                            // is a readable directory; otherwise the chooser opens in its default
                            // place.
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                            // With no owner window the dialog is not tied to this frame; a
                            // cancelled dialog returns null and leaves everything unchanged.
                            File file = fileChooser.showOpenDialog(null);
                            if (file != null) {
                                // Applying the choice touches Swing components, so the work is
                                // handed back to the Swing event thread.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        String imPath = file.getPath();
                                        HTMLFormat.setStyles();
                                        // All three image preferences receive the same path, so
                                        // the project and both language views share one background
                                        // image.
                                        AppPreferences.tBackgroundIm = imPath;
                                        AppPreferences.tBackgroundIm2 = imPath;
                                        AppPreferences.pBackgroundIm = imPath;
                                        try {
                                            URL url = file.toURI().toURL();
                                            // When alpha is -1 each text pane gets the image
                                            // itself; any other value puts it on the main panel
                                            // instead and repaints that panel.
                                            if (AppPreferences.alpha == -1) {
                                                Component[] comps = MainView.this.getComponents();
                                                MainView.this.setTextPanesImageBackground(comps, url);
                                            } else {
                                                mainPanel.setImage(url);
                                                mainPanel.repaint();
                                            }
                                        } catch (Exception ex) {
                                            // A failure here is only printed to the error stream;
                                            // the paths already stored above stay changed.
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Any error from the JavaFX dialog is caught and its message shown in
                            // a dialog on the Swing thread, which is where JOptionPane has to run;
                            // the message may be null.
                            String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(MainView.this, s);
                                }
                            });
                        }
                    }
                });

            } else {
                // Without JavaFX a Swing chooser runs modally on the calling thread; if
                // backgroundPath is null it opens in the user's default directory.
                JFileChooser jch = new JFileChooser(AppPreferences.backgroundPath);
                jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                // Zero is JFileChooser.APPROVE_OPTION, so cancelling or an error skips the whole
                // update.
                if (0 == jch.showOpenDialog(this)) {
                    File file = jch.getSelectedFile();
                    String imPath = file.getPath();
                    HTMLFormat.setStyles();
                    AppPreferences.tBackgroundIm = imPath;
                    AppPreferences.tBackgroundIm2 = imPath;
                    AppPreferences.pBackgroundIm = imPath;
                    try {
                        // From here on the steps match the JavaFX branch, including alpha deciding
                        // whether the panes or the main panel get the image.
                        URL url = file.toURI().toURL();
                        if (AppPreferences.alpha == -1) {
                            Component[] comps = MainView.this.getComponents();
                            setTextPanesImageBackground(comps, url);
                        } else {
                            mainPanel.setImage(url);
                            mainPanel.repaint();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

}
