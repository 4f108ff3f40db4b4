/*
 * The body element of a file: a Group whose appended units, and the units of its groups, are
 * linked into the file's nextTU/previousTU chain.
 */
package linguist.xliff;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

public class FileBody extends Group {
    public FileBody() {}

    public void addTransUnit(XLIFFUnit tunit) {
        link(tunit);
        super.addTransUnit(tunit);
    }

    /**
     * The units of a group (and of its groups) also join the body's unit list, so they are
     * walked like the others; they stay children of their group.
     */
    public void addChild(Object o) {
        super.addChild(o);
        if (o instanceof Group) {
            addGroupUnits((Group) o);
        }
    }

    private void addGroupUnits(Group group) {
        for (Iterator it = group.getChildren().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XLIFFUnit) {
                link((XLIFFUnit) o);
                getTransUnits().add(o);
            } else if (o instanceof Group) {
                addGroupUnits((Group) o);
            }
        }
    }

    private void link(XLIFFUnit tunit) {
        List units = getTransUnits();
        if (!units.isEmpty()) {
            XLIFFUnit last = (XLIFFUnit) units.get(units.size() - 1);
            last.nextTU = tunit;
            tunit.previousTU = last;
        }
    }

    /**
     * For each locked x element of a source (SDL: id "lockedN"), a new x element with the same
     * attributes and the next free "locked" id of this body, for the target.
     */
    public XMLElement[] createSDLLockedElement(Collection elems) {
        int max = maxLockedID(this, 0);
        XMLElement[] arr = new XMLElement[elems.size()];
        int i = 0;
        for (Iterator it = elems.iterator(); it.hasNext();) {
            XMLElement src = (XMLElement) it.next();
            DefaultXMLElement x = new DefaultXMLElement();
            x.setName(src.getName());
            LinkedHashMap m = src.getAttributes();
            for (Iterator at = m.entrySet().iterator(); at.hasNext();) {
                Map.Entry e = (Map.Entry) at.next();
                x.setAttribute(e.getKey().toString(), String.valueOf(e.getValue()));
            }
            max++;
            x.setAttribute("id", "locked" + max);
            arr[i++] = x;
        }
        return arr;
    }

    private static int maxLockedID(XMLElement elem, int max) {
        String id = elem.getAttribute("id");
        if ("x".equals(elem.getName()) && id != null && id.startsWith("locked")) {
            try {
                max = Math.max(max, Integer.parseInt(id.substring(6)));
            } catch (NumberFormatException ex) {
                // not numbered
            }
        }
        for (Iterator it = elem.getChildren().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                max = maxLockedID((XMLElement) o, max);
            }
        }
        return max;
    }
}
