/*
 * The paragraph view of the Memory pane's HTML kit: an HTML paragraph (CSS margins, alignment and
 * line spacing from the style sheet) that asks for no minimum width, so long lines wrap to the
 * width of the pane instead of widening it.
 */
package linguist.html;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.ParagraphView;

public class CTParagraphView extends ParagraphView {

    public CTParagraphView(Element elem) {
        super(elem);
    }

    @Override
    public float getMinimumSpan(int axis) {
        if (axis == View.X_AXIS) {
            return 0;
        }
        return super.getMinimumSpan(axis);
    }
}
