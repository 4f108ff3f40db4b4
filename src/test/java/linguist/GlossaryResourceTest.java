/*
 * Covers a glossary resource built from a key=value description file of the kind written when a
 * glossary is added. It checks that the description yields the name and path, that entries are
 * written to the glossary file in the order they were added, and that a fresh resource reads them
 * back and searches them.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlossaryResourceTest {

    @TempDir
    Path dir;

    /** A description as NewResource writes it for a glossary (form GlossaryAddResource). */
    private String writeRes(File glossary) throws Exception {
        Path res = dir.resolve("Terms.res");
        // Each line is key=value; the separators chosen here give one entry per LF-ended line,
        // with a TAB between term and translation.
        Files.write(res, Arrays.asList("Type=Glossary", "Name=Terms", "Path=" + glossary.getPath(),
                "Entry word separator=TAB", "Entries separator=OS X/Unix", "Text delimiter=",
                "Read only=no", "Match case=no", "Priority=1"));
        return res.toString();
    }

    @Test
    void descriptionGivesNameAndPath() throws Exception {
        File glossary = dir.resolve("terms.txt").toFile();
        ResourceInfo info = new ResourceInfo(writeRes(glossary));
        assertEquals("Terms", info.getName());
        assertEquals(glossary.getPath(), info.getResourcePath());
    }

    @Test
    void glossaryWrittenReadAndSearched() throws Exception {
        File glossary = dir.resolve("terms.txt").toFile();
        // The glossary file is created empty before any resource is built over it.
        glossary.createNewFile();
        String res = writeRes(glossary);

        GlossaryResource g = new GlossaryResource(new ResourceInfo(res));
        g.addDirectEntry("house", "Haus");
        g.addDirectEntry("green house", "Gewächshaus");
        g.addDirectEntry("tree", "Baum");
        // The expected text shows entries saved in insertion order, each as term, TAB, translation
        // and LF.
        g.saveResourceOneThread();
        assertEquals("house\tHaus\ngreen house\tGewächshaus\ntree\tBaum\n", Files.readString(glossary.toPath()));

        GlossaryResource read = new GlossaryResource(new ResourceInfo(res));
        // The search runs on the event thread and is waited for, because it fills a Swing pane
        // that is read on the next line.
        SwingUtilities.invokeAndWait(() -> read.search("House", null));
        // With match case off, "House" finds both entries containing "house" but not "tree", each
        // shown as "term = translation" on its own line.
        assertEquals("house = Haus\ngreen house = Gewächshaus\n", read.getGlossaryPane().getText());
    }
}
