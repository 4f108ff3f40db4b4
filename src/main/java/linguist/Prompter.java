/*
 * Type-ahead on the target pane: while a word is typed, a small list of cue words starting with it
 * pops up under the caret; Up/Down choose, Enter or Tab completes the word, Esc closes the list.
 * The cue words are the words of the session's phrases and translations and of the source pane.
 */
package linguist;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

public class Prompter {

    /**
     * Upper bound on cue words listed at once, which also caps the popup height through the row
     * count.
     */
    private static final int MAX = 8;

    private MainView topui;
    /**
     * Case-insensitive ordering lets tailSet(prefix) land on the first possible match whatever its
     * case; words that differ only in case count as one, and the first one added is kept.
     */
    private TreeSet<String> cueWords = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private JWindow popup;
    private JTable table;
    private DefaultTableModel model;
    private KeyListener keyListener;
    private String prefix = "";
    /**
     * Caret position when the list was last filled; keyPressed compares against it to notice a
     * caret moved by other means.
     */
    private int cuePos;

    public Prompter(MainView topui) {
        this.topui = topui;
        // Single-column model whose cells can never be edited, so clicking a row doesn't open an
        // editor.
        model = new DefaultTableModel(0, 1) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        table = new JTable(model);
        table.setTableHeader(null);
        // Not focusable, so the target pane keeps keyboard focus and its listener still receives
        // Up, Down and Enter.
        table.setFocusable(false);
    }

    public void setKeyListener() {
        // Installs the listener at most once, so keys are never handled twice.
        if (keyListener != null) {
            return;
        }
        keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // With no visible list, every key passes through unchanged to the pane.
                if (!isPopUpVisible()) {
                    return;
                }
                // A caret moved since the list was shown (a mouse click) closes it and lets the
                // key through.
                if (topui.getTargetPane().getCaretPosition() != cuePos) {
                    closePopUp();
                    return;
                }
                int k = e.getKeyCode();
                int row = table.getSelectedRow();
                if (k == KeyEvent.VK_DOWN) {
                    // Moves the selection one row down, clamped to the last row; with 3 rows and
                    // row 2 selected it stays at 2. Consuming keeps the caret from moving.
                    table.setRowSelectionInterval(Math.min(row + 1, model.getRowCount() - 1), Math.min(row + 1, model.getRowCount() - 1));
                    e.consume();
                } else if (k == KeyEvent.VK_UP) {
                    // Clamped at the first row in the same way.
                    table.setRowSelectionInterval(Math.max(row - 1, 0), Math.max(row - 1, 0));
                    e.consume();
                } else if (k == KeyEvent.VK_ENTER || k == KeyEvent.VK_TAB) {
                    // Consuming keeps the pane from also acting on the key after the word is
                    // completed.
                    complete();
                    e.consume();
                } else if (k == KeyEvent.VK_ESCAPE) {
                    closePopUp();
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                int k = e.getKeyCode();
                // Keys that steer or close the list are skipped on release; otherwise the list
                // would be rebuilt with row 0 selected, undoing a Down or reopening after Esc.
                if (k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_ENTER || k == KeyEvent.VK_ESCAPE || k == KeyEvent.VK_TAB) {
                    return;
                }
                // Deferred until the current key event has been fully handled, so showCues reads
                // the text and caret as they stand after it.
                SwingUtilities.invokeLater(() -> showCues());
            }
        };
        topui.getTargetPane().addKeyListener(keyListener);
    }

    public void removeKeyListener() {
        // Can be called repeatedly; later calls only close the list.
        if (keyListener != null) {
            topui.getTargetPane().removeKeyListener(keyListener);
            keyListener = null;
        }
        closePopUp();
    }

    /**
     * Collects the cue words anew.
     */
    public void makeCueWords() {
        // Rebuilt from scratch, so words gone from every source drop out.
        cueWords.clear();
        addWords(topui.getSourcePane() == null ? null : topui.getSourcePane().getText());
        Project p = topui.getProjectView().getProject();
        XLIFF xliff = p == null ? null : p.getXLIFF();
        if (xliff == null) {
            return;
        }
        for (Object o : xliff.getUnits()) {
            XLIFFUnit tu = (XLIFFUnit) o;
            addWords(tu.getSourceText());
            addWords(tu.getTargetText());
        }
    }

    private void addWords(String s) {
        if (s == null) {
            return;
        }
        // Splits on runs of anything but letters, digits, apostrophes and hyphens, so "don't"
        // stays whole; only words over three characters are kept, e.g. "cats" but not "cat".
        for (String w : s.split("[^\\p{L}\\p{N}'-]+")) {
            if (w.length() > 3) {
                cueWords.add(w);
            }
        }
    }

    private void showCues() {
        JTextPane pane = topui.getTargetPane();
        int pos = pane.getCaretPosition();
        String text = pane.getText();
        int start = pos;
        // Walks back over letters and digits to the start of the word being typed; for text "the
        // hou" with the caret at 7, start becomes 4 and the prefix is "hou".
        while (start > 0 && pos <= text.length() && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        prefix = pos <= text.length() ? text.substring(start, pos) : "";
        cuePos = pos;
        List<String> hits = new ArrayList<>();
        if (prefix.length() >= 2) {
            // Matches are contiguous in case-insensitive order, so the loop stops at the first
            // non-match or once MAX words are collected.
            for (String w : cueWords.tailSet(prefix)) {
                if (!w.toLowerCase().startsWith(prefix.toLowerCase()) || hits.size() == MAX) {
                    break;
                }
                // A word no longer than the prefix is already fully typed and is not offered.
                if (w.length() > prefix.length()) {
                    hits.add(w);
                }
            }
        }
        if (hits.isEmpty()) {
            closePopUp();
            return;
        }
        model.setRowCount(0);
        for (String w : hits) {
            model.addRow(new Object[]{w});
        }
        // First row preselected so Enter completes at once.
        table.setRowSelectionInterval(0, 0);
        // Created once and reused; a non-focusable window keeps typing in the pane.
        if (popup == null) {
            popup = new JWindow(SwingUtilities.getWindowAncestor(pane));
            popup.setFocusableWindowState(false);
            popup.getContentPane().add(new JScrollPane(table));
        }
        try {
            Rectangle2D r = pane.modelToView2D(pos);
            // Places the popup's top-left at the bottom-left of the caret rectangle, in screen
            // coordinates.
            Point p = new Point((int) r.getX(), (int) (r.getY() + r.getHeight()));
            SwingUtilities.convertPointToScreen(p, pane);
            // Rows plus 4 pixels; e.g. 3 hits at row height 18 give 58. Width is fixed at 220.
            int h = table.getRowHeight() * hits.size() + 4;
            popup.setBounds(new Rectangle(p.x, p.y, 220, h));
            popup.setVisible(true);
        } catch (BadLocationException ex) {
            closePopUp();
        }
    }

    private void complete() {
        int row = table.getSelectedRow();
        if (row < 0) {
            closePopUp();
            return;
        }
        String w = model.getValueAt(row, 0).toString();
        JTextPane pane = topui.getTargetPane();
        int pos = pane.getCaretPosition();
        try {
            // The offset relies on the caret still sitting at cuePos, which keyPressed checked
            // just before; the chosen word's own case replaces the typed prefix, e.g. "hou"
            // becomes "House".
            pane.getDocument().remove(pos - prefix.length(), prefix.length());
            pane.getDocument().insertString(pos - prefix.length(), w, null);
        } catch (BadLocationException ex) {
        }
        closePopUp();
    }

    public boolean isPopUpVisible() {
        return popup != null && popup.isVisible();
    }

    public void closePopUp() {
        if (popup != null) {
            // Hidden rather than disposed, so the next showCues reuses the window.
            popup.setVisible(false);
        }
    }

    public void setTableFont(Font font) {
        table.setFont(font);
        // Row height follows the font's line height plus 2, which also sets the popup height
        // computed in showCues.
        table.setRowHeight(table.getFontMetrics(font).getHeight() + 2);
    }
}
