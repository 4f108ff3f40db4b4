/*
 * Extra character attributes of the segment panes: a border around a term, a dotted underline
 * for a pattern and a coloured underline. SegmentEditorKit's views paint them.
 */
package linguist.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;

public class TargetStyleConstants {

    public static final Object TermBorder = new Key("term-border");
    public static final Object PatternUnderline = new Key("pattern-underline");
    public static final Object ColorUnderline = new Key("color-underline");

    public static void setTermBorder(MutableAttributeSet a, boolean b) {
        a.addAttribute(TermBorder, b);
    }

    public static void setPatternUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(PatternUnderline, b);
    }

    public static void setColorUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(ColorUnderline, b);
    }

    public static boolean isSet(AttributeSet a, Object key) {
        return Boolean.TRUE.equals(a.getAttribute(key));
    }

    private static class Key {
        private final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
