/*
 * Reads one XLIFF unit whose source and target hold an inline g pair and an empty x tag. Its
 * segments are turned into editor text with numbered placeholders, while maps record which element
 * each placeholder name stands for. XMLHelper.parseSegment must rebuild the segment from such text
 * unchanged, accept edited text, and refuse unknown or unclosed placeholders without touching the
 * unit. The remaining checks cover XMLHelper's tag counting, tag transfer, pipe replacement and
 * caret mapping on the same placeholder form.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

class XMLHelperTest {

    @TempDir
    Path dir;

    private XLIFFUnit unit;
    /**
     * Counter shared across recursive flatten calls; tests set it to -1 so the first name made is
     * x0.
     */
    private int tags;

    @BeforeEach
    void readUnit() throws Exception {
        // Format and project type are set before loading, since they are static preferences read
        // during the tests.
        AppPreferences.format = "XLIFF";
        AppPreferences.projectType = 0;
        Path p = dir.resolve("s.xlf");
        // The escaped &amp; and &lt;br&gt; must come back as & and <br> in the editor text.
        Files.write(p, ("<xliff version=\"1.2\" xmlns:lc=\"urn:languagecracker:lc\"><file original=\"d.html\"><body><trans-unit id=\"1\">"
                + "<source>Click <g id=\"1\">here</g> &amp; go<x id=\"2\" equiv-text=\"&lt;br&gt;\"/></source>"
                + "<target>Klicken <g id=\"1\">hier</g> &amp; los<x id=\"2\" equiv-text=\"&lt;br&gt;\"/></target>"
                + "</trans-unit></body></file></xliff>").getBytes(StandardCharsets.UTF_8));
        unit = (XLIFFUnit) XLIFF.load(p.toFile()).getUnits().get(0);
    }

    /** Editor text with numbered placeholders, as XliffWorkflow.getSourceElements/getTargetElements make it. */
    private String flatten(List list, LinkedHashMap map) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                XMLElement x = (XMLElement) o;
                // Pre-increment numbers elements in document order: in the target the g pair is x0
                // and the x tag x1.
                String name = "x" + (++tags);
                map.put(name, x);
                if (x.getName().equals("x")) {
                    // An x element is written self-closing with its equiv-text; any other element
                    // wraps its own flattened children.
                    sb.append("<" + name + " equiv-text=\"" + x.getAttribute("equiv-text") + "\"/>");
                } else {
                    sb.append("<" + name + ">" + flatten(x.getChildren(), map) + "</" + name + ">");
                }
            } else {
                // Text items are appended as they are, so the model's "&" appears unescaped.
                sb.append(o);
            }
        }
        return sb.toString();
    }

    @Test
    void segmentFlattenedAndParsedBackIsTheSame() {
        LinkedHashMap smap = new LinkedHashMap();
        LinkedHashMap tmap = new LinkedHashMap();
        // The counter is reset per segment so source and target both number from x0, each with its
        // own map.
        tags = -1;
        String source = flatten(unit.getSource().getChildren(), smap);
        tags = -1;
        String target = flatten(unit.getTarget().getChildren(), tmap);
        assertEquals("Klicken <x0>hier</x0> & los<x1 equiv-text=\"<br>\"/>", target);
        String sxml = unit.getSource().getXMLFormat();
        String txml = unit.getTarget().getXMLFormat();

        // Parsing the unchanged texts back must yield exactly the XML that was read.
        assertTrue(XMLHelper.parseSegment(unit.getTarget(), smap, tmap, target, true));
        assertTrue(XMLHelper.parseSegment(unit.getSource(), smap, tmap, source, false));
        assertEquals(txml, unit.getTarget().getXMLFormat());
        assertEquals(sxml, unit.getSource().getXMLFormat());

        // "<x1/>" without equiv-text still gets its attributes back from the map, while the
        // unknown "<klicken>" becomes escaped text.
        assertTrue(XMLHelper.parseSegment(unit.getTarget(), smap, tmap, "Bitte <x0>hier</x0> <klicken><x1/>", true));
        assertEquals("<target>Bitte <g id=\"1\">hier</g> &lt;klicken&gt;<x id=\"2\" equiv-text=\"&lt;br&gt;\"/></target>",
                unit.getTarget().getXMLFormat());
    }

    @Test
    void unknownOrBrokenTagIsRefusedAndLeavesTheUnit() {
        LinkedHashMap smap = new LinkedHashMap();
        LinkedHashMap tmap = new LinkedHashMap();
        tags = -1;
        flatten(unit.getSource().getChildren(), smap);
        String txml = unit.getTarget().getXMLFormat();
        // x7 is not in either map, and the second text leaves x0 unclosed; both are refused, and
        // the target keeps its XML.
        assertFalse(XMLHelper.parseSegment(unit.getTarget(), smap, tmap, "Klicken <x0>hier</x0><x7/>", true));
        assertFalse(XMLHelper.parseSegment(unit.getTarget(), smap, tmap, "Klicken <x0>hier", true));
        assertEquals(txml, unit.getTarget().getXMLFormat());
    }

    @Test
    void tagRules() {
        String s = "Click <x0>here</x0> now<x1 equiv-text=\"<br>\"/>";
        // The x0 pair counts as one tag and x1 as another: 2.
        assertEquals(2, XMLHelper.countTags(s));
        assertFalse(XMLHelper.hasStringContent("<x0></x0> <x1/>"));
        // The x0 pair, missing from the target, is appended after the target's own text.
        assertEquals("Jetzt<x1 equiv-text=\"<br>\"/><x0></x0>", XMLHelper.tansferMissingTags(s, "Jetzt<x1 equiv-text=\"<br>\"/>"));
        // Pipes are replaced in order by the source's tags: the first two become the x0 pair
        // around "hier", the third becomes x1.
        assertEquals("Klick <x0>hier</x0> jetzt<x1 equiv-text=\"<br>\"/>", XMLHelper.replacePipesWithTags(s, "Klick |hier| jetzt|"));
        // a caret after "Click he" is found again in the text with other tag numbers
        int pos = XMLHelper.getSplitPostion(s.substring(0, 12));
        assertEquals("Click <x3>he", "Click <x3>here</x3>".substring(0, XMLHelper.setSplitPostion("Click <x3>here</x3>", pos)));
    }
}
