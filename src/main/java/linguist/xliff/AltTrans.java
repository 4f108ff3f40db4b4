/*
 * An alt-trans element: an alternative (or earlier) translation with an optional source.
 */
package linguist.xliff;

import linguist.XMLElement;

public class AltTrans extends linguist.DefaultXMLElement {
    public AltTrans() {}

    public boolean isBlock() {
        return true;
    }

    public XMLElement getSource() {
        return getChild("source");
    }

    public XMLElement getTarget() {
        return getChild("target");
    }

    /**
     * The plain text of the target, or null without one.
     */
    public String getTargetText() {
        XMLElement t = getTarget();
        return t == null ? null : XLIFFUnit.getText(t, false);
    }
}
