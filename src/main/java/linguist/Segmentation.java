/*
 * Splits text into segments at the matches of a break pattern (sentence, paragraph or none, from
 * AppPreferences.segmentation). A rule file of the package's segmentation folder can replace the
 * pattern: load(name) reads its regular expression, setLanguagePattern picks the line of a
 * language ("code=regex") when the file has one.
 */
package linguist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Segmentation {

    private MainView topui;
    private String regex;
    private Pattern pattern;
    private String name;
    private String languageCode;
    private List<String> rules = new ArrayList<>();
    private boolean changed;
    private Object filter;

    public Segmentation(MainView topui, String regex) {
        this.topui = topui;
        setRegex(regex);
    }

    private void setRegex(String r) {
        regex = r;
        pattern = null;
        if (r != null && r.length() > 0) {
            try {
                pattern = Pattern.compile(r);
            } catch (PatternSyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The segments of text, each with the break that ends it; blank segments are dropped.
     */
    public List<String> segment(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        if (pattern == null) {
            if (text.trim().length() > 0) {
                list.add(text);
            }
            return list;
        }
        Matcher m = pattern.matcher(text);
        int start = 0;
        while (start < text.length() && m.find(start)) {
            int end = m.end();
            if (end == start) {
                end = m.hitEnd() ? text.length() : start + 1;
                if (end <= start) {
                    break;
                }
            }
            String s = text.substring(start, end);
            if (s.trim().length() > 0) {
                list.add(s);
            }
            start = end;
        }
        if (start < text.length() && text.substring(start).trim().length() > 0) {
            list.add(text.substring(start));
        }
        return list;
    }

    /**
     * A filter that limits segmentation (null for none).
     */
    public void setFilterSegmenation(Object f) {
        filter = f;
    }

    public boolean segmenationChanged() {
        return changed;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the rule file packagePath/segmentation/name: lines "code=regex", or one plain regex.
     */
    public boolean load(String n) {
        File f = new File(AppPreferences.packagePath + "segmentation" + AppPreferences.fs + n);
        if (!f.exists()) {
            return false;
        }
        try {
            rules = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        name = n;
        changed = false;
        if (rules.size() == 1 && rules.get(0).indexOf('=') == -1) {
            setRegex(rules.get(0));
        }
        return true;
    }

    public void setLanguagePattern(String code) {
        languageCode = code;
        for (String line : rules) {
            int i = line.indexOf('=');
            if (i > 0 && code != null && line.substring(0, i).trim().equalsIgnoreCase(code)) {
                setRegex(line.substring(i + 1));
                changed = true;
                return;
            }
        }
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
