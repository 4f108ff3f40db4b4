/*
 * Builds a session XLIFF in memory the way the application does, adds states, a note, an
 * alternative translation, contexts and last IDs, then saves it, loads it back and compares the
 * whole XML and each field. A second test loads XLIFF from other tools: one with a translation
 * tool's namespace, a .po original, a translate="no" unit and CDATA, and one with no namespace and
 * its unit inside a group. It checks the tool flags the loader sets and that the units still read
 * correctly.
 */
package linguist.xliff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

class XLIFFTest {

    @TempDir
    Path dir;

    /** A session as ProjectView.createProject and XliffMenu.createFile build it, with units. */
    private XLIFF session() {
        XLIFF xliff = new XLIFF();
        // The reloaded file must bring this flag back, as sessionWrittenAndReadKeepsEverything
        // asserts.
        xliff.isCrackerXLIFF = true;
        xliff.setName("xliff");
        xliff.setAttribute("version", "1.2");
        xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
        xliff.setAttribute("xmlns:lc", "urn:languagecracker:lc");
        xliff.setAttribute("xmlns:text", "urn:languagecracker:text");
        // Each element gets its tag name through setName.
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", "Session");
        file.setAttribute("datatype", "x-clipboard");
        FileHeader header = new FileHeader();
        header.setName("header");
        file.setHeader(header);
        PhaseGroup pg = new PhaseGroup();
        pg.setName("phase-group");
        DefaultXMLElement phase = new DefaultXMLElement();
        phase.setName("phase");
        phase.setAttribute("phase-name", "Default");
        pg.addChild(phase);
        header.setPhaseGroup(pg);
        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);
        xliff.addChild(file);
        // The second source tests escaping of &, quotes and <, with an empty target; the third
        // target holds a newline.
        String[][] texts = { { "Good morning", "Guten Morgen" }, { "Tom & \"Jerry\" <3", "" }, { "Thanks", "Danke\n!" } };
        for (int i = 0; i < texts.length; i++) {
            // The static unit counter is pre-incremented, giving each unit made a new running
            // number.
            XLIFFUnit tu = new XLIFFUnit(xliff.getID(), file.getFileID(), ++XLIFF.unitCounter, 0);
            tu.setAttribute("id", Integer.toString(i + 1));
            DefaultXMLElement s = new DefaultXMLElement();
            s.setName("source");
            s.setContent(0, texts[i][0]);
            tu.setSource(s);
            DefaultXMLElement t = new DefaultXMLElement();
            t.setName("target");
            t.setContent(0, texts[i][1]);
            tu.setTarget(t);
            body.addTransUnit(tu);
        }
        return xliff;
    }

    @Test
    void sessionWrittenAndReadKeepsEverything() throws Exception {
        XLIFF xliff = session();
        List units = xliff.getUnits();
        XLIFFUnit tu1 = (XLIFFUnit) units.get(0);
        XLIFFUnit tu3 = (XLIFFUnit) units.get(2);
        // States 2, 3 and 1 are given to the three units and must be read back as such.
        xliff.setStatus(tu1, 2);
        xliff.setStatus((XLIFFUnit) units.get(1), 3);
        xliff.setStatus(tu3, 1);
        DefaultXMLElement note = new DefaultXMLElement();
        note.setName("note");
        note.setContent(0, "greeting");
        tu1.addChild(note);
        AltTrans alt = new AltTrans();
        alt.setName("alt-trans");
        DefaultXMLElement old = new DefaultXMLElement();
        old.setName("target");
        old.setContent(0, "Morgen");
        alt.addChild(old);
        tu1.addChild(alt);
        // Both contexts land in one context group; the second is read back with type "ai".
        tu1.addContext("user", "When do I say it?");
        tu1.addContext("ai", "Before **noon**.");
        // Last IDs on the document and on the file, and the glue mode, are all written and read
        // back.
        xliff.setLastID("2");
        xliff.getCurrentFile();
        ((XliffFile) xliff.getFiles().get(0)).setLastID("1");
        xliff.setGlueMode("false");
        String path = dir.resolve("Session.xlf").toString();
        xliff.save(path);

        XLIFF read = XLIFF.load(new File(path));
        // Comparing the whole XML checks escaping, notes, alt-trans and contexts in one step
        // before the single fields.
        assertEquals(xliff.getXMLFormat(), read.getXMLFormat());
        assertTrue(read.isCrackerXLIFF);
        assertFalse(read.isExternalToolXLIFF);
        assertEquals("2", read.getLastID());
        assertEquals("false", read.getGlueMode());
        XliffFile file = read.getCurrentFile();
        assertEquals("1", file.getLastID());
        List runits = file.getBody().getTransUnits();
        assertEquals(3, runits.size());
        XLIFFUnit r1 = (XLIFFUnit) runits.get(0);
        XLIFFUnit r2 = (XLIFFUnit) runits.get(1);
        XLIFFUnit r3 = (XLIFFUnit) runits.get(2);
        // Loading links each unit to the next through nextTU.
        assertEquals(r2, r1.nextTU);
        assertEquals("Guten Morgen", r1.getTargetText());
        assertEquals("Tom & \"Jerry\" <3", r2.getSourceText());
        assertEquals("Danke\n!", r3.getTargetText());
        assertEquals(2, r1.getState());
        assertEquals(3, r2.getState());
        assertEquals(1, r3.getState());
        assertEquals("greeting", ((XMLElement) r1.getNotes().get(0)).getContent(0));
        assertEquals("Morgen", ((AltTrans) r1.getAltTrans().get(0)).getTargetText());
        List ctx = ((ContextGroup) r1.getContextGroups().get(0)).getContexts();
        assertEquals("ai", ((XMLElement) ctx.get(1)).getAttribute("context-type"));
        assertEquals("Before **noon**.", ((XMLElement) ctx.get(1)).getContent(0));
    }

    @Test
    void otherToolsFilesGetTheirFlags() throws Exception {
        Path p = dir.resolve("a.sdlxliff");
        // The sdl namespace, the filter datatype and the .po original set the Studio, external
        // tool and PO flags.
        Files.write(p, ("<?xml version=\"1.0\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\""
                + " xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\"><file original=\"a.po\" datatype=\"x-sdlfilterframework2\">"
                + "<body><trans-unit id=\"1\" translate=\"no\"><source>A<![CDATA[<b>]]></source></trans-unit></body></file></xliff>")
                .getBytes(StandardCharsets.UTF_8));
        XLIFF sdl = XLIFF.load(p.toFile());
        assertTrue(sdl.isStudioXLIFF && sdl.isExternalToolXLIFF && sdl.isPO);
        assertFalse(sdl.isCrackerXLIFF || sdl.isUnknownXLIFF || sdl.isMQXLIFF);
        XLIFFUnit tu = (XLIFFUnit) sdl.getUnits().get(0);
        assertFalse(tu.translate);
        // CDATA stays a separate content item after "A" and is written back unchanged.
        assertTrue(tu.getSource().getContent(1) instanceof CDATA);
        assertTrue(sdl.getXMLFormat().contains("<source>A<![CDATA[<b>]]></source>"));

        // The same path is rewritten with no namespace and the unit inside a group, which loads as
        // an unknown external tool file.
        Files.write(p, ("<xliff version=\"1.2\"><file original=\"b\"><body><group><trans-unit id=\"g\"><source>S</source>"
                + "</trans-unit></group></body></file></xliff>").getBytes(StandardCharsets.UTF_8));
        XLIFF other = XLIFF.load(p.toFile());
        assertTrue(other.isExternalToolXLIFF && other.isUnknownXLIFF);
        // units inside groups are walked like the others
        assertEquals("S", ((XLIFFUnit) other.getUnits().get(0)).getSourceText());
    }
}
