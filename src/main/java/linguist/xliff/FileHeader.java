/*
 * The header element of a file. XLIFF 1.2 order is kept: skl first, then phase-group, then the
 * rest (tool, count-group, glossary, reference, note) in the order added.
 */
package linguist.xliff;

import java.util.List;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

public class FileHeader extends DefaultXMLElement {
    public FileHeader() {}

    public boolean isBlock() {
        return true;
    }

    /**
     * Sets or replaces the phase group, placed after the skeleton reference.
     */
    public void setPhaseGroup(PhaseGroup group) {
        group.setName("phase-group");
        if (replace("phase-group", group)) {
            return;
        }
        getChildren().add(getChildren("skl").isEmpty() ? 0 : 1, group);
    }

    /**
     * Sets or replaces the skeleton reference: skl with an external-file of that href.
     */
    public void setSkeletonReference(String path) {
        DefaultXMLElement skl = new DefaultXMLElement();
        skl.setName("skl");
        DefaultXMLElement ext = new DefaultXMLElement();
        ext.setName("external-file");
        ext.setAttribute("href", path);
        skl.addChild(ext);
        if (!replace("skl", skl)) {
            getChildren().add(0, skl);
        }
    }

    /**
     * The href of the skeleton's external file, or null.
     */
    String getSkeletonReference() {
        List list = getChildren("skl");
        if (list.isEmpty()) {
            return null;
        }
        List ext = ((XMLElement) list.get(0)).getChildren("external-file");
        return ext.isEmpty() ? null : ((XMLElement) ext.get(0)).getAttribute("href");
    }

    private boolean replace(String name, Object elem) {
        List list = getChildren(name);
        if (list.isEmpty()) {
            return false;
        }
        int i = getChildren().indexOf(list.get(0));
        getChildren().set(i, elem);
        return true;
    }
}
