/*
 * Maps document formats and file extensions to XLIFF datatype values.
 */
package linguist;

public class FormatChooser {

    private static final String[][] TYPES = {
        {".txt", "plaintext"}, {".htm", "html"}, {".html", "html"}, {".xhtml", "html"}, {".xml", "xml"},
        {".rtf", "rtf"}, {".po", "po"}, {".properties", "javapropertyresourcebundle"}, {".docx", "x-docx"},
        {".odt", "x-odt"}, {".xlsx", "x-xlsx"}, {".ods", "x-ods"}, {".pptx", "x-pptx"}, {".odp", "x-odp"},
        {".srt", "x-srt"}, {".csv", "x-csv"}, {".md", "plaintext"}};

    /**
     * The datatype of a format name such as "Text", "HTML" or "Word"; x-auto when unknown.
     */
    public static String getDataType(String format) {
        if (format == null) {
            return "x-auto";
        }
        String f = format.toLowerCase();
        if (f.startsWith("text")) {
            return "plaintext";
        }
        if (f.contains("html")) {
            return "html";
        }
        if (f.contains("word") || f.contains("docx")) {
            return "x-docx";
        }
        if (f.contains("powerpoint") || f.contains("pptx")) {
            return "x-pptx";
        }
        if (f.contains("xml")) {
            return "xml";
        }
        for (String[] t : TYPES) {
            if (f.contains(t[0].substring(1))) {
                return t[1];
            }
        }
        return "x-auto";
    }

    /**
     * The datatype of an extension such as ".html"; x-auto when unknown.
     */
    public static String getDataTypeForExtension(String ext) {
        if (ext == null) {
            return "x-auto";
        }
        String e = ext.toLowerCase();
        for (String[] t : TYPES) {
            if (t[0].equals(e)) {
                return t[1];
            }
        }
        return "x-auto";
    }
}
