/*
 * A DefaultHighlightPainter that fills highlighted text ranges with the colour given to it, adding
 * no behaviour of its own.
 */
package linguist;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

/**
 * This is a highlighter used in whatever context.
 */
public class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

    /**
     * Constructs a new highlight painter.
     *
     * @param c the color for the highlight
     */
    public MyHighlightPainter(Color c) {
        super(c);
    }
}
