/*
 * A trans-unit: source and target elements, notes, alt-trans and context groups among its
 * children, plus the ids that place it in the session (project, file, global unit id) and the
 * flags the workflow reads. The reader calls init() once the unit is read, which takes the flags
 * from the attributes: approved="yes" is a passed unit (state 2), approved="no" a failed one (3),
 * a signed-off target (or the tools' own confirmed marks) a checked one (1). The program keeps
 * its own marks in lc: attributes (lc:locked, lc:propagate, lc:match, lc:match-type), written
 * only when the caller asks to store them.
 */
package linguist.xliff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import linguist.DefaultXMLElement;
import linguist.XMLElement;
import linguist.XMLHelper;

public class XLIFFUnit extends DefaultXMLElement {

    public XLIFFUnit nextTU;
    public XLIFFUnit previousTU;
    public boolean current;
    public boolean locked;
    public boolean translate = true;
    public boolean repetition;
    public boolean number;
    public boolean first;
    public boolean edited;
    public boolean propagate = true;
    public boolean bookmark;
    public int missed;

    private int projectID;
    private int fileID;
    private int unitID;
    private int unitNumber;
    /**
     * 0 a unit of the file or a split part, 1 a temporary (virtual) join of units.
     */
    private final int kind;
    private int state;
    private int match;
    private int matchType;
    private boolean joined;
    private String segmentUnconfirmed;
    private String incorrectAnswer;
    private List notes = new ArrayList();

    public XLIFFUnit(int projectID, int fileID, int unitID, int kind) {
        this.projectID = projectID;
        this.fileID = fileID;
        this.unitID = unitID;
        this.kind = kind;
        setName("trans-unit");
    }

    public boolean isBlock() {
        return true;
    }

    /**
     * Notes (and the comment elements of the mq:comments / comments containers) also go to the
     * note list.
     */
    public void addChild(Object o) {
        super.addChild(o);
        if (o instanceof XMLElement) {
            String n = ((XMLElement) o).getName();
            if (n.equals("note") || n.equals("gs4tr:note")) {
                notes.add(o);
            } else if (n.equals("mq:comments")) {
                notes.addAll(((XMLElement) o).getChildren("mq:comment"));
            } else if (n.equals("comments")) {
                notes.addAll(((XMLElement) o).getChildren("comment"));
            }
        }
    }

    public void removeChild(Object o) {
        super.removeChild(o);
        notes.remove(o);
    }

    /**
     * Takes the flags from the attributes of the unit and its target, after reading.
     */
    void init() {
        translate = !"no".equals(getAttribute("translate"));
        bookmark = "true".equals(getAttribute("property:bookmark"));
        locked = "yes".equals(getAttribute("lc:locked")) || "locked".equals(getAttribute("mq:locked"));
        propagate = !"no".equals(getAttribute("lc:propagate"));
        match = toInt(getAttribute("lc:match"));
        matchType = toInt(getAttribute("lc:match-type"));
        if (getAttribute("mq:percent") != null) {
            match = toInt(getAttribute("mq:percent"));
            matchType = 1;
        }
        String approved = getAttribute("approved");
        XMLElement t = getTarget();
        String conf = null;
        List defs = getChildren("sdl:seg-defs");
        if (!defs.isEmpty()) {
            List segs = ((XMLElement) defs.get(0)).getChildren("sdl:seg");
            if (!segs.isEmpty()) {
                conf = ((XMLElement) segs.get(0)).getAttribute("conf");
            }
        }
        if ("yes".equals(approved)) {
            state = 2;
        } else if ("no".equals(approved)) {
            state = 3;
        } else if ((t != null && "signed-off".equals(t.getAttribute("state"))) || "1".equals(getAttribute("m:confirmed"))
                || "ManuallyConfirmed".equals(getAttribute("mq:status")) || "Translated".equals(conf)
                || (conf != null && conf.startsWith("Approved"))) {
            state = 1;
        }
        String s = getSourceText().trim();
        number = s.length() > 0 && s.matches("[\\d\\s.,:;%+\\-/()]*\\d[\\d\\s.,:;%+\\-/()]*");
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The text of elem's descendants; without all, the native code inside bpt, ept, it, ph and ut
     * is left out.
     */
    static String getText(XMLElement elem, boolean all) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = elem.getChildren().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                XMLElement x = (XMLElement) o;
                String n = x.getName();
                if (all || !(n.equals("bpt") || n.equals("ept") || n.equals("it") || n.equals("ph") || n.equals("ut"))) {
                    sb.append(getText(x, all));
                }
            } else if (o != null) {
                sb.append(o);
            }
        }
        return sb.toString();
    }

    public int getProjectID() {
        return projectID;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int id) {
        fileID = id;
    }

    public int getUnitID() {
        return unitID;
    }

    public int getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(int n) {
        unitNumber = n;
    }

    public XMLElement getSource() {
        return getChild("source");
    }

    public XMLElement getTarget() {
        return getChild("target");
    }

    /**
     * Replaces the source, or puts it first.
     */
    public void setSource(XMLElement source) {
        XMLElement old = getSource();
        if (old != null) {
            getChildren().set(getChildren().indexOf(old), source);
        } else {
            getChildren().add(0, source);
        }
    }

    /**
     * Replaces the target, or puts it after the source.
     */
    public void setTarget(XMLElement target) {
        XMLElement old = getTarget();
        if (old != null) {
            getChildren().set(getChildren().indexOf(old), target);
        } else {
            getChildren().add(getChildren().indexOf(getSource()) + 1, target);
        }
    }

    public String getSourceText() {
        XMLElement s = getSource();
        return s == null ? "" : getText(s, false);
    }

    public String getTargetText() {
        XMLElement t = getTarget();
        return t == null ? "" : getText(t, false);
    }

    /**
     * All text of the source, native code included.
     */
    public String getSourceString() {
        XMLElement s = getSource();
        return s == null ? "" : getText(s, true);
    }

    public String getTargetString() {
        XMLElement t = getTarget();
        return t == null ? "" : getText(t, true);
    }

    /**
     * The target's content as XML markup.
     */
    public String getTargetXMLText() {
        XMLElement t = getTarget();
        StringBuilder sb = new StringBuilder();
        if (t != null) {
            for (Iterator it = t.getChildren().iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof XMLElement) {
                    sb.append(((XMLElement) o).getXMLFormat());
                } else if (o != null) {
                    sb.append(o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 0 none, 1 checked, 2 passed (approved), 3 failed.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMatch() {
        return match;
    }

    /**
     * 1 memory match, 2 and 3 automatic, 5 edited.
     */
    public int getMatchType() {
        return matchType;
    }

    public void setMatch(int score, int type, boolean store) {
        match = score;
        matchType = type;
        if (store) {
            setAttribute("lc:match", Integer.toString(score));
            setAttribute("lc:match-type", Integer.toString(type));
        }
    }

    public void removeMatch(boolean store) {
        match = 0;
        matchType = 0;
        if (store) {
            getAttributes().remove("lc:match");
            getAttributes().remove("lc:match-type");
        }
    }

    public void setLock(boolean lock, boolean store) {
        locked = lock;
        if (store) {
            if (lock) {
                setAttribute("lc:locked", "yes");
            } else {
                getAttributes().remove("lc:locked");
            }
        }
    }

    public void setPropagation(boolean prop, boolean store) {
        propagate = prop;
        if (store) {
            if (prop) {
                getAttributes().remove("lc:propagate");
            } else {
                setAttribute("lc:propagate", "no");
            }
        }
    }

    /**
     * Marks the unit as part of a temporary join.
     */
    public void join(boolean join) {
        joined = join;
    }

    public String getSegmentUnconfirmed() {
        return segmentUnconfirmed;
    }

    public void setSegmentUnconfirmed(String s) {
        segmentUnconfirmed = s;
    }

    public void setIncorrectAnswer(String answer) {
        incorrectAnswer = answer;
    }

    /**
     * The live note list.
     */
    public List getNotes() {
        return notes;
    }

    public void setNotes(List notes) {
        this.notes = notes;
    }

    /**
     * Removes the note from the unit, its comment container and the note list.
     */
    public void removeNote(DefaultXMLElement note) {
        removeChild(note);
        List containers = getChildren("mq:comments");
        containers.addAll(getChildren("comments"));
        for (Iterator it = containers.iterator(); it.hasNext();) {
            ((XMLElement) it.next()).removeChild(note);
        }
    }

    public List getAltTrans() {
        return getChildren("alt-trans");
    }

    public List getContextGroups() {
        return getChildren("context-group");
    }

    /**
     * Adds a context of this type ("user" or "ai") with the text to the first context group,
     * which is made when there is none.
     */
    public void addContext(String type, String text) {
        List groups = getContextGroups();
        ContextGroup group;
        if (groups.isEmpty()) {
            group = new ContextGroup();
            group.setName("context-group");
            addChild(group);
        } else {
            group = (ContextGroup) groups.get(0);
        }
        DefaultXMLElement context = new DefaultXMLElement();
        context.setName("context");
        context.setAttribute("context-type", type);
        context.setContent(0, text);
        group.addChild(context);
    }

    /**
     * The contexts as HTML for a tooltip, one paragraph each; empty when there are none.
     */
    public String getContext() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = getContextGroups().iterator(); it.hasNext();) {
            List ctxs = ((ContextGroup) it.next()).getContexts();
            for (Iterator ic = ctxs.iterator(); ic.hasNext();) {
                String c = getText((XMLElement) ic.next(), true);
                if (c.length() > 0) {
                    sb.append("<p>").append(XMLHelper.resolveXMLEntities(c).replace("\n", "<br>")).append("</p>");
                }
            }
        }
        if (sb.length() == 0) {
            return "";
        }
        return "<html><body style='width:400px'>" + sb + "</body></html>";
    }

    /**
     * Wraps the target's content in the SDL comment marker.
     */
    public void setSDLComment(DefaultXMLElement mrk) {
        XMLElement t = getTarget();
        if (t != null) {
            List ch = t.getChildren();
            for (Iterator it = ch.iterator(); it.hasNext();) {
                mrk.addChild(it.next());
            }
            ch.clear();
            t.addChild(mrk);
        }
    }

    /**
     * Unwraps the SDL comment marker of the target and drops its comment definition from
     * doc-info.
     */
    public void removeMrkTagComment(XMLElement docInfo) {
        XMLElement t = getTarget();
        if (t == null) {
            return;
        }
        List ch = t.getChildren();
        for (int i = 0; i < ch.size(); i++) {
            Object o = ch.get(i);
            if (o instanceof XMLElement && "mrk".equals(((XMLElement) o).getName())
                    && "x-sdl-comment".equals(((XMLElement) o).getAttribute("mtype"))) {
                XMLElement mrk = (XMLElement) o;
                ch.remove(i);
                ch.addAll(i, mrk.getChildren());
                String cid = mrk.getAttribute("sdl:cid");
                for (Iterator it = docInfo.getChildren("cmt-defs").iterator(); it.hasNext();) {
                    XMLElement defs = (XMLElement) it.next();
                    for (Iterator id = defs.getChildren("cmt-def").iterator(); id.hasNext();) {
                        XMLElement def = (XMLElement) id.next();
                        if (cid != null && cid.equals(def.getAttribute("id"))) {
                            defs.removeChild(def);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Sets the SDL confirmation level ("Translated", "Draft") on the unit's segment definitions.
     */
    public void setSDLStatus(String conf) {
        for (Iterator it = getChildren("sdl:seg-defs").iterator(); it.hasNext();) {
            for (Iterator is = ((XMLElement) it.next()).getChildren("sdl:seg").iterator(); is.hasNext();) {
                ((XMLElement) is.next()).setAttribute("conf", conf);
            }
        }
    }

    /**
     * Each unit here is a whole trans-unit whose target is edited in place, so there is no
     * parent segment to copy the target into.
     */
    public void updateParentTargetSegment() {
    }
}
