/*
 * Rebuilds a target segment's element tree from content rewritten as an xtag0-rooted document,
 * like the source handler, but it chooses between the source map sm and the target map tm by
 * project type and format. Outside Uncleaned formats and projectType 1, some elements force tm's
 * entry to be kept: for projectType 3 a locked x or a target, and for other types an x-added or
 * x-deleted mrk. All other tags are tried in sm first, then tm. In Uncleaned formats or
 * projectType 1, tm is tried first, then sm. For projectType 3, a locked x found in sm sets
 * skipElement, so that element is never pushed and its end tag pops nothing.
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
 *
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
public class XMLTargetSegmentHandler extends DefaultHandler {

    /**
     * Text since the last tag boundary; flushed and reset at each start and end tag.
     */
    protected CharArrayWriter contents = new CharArrayWriter();
    /**
     * Open elements, innermost on top; skipped elements are never placed here.
     */
    protected Stack deck = new Stack();
    private XMLElement parent;
    private XMLElement root;
    /**
     * sm holds the original source elements and tm the target ones; which is consulted first
     * depends on the branch in startElement.
     */
    private HashMap sm;
    private HashMap tm;
    /**
     * Set for one start/end pair, a locked x taken from sm when projectType is 3, and cleared by
     * the next end tag.
     */
    private boolean skipElement;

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
     * flushes buffered content to the last active XMLElement. Locked x
     * elements from the source are skipped.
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
            // The check is whether the format name contains Uncleaned and whether projectType is
            // 1. In neither case, tm can override sm; in either case, tm always comes first and sm
            // is the fallback.
            if (AppPreferences.format.indexOf("Uncleaned") == -1 && AppPreferences.projectType != 1) {
                boolean flag = false;
                boolean cdata = false;
                if (AppPreferences.projectType == 3) {
                    txml = (XMLElement) tm.get(qName);
                    if (txml != null) {
                        String n = txml.getName();
                        if (n.equals("x")) {
                            String a = txml.getAttribute("id");
                            // flag means tm's element is kept and sm is not consulted for this
                            // tag.
                            if (a != null && a.startsWith("locked")) {
                                flag = true;
                            }
                        } else if (n.equals("target")) {
                            flag = true;
                        } else if (n.equals("!CDATA")) {
                            // cdata records that a CDATA instance was already created, so the sm
                            // branch below does not create a second one.
                            xml = new CDATA();
                            cdata = true;
                        }
                    }
                } else {
                    txml = (XMLElement) tm.get(qName);
                    if (txml != null) {
                        String n = txml.getName();
                        if (n.equals("mrk")) {
                            String a = txml.getAttribute("mtype");
                            // For project types other than 3, tracked additions and deletions
                            // marked in the target are always taken from tm.
                            if (a != null && (a.equals("x-added") || a.equals("x-deleted"))) {
                                flag = true;
                            }
                        }
                    }
                }
                if (!flag) {
                    // Without flag, sm's entry replaces whatever tm gave; tm is used again only
                    // when sm has no entry.
                    txml = (XMLElement) sm.get(qName);
                    if (AppPreferences.projectType == 3 && txml != null) {
                        String n = txml.getName();
                        if (n.equals("x")) {
                            String a = txml.getAttribute("id");
                            if (a != null && a.startsWith("locked")) {
                                // The element is still built but, with skipElement set, it is not
                                // pushed. The matching endElement clears the flag instead of
                                // popping.
                                skipElement = true;
                            }
                        } else if (n.equals("!CDATA")) {
                            if (!cdata) {
                                xml = new CDATA();
                            }
                        }
                    }
                    if (txml == null) {
                        txml = (XMLElement) tm.get(qName);
                    }
                }
            } else {
                txml = (XMLElement) tm.get(qName);
                if (txml == null) {
                    txml = (XMLElement) sm.get(qName);
                }
            }
            if (txml == null) {
                // A tag found in neither map aborts the parse.
                throw new SAXException("The tag " + qName + " is not found");
            }
            String n = txml.getName();
            xml.setName(n);
            // ntr keeps only its original content 0, which is later merged into the parent as
            // text.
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
                // Only these inline codes copy the original's children; other elements get only
                // the name and attributes.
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
        // Pending text goes to the element already open, even when the new element is about to be
        // skipped.
        if (contents.size() > 0 && !deck.empty()) {
            Object o = deck.peek();
            XMLElement pxml = (XMLElement) o;
            pxml.addChild(contents.toString());
        }
        // A skipped element is dropped along with any text it contains, since that text is reset
        // at its end tag without being attached.
        if (!skipElement) {
            deck.push(xml);
        }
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
        // When skipElement is set the stack is left unchanged, so the next element keeps the right
        // parent.
        if (!skipElement) {
            XMLElement childXml = (XMLElement) deck.pop();
            if (contents.size() > 0) {
                childXml.addChild(contents.toString());
            }
            if (!deck.empty()) {
                Object o = deck.peek();
                XMLElement xml = (XMLElement) o;
                String n = childXml.getName();
                // An ntr child is merged as text: appended to the parent's last child when that is
                // a String, otherwise added as a new child. For example, ['x'] plus 'y' gives
                // ['xy'].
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
        } else {
            skipElement = false;
        }
        // Closing xtag0 replaces parent's children with the root's children, in order.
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
        // Chunks are appended because SAX may split one run of text over several calls.
        contents.write(ch, start, length);
    }
}
