/*
 * The tip that shows a glossary entry near the mouse. Nothing in the program shows it, so
 * hideInfo, the one member its callers use, has no window to hide.
 */
package linguist;

public class GlossaryTip {

    public void hideInfo() {
    }
}
