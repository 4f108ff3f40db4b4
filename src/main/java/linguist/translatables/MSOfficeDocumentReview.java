/*
 * Word (.docx) review of a session. exportForReview writes a copy of the loaded layout document
 * whose body is a table with one row a unit: number, phrase, translation (and notes). The reviewer
 * edits the translation column; importToProject reads such a document back and puts each row's
 * translation into the unit of that number. A .docx is a zip whose text is word/document.xml.
 */
package linguist.translatables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.Project;
import linguist.XMLElement;
import linguist.XMLHelper;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

public class MSOfficeDocumentReview {

    private static final String DOCUMENT = "word/document.xml";

    private MainView topui;
    private File file;
    private String documentXML;

    public MSOfficeDocumentReview() {
    }

    public void setMainView(MainView topui) {
        this.topui = topui;
    }

    /**
     * Loads the document.xml of a .docx file.
     */
    public void loadFile(File f, String name, String enc, Object filters) {
        file = f;
        try (ZipFile zip = new ZipFile(f)) {
            documentXML = new ZipDocument().loadZipFile(zip, DOCUMENT, enc);
        } catch (IOException ex) {
            ex.printStackTrace();
            documentXML = null;
        }
    }

    private static List<XLIFFUnit> units(Project project) {
        List<XLIFFUnit> list = new ArrayList<>();
        XLIFF xliff = project == null ? null : project.getXLIFF();
        if (xliff == null) {
            return list;
        }
        list.addAll(xliff.getUnits());
        return list;
    }

    /**
     * Writes the review document to path, built on the loaded layout.
     */
    public boolean exportForReview(Project project, String path, boolean notes) {
        if (documentXML == null) {
            return false;
        }
        StringBuilder t = new StringBuilder("<w:tbl><w:tblPr><w:tblW w:w=\"5000\" w:type=\"pct\"/></w:tblPr>");
        int n = 1;
        for (XLIFFUnit tu : units(project)) {
            t.append("<w:tr>").append(cell(Integer.toString(n++))).append(cell(tu.getSourceText())).append(cell(tu.getTargetText()));
            if (notes) {
                StringBuilder ns = new StringBuilder();
                List nl = tu.getNotes();
                if (nl != null) {
                    for (Object o : nl) {
                        if (o instanceof XMLElement && ((XMLElement) o).getContent(0) != null) {
                            ns.append(((XMLElement) o).getContent(0)).append(' ');
                        }
                    }
                }
                t.append(cell(ns.toString().trim()));
            }
            t.append("</w:tr>");
        }
        t.append("</w:tbl><w:p/>");
        int b = documentXML.indexOf("<w:body>");
        int e = documentXML.lastIndexOf("<w:sectPr");
        if (e == -1) {
            e = documentXML.lastIndexOf("</w:body>");
        }
        if (b == -1 || e == -1) {
            return false;
        }
        String xml = documentXML.substring(0, b + 8) + t + documentXML.substring(e);
        try (ZipFile zip = new ZipFile(file)) {
            new ZipDocument().storeZipFile(new File(path), zip, new String[]{DOCUMENT}, new String[]{xml});
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static String cell(String text) {
        return "<w:tc><w:p><w:r><w:t xml:space=\"preserve\">" + XMLHelper.resolveXMLEntities(text == null ? "" : text)
                + "</w:t></w:r></w:p></w:tc>";
    }

    /**
     * Puts the translations of the loaded review document into the session's units.
     */
    public boolean importToProject(Project project) {
        if (documentXML == null) {
            return false;
        }
        List<XLIFFUnit> list = units(project);
        Matcher row = Pattern.compile("<w:tr[ >].*?</w:tr>", Pattern.DOTALL).matcher(documentXML);
        Pattern cellP = Pattern.compile("<w:tc[ >].*?</w:tc>", Pattern.DOTALL);
        Pattern textP = Pattern.compile("<w:t(?: [^>]*)?>(.*?)</w:t>", Pattern.DOTALL);
        boolean any = false;
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher c = cellP.matcher(row.group());
            while (c.find()) {
                StringBuilder sb = new StringBuilder();
                Matcher t = textP.matcher(c.group());
                while (t.find()) {
                    sb.append(t.group(1));
                }
                cells.add(sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
            }
            if (cells.size() < 3) {
                continue;
            }
            int n;
            try {
                n = Integer.parseInt(cells.get(0).trim());
            } catch (NumberFormatException ex) {
                continue;
            }
            if (n < 1 || n > list.size()) {
                continue;
            }
            XLIFFUnit tu = list.get(n - 1);
            XMLElement target = tu.getTarget();
            if (target == null) {
                target = new DefaultXMLElement();
                target.setName("target");
                tu.setTarget(target);
            }
            target.getChildren().clear();
            target.setContent(0, cells.get(2));
            any = true;
        }
        if (any) {
            project.getXLIFF().saved = false;
            if (topui != null) {
                project.refreshView();
            }
        }
        return any;
    }
}
