/*
 * The root xliff element of a session or of a document from another tool. load() reads a file
 * into typed elements (file, header, body, group, trans-unit, ... each its own class) and sets the
 * format flags from the root's namespaces and the files' attributes; save() writes getXMLFormat()
 * as UTF-8. The program's own sessions declare xmlns:lc and keep the resume position (lc:last-id)
 * and the glue mode (lc:glue) on the root and the last position of each file on the file.
 */
package linguist.xliff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import linguist.AppPreferences;
import linguist.DefaultXMLElement;
import linguist.MainClass;
import linguist.XMLElement;

public class XLIFF extends DefaultXMLElement {

    /**
     * Global unit and file ids handed out while reading or adding; reset when a session closes.
     */
    public static int unitCounter;
    public static int fileCounter;
    /**
     * Units passed at the first try in the running test.
     */
    public static int firstPassCounter;
    private static int projectCounter;

    public boolean isCrackerXLIFF;
    public boolean isExternalToolXLIFF;
    public boolean isDocumentBilingual;
    public boolean isSubtitles;
    public boolean isPO;
    public boolean isTXML;
    public boolean isTXLIFF;
    public boolean isMQXLIFF;
    public boolean isMXLIFF;
    public boolean isStudioXLIFF;
    public boolean isUnknownXLIFF;
    public boolean isUncleaned;
    /**
     * False once the document is changed after the last save.
     */
    public boolean saved;

    private final int id;
    private String path;
    private XliffFile currentFile;
    private XliffView view;
    private XliffWorkflow workflow;
    private String lastID;
    private String segmentSeparator;

    public XLIFF() {
        id = projectCounter++;
    }

    public boolean isBlock() {
        return true;
    }

    /**
     * Reads an XLIFF file. Returns null when its root is not an xliff element.
     */
    public static XLIFF load(File file) throws IOException, SAXException, ParserConfigurationException {
        XMLElement root = read(file);
        if (!(root instanceof XLIFF)) {
            return null;
        }
        XLIFF xliff = (XLIFF) root;
        xliff.path = file.getPath();
        xliff.setFlags();
        List files = xliff.getContentsFiles();
        if (!files.isEmpty()) {
            xliff.currentFile = (XliffFile) files.get(0);
        }
        xliff.markRepetitions();
        xliff.setFormat();
        xliff.saved = true;
        return xliff;
    }

    /**
     * Reads an XML file into elements typed by element name.
     */
    public static XMLElement read(File file) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        Reader reader = new Reader();
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", reader);
        parser.parse(file, reader);
        return reader.root;
    }

    /**
     * Writes the document as UTF-8 to path, which becomes its path.
     */
    public void save(String path) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write(getXMLFormat());
            w.write("\n");
        }
        this.path = path;
        saved = true;
    }

    /**
     * Builds the element tree: each element is made by its name, filled, and added to its parent
     * when it ends. Whitespace between the children of structure elements is dropped.
     */
    private static class Reader extends DefaultHandler2 {
        private final Stack stack = new Stack();
        private final StringBuilder text = new StringBuilder();
        XMLElement root;
        private XLIFF xliff;
        private int fileID;
        private int unitNumber;

        private XMLElement create(String name) {
            switch (name) {
                case "xliff":
                    xliff = new XLIFF();
                    return xliff;
                case "file":
                    XliffFile file = new XliffFile();
                    fileID = fileCounter++;
                    file.setFileID(fileID);
                    unitNumber = 0;
                    return file;
                case "header":
                    return new FileHeader();
                case "body":
                    return new FileBody();
                case "group":
                    return new Group();
                case "trans-unit":
                    XLIFFUnit unit = new XLIFFUnit(xliff == null ? 0 : xliff.getID(), fileID, ++unitCounter, 0);
                    unit.setUnitNumber(++unitNumber);
                    return unit;
                case "bin-unit":
                    return new BinaryUnit();
                case "alt-trans":
                    return new AltTrans();
                case "context-group":
                    return new ContextGroup();
                case "phase-group":
                    return new PhaseGroup();
                case "count-group":
                    return new CountGroup();
                default:
                    return new DefaultXMLElement();
            }
        }

        private void flush() {
            if (text.length() > 0 && !stack.isEmpty()) {
                XMLElement top = (XMLElement) stack.peek();
                String s = text.toString();
                if (!(top instanceof DefaultXMLElement && ((DefaultXMLElement) top).isBlock() && s.trim().isEmpty())) {
                    top.addChild(s);
                }
            }
            text.setLength(0);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attr) {
            flush();
            XMLElement elem = create(qName);
            elem.setName(qName);
            for (int i = 0; i < attr.getLength(); i++) {
                elem.setAttribute(attr.getQName(i), attr.getValue(i));
            }
            if (root == null) {
                root = elem;
            }
            stack.push(elem);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            flush();
            end();
        }

        private void end() {
            XMLElement elem = (XMLElement) stack.pop();
            if (elem instanceof XLIFFUnit) {
                ((XLIFFUnit) elem).init();
            }
            if (!stack.isEmpty()) {
                ((XMLElement) stack.peek()).addChild(elem);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void startCDATA() {
            flush();
            stack.push(new CDATA());
        }

        @Override
        public void endCDATA() {
            if (text.length() > 0) {
                ((XMLElement) stack.peek()).addChild(text.toString());
            }
            text.setLength(0);
            end();
        }
    }

    /**
     * Format flags from the root's namespaces and the files' attributes.
     */
    private void setFlags() {
        isCrackerXLIFF = getAttribute("xmlns:lc") != null;
        isStudioXLIFF = getAttribute("xmlns:sdl") != null;
        isMQXLIFF = getAttribute("xmlns:mq") != null;
        isMXLIFF = getAttribute("xmlns:m") != null;
        isTXLIFF = getAttribute("xmlns:gs4tr") != null;
        isExternalToolXLIFF = !isCrackerXLIFF;
        isUnknownXLIFF = isExternalToolXLIFF && !isStudioXLIFF && !isMQXLIFF && !isMXLIFF && !isTXLIFF;
        for (Iterator it = getFiles().iterator(); it.hasNext();) {
            XliffFile f = (XliffFile) it.next();
            String dt = String.valueOf(f.getAttribute("datatype"));
            String orig = String.valueOf(f.getAttribute("original")).toLowerCase();
            if (dt.equals("po") || dt.equals("x-po") || orig.endsWith(".po")) {
                isPO = true;
            }
            if (dt.equals("x-srt") || dt.equals("x-subtitles") || orig.endsWith(".srt") || orig.endsWith(".vtt")) {
                isSubtitles = true;
            }
            String bil = f.getAttribute("filter:ImportTargetColumn");
            if (bil != null && bil.length() > 0 && !bil.equals("false")) {
                isDocumentBilingual = true;
            }
        }
    }

    /**
     * Flags units whose source text occurs more than once.
     */
    private void markRepetitions() {
        Map first = new HashMap();
        for (Iterator it = getUnits().iterator(); it.hasNext();) {
            XLIFFUnit tu = (XLIFFUnit) it.next();
            String s = tu.getSourceText().trim();
            if (s.length() == 0) {
                continue;
            }
            XLIFFUnit other = (XLIFFUnit) first.get(s);
            if (other == null) {
                first.put(s, tu);
            } else {
                other.repetition = true;
                tu.repetition = true;
            }
        }
    }

    /**
     * The files are kept in the child list; a file gets an id when it has none, and the first
     * file added becomes the current one.
     */
    public void addChild(Object o) {
        super.addChild(o);
        if (o instanceof XliffFile) {
            XliffFile f = (XliffFile) o;
            f.xliff = this;
            if (f.getFileID() == -1) {
                f.setFileID(fileCounter++);
            }
            if (currentFile == null) {
                currentFile = f;
            }
        }
    }

    public void removeChild(Object o) {
        super.removeChild(o);
        if (o == currentFile) {
            currentFile = null;
        }
    }

    public int getID() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * 2 for an XLIFF 2 document, else 1.
     */
    public int getVersion() {
        String v = getAttribute("version");
        return v != null && v.startsWith("2") ? 2 : 1;
    }

    /**
     * The file elements, as a new list.
     */
    public List getFiles() {
        return getChildren("file");
    }

    /**
     * The files that have a body.
     */
    public List getContentsFiles() {
        List list = new ArrayList();
        for (Iterator it = getFiles().iterator(); it.hasNext();) {
            XliffFile f = (XliffFile) it.next();
            if (f.getBody() != null) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * All units of all files, in order.
     */
    public List getUnits() {
        List list = new ArrayList();
        for (Iterator it = getFiles().iterator(); it.hasNext();) {
            FileBody body = ((XliffFile) it.next()).getBody();
            if (body != null) {
                list.addAll(body.getTransUnits());
            }
        }
        return list;
    }

    /**
     * The file with this id, or null.
     */
    public XliffFile getFile(int fileID) {
        for (Iterator it = getFiles().iterator(); it.hasNext();) {
            XliffFile f = (XliffFile) it.next();
            if (f.getFileID() == fileID) {
                return f;
            }
        }
        return null;
    }

    public XliffFile getCurrentFile() {
        return currentFile;
    }

    public boolean setCurrentFile(XliffFile file) {
        boolean change = file != currentFile;
        currentFile = file;
        return change;
    }

    /**
     * Makes the file with this id current; true when that changed the current file.
     */
    public boolean setCurrentFile(int fileID) {
        XliffFile f = getFile(fileID);
        if (f == null || f == currentFile) {
            return false;
        }
        currentFile = f;
        return true;
    }

    public boolean isCurrentFile(int fileID) {
        return currentFile != null && currentFile.getFileID() == fileID;
    }

    public XliffView getView() {
        return view;
    }

    public void setView(XliffView view) {
        this.view = view;
    }

    public XliffWorkflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(XliffWorkflow workflow) {
        this.workflow = workflow;
    }

    /**
     * The resume position, kept as lc:last-id in the program's own files.
     */
    public String getLastID() {
        String id = getAttribute("lc:last-id");
        return id != null ? id : lastID;
    }

    public void setLastID(String id) {
        lastID = id;
        if (getAttribute("xmlns:lc") != null) {
            setAttribute("lc:last-id", id);
        }
    }

    /**
     * "true" when the files were glued into one document, "false" when not, null when unknown.
     */
    public String getGlueMode() {
        return getAttribute("lc:glue");
    }

    public void setGlueMode(String mode) {
        if (getAttribute("xmlns:lc") != null) {
            setAttribute("lc:glue", mode);
        }
    }

    public void setSegmentSeparator(String separator) {
        segmentSeparator = separator;
    }

    /**
     * The tool format, or for the program's own and plain files the datatype of the current
     * file, "Text" for plain text and clipboard sessions.
     */
    public String getFormat() {
        if (isStudioXLIFF) {
            return "SDLXLIFF";
        } else if (isMQXLIFF) {
            return "MQXLIFF";
        } else if (isMXLIFF) {
            return "MXLIFF";
        } else if (isTXLIFF) {
            return "TXLF";
        } else if (isPO) {
            return "PO";
        }
        String dt = currentFile == null ? null : currentFile.getAttribute("datatype");
        if (dt == null || dt.equals("plaintext") || dt.equals("x-clipboard") || dt.equals("x-auto")) {
            return "Text";
        }
        return dt;
    }

    /**
     * Sets the segment parsers' project type: 3 for files of other tools (locked tags, CDATA),
     * else 0.
     */
    public void setFormat() {
        AppPreferences.projectType = isExternalToolXLIFF ? 3 : 0;
    }

    /**
     * Takes the document's languages as the session languages.
     */
    public void setLangEnvironment(String src, String trg) {
        AppPreferences.langCode1 = src;
        AppPreferences.langCode2 = trg;
    }

    /**
     * Records a result for the unit: 1 checked (a signed-off target, or the tool's own confirmed
     * mark), 2 passed (approved="yes"), 3 failed (approved="no"), 4 locked.
     */
    public void setStatus(XLIFFUnit tu, int status) {
        saved = false;
        if (status == 4) {
            tu.setLock(true, isCrackerXLIFF);
            return;
        }
        if (status == 1) {
            XMLElement t = tu.getTarget();
            tu.getAttributes().remove("approved");
            if (isMXLIFF) {
                tu.setAttribute("m:confirmed", "1");
            } else if (isMQXLIFF) {
                tu.setAttribute("mq:status", "ManuallyConfirmed");
            } else if (isStudioXLIFF) {
                tu.setSDLStatus("Translated");
            } else if (t != null) {
                t.setAttribute("state", "signed-off");
            }
        } else if (status == 2) {
            tu.setAttribute("approved", "yes");
        } else if (status == 3) {
            tu.setAttribute("approved", "no");
        }
        tu.setState(status);
    }

    /**
     * After a unit is written: with propagate (and the unit's own propagation on), its target
     * goes to the other units with the same source that are not locked or checked, or only to
     * the later ones when propagation is forward only.
     */
    public void addToMemory(String source, XLIFFUnit tu, boolean propagate, boolean store) {
        saved = false;
        XMLElement target = tu.getTarget();
        if (!propagate || !tu.propagate || target == null || tu.getTargetText().length() == 0) {
            return;
        }
        boolean after = false;
        for (Iterator it = getUnits().iterator(); it.hasNext();) {
            XLIFFUnit u = (XLIFFUnit) it.next();
            if (u == tu) {
                after = true;
                continue;
            }
            if (AppPreferences.propagateForwardOnly && !after) {
                continue;
            }
            if (u.locked || !u.propagate || u.getState() == 1 || !source.equals(u.getSourceText())) {
                continue;
            }
            u.setTarget(copy(target));
            u.repetition = true;
            tu.repetition = true;
        }
    }

    private static XMLElement copy(XMLElement elem) {
        XMLElement c = "!CDATA".equals(elem.getName()) ? new CDATA() : new DefaultXMLElement();
        c.setName(elem.getName());
        for (Iterator it = elem.getAttributes().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            c.setAttribute(e.getKey().toString(), String.valueOf(e.getValue()));
        }
        for (Iterator it = elem.getChildren().iterator(); it.hasNext();) {
            Object o = it.next();
            c.addChild(o instanceof XMLElement ? copy((XMLElement) o) : o);
        }
        return c;
    }

    /**
     * Opens a unit the way the session does ("#N", "#-1" next, "#-2" previous).
     */
    public void edit(String s) {
        MainClass.getMainView().getProjectView().getProject().edit(s);
    }
}
