/*
 * A file element: its header and body, the id its units carry (getFileID), and the session's
 * marks kept in the header (glossaries and references as external-file entries) and, in the
 * program's own files, the last position as the lc:last-id attribute.
 */
package linguist.xliff;

import java.util.Iterator;
import java.util.List;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

public class XliffFile extends DefaultXMLElement {

    private int fileID = -1;
    /**
     * The document holding this file, set when it is added to one.
     */
    XLIFF xliff;
    private String lastID;

    public XliffFile() {}

    public boolean isBlock() {
        return true;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int id) {
        fileID = id;
    }

    public FileHeader getHeader() {
        return (FileHeader) getChild("header");
    }

    /**
     * Sets or replaces the header, which comes first.
     */
    public void setHeader(FileHeader header) {
        FileHeader old = getHeader();
        if (old != null) {
            getChildren().set(getChildren().indexOf(old), header);
        } else {
            getChildren().add(0, header);
        }
    }

    public FileBody getBody() {
        return (FileBody) getChild("body");
    }

    public void setBody(FileBody body) {
        FileBody old = getBody();
        if (old != null) {
            getChildren().set(getChildren().indexOf(old), body);
        } else {
            addChild(body);
        }
    }

    /**
     * The file name part of the original attribute.
     */
    public String getShortName() {
        String o = getAttribute("original");
        if (o == null) {
            return null;
        }
        int i = Math.max(o.lastIndexOf('/'), o.lastIndexOf('\\'));
        return o.substring(i + 1);
    }

    /**
     * The unit id of the first unit, or -1 when the body has none.
     */
    public int getFirstTUID() {
        FileBody body = getBody();
        if (body == null || body.getTransUnits().isEmpty()) {
            return -1;
        }
        return ((XLIFFUnit) body.getTransUnits().get(0)).getUnitID();
    }

    public boolean hasTranslationUnits() {
        FileBody body = getBody();
        return body != null && !body.getTransUnits().isEmpty();
    }

    public String getLastID() {
        String id = getAttribute("lc:last-id");
        return id != null ? id : lastID;
    }

    /**
     * Kept as the lc:last-id attribute when the document declares the lc namespace.
     */
    public void setLastID(String id) {
        lastID = id;
        if (xliff != null && xliff.getAttribute("xmlns:lc") != null) {
            setAttribute("lc:last-id", id);
        }
    }

    /**
     * The source document: the skeleton reference of the header, or null.
     */
    public String getTranslatablePath() {
        FileHeader header = getHeader();
        return header == null ? null : header.getSkeletonReference();
    }

    /**
     * The text of the header's first note, or null.
     */
    public String getHeaderNote() {
        FileHeader header = getHeader();
        if (header == null) {
            return null;
        }
        List notes = header.getChildren("note");
        return notes.isEmpty() ? null : XLIFFUnit.getText((XMLElement) notes.get(0), true);
    }

    public void addGlossary(String href, String uid) {
        addExternal("glossary", href, uid);
    }

    public void removeGlossary(String href) {
        removeExternal("glossary", href, null);
    }

    public void addReference(String href, String uid) {
        addExternal("reference", href, uid);
    }

    public void removeReference(String href) {
        removeExternal("reference", href, null);
    }

    /**
     * The href of the reference with this uid, or null.
     */
    public String getReference(String uid) {
        FileHeader header = getHeader();
        if (header != null) {
            for (Iterator it = header.getChildren("reference").iterator(); it.hasNext();) {
                XMLElement ext = external((XMLElement) it.next());
                if (ext != null && uid.equals(ext.getAttribute("uid"))) {
                    return ext.getAttribute("href");
                }
            }
        }
        return null;
    }

    /**
     * Drops the document preview reference (uid "LibreOffice").
     */
    public void removeLibreOfficeReference() {
        removeExternal("reference", null, "LibreOffice");
    }

    /**
     * A header entry name/external-file(href, uid), replacing one with the same href.
     */
    private void addExternal(String name, String href, String uid) {
        FileHeader header = getHeader();
        if (header == null) {
            header = new FileHeader();
            header.setName("header");
            setHeader(header);
        }
        removeExternal(name, href, null);
        DefaultXMLElement entry = new DefaultXMLElement();
        entry.setName(name);
        DefaultXMLElement ext = new DefaultXMLElement();
        ext.setName("external-file");
        ext.setAttribute("href", href);
        if (uid != null) {
            ext.setAttribute("uid", uid);
        }
        entry.addChild(ext);
        header.addChild(entry);
    }

    private void removeExternal(String name, String href, String uid) {
        FileHeader header = getHeader();
        if (header == null) {
            return;
        }
        for (Iterator it = header.getChildren(name).iterator(); it.hasNext();) {
            XMLElement entry = (XMLElement) it.next();
            XMLElement ext = external(entry);
            if (ext != null && ((href != null && href.equals(ext.getAttribute("href")))
                    || (uid != null && uid.equals(ext.getAttribute("uid"))))) {
                header.removeChild(entry);
            }
        }
    }

    private static XMLElement external(XMLElement entry) {
        List list = entry.getChildren("external-file");
        return list.isEmpty() ? null : (XMLElement) list.get(0);
    }
}
