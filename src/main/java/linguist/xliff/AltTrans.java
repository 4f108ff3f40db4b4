/*
 * An alt-trans element: an alternative (or earlier) translation with an optional source.
 */
package linguist.xliff;

import java.util.List;

import linguist.XMLElement;

public class AltTrans extends linguist.DefaultXMLElement {
    public AltTrans() {}

    public boolean isBlock() {
        return true;
    }

    public XMLElement getSource() {
        List list = getChildren("source");
        return list.isEmpty() ? null : (XMLElement) list.get(0);
    }

    public XMLElement getTarget() {
        List list = getChildren("target");
        return list.isEmpty() ? null : (XMLElement) list.get(0);
    }

    /**
     * The plain text of the target, or null without one.
     */
    public String getTargetText() {
        XMLElement t = getTarget();
        return t == null ? null : XLIFFUnit.getText(t, false);
    }
}
