/*
 * Builds the editing panel where the user types target text, AI chat prompts or test answers,
 * along with a toolbar of workflow, learning, test and speech buttons. The constructor sets the
 * panel background from AppPreferences, then createTextPane wires up the JTextPane with listeners,
 * named styles, undo handling and an optional watermark viewport, and createToolBar builds the
 * buttons. Key and button handlers pass actions to the MainView reference topui: they send prompts
 * to the AI resource, advance the workflow, or record test answer statuses on the Project. The
 * document listener removes whole tags around a deleted bracket and re-marks tags after
 * multi-character insertions. Helper methods fill the pane from machine translation, insert
 * placeables or tags from popups, and change fonts and orientation. Nearly every branch reads
 * static AppPreferences fields, so behaviour depends on preferences set elsewhere.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import linguist.ai.AIResource;
import linguist.text.ProtectedDocument;
import linguist.text.SegmentEditorKit;
import linguist.text.TargetStyleConstants;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.Colors;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.ui.HighlightCaret;
import linguist.ui.SwitchButton;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Extends GridPanel so that translucent mode can switch on its grid and transparency flags. All
 * Swing state lives in instance fields that the constructor sets up once.
 */
public class TargetView extends GridPanel {

    /**
     * Assigned near the end of createTextPane, after the key and document listeners that call it
     * are attached; those listeners reach it only on later events, when it is already set. The
     * Undo and Redo actions also read it when they run.
     */
    private MyUndoListener undoHandler;
    private MainView topui;
    private JScrollPane jscroll;
    private JTextPane targetTextPane;
    /**
     * The styled document of targetTextPane, cached once the editor kit is installed.
     * setTargetPaneText, replaceText, the tag-removal logic and the popup inserts all edit it
     * directly rather than going through the pane.
     */
    private StyledDocument document;
    /**
     * Null means the target document is unprotected. setTargetProtection creates it lazily, and
     * trackChanges, protectTags and resetTagProtection do nothing while it is null.
     */
    private ProtectedDocument protectedDoc;
    private JToolBar bar;
    /**
     * pop is filled by the placeables and tags popups, and the listener from setPopup empties it
     * and restores focus whenever it closes. toolPop is emptied in the same way by the listener
     * from setToolPopup, so each showing starts from an empty menu.
     */
    private JPopupMenu pop, toolPop;

    /**
     * removeUpdate reads this once per removal and then sets it to null. While it is null, the
     * tag-completion checks in removeUpdate are skipped entirely.
     */
    private String chara = "";
    /**
     * Length of the most recent insertion, recorded by insertUpdate before it decides whether tags
     * need marking.
     */
    private int insertLength;
    /**
     * Counts consecutive releases of the Shift key. keyTyped and the release of any other key set
     * it back to zero.
     */
    private int shiftDown;
    /**
     * Set to true by every insertion or removal in the document, including programmatic ones such
     * as setTargetPaneText. It is cleared only through setEdited, for example by setMatchStatus.
     */
    private boolean edited = false;

    /**
     * Static, so every TargetView shares it. It stays null until setShortcutText assigns it, and
     * showShortcuts displays whatever it holds at that moment.
     */
    public static String shortcutsText;
    /**
     * Stores user's previous prompts.
     */
    private List<String> promptHistory;
    /**
     * Stores user's current prompt history position.
     */
    private int prompIndex = 0;

    /**
     * Toolbar buttons
     */
    private BreathingRippleKodoButton buttonSpeak, buttonNext, buttonPrevious, buttonTest, buttonLearn, buttonPrompts;

    TargetView(MainView parent) {
        topui = parent;
        // An alpha of -1 selects the opaque mode. Any other value makes the panel translucent and
        // turns on the GridPanel grid and transparency.
        if (AppPreferences.alpha != -1) {
            // translucent
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            // Keeps the RGB of tbackground and uses alpha as the alpha channel; for example,
            // tbackground 0x202020 with alpha 200 gives Color(32, 32, 32, 200).
            Color c = new Color(AppPreferences.tbackground);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            setBackground(color);
        } else {
            setOpaque(true);
            // In opaque mode, only a nonzero tbackground triggers a custom background, and that
            // background comes from the main panel colour, not from tbackground itself.
            if (AppPreferences.tbackground != 0) {
                // set background color
                setBackground(topui.getMainPanelBackgroundColor());
            }
        }

        setLayout(new BorderLayout());
        // A zero minimum size lets the parent layout shrink this panel all the way, instead of
        // holding it at the text pane's minimum.
        setMinimumSize(new Dimension(0, 0));

        // createTextPane adds the scroll pane to CENTER. createToolBar only builds bar: this panel
        // never adds it, and getToolBar hands it to callers. promptHistory is created last, and
        // only key events read it.
        createTextPane();
        createToolBar();
        setPopup();
        setToolPopup();
        promptHistory = new ArrayList<>();

    }

    /**
     * Switches the UI into or out of test presentation. Callers toggle AppPreferences.testMode
     * separately.
     */
    public void runTest(boolean run) {
        // Without activation, the message goes to the AI resource's program message area when one
        // exists, and nothing else changes.
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            AIResource ai = topui.getResourceView().getAIResource();
            if (ai != null) {
                ai.showProgramMessage(s);
            }
            return;
        }

        // Entering a test stops autolearning, switches to the test font size tfontsize2, shows one
        // item per page, colours the Test button purple, starts the project test and selects tab
        // 0.
        if (run) {
            topui.getProjectView().stopAutolearning();
            setTextSize(AppPreferences.tfontsize2);
            HTMLFormat.setStyles();
            AppPreferences.pagesize = 1;
            buttonTest.setBackground(new Color(90, 27, 71));
            topui.getProjectView().getProject().startTest();
            topui.getTabView().getTabbedPane().setSelectedIndex(0);

            // Instructions are shown only while testEnd is false. testType 1 gives the Activation
            // text, 2 gives Evaluation, and any other value gives Recognition, whose keys mean
            // know / don't know / change.
            if (!AppPreferences.testEnd) {
                String s;
                if (AppPreferences.testType == 1) {
                    s = "<br><p><b>Activation Test</b><hr><font size=\"4\">Type the answer and press Enter<br>Don't know it: press Space<br><br>Next: press Enter or Space<br>Skip: press Esc</font></p>";
                } else if (AppPreferences.testType == 2) {
                    s = "<br><p><b>Evaluation Test</b><hr><font size=\"4\">Type the answer and press Enter<br>Don't know it: press Space<br><br>Next: press Enter or Space<br>Skip: press Esc</font></p>";
                } else {
                    s = "<br><p><b>Recognition Test</b><hr><font size=\"4\">Know it: press Enter<br>Don't know it: press Space<br><br>Next: press Enter or Space<br>Change: press Esc</font></p>";
                }

                Project p = topui.getProjectView().getProject();
                // The answer status is reset to 0 before the instructions appear, so the first
                // Enter or Space is read from a clean state.
                p.setAnswerStatus(0);
                p.setViewContent(s, true);
                topui.getProjectView().scrollToTop();
            }

        } else {
            // Leaving a test restores the normal font size, clears testEnd, goes back to 100 items
            // per page, makes the button green again and redraws the project view.
            setTextSize(AppPreferences.tfontsize);
            HTMLFormat.setStyles();
            AppPreferences.testEnd = false;
            AppPreferences.pagesize = 100;
            buttonTest.setBackground(new Color(27, 90, 46));
            topui.getProjectView().getProject().refreshView();
        }
        topui.repaint();
        // Focus goes back to the pane so that Enter, Space and Esc reach its key listener, which
        // interprets them as test answers.
        targetTextPane.requestFocusInWindow();
    }

    /**
     * Sends the trimmed pane text to the AI chat. When there is no AI resource, or the text is
     * blank, nothing happens and the text stays in the pane. After a send, the pane is cleared and
     * the prompt is added to the history; for example, "  hi \n" is sent as "hi".
     */
    public void sendPrompt() {
        AIResource gpt = topui.getResourceView().getAIResource();
        if (gpt != null) {
            String s = targetTextPane.getText().trim();
            if (s.length() > 0) {
                gpt.promptChat(s);
                targetTextPane.setText("");
                addToPromptHistory(s);
            }
        }
    }

    /**
     * In test mode the Learn action closes the test instead. Otherwise the text to learn comes
     * first from the pane, and if that is blank, from the current tab's selection.
     */
    public void learn() {
        if (AppPreferences.testMode) {
            topui.getProjectView().getProject().closeTest();
            return;
        }
        // Only the Memory and Focus tabs supply a fallback. On Focus, the focus pane selection is
        // tried first and then the whole AI response; on any other tab, blank text stays blank.
        String currentTab = topui.getTabView().getCurrentName();
        String s = getTargetPaneText().trim();
        if (s.length() == 0) {
            if (currentTab.equals("Memory")) {
                s = topui.getProjectView().getProjectPane().getSelectedText();
            } else if (currentTab.equals("Focus")) {
                s = topui.getResourceView().getAIResource().getFocusPane().getSelection();
                if (s == null || s.length() == 0) {
                    s = topui.getResourceView().getAIResource().getAIResponse();
                }
            }
        }

        // A null or empty result means there is nothing to learn. The button then switches to the
        // Memory tab and toggles autolearning instead.
        if (s != null && s.length() != 0) {
            learn(s);
        } else {
            topui.getTabView().selectTab("Memory");
            if (topui.getProjectView().isAutolearning()) {
                topui.getProjectView().stopAutolearning();
            } else {
                topui.getProjectView().startAutolearning();
            }
        }
    }

    /**
     * Stops autolearning first and then shows the okToLearn checklist. Only the lines the user
     * leaves checked are added; cancelling or unchecking every line returns "", so nothing is
     * added.
     */
    public void learn(String s) {
        topui.getProjectView().stopAutolearning();
        Project project = topui.getProjectView().getProject();

        String title = "Add to Memory";
        String t = okToLearn(s, title);
        if (t.length() > 0) {
            project.addContent(t);
        }
    }

    /**
     * Sets learning toggle state. When autolearning is activated the button
     * background is purple otherwise the background is default green.
     *
     * @param autolearn True if autolearning is activated otherwise false.
     */
    public void setButtonLearnState(boolean autolearn) {
        // Uses the same purple and green that runTest uses for the Test button, so both toggles
        // look alike when active.
        if (autolearn) {
            buttonLearn.setBackground(new Color(90, 27, 71));
        } else {
            buttonLearn.setBackground(new Color(27, 90, 46));
        }
        buttonLearn.repaint();
    }

    /**
     * Removes any earlier equal entry before appending, so each prompt appears once and the newest
     * is last. The index is set to one past the end, so the next Up shows the newest: history [a,
     * b, c] plus "a" becomes [b, c, a] with index 3.
     */
    public void addToPromptHistory(String s) {
        promptHistory.remove(s);
        promptHistory.add(s);
        prompIndex = promptHistory.size();
    }

    public void setShortcutText() {
        shortcutsText = "Keyboard shortcuts:\n\n'Enter' to chat with AI.\n'Shift+Enter' for a new line.";
    }

    /**
     * Shows or hides the keyboard shortcuts hint in the target pane.
     *
     * @param show True if show false if hide.
     */
    public void showShortcuts(boolean show) {
        // The hint is drawn grey and two points smaller than tfontsize. Hiding it restores the
        // configured foreground and size and clears the whole pane, including any text the user
        // typed.
        if (show) {
            targetTextPane.setForeground(Color.GRAY);
            targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize - 2));
            targetTextPane.setText(shortcutsText);
        } else {
            Color foreground = new Color(AppPreferences.tforeground);
            targetTextPane.setForeground(foreground);
            targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
            targetTextPane.setText("");
        }
    }

    public void setEdited(boolean e) {
        edited = e;
    }

    public boolean isEdited() {
        return edited;
    }

    public JScrollPane getScrollPane() {
        return jscroll;
    }

    public JTextPane getTargetPane() {
        return targetTextPane;
    }

    public String getTargetPaneText() {
        return targetTextPane.getText();
    }

    /**
     * Replaces the content through the document instead of setText, so the document and undo
     * listeners see a removal followed by an insertion. An empty document skips the removal, and
     * the new text carries no attributes.
     */
    public void setTargetPaneText(String s) {
        try {
            int len = document.getLength();
            if (len > 0) {
                document.remove(0, len);
            }
            document.insertString(0, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public JToolBar getToolBar() {
        return bar;
    }

    /**
     * Creates target pane.
     */
    private void createTextPane() {
        // The editor kit is installed before the document is cached further down, because
        // setEditorKit gives the pane a new document.
        targetTextPane = new JTextPane();
        targetTextPane.setEditorKit(new SegmentEditorKit());
        // allow drag and drop
        targetTextPane.setDragEnabled(AppPreferences.draganddrop);
        targetTextPane.putClientProperty("type", "langview");
        
        // The instanceof check skips the hint when no Graphics2D is available, for example when
        // getGraphics returns null.
        Graphics g = targetTextPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        // Custom colours apply when a background colour or a background image is set. They use the
        // general background and foreground preferences, with a fixed purple selection and white
        // selected text.
        if (AppPreferences.background !=0 || AppPreferences.tBackgroundIm.length() > 0) {
            Color tbackground = new Color(AppPreferences.background);
            Color tforeground = new Color(AppPreferences.foreground);
            Color selection = new Color(130, 67, 111);
            targetTextPane.setSelectionColor(selection);
            targetTextPane.setCaretColor(tforeground);
            targetTextPane.setBackground(tbackground);
            targetTextPane.setForeground(tforeground);
            targetTextPane.setSelectedTextColor(Color.WHITE);
        } else {
            // Under GTK with default colours, the caret is given the pane's own foreground colour.
            if (AppPreferences.linuxGTK) {
                targetTextPane.setCaretColor(targetTextPane.getForeground());
            }
        }

        // set highlight caret on Mac OS
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            targetTextPane.setCaret(new HighlightCaret());
        }

        targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));

        // The margin leaves 8 pixels above and below the text and 32 on each side.
        targetTextPane.setMargin(new Insets(8, 32, 8, 32));
        
        // term highlighting
        Color termcolor = new Color(AppPreferences.matchColor);
        Color termcolorfont = new Color(AppPreferences.matchColorFont);
        // transparency
        if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
            termcolor = topui.toAlphaColor(termcolor, 127);
        }

        // The "highlight" style is added to the pane's style context, and highlightWord looks it
        // up by this name.
        Style sstyle = targetTextPane.addStyle("highlight", null);
        StyleConstants.setBackground(sstyle, termcolor);
        StyleConstants.setForeground(sstyle, termcolorfont);

        // drop target
        DropTarget dt = targetTextPane.getDropTarget();
        dt.setActive(true);

        try {
            dt.addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    dtde.acceptDrop(dtde.getSourceActions());
                    dtde.dropComplete(true); // mark the drag as complete
                    targetTextPane.setCaretPosition(targetTextPane.getCaretPosition());
                }
            });
        } catch (TooManyListenersException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Gaining focus records this pane as MainView's focused text component, which the Voice
        // button reads. Losing focus closes any open source prompter popup.
        targetTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (topui.getSourceView().isPrompterActive()) {
                    topui.getSourceView().getPrompter().closePopUp();
                }
            }

        });

        targetTextPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showToolsPopup(targetTextPane, evt.getX(), evt.getY(), true);
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showToolsPopup(targetTextPane, evt.getX(), evt.getY(), true);
                }
                // Only the primary button (button 1) triggers smart selection and the selection
                // actions.
                if (evt.getButton() == MouseEvent.BUTTON1) {

                    int cc = evt.getClickCount();
                    int mod = evt.getModifiersEx();
                    String sel = targetTextPane.getSelectedText();

                    // Applies to a single click without Alt, when smartSelection is on and the
                    // target language separates words. It widens the selection to whole words:
                    // selecting "ello wor" in "hello world" becomes "hello world".
                    if (cc < 2 && (mod & InputEvent.ALT_DOWN_MASK) != InputEvent.ALT_DOWN_MASK) {
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                            try {
                                // The end lookup uses selectionEnd - 1 because the end is
                                // exclusive; a selection that stops right after a word then does
                                // not grow into the next word.
                                int spos = Utilities.getWordStart(targetTextPane, targetTextPane.getSelectionStart());
                                int epos = Utilities.getWordEnd(targetTextPane, targetTextPane.getSelectionEnd() - 1);
                                targetTextPane.setSelectionStart(spos);
                                targetTextPane.setSelectionEnd(epos);
                                sel = targetTextPane.getSelectedText();
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // With a selection, the AI selection is cleared first. Then AI translation
                    // runs when chatGPTAction is 2, TTS runs when speakTTS is 2, and finally the
                    // source pane's selection is made visible.
                    if (sel != null) {
                        ResourceView rview = topui.getResourceView();
                        rview.clearAISelection();
                        // translate with AI
                        if (AppPreferences.chatGPTAction == 2) {
                            rview.translateAI(sel);
                        }
                        // speak text over TTS
                        if (AppPreferences.speakTTS == 2) {
                            rview.speak(sel);
                        }
                        topui.getSourcePane().getCaret().setSelectionVisible(true);
                    }

                }
            }

            // Entering the pane asks MainView to reset its text areas.
            @Override
            public void mouseEntered(MouseEvent e) {
                topui.resetTextAreas();
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        targetTextPane.addCaretListener(new CaretListener() {

            @Override
            public void caretUpdate(CaretEvent e) {
                // Auto-scrolling is skipped completely when editorView is 2.
                if (AppPreferences.editorView == 2) {
                    return;
                }
                // The dot is captured now, but the geometry check runs later on the event thread,
                // after the caret change has been processed and the text laid out.
                final int dot = e.getDot();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rectangle r = targetTextPane.getVisibleRect();
                            Rectangle2D r0 = targetTextPane.modelToView2D(dot);
                            if (r != null && r0 != null) {
                                int w = (int) r.getWidth();
                                int h = (int) r.getHeight();
                                int x = (int) r.getX();
                                int y = (int) r.getY();
                                int y0 = (int) r0.getY();
                                // Scrolls when the caret line comes within 40 px of the bottom
                                // edge. With visible y 0 and height 300, a caret at y0 270 gives
                                // 270 + 40 ≥ 300, so a rectangle starting at the caret line is
                                // scrolled into view.
                                if (y0 - y + 40 >= h) {
                                    r = new Rectangle(x, y0, w, h);
                                    targetTextPane.scrollRectToVisible(r);
                                } else if (y0 < 40) {
                                    r = new Rectangle(0, 0, w, h);
                                    targetTextPane.scrollRectToVisible(r);
                                }

                            }
                        } catch (BadLocationException ble) {
                        }
                    }
                });
            }
        });

        targetTextPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                boolean shift = e.isShiftDown();
                boolean mod;
                // Operating system 1 uses Meta as the shortcut modifier, and the others use
                // Control.
                if (AppPreferences.operatingSystem == 1) {
                    mod = e.isMetaDown();
                } else { // WIN or LINUX
                    mod = e.isControlDown();
                }

                // Backspace and Delete record the text they are about to remove, so removeUpdate
                // can tell whether a tag bracket was deleted.
                if (keycode == KeyEvent.VK_BACK_SPACE || keycode == KeyEvent.VK_DELETE) {
                    chara = targetTextPane.getSelectedText();
                    if (chara == null) {
                        int cp = targetTextPane.getCaretPosition();
                        int at = keycode == KeyEvent.VK_BACK_SPACE ? cp - 1 : cp;
                        if (at >= 0 && at < document.getLength()) {
                            try {
                                chara = document.getText(at, 1);
                            } catch (BadLocationException ex) {
                                chara = null;
                            }
                        }
                    }
                }

                // Enter is handled here only while the source prompter is inactive. Otherwise the
                // event is left unconsumed for normal processing.
                if (keycode == KeyEvent.VK_ENTER && !topui.getSourceView().isPrompterActive()) {
                    // Shift+Enter replaces the selection with a newline. Consuming the event stops
                    // the default action from inserting a second break.
                    if (shift) {
                        targetTextPane.replaceSelection("\n");
                        e.consume();
                    } else if (mod) {
                        e.consume();
                        learn();
                    } else {
                        e.consume();

                        int len = targetTextPane.getText().length();
                        // In test mode, Enter counts as an answer only when tab 0's tooltip is
                        // "Memory" and tab 0 is selected; otherwise the text is sent as a prompt.
                        // Outside test mode, an empty pane moves to the next segment and non-empty
                        // text is sent.
                        if (AppPreferences.testMode) {
                            String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                            int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                            if (name.equals("Memory") && j == 0) {
                                Project p = topui.getProjectView().getProject();
                                int i = p.getAnswerStatus();
                                // For testType 3, Enter moves status 0 to 2 and any other value
                                // back to 0. For the other types it moves 0 to 1 and any other
                                // value to 0. The workflow then advances.
                                if (AppPreferences.testType == 3) {
                                    if (i == 0) {
                                        p.setAnswerStatus(2);
                                    } else {
                                        p.setAnswerStatus(0);
                                    }
                                } else {
                                    if (i == 0) {
                                        p.setAnswerStatus(1);
                                    } else {
                                        p.setAnswerStatus(0);
                                    }
                                }
                                WorkflowView flow = topui.getWorkflowView();
                                flow.next();
                            } else {
                                sendPrompt();
                            }
                        } else if (len == 0) {
                            WorkflowView flow = topui.getWorkflowView();
                            flow.next();
                        } else {
                            sendPrompt();
                        }
                    }
                } else if (keycode == KeyEvent.VK_UP && promptHistory.size() > 0) {
                    String t = targetTextPane.getText();
                    int i = t.lastIndexOf("\n");
                    if (i == -1) {
                        prompIndex--;
                        String s;
                        // Going up past the oldest entry clamps to -1 and clears the pane. With
                        // [a, b] and index 2, Up shows b, then a, then an empty pane.
                        if (prompIndex < 0) {
                            prompIndex = -1;
                            s = "";
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = promptHistory.get(prompIndex);
                        } else {
                            s = promptHistory.get(prompIndex);
                        }

                        StyledDocument doc = targetTextPane.getStyledDocument();
                        try {
                            doc.remove(0, t.length());
                            doc.insertString(0, s, null);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_DOWN && promptHistory.size() > 0) {
                    String t = targetTextPane.getText();
                    int i = t.lastIndexOf("\n");
                    if (i == -1) {
                        prompIndex++;
                        String s;
                        if (prompIndex < 0) {
                            prompIndex = 0;
                            s = promptHistory.get(prompIndex);
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = "";
                        } else {
                            s = promptHistory.get(prompIndex);
                        }

                        StyledDocument doc = targetTextPane.getStyledDocument();
                        try {
                            doc.remove(0, t.length());
                            doc.insertString(0, s, null);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_ESCAPE && AppPreferences.testMode) {
                    int len = targetTextPane.getText().length();
                    if (len == 0) {
                        String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                        int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                        if (name.equals("Memory") && j == 0) {
                            e.consume();
                            Project p = topui.getProjectView().getProject();
                            int i = p.getAnswerStatus();
                            // For testType 3, Esc swaps status 3 and 2. Any other status becomes 2
                            // and the answer is marked skipped. For the other test types, Esc just
                            // resets the status to 0 before advancing.
                            if (AppPreferences.testType == 3) {
                                if (i == 3) {
                                    p.setAnswerStatus(2);
                                } else if (i == 2) {
                                    p.setAnswerStatus(3);
                                } else {
                                    p.setAnswerStatus(2);
                                    p.skipAnswer(true);
                                }
                            } else {
                                p.setAnswerStatus(0);
                            }
                            WorkflowView flow = topui.getWorkflowView();
                            flow.next();
                        }
                    }
                } else if (keycode == KeyEvent.VK_SPACE && AppPreferences.testMode) {
                    int len = targetTextPane.getText().length();

                    if (len == 0) {
                        String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                        int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                        if (name.equals("Memory") && j == 0) {
                            e.consume();
                            Project p = topui.getProjectView().getProject();
                            int i = p.getAnswerStatus();
                            // For testType 3, Space moves status 0 to 3. For the other types it
                            // moves 0 to 1. In both cases any other status goes back to 0, and the
                            // workflow then advances.
                            if (AppPreferences.testType == 3) {
                                if (i == 0) {
                                    p.setAnswerStatus(3);
                                } else {
                                    p.setAnswerStatus(0);
                                }
                            } else {
                                if (i == 0) {
                                    p.setAnswerStatus(1);
                                } else {
                                    p.setAnswerStatus(0);
                                }
                            }
                            WorkflowView flow = topui.getWorkflowView();
                            flow.next();
                        }
                    }
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Each typed character tells the undo handler where compound edits split. A space
                // breaks the edit; any other character ends it, with true passed only for
                // languages without word separators.
                shiftDown = 0;
                char c = e.getKeyChar();
                boolean space = Character.isSpaceChar(c);
                if (space) {
                    undoHandler.compoundEditBreak(true);
                } else if (!AppPreferences.noWordSeparatorTargetLanguage) {
                    undoHandler.compoundEditEnd(false);
                } else {
                    undoHandler.compoundEditEnd(true);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Only a Shift release increments the counter; every other released key resets it.
                int i = e.getKeyCode();
                if (i == KeyEvent.VK_SHIFT) {
                    shiftDown++;
                } else {
                    shiftDown = 0;
                }
            }
        });

        // Cached here, after setEditorKit, so the listeners, styles and undo handler attach to the
        // document the pane actually uses.
        document = targetTextPane.getStyledDocument();
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                // An attribute change ends the current compound undo edit.
                undoHandler.compoundEditEnd(false);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {

                // Every insertion marks the pane as edited, whether typed or programmatic.
                edited = true;
                insertLength = e.getLength();
                // Single-character typing is ignored here. Longer insertions are checked for tags
                // unless the "notags" document property is set, which showTagsPopUp does around
                // its own insert.
                if (insertLength > 1) {
                    Object o = document.getProperty("notags");
                    if (o == null) {
                        // Marking is deferred because a document must not be changed from inside
                        // its own change notification.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (document.getLength() > 1) {
                                    try {
                                        String t = document.getText(e.getOffset(), e.getLength());
                                        // markTags runs only when the inserted range contains '<'.
                                        // It gets the pane font in bold at tagsfontsize.
                                        if (t != null && t.indexOf('<') != -1) {
                                            Font font = targetTextPane.getFont();
                                            font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                            XMLHelper.markTags(document, font);
                                        }
                                    } catch (BadLocationException ex) {
                                        Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Removals also mark the pane as edited.
                edited = true;
                int off = e.getOffset();
                int length = e.getLength();
                int len = document.getLength();

                // When a removal empties the document from offset 0, any prompter popup is closed.
                if (off == 0 && len == 0) {
                    if (topui.getSourceView().isPrompterActive()) {
                        topui.getSourceView().getPrompter().closePopUp();
                    }
                    // With an empty document there is no selection, so setCharacterAttributes
                    // resets the input attributes to the empty "" style, and new typing starts
                    // without the deleted text's attributes.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Style style = document.getStyle("");
                            targetTextPane.setCharacterAttributes(style, true);
                        }
                    });
                }

                if (chara == null) {
                    return;
                }

                // chara is consumed before the checks, so each value is examined for one removal
                // only.
                String tchara = chara;
                chara = null;

                // Works only while more than one character remains. The character now at off is
                // the one that followed the deleted span.
                if (len > 1) {
                    try {
                        String x = document.getText(off, 1);
                        char chx = x.charAt(0);

                        // A leading x, /, b, i, u, s, r or m is treated as the start of tag text,
                        // the same letters startTagPostion accepts.
                        if (tchara.endsWith("<") && (chx == 'x' || chx == '/' || chx == 'b' || chx == 'i' || chx == 'u' || chx == 's' || chx == 'r' || chx == 'm')) {
                            String text = document.getText(0, document.getLength());
                            // Example: the text "ax1/>b" with off 1 gives endTagPostion 4, so j is
                            // 5 and remove(1, 4) leaves "ab". A result of -1 means no '>' follows,
                            // and nothing is removed.
                            int i = endTagPostion(off, text);
                            if (i != -1) {
                                int j = i + 1;
                                // The removal is deferred out of the notification, and the undo
                                // history is then cleared so the automatic removal cannot be
                                // undone step by step.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            document.remove(off, j - off);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } else if (tchara.startsWith(">") && off > 0) {
                            int cp = targetTextPane.getCaretPosition();
                            int ss = targetTextPane.getSelectionStart();
                            String text = document.getText(0, off);

                            int i = startTagPostion(text);
                            // Example: the text before off 5 is "ab<x1", so startTagPostion
                            // returns 2 and remove(2, 3) leaves "ab". Here too the undo history is
                            // cleared after the deferred removal.
                            if (i != -1 && cp != off && cp == ss) {
                                final int opening = i;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            document.remove(opening, off - opening);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }

                }

            }
        });

        // The "invisibles" property is set only when the preference is on. The editor kit can read
        // it from the document.
        if (AppPreferences.invisibles) {
            document.putProperty("invisibles", true);
        }

        // Registers the named styles the rest of the code looks up. "Tags" gets its label
        // component later, in showTagsPopUp, and the empty-named style is the reset target in
        // removeUpdate.
        Style style = document.addStyle("Tags", null);
        document.addStyle("", null);
        style = document.addStyle("Normal", null);
        StyleConstants.setForeground(style, targetTextPane.getForeground());
        style = document.addStyle("SpaceNB", null);
        StyleConstants.setBackground(style, Color.LIGHT_GRAY);
        style = document.addStyle("Spellcheck", null);
        TargetStyleConstants.setColorUnderline(style, true);

        // The four tracking styles differ only in their "track" attribute value, so added/add are
        // underlined in the add colour and deleted/delete are struck through in the delete colour.
        style = document.addStyle("Added", null);
        style.addAttribute("track", "added");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);

        style = document.addStyle("Deleted", null);
        style.addAttribute("track", "deleted");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);

        style = document.addStyle("Add", null);
        style.addAttribute("track", "add");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);

        style = document.addStyle("Delete", null);
        style.addAttribute("track", "delete");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);

        // The actions call undoHandler when they run, so they can be registered before the handler
        // is created.
        targetTextPane.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.undoAction();
            }
        });

        targetTextPane.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.redoAction();
            }
        });

        // The undo history is capped at 100 edits and listens to the cached document.
        undoHandler = new MyUndoListener();
        undoHandler.setLimit(100);
        document.addUndoableEditListener(undoHandler);

        // Ctrl+Z and Ctrl+Y, or Meta on operating system 1, are bound to the Undo and Redo actions
        // registered above.
        if (AppPreferences.operatingSystem == 1) {
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "Redo");
        } else { // WIN or LINUX
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "Redo");
        }

        // The scroll pane is transparent and has no borders, so the panel's own background or grid
        // shows through.
        jscroll = new JScrollPane(targetTextPane);
        
        jscroll.setOpaque(false);
        jscroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        jscroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

        // The watermark viewport is used only in opaque mode, and only when the image file exists;
        // a missing file silently keeps the plain viewport.
        if (AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.tBackgroundIm);

            if (file.exists()) {
                // The parent lookup walks from the pane to its viewport and then to the enclosing
                // scroll pane, which is jscroll. Its viewport is then swapped for a
                // ScrollPaneWatermark that holds the same pane.
                JViewport vp = (JViewport) targetTextPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(targetTextPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);

                    topui.setBackgroudImage(url, viewport);

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        add(jscroll, BorderLayout.CENTER);
    }

    /**
     * Slot 7 of the toolbar is the strut after the cut button. A delete button at that slot is
     * recognised by its name, so a repeated enable does nothing and a disable removes only a
     * button that is actually there.
     */
    public void useDeleteButton(boolean use) {
        Component comp = bar.getComponentAtIndex(7);
        String name = comp.getName();
        if (use) {
            if (name != null && name.equals("MenuTransActionDeleteSegment")) {
                return;
            }
            // The new button is inserted at slot 7, and everything after it shifts one place to
            // the right.
            JButton buttonDelete = new JButton();
            buttonDelete.setName("MenuTransActionDeleteSegment");

            buttonDelete.setOpaque(false);

            buttonDelete.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));

            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_DELETE_FOREVER, buttonDelete.getFont().getSize() + 4, Colors.getIconsColor());
            buttonDelete.setIcon(ficon);

            buttonDelete.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
            buttonDelete.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                }

            });
            bar.add(buttonDelete, 7);
            bar.validate();
            bar.repaint();

            // A matching item goes into the workflow action menu at index 4. Disabling removes
            // index 4 again, so the menu must not have been reordered in between.
            JMenu amenu = topui.getWorkflowView().getActionMenu();
            JMenuItem deleteItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));

            deleteItem.setName("MenuTransActionDeleteSegment");
            // The accelerator is set only when key preference "k107" resolves to a stroke.
            KeyStroke ks = KeyPreferences.getKeyStroke("k107");
            if (ks != null) {
                deleteItem.setAccelerator(ks);
            }

            deleteItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });

            amenu.add(deleteItem, 4);
            amenu.validate();
            amenu.repaint();
        } else if (name != null && name.equals("MenuTransActionDeleteSegment")) {

            bar.remove(7);
            bar.validate();
            bar.repaint();

            JMenu amenu = topui.getWorkflowView().getActionMenu();
            amenu.remove(4);
            amenu.validate();
            amenu.repaint();
        }
    }

    /**
     * Creates toolbar for target pane.
     */
    private void createToolBar() {
        // A fixed, non-floating toolbar with 8 px padding. It is transparent in translucent mode
        // and opaque otherwise, and in both cases it uses the main panel colour.
        bar = new JToolBar();
        bar.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        bar.setFloatable(false);
        if (AppPreferences.alpha != -1) {
            bar.setOpaque(false);
        } else {
            bar.setOpaque(true);
        }

        bar.setBackground(topui.getMainPanelBackgroundColor());

        // The switch starts selected, with a fixed size of 36 by 24, and gets topui so it can act
        // on the main view.
        SwitchButton switchButton = new SwitchButton();
        switchButton.setPreferredSize(new Dimension(36, 24));
        switchButton.setMaximumSize(new Dimension(36, 24));
        switchButton.setSelected(true);
        switchButton.setTopUI(topui);

        BreathingRippleKodoButton buttonVoice = new BreathingRippleKodoButton("Voice");
        buttonVoice.setBackground(new Color(27, 90, 46));

        buttonVoice.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        // The text to speak is tried in order: the AI resource's multiple selection, the focused
        // component's selection, then the AI's own phrase. Only non-empty text is spoken.
        buttonVoice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String s = topui.getResourceView().getAIResource().getMultipleSelection(false);
                boolean getBackFocus = false;
                if (s == null) {
                    JTextComponent pane = topui.getFocusedTextComponent();
                    if (pane.equals(targetTextPane)) {
                        getBackFocus = true;
                    }
                    s = pane.getSelectedText();
                    if (s == null) {
                        s = topui.getResourceView().getAIResource().getMyPhrase();
                    }
                }

                if (s != null && s.length() > 0) {
                    topui.getResourceView().speak(s);
                }

                // If the target pane was the focused component, focus is requested back for it
                // after speaking.
                if (getBackFocus) {
                    targetTextPane.requestFocusInWindow();
                }
            }
        });

        BreathingRippleKodoButton cutButton = new BreathingRippleKodoButton(" X ");
        cutButton.setBackground(new Color(27, 90, 46));
        cutButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        // The cut button has three uses: it closes an active test, or stops autolearning, or else
        // removes the current translation unit and shows Memory. It does nothing when no XLIFF is
        // loaded.
        cutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().closeTest();
                    return;
                }
                if (topui.getProjectView().isAutolearning()) {
                    topui.getProjectView().stopAutolearning();
                    return;
                }
                XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
                if (xliff != null) {
                    xliff.getWorkflow().removeTU();
                    topui.getTabView().selectTab("Memory");
                }
            }
        });

        buttonNext = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT"));
        buttonNext.setBackground(new Color(27, 90, 46));
        buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        buttonNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // In test mode, moving by button resets the answer status to 0 first, so the
                // skipped item is not scored; autolearning also stops.
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().setAnswerStatus(0);
                }
                topui.getProjectView().stopAutolearning();
                WorkflowView flow = topui.getWorkflowView();
                flow.next();
            }
        });
        buttonNext.setName("NextSegment");

        buttonPrevious = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS"));
        buttonPrevious.setBackground(new Color(27, 90, 46));
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        // Same reset sequence as the Next button, but it moves to the previous segment.
        buttonPrevious.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().setAnswerStatus(0);
                }
                topui.getProjectView().stopAutolearning();
                WorkflowView flow = topui.getWorkflowView();
                flow.previous();
            }
        });

        buttonPrevious.setName("PreviousSegment");

        buttonLearn = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LEARN"));
        buttonLearn.setBackground(new Color(27, 90, 46));
        buttonLearn.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        buttonLearn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                learn();
            }
        });

        BreathingRippleKodoButton optionsButton = new BreathingRippleKodoButton("Options");
        optionsButton.setBackground(new Color(27, 46, 90));
        optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.showOptions();
            }
        });

        buttonPrompts = new BreathingRippleKodoButton("");
        buttonPrompts.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HIDE PROMPT BAR"));
        // The arrow text follows the prompt bar state: ↑ while the bar is shown and ↓ while it is
        // hidden. The click handler recomputes it after each toggle.
        if (!AppPreferences.hidePromptBar) {
            buttonPrompts.setText("↑");
        } else {
            buttonPrompts.setText("↓");
        }
        buttonPrompts.setBackground(new Color(27, 46, 90));
        buttonPrompts.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        // Flips the static preference first, then tells the AI resource to hide or show its prompt
        // panel, then updates the arrow.
        buttonPrompts.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AppPreferences.hidePromptBar = !AppPreferences.hidePromptBar;

                AIResource gpt = topui.getResourceView().getAIResource();
                gpt.hidePromptPanel(AppPreferences.hidePromptBar);

                if (!AppPreferences.hidePromptBar) {
                    buttonPrompts.setText("↑");
                } else {
                    buttonPrompts.setText("↓");
                }
            }
        });

        buttonTest = new BreathingRippleKodoButton("Test");
        buttonTest.setBackground(new Color(27, 90, 46));
        buttonTest.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Flips testMode, then either returns to the test or closes it. Project does the rest.
        buttonTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AppPreferences.testMode = !AppPreferences.testMode;
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().returnToTest();
                } else {
                    topui.getProjectView().getProject().closeTest();
                }
            }
        });

        buttonSpeak = new BreathingRippleKodoButton("Speak");
        buttonSpeak.setBackground(new Color(90, 27, 71));
        buttonSpeak.setToolTipText("Speak to AI");
        buttonSpeak.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Starts speech input to the AI using the default prompt and keeps keyboard focus on the
        // target pane.
        buttonSpeak.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().speakToAI(AppPreferences.chatGPTDefaultPrompt);
                targetTextPane.requestFocusInWindow();
            }
        });

        // The order fixes component indexes: voice 0, previous 2, next 4, cut 6, learn 8, with
        // struts between them. useDeleteButton relies on slot 7.
        bar.add(buttonVoice);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(buttonPrevious);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(buttonNext);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(cutButton);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(buttonLearn);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(buttonTest);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(buttonSpeak);
        bar.add(Box.createHorizontalStrut(8));
        // The opacity slider appears only when window transparency is on. An opacity of 0.85
        // starts it at 85, and each change writes value / 100 back and applies it to MainView.
        if (AppPreferences.transparent) {
            int iop = (int) (AppPreferences.opacity * 100);
            JSlider slider3 = new JSlider(JSlider.HORIZONTAL, 0, 100, iop);
            slider3.setOpaque(false);
            slider3.setPreferredSize(new Dimension(75, (int) slider3.getPreferredSize().getHeight()));
            slider3.setMaximumSize(new Dimension(75, (int) slider3.getPreferredSize().getHeight()));
            slider3.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    int v = slider.getValue();
                    AppPreferences.opacity = ((float) v) / 100;
                    topui.setOpacity(AppPreferences.opacity);
                }
            });
            bar.add(slider3);
        }
        // The glue pushes the prompt toggle, Options and the switch to the right edge.
        bar.add(Box.createHorizontalGlue());

        bar.add(buttonPrompts);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(optionsButton);
        bar.add(Box.createHorizontalStrut(8));

        bar.add(switchButton);

    }

    /**
     * Pulses the Speak button while active is true and stops the pulse otherwise.
     */
    public void toggleSpeakButtonForeground(boolean active) {
        if (active) {
            buttonSpeak.startPulse();
        } else {
            buttonSpeak.stopPulse();
        }
    }

    public int getTUState() {
        return 0;
    }

    public void setTUState(int state) {

    }

    /**
     * Inserts grabbed text only while the pane is on screen and the text has at least 3
     * characters.
     */
    public void grabSelection(String selection) {
        if (!targetTextPane.isShowing()) {
            return;
        }

        if (selection.length() < 3) {
            return;
        }

        String sel = targetTextPane.getSelectedText();

        Document doc = targetTextPane.getDocument();
        int pos = targetTextPane.getCaretPosition();
        try {
            // An existing selection is replaced starting at its start, whichever direction it was
            // made in; otherwise the text goes in at the caret.
            if (sel != null) {
                // replace the selection whichever way it was made
                pos = targetTextPane.getSelectionStart();
                doc.remove(pos, sel.length());
            }
            // The text is trimmed and AppPreferences.fca is appended: "  word " in an empty pane
            // becomes "word" followed by fca. Any exception is ignored, and focus is requested
            // afterwards.
            doc.insertString(pos, selection.trim() + AppPreferences.fca, null);
        } catch (Exception e) {

        }
        if (!targetTextPane.isFocusOwner()) {
            targetTextPane.requestFocusInWindow();
        }

    }

    /**
     * Resets the edited flag and replaces the match of the current translation
     * unit.
     */
    private void setMatchStatus() {
        // Only when an XLIFF is loaded and its workflow has a unit to check: clears the edited
        // flag, removes the old match, and sets a new one whose store flag follows isCrackerXLIFF.
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCrackerXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    /**
     * Replaces the target with a machine translation adjusted to the source segment, then puts the
     * caret at 0 and updates the match status.
     */
    public void setWebMachineTranslation(String translation) {
        translation = translation.trim();
        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            // The target is cleared before any source check, so an empty source still gives a
            // target with just the trimmed translation.
            if (tlen > 0) {
                tdoc.remove(0, tlen);
            }
            if (slen > 0) {
                String sText = sdoc.getText(0, slen);
                // Pipes in the translation are replaced using the tags from the source text. The
                // length check below avoids reading the last character of an empty result.
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                if (translation.length() > 0) {
                    // When the source ends with . ? or ! and the translation ends differently, the
                    // source mark is appended. For example, source "How are you?" and translation
                    // "Wie geht es" give "Wie geht es?". Languages without word separators get '。'
                    // instead, unless it is already there.
                    char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                translation += p1;
                            } else {
                                if (p2 != '。') {
                                    translation += '。';
                                }
                            }
                        }
                    } else if (p1 == '。') {
                        // A source ending in '。' makes a separator language get '.' unless the
                        // translation already ends in . ! or ?. Other languages get '。' appended.
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?') {
                                    translation += '.';
                                }
                            } else {
                                translation += '。';
                            }

                        }
                    }

                }
            }
            // The trimmed result is inserted without attributes, so the insert listener can mark
            // any tags in it.
            tdoc.insertString(0, translation.trim(), null);
            targetTextPane.setCaretPosition(0);
            setMatchStatus();
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same punctuation alignment as the web variant, but it leaves the caret and match status
     * untouched.
     */
    public void setExternalEditorTranslation(String translation) {
        translation = translation.trim();
        String s = translation.toLowerCase();
        // Both checks use the lowercase copy of the original text, so only one trailing word of
        // each kind is removed: "hello segment stop" becomes "hello segment", because s still ends
        // with "stop".
        if (s.endsWith("stop")) {
            translation = translation.substring(0, translation.length() - 4).trim();
        }

        // "computer" takes priority over "segment"; only one of the two is stripped.
        if (s.endsWith("computer")) {
            translation = translation.substring(0, translation.length() - 8).trim();
        } else if (s.endsWith("segment")) {
            translation = translation.substring(0, translation.length() - 7).trim();
        }

        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            if (tlen > 0) {
                tdoc.remove(0, tlen);
            }
            if (slen > 0) {
                String sText = sdoc.getText(0, slen);
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                if (translation.length() > 0) {
                    char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                translation += p1;
                            } else {
                                if (p2 != '。') {
                                    translation += '。';
                                }
                            }
                        }
                    } else if (p1 == '。') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?') {
                                    translation += '.';
                                }
                            } else {
                                translation += '。';
                            }

                        }
                    }

                }
            }
            tdoc.insertString(0, translation.trim(), null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    MyUndoListener getUndoHandler() {
        return undoHandler;
    }

    /**
     * Runs later on the event thread. The word is compiled as a case-insensitive regular
     * expression, so metacharacters in it keep their regex meaning. An invalid pattern, like any
     * other exception, is ignored.
     */
    public void highlightWord(final String word) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    StyledDocument sdoc = targetTextPane.getStyledDocument();
                    String text = sdoc.getText(0, sdoc.getLength());
                    // Only text longer than the word is searched. For "cat" in "Cat and cat",
                    // offsets 0–3 and 8–11 get the highlight style, merged into the existing
                    // attributes.
                    if (text.length() > word.length()) {
                        Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE);
                        Matcher ma = p.matcher(text);
                        while (ma.find()) {
                            int s = ma.start();
                            int e = ma.end();
                            sdoc.setCharacterAttributes(s, e - s, targetTextPane.getStyle("highlight"), false);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public JPopupMenu getToolPopup() {
        return toolPop;
    }

    /**
     * Empties toolPop whenever it closes or is cancelled, so the next showToolsPopup starts from
     * an empty menu.
     */
    private void setToolPopup() {
        toolPop = new JPopupMenu();
        toolPop.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolPop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                toolPop.removeAll();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                toolPop.removeAll();
            }
        });
    }

    /**
     * comp must be a JTextPane because of the cast. Given coordinates are used as they are and
     * mapped to a model position; -1 coordinates use the caret's on-screen position instead.
     */
    public void showToolsPopup(Component comp, int xx, int yy, boolean contexBar) {
        JTextPane textPane = (JTextPane) comp;

        int pos = textPane.getCaretPosition();

        int x = comp.getX();
        int y = comp.getY();

        int ws = -1;
        String word = null;

        if (xx != -1 && yy != -1) {
            x = xx;
            y = yy;
            Point p = new Point(x, y);

            pos = textPane.viewToModel2D(p);
        } else {
            try {
                Rectangle2D rec = textPane.modelToView2D(pos);
                x = (int) rec.getX();
                y = (int) rec.getY();
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // When requested, the shared context toolbar becomes the popup's content.
        if (contexBar) {
            toolPop.add(topui.getContextToolBar());
        }

        // A selection gives the word and its start directly. Otherwise the word is found by
        // scanning back from the position.
        String sel = textPane.getSelectedText();
        if (sel != null) {
            word = sel;
            ws = textPane.getSelectionStart();
        } else {
            int wss = -1;
            String wword = null;
            Document doc = textPane.getStyledDocument();
            // Position 0 is moved to 1 in a non-empty document, because the loop below stops at 0.
            if (pos == 0 && doc.getLength() > 0) {
                pos = 1;
            }
            try {
                // Walks back one character at a time until the word at that position has non-blank
                // text. For example, a position in the spaces after "go   " settles on "go".
                while (pos > 0) {
                    wss = Utilities.getWordStart(textPane, pos);
                    int wee = Utilities.getWordEnd(textPane, pos);
                    wword = doc.getText(wss, wee - wss);
                    if (wword.trim().length() > 0) {
                        break;
                    }
                    pos--;
                }
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }

            word = wword;
            ws = wss;
        }
        // The popup opens 20 px below the chosen point.
        toolPop.show(comp, x, y + 20);
    }

    /**
     * While the menu is shown, the pane is made unfocusable so typing does not go to the text. On
     * close or cancel the menu is emptied, the glossary tip is hidden, and focusability and focus
     * come back on the next event-thread turn.
     */
    private void setPopup() {
        pop = new JPopupMenu();

        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(false);
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner()) {
                            targetTextPane.requestFocusInWindow();
                        }
                    }
                });
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner()) {
                            targetTextPane.requestFocusInWindow();
                        }
                    }
                });
            }

        });
    }

    /**
     * The Runnable is run directly, not queued, so the popup is built synchronously on the
     * caller's thread.
     */
    public void showPlaceablesPopUp(final Component comp, final int xx, final int yy) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
                if (flow != null) {

                    try {
                        List plist = flow.getPlaceables();
                        // The workflow supplies Object[] entries of offset and key; an empty or
                        // null list shows nothing.
                        if (plist == null || plist.isEmpty()) {
                            return;
                        }

                        int pos = targetTextPane.getCaretPosition();
                        int x;
                        int y;
                        if (xx != -1 && yy != -1) {
                            x = xx;
                            y = yy;
                        } else {
                            Rectangle2D rec = targetTextPane.modelToView2D(pos);
                            x = (int) rec.getX();
                            y = (int) rec.getY();
                        }

                        // no counts every entry seen and becomes each item's action command; accel
                        // counts only the items actually added.
                        int no = 1;
                        int accel = 1;
                        int max = 150;
                        FontIcon ficon = null;

                        int offset = 0;
                        Set set = new HashSet();
                        Iterator it = plist.iterator();
                        while (it.hasNext()) {
                            Object[] o = (Object[]) it.next();
                            String key = o[1].toString();
                            int len = key.length();
                            int off = (Integer) o[0];
                            // A key already listed is skipped, but no still increments, so the
                            // action commands keep pointing at the entries' positions in plist.
                            if (set.contains(key)) {
                                no++;
                                continue;
                            }
                            // An entry that ends at or before the end of the last accepted entry
                            // is removed from plist. offset then advances to the accepted entry's
                            // end.
                            if (off + len <= offset) {
                                it.remove();
                                continue;
                            }

                            set.add(key);
                            offset = off + len;
                            // Display uses the converted placeable when there is one. Otherwise,
                            // if formatnumbers is on, the locale-formatted number is used, and the
                            // raw key is the final fallback.
                            String ckey = Placeables.getConvertedPlaceable(key);
                            if (ckey == null && AppPreferences.formatnumbers) {
                                if (ckey == null) {
                                    String t = NumbersHelper.formatLocaleNumber(key);
                                    if (t != null) {
                                        ckey = t;
                                    }
                                }
                            }

                            if (ckey != null) {
                                key = ckey;
                            }
                            // The action reads its plist index back from the action command and
                            // removes that entry. Holding Ctrl inserts the raw key; without Ctrl
                            // the key goes through the same conversion as the label.
                            JMenuItem item = new JMenuItem(new AbstractAction(key) {
                                @Override
                                public void actionPerformed(ActionEvent a) {
                                    int mod = a.getModifiers();

                                    String com = a.getActionCommand();
                                    int ind = Integer.parseInt(com);
                                    Object[] o = (Object[]) plist.get(ind);

                                    try {
                                        if (plist.size() > 0) {
                                            plist.remove(o);
                                        }

                                        String key = o[1].toString();

                                        // with Ctrl the placeable is inserted unconverted
                                        if ((mod & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK) {
                                            String ckey = Placeables.getConvertedPlaceable(key);
                                            if (ckey == null && AppPreferences.formatnumbers) {
                                                if (ckey == null) {
                                                    String t = NumbersHelper.formatLocaleNumber(key);
                                                    if (t != null) {
                                                        ckey = t;
                                                    }
                                                }
                                            }
                                            if (ckey != null) {
                                                key = ckey;
                                            }
                                        }
                                        // A selection is removed first, and the caret position
                                        // after that removal is where the key goes in.
                                        int cpos = targetTextPane.getCaretPosition();

                                        String sel = targetTextPane.getSelectedText();
                                        if (sel != null) {
                                            int ss = targetTextPane.getSelectionStart();
                                            int se = targetTextPane.getSelectionEnd();
                                            document.remove(ss, se - ss);
                                            cpos = targetTextPane.getCaretPosition();
                                        }

                                        document.insertString(cpos, key, null);
                                        pop.setVisible(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            Font f = targetTextPane.getFont();
                            float fs = AppPreferences.toolBarButtonsFontSize;
                            item.setFont(f.deriveFont(fs));

                            item.setActionCommand(Integer.toString(no - 1));

                            if (ficon == null) {
                                ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                            }
                            item.setIcon(ficon);

                            // Digits 1–9 become accelerators for the first nine items; a 0
                            // accelerator is set when no equals 10.
                            if (accel < 10) {
                                char sh = Character.forDigit(accel, 10);
                                item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                            } else if (no == 10) {
                                char sh = Character.forDigit(0, 10);
                                item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                            }
                            no++;
                            accel++;

                            // Whitespace-only keys are labelled by their length, so "   " shows as
                            // "3 whitespace".
                            int splen = key.trim().length();
                            if (splen == 0) {
                                splen = key.length();
                                String ch = " whitespace";
                                key = splen + ch;
                            }

                            // Labels longer than 150 characters are cut to 150 followed by "...".
                            if (key.length() > max) {
                                key = key.substring(0, max) + "...";
                            }

                            item.setText(key);

                            // A separator goes before every item except the first. The loop stops
                            // once 30 items are added, when accel reaches 31.
                            if (accel > 2) {
                                pop.addSeparator();
                            }
                            pop.add(item);

                            if (accel == 31) {
                                break;
                            }
                        }

                        if (pop.getComponentCount() > 0) {
                            pop.show(comp, x, y);
                            // A synthetic Down key press moves the menu's selection onto its first
                            // item, so it can be chosen from the keyboard at once.
                            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        };
        r.run();
    }

    /**
     * Shows the workflow's tags as menu items at the given point or at the caret. Each item
     * carries its Object[] of tag number and key as the client property "tagObject".
     */
    public void showTagsPopUp(final Component comp, final int xx, final int yy) {
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow != null) {

            try {
                int pos = targetTextPane.getCaretPosition();
                int x;
                int y;
                if (xx != -1 && yy != -1) {
                    x = xx;
                    y = yy;
                } else {
                    Rectangle2D rec = targetTextPane.modelToView2D(pos);
                    x = (int) rec.getX();
                    y = (int) rec.getY();
                }

                List plist = flow.getTags();
                int no = 1;
                int accel = 1;
                if (plist != null && !plist.isEmpty()) {
                    FontIcon ficon = null;
                    Iterator it = plist.iterator();
                    while (it.hasNext()) {
                        Object[] o = (Object[]) it.next();
                        Integer integ = (Integer) o[0];
                        String tagNo = Integer.toString(integ.intValue());
                        String key = o[1].toString();

                        JMenuItem item = new JMenuItem(new AbstractAction(key) {
                            @Override
                            public void actionPerformed(ActionEvent a) {
                                // The chosen entry is read from the source item's client property,
                                // not from the loop variables.
                                JMenuItem item = (JMenuItem) a.getSource();
                                Object[] o = (Object[]) item.getClientProperty("tagObject");

                                try {
                                    // With more than one tag, the chosen one moves to the end of
                                    // plist, so it is listed last next time.
                                    if (plist.size() > 1) {
                                        plist.remove(o);
                                        plist.add(o);
                                    }

                                    String key = o[1].toString();
                                    int cpos = targetTextPane.getCaretPosition();

                                    // "notags" is set around the insert so insertUpdate does not
                                    // run markTags over a tag that is already styled. It is
                                    // cleared right after the insertion.
                                    document.putProperty("notags", true);
                                    Style style = document.getStyle("Tags");
                                    Integer integ = (Integer) o[0];
                                    String tagNo = Integer.toString(integ.intValue());
                                    if (tagNo != null) {
                                        // The label shows the tag number, plus the project's tag
                                        // XML when tag details are not hidden.
                                        if (!AppPreferences.hideTagDetails) {
                                            Project project = topui.getProjectView().getProject();
                                            String n = project.getTagsXML(key, true);
                                            if (n != null && n.length() > 0) {
                                                tagNo += " " + n;
                                            }
                                        }

                                        JLabel label = new JLabel(tagNo);
                                        label.setHorizontalTextPosition(JLabel.CENTER);
                                        label.setOpaque(false);
                                        Font font = topui.getTargetPane().getFont();
                                        font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                        label.setFont(font);

                                        // Keys containing "xntr" use the placeables colour; all
                                        // other tags use the tag colour.
                                        if (key.indexOf("xntr") != -1) {
                                            label.setForeground(new Color(AppPreferences.placeablesColor));
                                        } else {
                                            label.setForeground(new Color(AppPreferences.tagColor));
                                        }
                                        // The label is set on the shared "Tags" style, so each
                                        // insert replaces the component that style carries.
                                        StyleConstants.setComponent(style, label);
                                    }

                                    document.insertString(cpos, key, style);
                                    document.putProperty("notags", null);
                                    pop.setVisible(false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        Font f = targetTextPane.getFont();
                        float fs = AppPreferences.toolBarButtonsFontSize;
                        item.setFont(f.deriveFont(fs));

                        item.putClientProperty("tagObject", o);

                        final int max = 150;
                        if (ficon == null) {
                            ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                        }
                        item.setIcon(ficon);

                        if (accel < 10) {
                            char sh = Character.forDigit(accel, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        } else if (no == 10) {
                            char sh = Character.forDigit(0, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        }
                        no++;
                        accel++;

                        // The menu text is the tag number plus its tag XML, or "tag" when there is
                        // none. XML longer than 150 characters moves to the tooltip and the text
                        // reads "N tag".
                        Project project = topui.getProjectView().getProject();
                        String stag = project.getTagsXML(key, true);
                        if (stag == null || stag.length() == 0) {
                            stag = "tag";
                        }
                        XLIFF xliff = project.getXLIFF();
                        if (xliff != null && xliff.isCrackerXLIFF) {
                            if (stag.length() > max) {
                                item.setText(tagNo + " tag");
                                item.setToolTipText(stag);
                            } else {
                                item.setText(tagNo + " " + stag);
                            }
                        } else {
                            if (stag.length() > max) {
                                item.setText(tagNo + " tag");
                                item.setToolTipText(stag);
                            } else {
                                item.setText(tagNo + " " + stag);
                            }
                        }
                        if (accel > 2) {
                            pop.addSeparator();
                        }
                        pop.add(item);

                        if (accel == 31) {
                            break;
                        }
                    }

                }
                // The popup appears only if at least one item was added, with its first item
                // selected by a synthetic Down press.
                if (pop.getComponentCount() > 0) {

                    pop.show(comp, x, y);
                    pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Returns the index of the '<' that starts an unclosed tag at the end of text, or -1 when
     * there is none.
     */
    private int startTagPostion(String text) {
        // The last '<' must not be the final character and must be followed by one of x, /, b, i,
        // u, s, r or m; otherwise the result is -1. A '<' at index 0 is returned at once.
        int i = text.lastIndexOf("<");
        if (i != -1 && i < text.length() - 1) {
            char j = text.charAt(i + 1);
            if (j == 'x' || j == '/' || j == 'b' || j == 'i' || j == 'u' || j == 's' || j == 'r' || j == 'm') {
                if (i > 0) {
                    String s = text.substring(i);
                    // If the tail already contains '>', the tag is closed and the result is -1.
                    if (s.indexOf('>') != -1) {
                        return -1;
                    }
                    char c = text.charAt(i - 1);
                    // Extends the start back across directly adjacent x or / tags. For
                    // "ab<x1/><x2", the first '<' found is at 7, the '>' before it leads back to
                    // "<x1/", and the result is 2.
                    while (c == '>') {
                        text = text.substring(0, i - 1);
                        int k = text.lastIndexOf("<");
                        if (k != -1 && k < text.length() - 1) {
                            j = text.charAt(k + 1);
                            if (j == 'x' || j == '/') {
                                s = text.substring(k);
                                if (s.indexOf('>') != -1) {
                                    return i;
                                }
                            } else {
                                return i;
                            }
                        } else {
                            return i;
                        }
                        i = k;
                        if (i > 0) {
                            c = text.charAt(i - 1);
                        } else {
                            break;
                        }
                    }
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
        return i;
    }

    /**
     * Finds the first '>' at or after off and extends it across directly following tags. For
     * "a1/><x2/>b" with off 0, the '>' at 3 is followed by '<', so the result is 8. The result is
     * -1 when no '>' exists.
     */
    private int endTagPostion(int off, String text) {
        int i = text.indexOf(">", off);
        if (i != -1 && i < text.length() - 1) {
            char c = text.charAt(i + 1);
            while (c == '<') {
                int k = i + 1;
                k = text.indexOf(">", k);
                if (k != -1) {
                    i = k;
                    if (i < text.length() - 1) {
                        c = text.charAt(i + 1);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Turns protection of the target document on or off.
     *
     * @param protect True if pane is locked.
     *
     */
    public void setTargetProtection(boolean protect) {
        // Protection is created once and kept on repeated true calls. false removes the protection
        // and drops the instance, so the next true builds a new one.
        if (protect) {
            if (protectedDoc == null) {
                protectedDoc = new ProtectedDocument(targetTextPane);
            }
        } else {
            if (protectedDoc != null) {
                protectedDoc.removeProtection();
            }
            protectedDoc = null;
        }
    }

    /**
     * Sets track changes.
     *
     * @param tc True if track changes are on.
     *
     */
    public void trackChanges(boolean tc) {
        // Does nothing while the document is unprotected.
        if (protectedDoc != null) {
            protectedDoc.trackChanges(tc);
        }
    }

    /**
     * Sets tag protection.
     *
     * @param from
     * @param to
     */
    public void protectTags(int from, int to) {
        // Passes the from and to range to the protected document; this is ignored when there is no
        // protection.
        if (protectedDoc != null) {
            protectedDoc.protect(from, to);
        }
    }

    /**
     * Resets tag protection.
     */
    public void resetTagProtection() {
        if (protectedDoc != null) {
            protectedDoc.reset();
        }
    }

    /**
     * Keeps the current family and style and changes only the size, which also goes to the
     * prompter's table. It neither stores the size in preferences nor restyles existing text.
     */
    public void setTextSize(int size) {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            font = font.deriveFont((float) size);
            targetTextPane.setFont(font);

            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null) {
                ac.setTableFont(font);
            }
        }
    }

    /**
     * Increases text input and font size.
     */
    public void plusFont() {
        // Grows the pane font by one point, for example 14 to 15, and stores it as tfontsize.
        // Existing text is then given the new family and size without losing its other attributes.
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            float size = font.getSize() + 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;

            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            // Merging (replace false) keeps colours, tags and tracking styles intact while
            // updating the size.
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);

            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null) {
                ac.setTableFont(font);
            }
        }
    }

    /**
     * Decreases text input and font size.
     */
    public void minusFont() {
        // Mirrors plusFont with one point less, updating tfontsize, the document text and the
        // prompter table.
        if (targetTextPane != null) {

            Font font = targetTextPane.getFont();
            float size = font.getSize() - 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;

            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);

            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null) {
                ac.setTableFont(font);
            }
        }
    }

    /**
     * Set input language notation either from right-to-left or left-to-right.
     *
     * @param loc Target locale.
     */
    public void setTextComponentOrientation(Locale loc) {
        // Acts only when the locale's direction differs from the current one. An Arabic locale on
        // a left-to-right pane, for example, sets RTLTarget.
        ComponentOrientation o = ComponentOrientation.getOrientation(loc);
        ComponentOrientation co = targetTextPane.getComponentOrientation();
        if (o.isLeftToRight() != co.isLeftToRight()) {
            AppPreferences.RTLTarget = !o.isLeftToRight();
            // Two parents up from the pane is the scroll pane, so the viewport and scroll bars
            // flip along with the text.
            targetTextPane.getParent().getParent().applyComponentOrientation(o);
            revalidate();
            repaint();
        }
    }

    /**
     * Replaces every match of the pattern in the whole text. appendReplacement treats $ and \ in r
     * as group references, so for example "colou?r" with "shade" turns "color and colour" into
     * "shade and shade".
     */
    public void replaceText(Pattern p, String r) {
        int len = document.getLength();
        if (len > 0) {
            try {
                String t = document.getText(0, len);
                Matcher ma = p.matcher(t);
                StringBuffer sb = new StringBuffer();
                boolean found = false;
                // With preserveCaseWithReplacement, each replacement is adapted to the case of the
                // matched text through XMLHelper.adaptCase.
                while (ma.find()) {
                    if (AppPreferences.preserveCaseWithReplacement) {
                        String key = ma.group();
                        String f = XMLHelper.adaptCase(key, r);
                        if (!f.equals(r)) {
                            ma.appendReplacement(sb, f);
                        } else {
                            ma.appendReplacement(sb, r);
                        }
                    } else {

                        ma.appendReplacement(sb, r);
                    }
                    found = true;
                }
                // The document is rewritten only when something matched. The new text goes in
                // without attributes, so earlier styling is not carried over.
                if (found) {
                    ma.appendTail(sb);

                    String s = sb.toString();
                    document.remove(0, len);
                    document.insertString(0, s, null);
                }

            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Shows a dialog listing each line of the given text as a check box.
     *
     * @param s The text to learn.
     * @param title The title of this dialogue.
     *
     * @return The checked lines joined by new lines. Empty if the dialogue was
     * canceled.
     */
    private String okToLearn(String s, String title) {
        // The checkboxes are laid out two per row, with 5 px gaps.
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(0, 2, 5, 5));
        // Text made only of newlines, such as "\n\n", splits into no lines. The fallback then
        // shows a single box with the raw text.
        String[] arr = s.split("\n");
        if (arr.length > 0) {

            for (int i = 0; i < arr.length; i++) {
                String string = arr[i];
                JCheckBox box = new JCheckBox(string);
                box.setSelected(true);
                panel.add(box);
            }
        } else {
            JCheckBox box = new JCheckBox(s);
            box.setSelected(true);
            panel.add(box);
        }

        StringBuffer sb = new StringBuffer();
        // The dialog is modal and owned by the main view. Only OK collects the checked lines;
        // cancelling or closing returns an empty string.
        int value = JOptionPane.showConfirmDialog(topui, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        switch (value) {
            case JOptionPane.OK_OPTION:
                // Checked lines are joined with "\n" in panel order: with a, b and c where b is
                // unchecked, the result is "a\nc".
                Component[] comps = panel.getComponents();
                for (int i = 0; i < comps.length; i++) {
                    JCheckBox comp = (JCheckBox) comps[i];
                    if (comp.isSelected()) {
                        String n = comp.getText();
                        if (!sb.isEmpty()) {
                            sb.append("\n");
                        }
                        sb.append(n);
                    }
                }
                return sb.toString();
            default:
                // Cancel    
                return sb.toString();
        }
    }
}
