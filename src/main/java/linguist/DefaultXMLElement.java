/*
 * The plain XMLElement: a name, insertion-ordered attributes and a live list of children, each a
 * String text run or an XMLElement. getXMLFormat writes the element back as XML with its text and
 * attribute values escaped; an element named !CDATA is written as a CDATA section. Block elements
 * (the XLIFF structure classes override isBlock) put each child element on its own line, and the
 * reader drops the whitespace between their children, so a file written and read again is the
 * same.
 */
package linguist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultXMLElement implements XMLElement {

    private String name;
    private final LinkedHashMap attributes = new LinkedHashMap();
    private final List children = new ArrayList();

    public DefaultXMLElement() {
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        Object o = attributes.get(name);
        return o == null ? null : o.toString();
    }

    public LinkedHashMap getAttributes() {
        return attributes;
    }

    /**
     * Replaces child index, or appends when index is the number of children.
     */
    public void setContent(int index, Object elem) {
        if (index == children.size()) {
            children.add(elem);
        } else {
            children.set(index, elem);
        }
    }

    public Object getContent(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    public void addChild(Object child) {
        children.add(child);
    }

    /**
     * Removes the child that is this very object.
     */
    public void removeChild(Object child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                children.remove(i);
                return;
            }
        }
    }

    /**
     * The element children with exactly this name, in order, as a new list (never null).
     */
    public List getChildren(String name) {
        List list = new ArrayList();
        for (Iterator it = children.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XMLElement && name.equals(((XMLElement) o).getName())) {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * The first element child with this name, or null.
     */
    public XMLElement getChild(String name) {
        List list = getChildren(name);
        return list.isEmpty() ? null : (XMLElement) list.get(0);
    }

    public List getChildren() {
        return children;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * True for structure elements whose children are elements only, written one per line.
     */
    public boolean isBlock() {
        return false;
    }

    public String getXMLFormat() {
        StringBuilder sb = new StringBuilder();
        if ("!CDATA".equals(name)) {
            sb.append("<![CDATA[");
            for (Iterator it = children.iterator(); it.hasNext();) {
                Object o = it.next();
                sb.append(o instanceof XMLElement ? ((XMLElement) o).getXMLFormat() : String.valueOf(o));
            }
            sb.append("]]>");
            return sb.toString();
        }
        sb.append('<').append(name);
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(' ').append(e.getKey()).append("=\"");
            sb.append(XMLHelper.resolveXMLEntities(String.valueOf(e.getValue()))
                    .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;"));
            sb.append('"');
        }
        StringBuilder inner = new StringBuilder();
        boolean block = isBlock();
        for (Iterator it = children.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                if (block) {
                    inner.append('\n');
                }
                inner.append(((XMLElement) o).getXMLFormat());
            } else if (o != null) {
                inner.append(escapeText(o.toString()));
            }
        }
        // Without content (no children, or only empty text) the element is written empty.
        if (inner.length() == 0) {
            return sb.append("/>").toString();
        }
        if (block) {
            inner.append('\n');
        }
        return sb.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    private static String escapeText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }
}
