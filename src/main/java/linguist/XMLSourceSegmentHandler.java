/*
 * Rebuilds an element tree for segment content that has been rewritten as a small XML document,
 * whose root tag is xtag0 and whose other tag names are keys into two maps of original elements.
 * Each startElement looks its tag up in the source map, then the target map. It copies that
 * element's name and attributes into a fresh DefaultXMLElement, plus the children for inline
 * codes, and pushes the new element on a stack. endElement pops it and attaches it to the element
 * beneath, turning ntr elements into plain text. When xtag0 closes, parent's children are replaced
 * by the root's, so setParent and setMaps must be called before parsing.
 */
package linguist;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import linguist.xliff.CDATA;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A modular, micro parser for XLIFF segment contents. This is a sub parser and
 * should be called by the main XLIFF parser. Normally, xliff documents are
 * parsed by the main document parser, mostly by a SAX parser. The segment
 * content of the trans units are parsed later by this micromodular parser. This
 * handler takes all the child unit of src and trg elements as an entire XML
 * document and recreate the xml tree form. The recreated xml element tree is
 * then pass back to parent object.
 *
 *
 */
public class XMLSourceSegmentHandler extends DefaultHandler {

    /**
     * Character data seen since the last tag boundary. It is flushed as a String child and reset
     * at every start and end tag.
     */
    protected CharArrayWriter contents = new CharArrayWriter();
    /**
     * Open elements, innermost on top, with the xtag0 root at the bottom.
     */
    protected Stack deck = new Stack();
    private XMLElement parent;
    /**
     * The xtag0 element whose children are moved into parent at the end.
     */
    private XMLElement root;
    /**
     * Maps from tag name to original element; sm is searched first and tm only when sm has no
     * entry.
     */
    private HashMap sm;
    private HashMap tm;

    /**
     * Sets parent as i parent XMLElement. The original xml elements including
     * attached attributes are dereferenced and added into parent.
     *
     * @param tu
     */
    public void setParent(XMLElement tu) {
        parent = tu;
    }

    /**
     * Sets the maps from tag names to the original source and target elements.
     *
     * @param sm
     * @param tm
     */
    public void setMaps(HashMap sm, HashMap tm) {
        this.sm = sm;
        this.tm = tm;
    }

    /**
     * Parser callback
     *
     * @throws SAXException
     */
    @Override
    public void startDocument() throws SAXException {
        // ignore the start document call
    }

    /**
     * Parser callback
     *
     * @throws SAXException
     */
    @Override
    public void endDocument() throws SAXException {
        // ignore the end document call
    }

    /**
     * Creates a new XML element for the tag, copying name, attributes and, for
     * inline codes, children from the original element found in the maps, and
     * flushes buffered content to the last active XMLElement.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param attr
     * @throws SAXException
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        XMLElement xml = new DefaultXMLElement();
        if (qName.equals("xtag0")) {
            root = xml;
        } else {
            XMLElement txml = null;
            // A tag found in neither map aborts the parse with a SAXException.
            txml = (XMLElement) sm.get(qName);
            if (txml == null) {
                txml = (XMLElement) tm.get(qName);
            }
            if (txml == null) {
                throw new SAXException("The tag " + qName + " is not found");
            }
            String n = txml.getName();
            // Only when projectType is 3 does a !CDATA original become a CDATA instance; otherwise
            // it is a plain DefaultXMLElement named !CDATA.
            if (AppPreferences.projectType == 3) {
                if (n.equals("!CDATA")) {
                    xml = new CDATA();
                }
            }
            xml.setName(n);
            // An ntr element keeps only content 0 of its original and no attributes; endElement
            // later merges that content into the parent as text.
            if (n.equals("ntr")) {
                xml.setContent(0, txml.getContent(0));
            } else {
                LinkedHashMap m = txml.getAttributes();
                if (m != null) {
                    Set set = m.keySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        String value = m.get(key).toString();
                        xml.setAttribute(key, value);
                    }
                }
                // Only these inline codes take over the original's children; other elements get
                // only the name and attributes.
                if (n.equals("ut") || n.equals("bpt") || n.equals("ept") || n.equals("it") || n.equals("ph")) {
                    List list = txml.getChildren();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Object object = it.next();
                        xml.addChild(object);
                    }
                }
            }
        }
        // Text read before this tag belongs to the element already open, so it is added to the
        // stack top before the new element is pushed. Text before xtag0 has no holder and is
        // discarded by the reset.
        if (contents.size() > 0 && !deck.empty()) {
            Object o = deck.peek();
            XMLElement pxml = (XMLElement) o;
            pxml.addChild(contents.toString());
        }
        deck.push(xml);
        contents.reset();
    }

    /**
     * Pop up the parent XML element from the queue, check for contents and add
     * them, and place the xml element to its parent xml element. Oncde the whll
     * simple SAX parsing finished, replace the TU's src or trg content by the
     * rebuilt XMLElement tree format.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @throws SAXException
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Text after the element's last child tag goes to the element being closed.
        XMLElement childXml = (XMLElement) deck.pop();
        if (contents.size() > 0) {
            childXml.addChild(contents.toString());
        }
        if (!deck.empty()) {
            Object o = deck.peek();
            XMLElement xml = (XMLElement) o;
            String n = childXml.getName();
            // An ntr child becomes text in its parent: it is appended to the last child when that
            // is a String, and added as a new child otherwise. For example, children ['ab'] plus
            // ntr content 'cd' become ['abcd'].
            if (n != null && n.equals("ntr")) {
                List ch = xml.getChildren();
                if (ch.size() > 0) {
                    Object ob = xml.getContent(ch.size() - 1);
                    if (ob instanceof String) {
                        String s = ob.toString() + childXml.getContent(0);
                        xml.setContent(ch.size() - 1, s);
                    } else {
                        xml.addChild(childXml.getContent(0));
                    }
                } else {
                    xml.addChild(childXml.getContent(0));
                }
            } else {
                xml.addChild(childXml);
            }
        }
        // Closing xtag0 clears parent's existing children, then moves the root's children into it
        // in their original order.
        if (qName.equals("xtag0")) {
            List list = parent.getChildren();
            if (list != null && list.size() > 0) {
                list.clear();
            }
            List rlist = root.getChildren();
            Iterator it = rlist.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                parent.addChild(o);
            }
        }
        // Reset so that text after this end tag is collected separately.
        contents.reset();
    }

    /**
     * Buffers character data.
     *
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // SAX may deliver one run of text over several calls, so each chunk is appended to the
        // buffer.
        contents.write(ch, start, length);
    }
}
