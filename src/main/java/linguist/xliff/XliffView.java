/*
 * The view of one XLIFF document in the "Memory" pane. It keeps which units are walked (a
 * filtered list, the glued list of all files, or the current file's own units) and the index of
 * the unit in view, and renders them as an HTML table of phrase | translation built from the
 * ui/HTMLFormat fragments. Each unit's texts are links "#index": a click opens the unit, a hover
 * shows its tooltip (getUnitInView). A page holds AppPreferences.pagesize units: 100 normally, 1
 * while auto flash or a test shows one unit at a time. AppPreferences.hideColumn 1 hides the
 * translation and 2 the phrase; in a test the answer column stays hidden until an answer is given.
 * The HTML reaches the pane through ProjectView.showProjectMessage.
 */
package linguist.xliff;

import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.ProjectView;
import linguist.ui.HTMLFormat;

public class XliffView {

    /**
     * The window whose Memory pane shows the views; set by every new Project.
     */
    private static MainView topui;

    private final XLIFF xliff;
    private XliffMenu menu;
    private List filteredUnits;
    private List gluedUnits;
    private int currentIndex = -1;
    private boolean lastTU;
    private String searchText;
    private String replaceText;

    public XliffView(XLIFF xliff) {
        this.xliff = xliff;
    }

    public static void setMainView(MainView mv) {
        topui = mv;
    }

    /**
     * Built on first use, after Project.setXLIFF, because the menu captures the project's XLIFF.
     */
    public XliffMenu getMenu() {
        if (menu == null && topui != null) {
            menu = new XliffMenu(topui, topui.getProjectView().getProject());
        }
        return menu;
    }

    public List getFilteredUnits() {
        return filteredUnits;
    }

    public void setFilteredUnits(List units) {
        filteredUnits = units;
    }

    public List getGluedUnits() {
        return gluedUnits;
    }

    public void setGluedUnits(List units) {
        gluedUnits = units;
    }

    /**
     * The list walked by the workflow: filtered units, else glued units, else the current file's.
     */
    public List getUnits() {
        if (filteredUnits != null) {
            return filteredUnits;
        }
        if (gluedUnits != null) {
            return gluedUnits;
        }
        XliffFile file = xliff.getCurrentFile();
        if (file == null || file.getBody() == null) {
            return null;
        }
        return file.getBody().getTransUnits();
    }

    public int getCurrentTUIndex() {
        return currentIndex;
    }

    public void setCurrentTUIndex(int index) {
        currentIndex = index;
    }

    /**
     * The unit behind a link: id is the index in the walked list. Null when it is not one.
     */
    public XLIFFUnit getUnitInView(String id) {
        List units = getUnits();
        if (units == null || id == null) {
            return null;
        }
        int i;
        try {
            i = Integer.parseInt(id.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
        if (i < 0 || i >= units.size()) {
            return null;
        }
        Object o = units.get(i);
        return o instanceof XLIFFUnit ? (XLIFFUnit) o : null;
    }

    public void browseToUnit(int index) {
        currentIndex = index;
        refresh();
    }

    public void setLastTU(boolean last) {
        lastTU = last;
    }

    public void clearContents() {
        currentIndex = -1;
        setContent("", false);
    }

    /**
     * Remembers a search and its replacement for replaceBeforeEdit.
     */
    public void setReplace(String search, String replace) {
        searchText = search;
        replaceText = replace;
    }

    /**
     * Replaces the remembered search text in the unit's target text runs before it is edited.
     */
    public void replaceBeforeEdit(XLIFFUnit tu) {
        if (tu == null || searchText == null || searchText.isEmpty() || replaceText == null) {
            return;
        }
        linguist.XMLElement target = tu.getTarget();
        if (target == null) {
            return;
        }
        List children = target.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object o = children.get(i);
            if (o instanceof String) {
                children.set(i, ((String) o).replace(searchText, replaceText));
            }
        }
    }

    /**
     * Shows the given HTML in the Memory pane with the session styles; with unit true the page of
     * the unit in view follows it (the test instructions above the first unit).
     */
    public void setContent(String html, boolean unit) {
        show(unit ? html + table() : html);
    }

    /**
     * Renders the page of the walked units that holds the unit in view.
     */
    public void refresh() {
        show(table());
    }

    private void show(String html) {
        if (topui == null) {
            return;
        }
        ProjectView prview = topui.getProjectView();
        JTextPane pane = prview.getProjectPane();
        if (!(pane.getDocument() instanceof HTMLDocument)) {
            pane.setContentType("text/html");
        }
        String styles = AppPreferences.pagesize == 1 ? HTMLFormat.testStyles : HTMLFormat.projectStyles;
        if (styles == null) {
            styles = "";
        }
        // The styles go in through setText, which keeps them in the document's style sheet;
        // showProjectMessage then replaces the body.
        pane.setText(HTMLFormat.startHTML + styles + HTMLFormat.startBody + HTMLFormat.endHTML);
        if (prview.getProject() != null) {
            prview.showProjectMessage(html);
        }
    }

    private String table() {
        List units = getUnits();
        if (units == null || units.isEmpty()) {
            return "";
        }
        int size = units.size();
        int pagesize = AppPreferences.pagesize > 0 ? AppPreferences.pagesize : 100;
        int current = currentIndex;
        if (current >= size) {
            current = size - 1;
        }
        int from;
        if (current < 0) {
            from = pagesize == 1 ? 0 : ((size - 1) / pagesize) * pagesize;
        } else {
            from = (current / pagesize) * pagesize;
        }
        int to = Math.min(size, from + pagesize);
        boolean single = pagesize == 1;
        boolean hideLeft = AppPreferences.hideColumn == 2;
        boolean hideRight = AppPreferences.hideColumn == 1;
        if (AppPreferences.testMode) {
            XliffWorkflow flow = xliff.getWorkflow();
            boolean answered = flow != null && flow.getAnswerStatus() > 0;
            // The phrase is asked for in tests 1 and 2 and the translation in test 3.
            hideLeft = !answered && AppPreferences.testType != 3;
            hideRight = !answered && AppPreferences.testType == 3;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(single ? HTMLFormat.startGridAufoFlash : HTMLFormat.startGrid);
        for (int i = from; i < to; i++) {
            Object o = units.get(i);
            if (!(o instanceof XLIFFUnit)) {
                continue;
            }
            XLIFFUnit tu = (XLIFFUnit) o;
            boolean cur = i == current && !single;
            String link = "<a href=#" + i + ">";
            sb.append(HTMLFormat.sRow);
            if (!hideLeft) {
                sb.append(cur ? HTMLFormat.currentTUTargetRightCol : HTMLFormat.TULeftColumn);
                sb.append(link).append(toHTML(tu.getSourceText())).append("</a>");
                sb.append(HTMLFormat.eCol);
            }
            if (!hideRight) {
                String col;
                int state = tu.getState();
                if (cur) {
                    col = "<TD WIDTH=50% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
                } else if (state == 2) {
                    col = HTMLFormat.TUContentApprovedColumn;
                } else if (state == 3) {
                    col = HTMLFormat.TUContentRejectedColumn;
                } else {
                    col = HTMLFormat.TURightColumn;
                }
                sb.append(col);
                sb.append(link).append(toHTML(tu.getTargetText())).append("</a>");
                sb.append(HTMLFormat.eCol);
            }
            sb.append(HTMLFormat.eRow);
        }
        sb.append(HTMLFormat.endTable);
        return sb.toString();
    }

    /**
     * Called by ProjectView.showProjectMessage after new content: brings the unit in view into
     * sight.
     */
    public void viewTypeChanged() {
        if (topui == null || currentIndex < 0 || AppPreferences.pagesize == 1) {
            return;
        }
        JTextPane pane = topui.getProjectView().getProjectPane();
        if (!(pane.getDocument() instanceof HTMLDocument)) {
            return;
        }
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        String href = "#" + currentIndex;
        for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next()) {
            Object h = it.getAttributes().getAttribute(HTML.Attribute.HREF);
            if (h != null && href.equals(h.toString())) {
                topui.getProjectView().scrollToSegment(it.getStartOffset());
                return;
            }
        }
    }

    private static String toHTML(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
