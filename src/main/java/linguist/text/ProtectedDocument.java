/*
 * Guards a pane's document: ranges given to protect (tags) cannot be edited, and with track
 * changes on, typing is styled "Added" and deleting marks the text "Deleted" instead of removing
 * it.
 */
package linguist.text;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

public class ProtectedDocument {

    private final JTextPane pane;
    /**
     * Each range is a start and end Position, which move with edits made before them, so protected
     * text keeps its protection after the text around it shifts.
     */
    private final List<Position[]> ranges = new ArrayList<>();
    private boolean track;

    public ProtectedDocument(JTextPane pane) {
        this.pane = pane;
        // The filter is installed only on an AbstractDocument; on any other document, protect and
        // trackChanges change nothing.
        if (pane.getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) pane.getDocument()).setDocumentFilter(new Filter());
        }
    }

    /**
     * Protects the text from offset from to offset to.
     */
    public void protect(int from, int to) {
        try {
            // An offset outside the document throws BadLocationException, which is swallowed, so
            // that range is simply not recorded.
            ranges.add(new Position[]{pane.getDocument().createPosition(from), pane.getDocument().createPosition(to)});
        } catch (BadLocationException ex) {
        }
    }

    /**
     * Drops all protected ranges.
     */
    public void reset() {
        ranges.clear();
    }

    public void removeProtection() {
        ranges.clear();
        track = false;
        if (pane.getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) pane.getDocument()).setDocumentFilter(null);
        }
    }

    public void trackChanges(boolean tc) {
        track = tc;
    }

    private boolean isProtected(int offset, int length) {
        for (Position[] r : ranges) {
            int s = r[0].getOffset();
            int e = r[1].getOffset();
            // An insertion (length 0) is refused only strictly inside a range, so typing at either
            // edge still works: with a range from 5 to 10, inserting at 5 or 10 passes and
            // inserting at 7 is refused. A removal or replacement is refused when it overlaps the
            // range at all: removing 3 characters at 8 covers 8 to 11 and overlaps 5 to 10.
            if (length == 0 ? offset > s && offset < e : offset < e && offset + length > s) {
                return true;
            }
        }
        return false;
    }

    private class Filter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            if (isProtected(offset, 0)) {
                return;
            }
            super.insertString(fb, offset, text, trackStyle("Added", attr));
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (isProtected(offset, length)) {
                return;
            }
            // With tracking on and a "Deleted" style defined, the text stays and only gains the
            // Deleted attributes (merged, since the last argument is false); without that style it
            // is really removed.
            Style deleted = pane.getStyledDocument().getStyle("Deleted");
            if (track && deleted != null) {
                ((StyledDocument) fb.getDocument()).setCharacterAttributes(offset, length, deleted, false);
                return;
            }
            super.remove(fb, offset, length);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (isProtected(offset, length)) {
                return;
            }
            if (track && length > 0 && pane.getStyledDocument().getStyle("Deleted") != null) {
                // These calls go through this filter, so they are checked and styled too. The old
                // text is marked Deleted and stays, and the new text goes in after it at offset +
                // length, so the deleted and added text sit side by side.
                remove(fb, offset, length);
                insertString(fb, offset + length, text, attrs);
                return;
            }
            super.replace(fb, offset, length, text, trackStyle("Added", attrs));
        }

        /**
         * When tracking is off, or the named style is missing, the caller's attributes are used
         * unchanged.
         */
        private AttributeSet trackStyle(String name, AttributeSet attr) {
            if (!track) {
                return attr;
            }
            Style s = pane.getStyledDocument().getStyle(name);
            return s != null ? s : attr;
        }
    }
}
