/*
 * The editor kit of the source and target panes: a StyledEditorKit whose text runs also paint the
 * TargetStyleConstants attributes (term border, pattern and colour underline) and, when the
 * document property "invisibles" is set, a dot for every space.
 */
package linguist.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class SegmentEditorKit extends StyledEditorKit {

    private final ViewFactory factory = new SegmentViewFactory();

    public SegmentEditorKit() {
    }

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    private static class SegmentViewFactory implements ViewFactory {
        /**
         * A plain StyledEditorKit factory builds every element that is not a text run, such as
         * paragraphs, sections, icons and components.
         */
        private final ViewFactory base = new StyledEditorKit().getViewFactory();

        @Override
        public View create(Element elem) {
            // Only content elements (runs of text) get the custom view.
            if (AbstractDocument.ContentElementName.equals(elem.getName())) {
                return new SegmentLabelView(elem);
            }
            return base.create(elem);
        }
    }

    private static class SegmentLabelView extends LabelView {
        SegmentLabelView(Element elem) {
            super(elem);
        }

        @Override
        public void paint(Graphics g, Shape a) {
            super.paint(g, a);
            // The allocation may be any Shape, so the custom marks are drawn using its bounding
            // rectangle.
            Rectangle r = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
            AttributeSet attr = getAttributes();
            Color fg = StyleConstants.getForeground(attr);
            Color old = g.getColor();
            // Both underlines are drawn 2 pixels above the bottom of the run's box.
            int y = r.y + r.height - 2;
            if (TargetStyleConstants.isSet(attr, TargetStyleConstants.TermBorder)) {
                g.setColor(fg);
                // The width and height are reduced by 1 so that the border lies inside the run's
                // box.
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
            if (TargetStyleConstants.isSet(attr, TargetStyleConstants.PatternUnderline)) {
                g.setColor(fg);
                // Draws one pixel every 3 pixels: for a run 10 pixels wide starting at x, the dots
                // fall at x, x+3, x+6 and x+9.
                for (int x = r.x; x < r.x + r.width; x += 3) {
                    g.drawLine(x, y, x, y);
                }
            }
            if (TargetStyleConstants.isSet(attr, TargetStyleConstants.ColorUnderline)) {
                // This underline is always red, whatever the text colour is.
                g.setColor(Color.RED);
                g.drawLine(r.x, y, r.x + r.width - 1, y);
            }
            if (Boolean.TRUE.equals(getDocument().getProperty("invisibles"))) {
                paintSpaces(g, a);
            }
            // Restores the caller's colour so that the views painted after this one are not
            // affected.
            g.setColor(old);
        }

        private void paintSpaces(Graphics g, Shape a) {
            try {
                int start = getStartOffset();
                String text = getDocument().getText(start, getEndOffset() - start);
                g.setColor(Color.GRAY);
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == ' ') {
                        // Maps the single space character to its box and fills a 2-by-2 dot at its
                        // centre. A BadLocationException at any point stops the dots for the rest
                        // of this run.
                        Shape s = modelToView(start + i, Position.Bias.Forward, start + i + 1, Position.Bias.Backward, a);
                        Rectangle r = s.getBounds();
                        g.fillRect(r.x + r.width / 2 - 1, r.y + r.height / 2 - 1, 2, 2);
                    }
                }
            } catch (BadLocationException ex) {
            }
        }
    }
}
