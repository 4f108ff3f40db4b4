/*
 * Helpers for segment text as the editor holds it: plain text with numbered placeholders for the
 * inline codes, <xN>...</xN> and <xN/> (also xtN for tracked changes and xntrN for hidden
 * placeables, optionally with attributes such as equiv-text), as XliffWorkflow writes them.
 * parseSegment turns such text back into an element's children through the maps of the original
 * elements; the other methods count, strip, move or mark the placeholders.
 */
package linguist;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHelper {

    /**
     * One placeholder: group 1 "/" for an end tag, group 2 the name (the map key), group 3 its
     * attributes, group 4 "/" for an empty tag.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "<(/?)((?:xntr|xt|x)\\d+)((?:\\s+[\\w:.-]+=\"[^\"]*\")*)\\s*(/?)>");

    /**
     * Rebuilds elem's children from editor text: the text outside the placeholders is escaped,
     * the whole is wrapped as an xtag0 document and parsed by the target handler (target true) or
     * the source handler, which look each placeholder up in smap and tmap. Returns false, leaving
     * elem as it was, when a tag is unknown or the tags do not nest.
     */
    public static boolean parseSegment(XMLElement elem, LinkedHashMap smap, LinkedHashMap tmap, String text, boolean target) {
        StringBuilder sb = new StringBuilder("<xtag0>");
        Matcher m = PLACEHOLDER.matcher(text);
        int last = 0;
        while (m.find()) {
            sb.append(resolveXMLEntities(text.substring(last, m.start())));
            sb.append('<').append(m.group(1)).append(m.group(2)).append(m.group(4)).append('>');
            last = m.end();
        }
        sb.append(resolveXMLEntities(text.substring(last)));
        sb.append("</xtag0>");
        DefaultHandler handler;
        if (target) {
            XMLTargetSegmentHandler h = new XMLTargetSegmentHandler();
            h.setParent(elem);
            h.setMaps(smap, tmap);
            handler = h;
        } else {
            XMLSourceSegmentHandler h = new XMLSourceSegmentHandler();
            h.setParent(elem);
            h.setMaps(smap, tmap);
            handler = h;
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(sb.toString())), handler);
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            return false;
        }
        return true;
    }

    /**
     * Removes all markup: "a <x0>b</x0>" gives "a b".
     */
    public static String parseTags(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("<[^<>]*>", "");
    }

    /**
     * Gives each placeholder in the document its own label showing the tag number, in font, in
     * the tag colour (the placeables colour for xntr tags).
     */
    public static void markTags(StyledDocument doc, Font font) {
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            return;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) {
            String name = m.group(2);
            JLabel label = new JLabel(name.replaceAll("\\D", ""));
            label.setFont(font);
            label.setOpaque(false);
            if (name.startsWith("xntr")) {
                label.setForeground(new Color(AppPreferences.placeablesColor));
            } else {
                label.setForeground(new Color(AppPreferences.tagColor));
            }
            SimpleAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setComponent(attr, label);
            doc.setCharacterAttributes(m.start(), m.end() - m.start(), attr, true);
        }
    }

    /**
     * Number of opening and empty placeholders.
     */
    public static int countTags(String s) {
        int n = 0;
        Matcher m = PLACEHOLDER.matcher(s);
        while (m.find()) {
            if (m.group(1).length() == 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when there is text other than whitespace outside the placeholders.
     */
    public static boolean hasStringContent(String s) {
        return PLACEHOLDER.matcher(s).replaceAll("").trim().length() > 0;
    }

    /**
     * Appends to the target, in source order, every source placeholder the target lacks.
     */
    public static String tansferMissingTags(String source, String target) {
        StringBuilder sb = new StringBuilder(target);
        Matcher m = PLACEHOLDER.matcher(source);
        while (m.find()) {
            if (target.indexOf(m.group()) == -1) {
                sb.append(m.group());
            }
        }
        return sb.toString();
    }

    /**
     * The number of characters of s outside placeholders: a caret position that survives
     * renumbering of the tags.
     */
    public static int getSplitPostion(String s) {
        return PLACEHOLDER.matcher(s).replaceAll("").length();
    }

    /**
     * The offset in s after pos characters outside placeholders (inverse of getSplitPostion).
     */
    public static int setSplitPostion(String s, int pos) {
        Matcher m = PLACEHOLDER.matcher(s);
        int i = 0;
        int count = 0;
        while (m.find()) {
            int len = m.start() - i;
            if (count + len >= pos) {
                return i + (pos - count);
            }
            count += len;
            i = m.end();
        }
        return Math.min(s.length(), i + (pos - count));
    }

    /**
     * Puts the source's placeholders, in order, where the machine translation has "|".
     */
    public static String replacePipesWithTags(String source, String mt) {
        List tags = new ArrayList();
        Matcher m = PLACEHOLDER.matcher(source);
        while (m.find()) {
            tags.add(m.group());
        }
        if (tags.isEmpty()) {
            return mt;
        }
        StringBuilder sb = new StringBuilder();
        int t = 0;
        for (int i = 0; i < mt.length(); i++) {
            char c = mt.charAt(i);
            if (c == '|' && t < tags.size()) {
                sb.append(tags.get(t++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Gives the replacement the case of the matched text: all upper case, or a capital first
     * letter; otherwise the replacement is returned as it is.
     */
    public static String adaptCase(String matched, String repl) {
        if (matched.length() == 0 || repl.length() == 0) {
            return repl;
        }
        if (matched.length() > 1 && matched.equals(matched.toUpperCase()) && !matched.equals(matched.toLowerCase())) {
            return repl.toUpperCase();
        }
        if (Character.isUpperCase(matched.charAt(0))) {
            return Character.toUpperCase(repl.charAt(0)) + repl.substring(1);
        }
        if (Character.isLowerCase(matched.charAt(0))) {
            return Character.toLowerCase(repl.charAt(0)) + repl.substring(1);
        }
        return repl;
    }

    /**
     * Turns \\uXXXX escapes into their characters: "caf\\u00e9" gives "café".
     */
    public static String hexToUnicode(String s) {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char c = (char) Integer.parseInt(m.group(1), 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Characters outside the markup, whitespace included.
     */
    public static int countCharacters(String s) {
        return parseTags(s).length();
    }

    /**
     * Escapes the five XML special characters.
     */
    public static String resolveXMLEntities(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
