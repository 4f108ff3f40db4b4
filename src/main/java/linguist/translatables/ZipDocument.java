/*
 * Reads and writes the text parts of zipped documents (ODF content.xml, Word document.xml) and of
 * plain files: loadZipFile reads one entry, storeZipFile writes a copy of the zip with the named
 * entries replaced by new texts.
 */
package linguist.translatables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipDocument {

    public ZipDocument() {
    }

    private static Charset charset(String enc) {
        if (enc == null || enc.isEmpty()) {
            return StandardCharsets.UTF_8;
        }
        return Charset.forName(enc);
    }

    /**
     * The text of one entry of the zip, or null when it has no such entry.
     */
    public String loadZipFile(ZipFile zip, String entry, String enc) {
        ZipEntry e = zip.getEntry(entry);
        if (e == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), charset(enc));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes out as a copy of src in which each entry names[i] holds texts[i] (UTF-8); a failed
     * write is thrown to the caller.
     */
    public void storeZipFile(File out, ZipFile src, String[] names, String[] texts) throws IOException {
        try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            Enumeration<? extends ZipEntry> en = src.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                zout.putNextEntry(new ZipEntry(e.getName()));
                String text = null;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(e.getName())) {
                        text = texts[i];
                    }
                }
                if (text != null) {
                    zout.write(text.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream in = src.getInputStream(e)) {
                        in.transferTo(zout);
                    }
                }
                zout.closeEntry();
            }
        }
    }

    public String loadTextFile(File file, String enc) {
        try {
            return new String(Files.readAllBytes(file.toPath()), charset(enc));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void storeFile(File file, String text, String enc) {
        try {
            Files.write(file.toPath(), text.getBytes(charset(enc)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
