/*
 * The non-translatable fragments of the install folder's resources/nontranslatables.txt, one a
 * line (UTF-8): a line starting with "|" is a regular expression, a tab may follow the fragment
 * with the text to put in the target instead. They are hidden in the editor as xntr tags and
 * masked in queries sent to web translation. A missing file means no fragments.
 */
package linguist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Placeables {

    private static Set hidden = new LinkedHashSet();
    private static Map converted = new HashMap();
    private static Map patterns = new HashMap();
    /**
     * The fragments replaced by the last maskSource, by mask number.
     */
    private static List masks = new ArrayList();

    public static String getPlaceablesPath() {
        return AppPreferences.packagePath + "resources" + File.separator + "nontranslatables.txt";
    }

    public static synchronized void loadPlaceables() {
        hidden = new LinkedHashSet();
        converted = new HashMap();
        patterns = new HashMap();
        File file = new File(getPlaceablesPath());
        if (!file.isFile()) {
            return;
        }
        try {
            List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (Iterator it = lines.iterator(); it.hasNext();) {
                String line = (String) it.next();
                int tab = line.indexOf('\t');
                String key = tab == -1 ? line : line.substring(0, tab);
                if (key.trim().length() == 0 || key.equals("|")) {
                    continue;
                }
                hidden.add(key);
                if (tab != -1) {
                    converted.put(key, line.substring(tab + 1));
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static Set getPlaceablesSetHidden() {
        return hidden;
    }

    /**
     * The text to insert for a fragment, or null when it has none.
     */
    public static String getConvertedPlaceable(String key) {
        return (String) converted.get(key);
    }

    public static Pattern getPlaceablePattern(String key) {
        return (Pattern) patterns.get(key);
    }

    public static void putPlaceablePattern(String key, Pattern p) {
        patterns.put(key, p);
    }

    /**
     * Replaces each fragment in q by a mask {n} that translation leaves alone.
     */
    public static synchronized String maskSource(String q) {
        masks = new ArrayList();
        for (Iterator it = hidden.iterator(); it.hasNext();) {
            String place = (String) it.next();
            Pattern p = place.charAt(0) == '|' ? Pattern.compile(place.substring(1)) : Pattern.compile(Pattern.quote(place));
            Matcher m = p.matcher(q);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, "{" + masks.size() + "}");
                masks.add(m.group());
            }
            m.appendTail(sb);
            q = sb.toString();
        }
        return q;
    }

    /**
     * Puts the fragments of the last maskSource back in place of their masks.
     */
    public static synchronized String unmaskTarget(String r) {
        for (int i = masks.size() - 1; i >= 0; i--) {
            r = r.replace("{" + i + "}", (String) masks.get(i));
        }
        return r;
    }
}
